/*
 * Robolectric tests of MainActivity's start: version text, the CAMERA request, copying the word
 * database, the new-packs badge, and how the connect and start buttons lead to PictureActivity.
 * start launches the activity as from the home screen, then settle waits until the progress dialog
 * has closed. tv returns the route that carries a CastDevice. Selecting that route, together with
 * the CAMERA grant, decides whether the activity leaves for PictureActivity.
 */
package test.animbuttonstest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.TextView;

import com.castadraw.R;
import com.google.android.gms.cast.CastDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A plain Application is enough here; unlike the other tests, no game state is used.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.phone();
    }

    private MainActivity start() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle();
        return a;
    }

    /**
     * Sleeps real time between idles, so work finishing on another thread has about 2 s (200 × 10
     * ms); the final idle runs anything posted as the dialog closed.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 200 && progress() != null && progress().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first ProgressDialog shown in this test, or null if there is none.
     */
    private static ProgressDialog progress() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog) return (ProgressDialog) d;
        return null;
    }

    /**
     * The route whose extras carry a CastDevice is the TV; null if none exists.
     */
    private MediaRouter.RouteInfo tv() {
        for (MediaRouter.RouteInfo r : MediaRouter.getInstance(app).getRoutes())
            if (CastDevice.getFromBundle(r.getExtras()) != null) return r;
        return null;
    }

    // The menu starts with version, CAMERA request, copied word DB, buttons and options menu.
    @Test
    public void mainMenuStartsUp() throws Exception {
        MainActivity a = start();
        // The expected version text is written into the assertion, so it must change with the
        // app's version name.
        assertEquals("Version 1.74", ((TextView) a.findViewById(R.id.textViewMainVersion)).getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A progress dialog was shown during startup and is closed after settle.
        assertNotNull(progress());
        assertFalse(progress().isShowing());
        File db = app.getDatabasePath("wordpacks.db");
        assertTrue(db.exists());
        // The copied file must be a readable SQLite database whose wordpacks table has at least
        // one row.
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertTrue(DatabaseUtils.queryNumEntries(sql, "wordpacks") > 0);
        }
        // With no new-packs flag the badge is hidden; connect shows and start stays invisible
        // until a TV is selected.
        assertEquals(View.GONE, a.findViewById(R.id.imageViewCircle).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.textViewCircle).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonConnect).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonStart).getVisibility());
        assertTrue(a.onCreateOptionsMenu(new RoboMenu(a)));
    }

    // The new-packs badge shows when newListsPrefs/newPacks is true.
    @Test
    public void newPacksBadgeShowsWhenFlagged() throws Exception {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        app.getSharedPreferences("newListsPrefs", 0).edit().putBoolean("newPacks", true).commit();
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewCircle).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewCircle).getVisibility());
    }

    // The TV is found, connect opens the chooser, choosing it starts PictureActivity with the device.
    @Test
    public void connectingTheTvStartsPictures() throws Exception {
        // CAMERA is granted first, so the connect button is enabled and the chooser can lead on.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = start();
        View connect = a.findViewById(R.id.buttonConnect);
        assertTrue(connect.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mediaRouteButton).getVisibility());
        assertTrue(connect.performClick());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        // The chooser lists exactly one route, "Living Room TV".
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        assertEquals("Living Room TV", chooser.getListView().getAdapter().getItem(0).toString());
        // Choosing the route and idling lets the selection callbacks run, which start
        // PictureActivity with the CastDevice extra and finish this activity.
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getParcelableExtra("CastDevice"));
        assertTrue(a.isFinishing());
    }

    // No CAMERA gives the toast; a selected TV at resume shows start, which opens pictures.
    @Test
    public void permissionAndSelectedRouteDecideTheStart() throws Exception {
        // Only create and start run, so the route is selected before any resume.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        settle();
        // Drops intents queued during startup, so the null check sees only what the route
        // selection started.
        shadowOf(c.get()).clearNextStartedActivities();
        MediaRouter.getInstance(app).selectRoute(tv());
        // Without CAMERA, selecting the TV shows the toast and the activity neither leaves nor
        // finishes.
        assertEquals("Game can't work without CAMERA permissions.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertFalse(c.get().isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The rest of the lifecycle runs with CAMERA granted and the TV already selected, so
        // resume shows start instead of connect.
        c.postCreate(null).resume().visible();
        MainActivity a = c.get();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonConnect).getVisibility());
        View startButton = a.findViewById(R.id.buttonStart);
        assertEquals(View.VISIBLE, startButton.getVisibility());
        assertTrue(startButton.performClick());
        assertEquals(PictureActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
