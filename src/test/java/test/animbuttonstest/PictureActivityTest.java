/*
 * Robolectric tests for PictureActivity, the screen that photographs each team's players. A test
 * can run it with a TV session started from a Cast route or on the phone alone. Each test builds
 * the activity through start and presses buttons through click, and both drain the main looper so
 * posted camera callbacks finish before the asserts. Results are checked in three places: the
 * photo files under the app's external pictures folder, the team lists on the GameData
 * application, and the child views of the TV presentation held by the running
 * PicPresentationService. Before each test, setUp calls Host.phone and then startGame.
 */
package test.animbuttonstest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.castadraw.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import test.animbuttonstest.CCastStuff.PicPresentationService;
import test.animbuttonstest.GameContent.GameData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureActivityTest.PhoneCamera.class)
public class PictureActivityTest {
    /**
     * Shared by every test; the teamOnePlayers and teamTwoPlayers lists checked below live on this
     * application object.
     */
    private final GameData app = (GameData) RuntimeEnvironment.getApplication();

    /**
     * Default camera shadow for this class: takePicture is posted to the main looper instead of
     * running at once, so its callbacks fire only when a looper idle runs, as start and click do.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @Implementation protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback j) {
            new Handler(Looper.getMainLooper()).post(() -> super.takePicture(s, r, j));
        }
    }

    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation protected static Camera open() { throw new RuntimeException("no camera"); }
        @Implementation protected static Camera open(int id) { throw new RuntimeException("no camera"); }
    }

    @Before
    public void setUp() {
        Host.phone();
        app.startGame();
    }

    /**
     * Registers a discovery callback for the app's Cast category, then selects each route that
     * carries a CastDevice in its extras, so the last such route ends up selected; the device
     * returned is read from whichever route is selected at the end.
     */
    private CastDevice tv() {
        MediaRouter router = MediaRouter.getInstance(app);
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent
                .categoryForCast(app.getString(R.string.app_id))).build(), new MediaRouter.Callback() {},
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        for (MediaRouter.RouteInfo r : router.getRoutes())
            if (CastDevice.getFromBundle(r.getExtras()) != null) router.selectRoute(r);
        return CastDevice.getFromBundle(router.getSelectedRoute().getExtras());
    }

    /**
     * A null device leaves out the CastDevice extra, which gives a phone-only run; idling after
     * setup lets work posted during creation finish before the caller asserts anything.
     */
    private PictureActivity start(CastDevice device) {
        Intent i = new Intent(app, PictureActivity.class);
        if (device != null) i.putExtra("CastDevice", device);
        PictureActivity a = Robolectric.buildActivity(PictureActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * performClick returns true only when the view has a click listener, so this also checks that
     * the button is wired up.
     */
    private static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String team(Activity a) {
        return ((TextView) a.findViewById(R.id.textViewPicTeam)).getText().toString();
    }

    /**
     * The shadow removes the intent from its queue when it returns it, so a second call sees only
     * later starts; null means nothing was started.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * For example, team 1 player 2 gives MyCameraApp/Team_1_Player_2.jpg inside the app's pictures
     * folder.
     */
    private File photo(int team, int player) {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "MyCameraApp/Team_" + team + "_Player_" + player + ".jpg");
    }

    /**
     * Works only while the cast service is running; castButtonStopsCasting shows getInstance
     * returning null after casting stops.
     */
    private static ViewGroup tvPics(int id) {
        return ((PicPresentationService) CastRemoteDisplayLocalService.getInstance()).presentation.findViewById(id);
    }

    // TV session starts, snaps/undo/team done fill both teams on phone and TV, then setup opens.
    @Test
    public void teamPhotosGoToTvThenSetup() {
        PictureActivity a = start(tv());
        ProgressDialog d = null;
        // Keeps the last ProgressDialog shown, which should be the "talking to TV" one and should
        // already be closed once the session is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof ProgressDialog) d = (ProgressDialog) dialog;
        assertEquals(app.getString(R.string.talking_to_tv_str), shadowOf((AlertDialog) d).getTitle());
        assertFalse(d.isShowing());
        PicPresentationService s = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
        assertTrue(s.presentation.isShowing());
        ViewGroup t1 = tvPics(R.id.team1TvPicsLayout), t2 = tvPics(R.id.team2TvPicsLayout);
        click(a, R.id.buttonSnap);
        click(a, R.id.buttonSnap);
        // Two snaps give team 1 players 1 and 2, each saved to its own file and added as a child
        // of the TV's team 1 layout.
        assertTrue(photo(1, 1).exists() && photo(1, 2).exists());
        assertEquals(photo(1, 2), app.teamOnePlayers.get(1).photo);
        assertEquals(2, t1.getChildCount());
        // Undo removes the newest player from the list and from the TV row.
        click(a, R.id.buttonUndoPlayer);
        assertEquals(1, app.teamOnePlayers.size());
        assertEquals(1, t1.getChildCount());
        click(a, R.id.buttonTeamDone);
        assertEquals("Team 2", team(a));
        // After Team done, numbering restarts at player 1 for team 2, and team 1's TV row keeps
        // its one picture.
        click(a, R.id.buttonSnap);
        assertTrue(photo(2, 1).exists());
        assertEquals(photo(2, 1), app.teamTwoPlayers.get(0).photo);
        assertEquals(1, t2.getChildCount());
        assertEquals(1, t1.getChildCount());
        click(a, R.id.buttonTeamDone);
        assertEquals(GameSetupActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    // No done without a picture; the fifth snap ends team 1; undo at team 2's start drops it.
    @Test
    public void fivePhotoLimitEndsTeamOne() {
        PictureActivity a = start(tv());
        ViewGroup t1 = tvPics(R.id.team1TvPicsLayout);
        // Team done does nothing while the team has no picture.
        click(a, R.id.buttonTeamDone);
        assertEquals("Team 1", team(a));
        // The fifth snap reaches the limit, so the label switches to Team 2 without pressing Team
        // done.
        for (int i = 0; i < 5; i++) click(a, R.id.buttonSnap);
        assertEquals("Team 2", team(a));
        assertEquals(5, app.teamOnePlayers.size());
        assertEquals(5, t1.getChildCount());
        // Undo while team 2 is still empty goes back to team 1 and drops its fifth player; the
        // next snap fills slot 5 again.
        click(a, R.id.buttonUndoPlayer);
        assertEquals("Team 1", team(a));
        assertEquals(4, app.teamOnePlayers.size());
        assertEquals(4, t1.getChildCount());
        click(a, R.id.buttonSnap);
        assertEquals("Team 2", team(a));
        assertEquals(photo(1, 5), app.teamOnePlayers.get(4).photo);
        // Nothing was started, because team 2 is still open.
        assertNull(next(a));
    }

    // A picture that can't be written adds no player, and the same slot is snapped again.
    @Test
    public void failedWriteKeepsTheSlot() {
        PictureActivity a = start(null);
        // Putting a directory at the photo's path makes the picture write fail.
        assertTrue(photo(1, 1).mkdirs());
        click(a, R.id.buttonSnap);
        assertEquals(0, app.teamOnePlayers.size());
        // Once the directory is gone, the retry writes to the same slot 1 file.
        assertTrue(photo(1, 1).delete());
        click(a, R.id.buttonSnap);
        assertEquals(photo(1, 1), app.teamOnePlayers.get(0).photo);
    }

    // Undo before any picture and Back both leave for the menu.
    @Test
    public void undoAtStartAndBackGoToMenu() {
        PictureActivity a = start(null);
        click(a, R.id.buttonUndoPlayer);
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
        PictureActivity b = start(null);
        b.onBackPressed();
        assertEquals(MainActivity.class.getName(), next(b));
        assertTrue(b.isFinishing());
    }

    // A phone without a camera shows the camera error and goes to the menu.
    @Test
    @Config(shadows = NoCamera.class)
    public void missingCameraShowsErrorAndGoesToMenu() {
        PictureActivity a = start(null);
        assertEquals(app.getString(R.string.camera_error_str), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    // The toolbar's cast button with the TV connected offers "Stop casting", which ends the session.
    @Test
    public void castButtonStopsCasting() {
        PictureActivity a = start(tv());
        Dialog tvScreen = ((PicPresentationService) CastRemoteDisplayLocalService.getInstance()).presentation;
        Toolbar toolbar = a.findViewById(R.id.toolbarPicture);
        // The action view is the MediaRouteButton; with the Cast route selected, its click opens
        // the controller dialog titled with the route's name.
        assertTrue(MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.media_route_menu_item)).performClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Living Room TV", shadowOf(d).getTitle());
        // "Stop casting" selects the default route; after idling, the service is gone, its
        // presentation is closed and its notification has been removed.
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CastRemoteDisplayLocalService.getInstance());
        assertFalse(tvScreen.isShowing());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // Snapping still works on the phone alone after casting ends.
        click(a, R.id.buttonSnap);
        assertTrue(photo(1, 1).exists());
        assertEquals(1, app.teamOnePlayers.size());
    }

    // The cast notification opens GoBackActivity, which closes itself.
    @Test
    public void castNotificationOpensGoBackActivity() {
        start(tv());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken to be the cast service's notification.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        PendingIntent pi = n.contentIntent;
        assertTrue(shadowOf(pi).isActivityIntent());
        Intent open = shadowOf(pi).getSavedIntent();
        assertEquals(GoBackActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(GoBackActivity.class, open).setup().get().isFinishing());
    }
}
