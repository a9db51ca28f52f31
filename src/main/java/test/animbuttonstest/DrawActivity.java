/*
 * Runs the drawing turns of a game kept in the GameData application object, switching the
 * R.id.fragmentMain slot between a DrawFragment and an AfterMatchFragment. A fresh start shows
 * ReadyDialogFragment, whose confirmation opens the first DrawFragment. After that, onDrawFinished
 * shows the results and onReady moves to the other team's next player. Alongside this, a
 * MediaRouter callback starts PicPresentationService when a cast route is chosen and hands it to
 * the fragment on screen. The remaining turn time is kept in a field and in the "drawPrefs"
 * SharedPreferences, so the fragments can read it back after the activity is recreated.
 */
package test.animbuttonstest;

import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.castadraw.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;

import test.animbuttonstest.CCastStuff.PicPresentationService;
import test.animbuttonstest.DrawContent.AfterMatchFragment;
import test.animbuttonstest.DrawContent.DrawFragment;
import test.animbuttonstest.DrawContent.ReadyDialogFragment;
import test.animbuttonstest.DrawContent.ReadyDialogFragment2;
import test.animbuttonstest.GameContent.GameData;

/**
 * Each fragment and dialog reports to this activity through one of the four listener interfaces.
 * After any screen change, only the field that matches currentScreen (drawFragment or
 * resultFragment) is non-null; before the first change both are null.
 */
public class DrawActivity extends AppCompatActivity implements
        AfterMatchFragment.AfterMatchListener,
        DrawFragment.DrawListener,
        ReadyDialogFragment.ReadyDialogListener,
        ReadyDialogFragment2.ReadyListener {
    DrawFragment drawFragment;
    /**
     * Only set by onReadyRequested, and dismissed in onPause if it is showing.
     */
    ReadyDialogFragment2 readyDialog;
    AfterMatchFragment resultFragment;
    MediaRouter mediaRouter;
    CastDevice castDevice;
    ProgressDialog progressDialog;
    private MediaRouteSelector routeSelector;
    private GameData gameData;
    private Toolbar toolbar;
    /**
     * True between onResume and onPause; the route callback uses it to tell whether the game is in
     * the foreground.
     */
    boolean isResumed = false;
    // A convenience flag to see currently active fragment
    // 0-doesn't exist, 1-drawfragment, 2-afterMatchFragment
    int currentScreen;
    /**
     * Remaining turn time, written through saveRemainingTime and read by fragments through
     * getRemainingTime.
     */
    private long timerTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_screen);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getSharedPreferences("drawPrefs", MODE_PRIVATE);
        // Restored from preferences so a recreated activity keeps the saved time; it is 0 when
        // nothing was ever saved.
        timerTime = prefs.getLong("timerTimeFromFragment", 0);
        // Game has to be set up
        gameData = (GameData) getApplicationContext();
        checkGameLoaded();

        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Limits discovery and the cast button to receivers for the app id stored in resources.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(getString(R.string.app_id)))
                .build();
        // Nothing more is set up for an activity that checkGameLoaded is finishing.
        if (isFinishing()) return;
        // Discovery stays requested for as long as this callback is registered; onDestroy removes
        // it.
        mediaRouter.addCallback(routeSelector, routeCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        toolbar = (Toolbar) findViewById(R.id.toolbarDrawScreen);
        // Get rid of the title
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // An existing cast service that isn't active is an error
        PicPresentationService service = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
        if (service != null && !service.isActive()) {
            Toast.makeText(getApplicationContext(), "Google Cast error. If it keeps happening, contact support@mail.example", Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("RemoteDisplay Error"));
            returnToMainMenu();
            return;
        }
        // On recreation the fragment manager restores the fragments, and timerTime keeps the value
        // read from preferences.
        if (savedInstanceState == null) {
            // First player's first turn
            timerTime = 0;
            new ReadyDialogFragment().show(getFragmentManager(), "first_ready_player");
        }

    }
    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public final void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Starts a service only when none is running, so reselecting a route during a cast
            // does nothing.
            if (CastRemoteDisplayLocalService.getInstance() == null) {
                // The device is taken from the extras of the router's selected route.
                castDevice = CastDevice.getFromBundle(mediaRouter.getSelectedRoute().getExtras());
                // An indeterminate progress dialog stays up until callback a() dismisses it.
                progressDialog = ProgressDialog.show(DrawActivity.this, getString(R.string.talking_to_tv_str),
                        getString(R.string.do_not_panic_str), true);
                Intent backToActivity = new Intent(getApplicationContext(), GoBackActivity.class);
                // Tapping the cast notification opens GoBackActivity.
                PendingIntent backToActivityPending = PendingIntent.getActivity(getApplicationContext(), 0, backToActivity, 0);
                CastRemoteDisplayLocalService.NotificationSettings options = new CastRemoteDisplayLocalService.NotificationSettings.Builder().setNotificationPendingIntent(backToActivityPending).
                        setNotificationTitle("Cast-a-Draw!").setNotificationText(getString(R.string.click_to_resume_game_str)).build();
                CastRemoteDisplayLocalService.startService(
                        getApplicationContext(),
                        PicPresentationService.class, getString(R.string.app_id), castDevice,
                        options, new CastRemoteDisplayLocalService.Callbacks() {
                            @Override
                            public final void a() {
                                // The service is handed to whichever fragment is on screen. With
                                // neither (the first ready dialog), the next DrawFragment picks it up.
                                if (currentScreen == 1)
                                    drawFragment.initCastService();
                                else if (resultFragment != null)
                                    resultFragment.initCastService();
                                // The progress dialog is only dismissed while the activity that
                                // showed it still exists.
                                if (!isDestroyed()) {
                                    progressDialog.dismiss();
                                }
                            }

                            @Override
                            public final void a(Status status) {
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        R.string.init_error, Toast.LENGTH_SHORT);
                                mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                                toast.show();
                                castDevice = null;
                            }
                        });
            }
        }
        @Override
        public final void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // In the foreground an unselect only closes any progress dialog. In the background it
            // clears started, so the next onResume sends the user to the main menu through
            // checkGameLoaded.
            if (isResumed) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } else
                gameData.started = false;
        }
    };

    /**
     * Returns to the main menu when GameData reports no started game. It is called on create and
     * on every resume.
     */
    private void checkGameLoaded() {
        if (!gameData.isStarted())
            returnToMainMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ccast_menu, menu);

        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        // The cast button offers the same routes that the callback watches.
        mediaRouteActionProvider.setRouteSelector(routeSelector);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback ends the discovery request and stops route events reaching a
        // destroyed activity.
        mediaRouter.removeCallback(routeCallback);
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so that route events during the resume already count as
        // foreground.
        isResumed = true;
        super.onResume();
        checkGameLoaded();
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
        // Closes the ready prompt when the activity leaves the foreground.
        if (readyDialog != null && readyDialog.isVisible())
            readyDialog.dismiss();
    }

    //-- DrawFragment.DrawListener -->
    @Override
    public final void onDrawFinished() {
        // Flag the current player of the current team
        if (gameData.currentTeam == 1) {
            // Marks as played the player whose index is current for the team that just drew.
            gameData.teamOnePlayers.get(gameData.firstIndex).played = true;
        } else {
            gameData.teamTwoPlayers.get(gameData.secondIndex).played = true;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        resultFragment = new AfterMatchFragment();
        transaction.replace(R.id.fragmentMain, resultFragment);
        // The turn's timer can end while this screen is in the background, after its state is saved.
        transaction.commitAllowingStateLoss();
        // From now on, a cast service that starts up is handed to resultFragment.
        currentScreen = 2;
        drawFragment = null;
    }

    @Override
    public final void onReadyRequested() {
        // Called by DrawFragment; the dialog's answer arrives through ReadyListener.
        readyDialog = new ReadyDialogFragment2();
        readyDialog.show(getFragmentManager(), "ready_player");
    }

    @Override
    public final void onInvalidSession() {
        returnToMainMenu();
    }
    //-- AfterMatchFragment.AfterMatchListener -->
    @Override
    public final void onReady() {
        // Move on to the next player of the current team, wrapping around
        if (gameData.currentTeam == 1) {
            // Advances the index of the team that just drew and wraps it at the team size. For
            // example, with 3 players and firstIndex 2, it becomes 3, which is greater than 2, so
            // it is reset to 0.
            int teamSize = gameData.getPlayerCount(1);
            gameData.firstIndex++;
            if (gameData.firstIndex > teamSize - 1) {
                gameData.firstIndex = 0;
            }
        } else {
            int teamSize = gameData.getPlayerCount(2);
            gameData.secondIndex++;
            if (gameData.secondIndex > teamSize - 1) {
                gameData.secondIndex = 0;
            }
        }
        // Team switching happens after the index advance, so the other team draws next with its
        // own unchanged index.
        if (gameData.currentTeam == 1)
            gameData.currentTeam = 2;
        else gameData.currentTeam = 1;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        drawFragment = new DrawFragment();
        transaction.replace(R.id.fragmentMain, drawFragment);
        // A plain commit is used here, unlike in onDrawFinished.
        transaction.commit();
        currentScreen = 1;
        resultFragment = null;
    }

    //-- ReadyDialogFragment.ReadyDialogListener -->
    @Override
    public final void onReadyConfirmed() {
        // Starting new turn
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Team and indexes are left unchanged, so the first turn uses whatever values GameData
        // already holds.
        drawFragment = new DrawFragment();
        transaction.replace(R.id.fragmentMain, drawFragment);
        transaction.commit();
        currentScreen = 1;
        resultFragment = null;
    }

    @Override
    public void onBackPressed() {
        // Yes leaves for GameSetupActivity and finishes this activity; No only closes the prompt.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeActivity = new Intent(getApplicationContext(), GameSetupActivity.class);
                        startActivity(changeActivity); finish();
                        // falls through to dismiss the dialog
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        // The prompt uses AppCompat's AlertDialog, matching the activity's support theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.quit_current_game_str)).
                setPositiveButton(getString(R.string.yes_str), dialogClickListener).
                setNegativeButton(getString(R.string.no_str), dialogClickListener)
                .show();
    }
    @Override
    public final void saveRemainingTime(long timerTime) {
        // Updates the in-memory value right away; apply writes it to preferences asynchronously,
        // so a restart can restore it in onCreate.
        this.timerTime = timerTime;
        SharedPreferences prefs = getSharedPreferences("drawPrefs", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("timerTimeFromFragment", this.timerTime);
        e.apply();
    }
    @Override
    public final long getRemainingTime() {
        // Returns the in-memory value, which is 0 at the start of a new game.
        return timerTime;
    }
    private void returnToMainMenu() {
        // Finishing keeps this activity from staying on the back stack behind the main menu.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
