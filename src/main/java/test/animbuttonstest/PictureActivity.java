/*
 * Runs the photo step of a two-team game, in which each team photographs its players one by one
 * with the back camera before moving on to game setup. onCreate sizes the preview and overlay and
 * wires up the buttons. onResume opens and configures the camera, connects the cast session and
 * restores the team and player counters that onPause saved to default shared preferences. Each
 * shot goes through pictureCallback, which writes a JPEG, adds a PlayerPhoto to the shared GameData
 * and, when CastRemoteDisplayLocalService.getInstance() returns a PicPresentationService, passes the picture to it. The undo and
 * team-done buttons move currentTeam and currentPlayer back and forth, and updateButtons redraws
 * the controls from those two counters.
 */
package test.animbuttonstest;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.castadraw.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import test.animbuttonstest.CCastStuff.PicPresentationService;
import test.animbuttonstest.GameContent.GameData;
import test.animbuttonstest.GameContent.PlayerPhoto;

public class PictureActivity extends AppCompatActivity {
    MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    CastDevice castDevice;

    private Camera camera;
    private CameraPreview cameraPreview;
    private FrameLayout cameraContainer;
    /**
     * Set true once a camera is open and cleared right after takePicture, so a second tap cannot
     * start another capture before pictureCallback sets it again.
     */
    private boolean canTakePicture;
    ImageView pictakerGlass;
    private ImageButton snapButton;
    private ImageButton undoButton;
    private ImageButton teamDoneButton;
    private TextView teamText;
    private TextView playerText;
    /**
     * 1-based number of the player to photograph next on currentTeam; 1 means the team has no
     * picture yet, and pictureCallback ends the turn when it reaches 6.
     */
    private int currentPlayer;
    /**
     * Follows currentPlayer while team 1 shoots, so once team 1 is done it holds the slot after
     * team 1's last picture; the undo button uses it to return to team 1.
     */
    private int maxPlayerTeam1;
    private int currentTeam;
    private static boolean cameraFlipped;
    private GameData gameData;
    MediaPlayer shutterSound;
    /**
     * Set true in onResume and false in onPause; onRouteUnselected reads it to choose between
     * dismissing the progress dialog and clearing gameData.started.
     */
    boolean paused = false;
    ProgressDialog progressDialog;

    private int previewWidth;
    private int previewHeight;
    private int screenHeight;
    private int screenWidth;
    private int scaledHeight;
    private int overlayHeight;
    private int overlayWidth;
    private float glassWidth;
    private float glassHeight;
    private float glassWidthRatio;
    private float glassHeightRatio;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // Keep the screen on while taking pictures
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setWindowAnimations(0);

        // The application object is the GameData instance, so the player lists and the started
        // flag are shared with the other activities.
        gameData = (GameData) getApplicationContext();
        ensureGameLoaded();

        setContentView(R.layout.activity_picture);

        shutterSound = MediaPlayer.create(PictureActivity.this, R.raw.camera);

        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        TypedValue typedValue = new TypedValue();
        // Reads a float resource with resolve set to true; e.g. a value of 0.5 on a
        // 1080-pixel-tall screen gives scaledHeight 540, overlayHeight 216 and overlayWidth 180.
        getResources().getValue(R.dimen.picture_preview_h_screen_ratio, typedValue, true);
        scaledHeight = (int) (typedValue.getFloat() * screenHeight);
        overlayHeight = (int) (scaledHeight / 2.5f);
        overlayWidth = scaledHeight/3;

        pictakerGlass = (ImageView) findViewById(R.id.imageViewPicTakerGlass);
        snapButton = (ImageButton) findViewById(R.id.buttonSnap);
        teamDoneButton = (ImageButton) findViewById(R.id.buttonTeamDone);
        undoButton = (ImageButton) findViewById(R.id.buttonUndoPlayer);
        teamText = (TextView) findViewById(R.id.textViewPicTeam);
        playerText = (TextView) findViewById(R.id.textViewPlayerPic);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/BRLNSDB.TTF");
        teamText.setTypeface(font);
        teamText.setTextColor(getResources().getColor(R.color.teamTitlePicTaker));
        playerText.setTypeface(font);
        playerText.setTextColor(getResources().getColor(R.color.teamTitlePicTaker));

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo has four cases keyed on team and player: at the very start it leaves for
                // the menu, at the start of team 2 it goes back to team 1, and otherwise it drops
                // the current team's last picture.
                if (currentTeam == 1 && currentPlayer == 1) {
                    // Go to main menu
                    goToMainMenu();
                } else if (currentTeam == 2 && currentPlayer == 1) {

                    // If we're team 2 and we just started, go over to the last picture taken
                    // of team 1
                    currentTeam = 1;
                    // maxPlayerTeam1 is the slot after team 1's last picture; e.g. if team 1 took
                    // 2 pictures and pressed done, it is 3, and team 1 resumes at player 3 with
                    // nothing removed.
                    currentPlayer = maxPlayerTeam1;
                    PicPresentationService prsnt = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
                    // A value of 6 means team 1 filled all five slots and its turn ended
                    // automatically, so there is no slot 6 to return to; the last picture is
                    // dropped and player 5 is shot again.
                    if (currentPlayer == 6) {
                        currentPlayer--;
                        maxPlayerTeam1 = currentPlayer;
                        gameData.removePlayer(currentTeam);
                        if (prsnt != null )
                            prsnt.removeLastPic(currentTeam);
                    } // else we're actually rewriting over the current picture, and
                    // not just revisiting it
                    if (prsnt != null) {
                        prsnt.showTeam1Snap();

                    }
                } else if (currentTeam == 1) {
                    // Reached only with currentPlayer above 1, so the decrement never goes below
                    // 1; maxPlayerTeam1 follows it so that a later return from team 2 lands on the
                    // right slot.
                    currentPlayer--;
                    maxPlayerTeam1 = currentPlayer;
                    gameData.removePlayer(currentTeam);

                    PicPresentationService prsnt = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
                    if (prsnt != null)
                        prsnt.removeLastPic(currentTeam);

                } else if (currentTeam == 2) {
                    // Team 2 undo leaves maxPlayerTeam1 alone, because that field only tracks team
                    // 1.
                    currentPlayer--;
                    gameData.removePlayer(currentTeam);

                    PicPresentationService prsnt = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
                    if (prsnt != null)
                        prsnt.removeLastPic(currentTeam);

                }

                // Runs after every branch, because the button images, the visibility of the done
                // button and both labels depend on the new team and player.
                updateButtons();
            }
        });

        teamDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTeamTurn();
            }
        });

        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Limits the route picker to receivers that match the control category built from the
        // app_id string; onCreateOptionsMenu hands this selector to the cast button.
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(
                        getString(R.string.app_id)))
                .build();

        // A running session takes priority. Otherwise the activity falls back to the "CastDevice"
        // parcelable from the launching intent, which can leave castDevice null.
        if (isCasting()){
            castDevice = CastDevice.getFromBundle(mediaRouter.getSelectedRoute().getExtras());
        } else {
            // Use the device passed in by the previous activity, if any
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                castDevice = extras.getParcelable("CastDevice");
            }
        }
        // Registers routeCallback with active discovery; onDestroy removes it again so the router
        // stops calling into this activity.
        mediaRouter.addCallback(mediaRouteSelector,
                routeCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPicture);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        previewHeight = scaledHeight;
        // Keeps the screen's aspect ratio at the scaled height; e.g. a 1920x1080 screen with
        // scaledHeight 540 gives a 960x540 preview.
        previewWidth = (int) (((float) screenWidth / screenHeight) * previewHeight);

        ViewGroup.LayoutParams params = cameraContainer.getLayoutParams();

        params.height = previewHeight;
        params.width = previewWidth;

        cameraPreview = new CameraPreview(this, screenWidth, screenHeight);

        cameraContainer.addView(cameraPreview);

        // The overlay is larger than the preview by these ratios; with a 960x540 preview it comes
        // out about 1066 wide and 794 tall after truncation to whole pixels.
        glassHeightRatio = 100.0f/68.0f;
        glassWidthRatio = 100.0f/90.0f;
        glassHeight = previewHeight * glassHeightRatio;
        glassWidth = previewWidth * glassWidthRatio;

        pictakerGlass.getLayoutParams().width = (int) glassWidth;
        pictakerGlass.getLayoutParams().height = (int) glassHeight;

        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canTakePicture is cleared right after takePicture and set again at the end of
                // pictureCallback.
                if (canTakePicture) {
                    // A playing sound is rewound, since start after stop needs a new prepare.
                    if (shutterSound.isPlaying())
                        shutterSound.seekTo(0);
                    shutterSound.start();
                    if (camera == null) {
                        showCameraError();
                        return;
                    }
                    camera.takePicture(null, null, pictureCallback);
                    canTakePicture = false;
                }
            }
        });

        // Turns off the view's own click sound so that only the shutter sound plays on a tap.
        snapButton.setSoundEffectsEnabled(false);

    }

    /**
     * Keeps castDevice in step with the route chosen from the cast button, and starts or refreshes
     * the presentation through connectCast.
     */
    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo info) {
            // When CastRemoteDisplayLocalService.getInstance() is already non-null, the extras of the currently selected route are used;
            // otherwise the extras of the route passed to the callback.
            if (isCasting()){
                castDevice = CastDevice.getFromBundle(mediaRouter.getSelectedRoute().getExtras());
            } else {
                castDevice = CastDevice.getFromBundle(info.getExtras());
            }
            connectCast();
        }

        @Override
        public void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo info) {
            // stopService is called only when isCasting is true, but castDevice is cleared in every
            // case.
            if (isCasting()) {
                CastRemoteDisplayLocalService.stopService();
            }
            castDevice = null;
            // With paused true (the activity is resumed), only the progress dialog is closed.
            // Otherwise gameData.started is cleared, so ensureGameLoaded sends the user to the
            // main menu on the next onResume.
            if(paused) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } else gameData.started = false;
        }
    };

    /**
     * True whenever CastRemoteDisplayLocalService.getInstance() returns a non-null object; connectCast and the route callback use it to
     * choose between starting a new session and reusing the current one.
     */
    private static boolean isCasting() {
        if (CastRemoteDisplayLocalService.getInstance() != null)
            return true;
        else return false;
    }

    /**
     * Starts a session only when none exists and a device is known, and does nothing when the
     * device is missing. When a session exists, it refreshes the presentation, or leaves for the
     * main menu if the service is not active.
     */
    private void connectCast() {
        if (!isCasting()) {
            if(castDevice != null) {
                /*
                 * Show progress animation until the Cast view is connected and frames
                 * are being sent.
                 */
                progressDialog = ProgressDialog.show(PictureActivity.this, getString(R.string.talking_to_tv_str), getString(R.string.do_not_panic_str), true);

                /*
                 * The notification leads back to the game through this PendingIntent.
                 */
                Intent activityIntent = new Intent(this.getApplicationContext(),
                        GoBackActivity.class);

                PendingIntent activityPendingIntent = PendingIntent.getActivity(
                        this.getApplicationContext(), 0, activityIntent, 0);

                /*
                 * Notification settings for the cast service.
                 */
                CastRemoteDisplayLocalService.NotificationSettings notificationOptions = new CastRemoteDisplayLocalService.NotificationSettings.Builder()
                        .setNotificationPendingIntent(activityPendingIntent) // provide a content intent
                        .setNotificationTitle("Cast-a-Draw!") // set notification's title text
                        .setNotificationText(getString(R.string.click_to_resume_game_str)) // notification's body text
                        .build() // returns the built options object
                        ;

                // In the listener, a(Status) handles failure by returning to the default route,
                // showing init_error and clearing castDevice; a() closes the progress dialog
                // unless the activity has already been destroyed.
                CastRemoteDisplayLocalService.startService(
                        this.getApplicationContext(), // context
                        PicPresentationService.class, // service custom class
                        getString(R.string.app_id), // remote application id
                        castDevice, // selected remote device
                        notificationOptions, // additional notification options
                        new CastRemoteDisplayLocalService.Callbacks() { // listener for service status
                            @Override
                            public void a(Status status) {
                                Toast toast = Toast.makeText(
                                        PictureActivity.this.getApplicationContext(),
                                        R.string.init_error, Toast.LENGTH_SHORT);

                                // Puts routing back on the device's default route after the
                                // failure.
                                mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                                toast.show();
                                castDevice = null;
                            }

                            @Override
                            public void a() {
                                // The callback can arrive after the activity is gone, so the
                                // dialog is dismissed only while the activity still exists.
                                if(!isDestroyed()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                );
            }
        }
        else {
            PicPresentationService prsnt = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
            if(prsnt != null) {
                if (prsnt.isActive()) {
                    // A stopped presentation is left as it is, while an inactive service ends the
                    // photo step through showCastError.
                    if (!prsnt.stopped)
                        prsnt.presentation.populatePics();
                } else {
                    showCastError();
                    return;
                }
            }
        }
    }

    private void finishTeamTurn() {
        // A turn can end only after the team has at least one picture, so player 1 blocks it; team
        // 1 hands over to team 2, and team 2 moves on to GameSetupActivity.
        if (currentPlayer != 1) {
            if (currentTeam == 1) {
                currentTeam = 2;
                currentPlayer = 1;
                updateButtons();
                PicPresentationService prsnt = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
                if (prsnt != null)
                    prsnt.showTeam2Snap();
            } else {
                Intent intent = new Intent(getApplicationContext(),
                        GameSetupActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * finish() removes this activity so that it does not stay on the back stack behind the menu.
     */
    private void goToMainMenu() {
        Intent intent = new Intent(getApplicationContext(),
                MainActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Called from onCreate and onResume; when no game has started, it leaves for the main menu.
     */
    private void ensureGameLoaded() {
        // Return to the menu if there is no game in progress
        if (!gameData.isStarted()) {
            goToMainMenu();
        }
    }

    /**
     * Back always leaves for the main menu; stepping back through pictures is done with the undo
     * button.
     */
    @Override
    public void onBackPressed() {
        goToMainMenu();
    }

    /**
     * Derives every control from currentTeam and currentPlayer. onPause clears the button images,
     * so this method is also what restores them in onResume.
     */
    private void updateButtons() {
        String teamName = getString(R.string.team) + " " + currentTeam;
        String playerNumber = getString(R.string.snap_pic_of_player_str) + currentPlayer;

        // setting undo/menu button
        Drawable undoImg;
        // Three undo states: at team 1 player 1 it shows the menu image, at team 2 player 1 the
        // team 1 image, and otherwise the delete image. The done button is hidden whenever the
        // team has no picture yet, which matches the check in finishTeamTurn.
        if (currentTeam == 1 && currentPlayer == 1) {

            undoImg = ContextCompat.getDrawable(this, R.drawable.menu_btn);
            teamDoneButton.setVisibility(View.INVISIBLE);
        } else if (currentTeam == 2 && currentPlayer == 1) {
            undoImg = ContextCompat.getDrawable(this, R.drawable.team1_btn);
            teamDoneButton.setVisibility(View.INVISIBLE);
        } else {
            undoImg = ContextCompat.getDrawable(this, R.drawable.delete_btn);
            teamDoneButton.setVisibility(View.VISIBLE);
        }

        // setting skip/team2/go draw button
        Drawable teamDoneImg;
        Drawable snapImg;
        // Team 1 gets the team2 and green snap images, and team 2 gets the godraw and blue snap
        // images.
        if (currentTeam == 1) {
            teamDoneImg = ContextCompat.getDrawable(this, R.drawable.team2_btn);
            snapImg = ContextCompat.getDrawable(this, R.drawable.snap_grn_btn);
        } else {
            teamDoneImg = ContextCompat.getDrawable(this, R.drawable.godraw_btn);
            snapImg = ContextCompat.getDrawable(this, R.drawable.snap_blue_btn);
        }

        snapButton.setImageDrawable(snapImg);
        teamDoneButton.setImageDrawable(teamDoneImg);
        undoButton.setImageDrawable(undoImg);

        teamText.setText(teamName);
        playerText.setText(playerNumber);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ccast_menu, menu);

        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);

        MediaRouteActionProvider mediaRouteActionProvider =
        (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        // The cast button uses mediaRouteSelector so that it lists only matching receivers.
        mediaRouteActionProvider.setRouteSelector(mediaRouteSelector);

        return true;
    }

    @Override
    protected void onResume() {
        paused=true;
        super.onResume();

        // Checked again here because onRouteUnselected can clear gameData.started while the
        // activity is paused.
        ensureGameLoaded();

        // Reload the overlay image, which is cleared in onPause
        if(pictakerGlass.getDrawable() == null)
            Glide.with(this)
                    .load(R.drawable.pictaker_over_glass_small)
                    .into(pictakerGlass);

        // Create an instance of Camera
        if (camera == null){
            // onPause releases the camera and sets this field to null, so each resume opens and
            // configures a fresh instance.
            camera = openCamera();
            if (camera != null) {
                canTakePicture = true;

                Camera.Parameters cameraParams = camera.getParameters();

                int cameraWidth = 0;
                int cameraHeight = 0;

                cameraParams.setJpegQuality(85);
                // Takes the first size in the camera's own list that is strictly smaller than the
                // screen in both dimensions. E.g. on a 1920x1080 screen, 1920x1080 is skipped and
                // 1280x720 is chosen if it comes first. If no size fits, the camera keeps its
                // default picture size.
                for (Camera.Size size : cameraParams.getSupportedPictureSizes()) {
                    // Use the first supported size smaller than the screen
                    if (size.width < screenWidth && size.height < screenHeight) {
                        cameraWidth = size.width;
                        cameraHeight = size.height;
                        cameraParams.setPictureSize(cameraWidth, cameraHeight);
                        break;
                    }
                }

                camera.setParameters(cameraParams);

                Camera.CameraInfo info = new Camera.CameraInfo();
                // Looks up the id that openCamera tried first, to read that camera's mounting
                // orientation.
                int id = findBackCameraId();
                Camera.getCameraInfo(id, info);
                int degrees;
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0: degrees = 0; break;
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                    default:
                        degrees = 0;
                }

                // Compares the sensor orientation with the display rotation. E.g. sensor 90 with
                // rotation 90 leaves everything as is, while rotation 270 turns both the preview
                // and the JPEG by 180 degrees.
                if(info.orientation == degrees) {
                    cameraFlipped = false;
                }
                else {
                    // Camera and screen orientations differ: flip preview and pictures
                    camera.setDisplayOrientation(180);
                    cameraFlipped = true;
                    // The parameters are read again after the first setParameters, so the rotation
                    // is applied on top of the chosen picture size.
                    cameraParams = camera.getParameters();
                    cameraParams.setRotation(180);
                    camera.setParameters(cameraParams);
                }
                // The preview receives the camera only after all parameters have been set.
                cameraPreview.setCamera(camera);

            } else {
                showCameraError();
            }
        }

        // tvScreen is reset to 1 on every resume of this step.
        gameData.tvScreen = 1;

        connectCast();

        // An empty team 1 means a new game, so the counters start at team 1 player 1. Otherwise
        // the values saved in onPause are restored, each defaulting to 1.
        if (gameData.getPlayerCount(1)==0) {
            currentPlayer = 1;
            currentTeam = 1;
            maxPlayerTeam1 = currentPlayer;
            updateButtons();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            currentPlayer = prefs.getInt("curPlayer", 1);
            currentTeam = prefs.getInt("curTeam", 1);
            maxPlayerTeam1 = prefs.getInt("maxPlayerT1", 1);
        }
        updateButtons();
    }

    @Override
    protected void onPause() {
        paused=false;
        super.onPause();
        //close camera when app paused
        if (camera != null) {
            camera.stopPreview();
            cameraPreview.setCamera(null);
            camera.release();
            camera = null;
        }
        // release the images while paused
        pictakerGlass.setImageDrawable(null);
        snapButton.setImageDrawable(null);
        teamDoneButton.setImageDrawable(null);
        undoButton.setImageDrawable(null);

        // save play state for team/player, so if we get pause
        // we can return to where we were
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // apply writes in the background; these keys match the ones read in onResume.
            prefs.putInt("curTeam", currentTeam).putInt("curPlayer", currentPlayer);
            prefs.putInt("maxPlayerT1", maxPlayerTeam1);
            prefs.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the callback added in onCreate.
        mediaRouter.removeCallback(routeCallback);
        if (shutterSound != null) {
            if (shutterSound.isPlaying())
                shutterSound.stop();
            // The player is reset and released when the activity is destroyed, and the field is
            // nulled so it cannot be used again.
            shutterSound.reset();
            shutterSound.release();
            shutterSound = null;
        }

    }

    /** Opens the back camera, falling back to the default camera */
    private static Camera openCamera() {
        // Returns null when both attempts throw. The exceptions are swallowed, and callers show
        // the camera error on null.
        Camera c = null;
        try {
            int cameraId = findBackCameraId();
            c = Camera.open(cameraId); // attempt to get a Camera instance
        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        // Falls back to Camera.open(), which opens the first back-facing camera.
        if (c == null) {
            try {
                c = Camera.open(); // attempt to get a Camera instance
            } catch (Exception e) {
            }
        }
        return c;
    }

    /**
     * Runs once per capture: it stores the JPEG, records the player, advances the counters, and
     * restarts the preview, which stops after takePicture.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File pictureFile;

            // Files go in an app-specific external pictures directory that is created on first
            // use; if it cannot be created, the callback only re-enables capture.
            File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MyCameraApp");
            if (! mediaStorageDir.exists()){
                if (! mediaStorageDir.mkdirs()){
                    pictureFile = null;
                } else {
                    // The name depends only on team and player, so retaking a slot after undo
                    // overwrites the earlier file; e.g. team 2 player 3 writes
                    // Team_2_Player_3.jpg.
                    pictureFile = new File(mediaStorageDir.getPath() + File.separator +
                            "Team_" + currentTeam + "_" + "Player_" + currentPlayer + ".jpg");
                }
            }
            else pictureFile = new File(mediaStorageDir.getPath() + File.separator +
                        "Team_" + currentTeam + "_" + "Player_" + currentPlayer + ".jpg");

            if (pictureFile == null){
                PictureActivity.this.camera.startPreview();
                canTakePicture = true;
                return;
            }
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try { fos.write(data); } finally { fos.close(); }

                // The PlayerPhoto is appended and the counters advance only after the bytes are
                // written; a write exception jumps past this to the catch blocks.
                PlayerPhoto player = new PlayerPhoto();
                player.photo = pictureFile;
                if (currentTeam == 1) {
                    gameData.teamOnePlayers.add(player);
                } else {
                    gameData.teamTwoPlayers.add(player);
                }
                PicPresentationService prsnt = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
                if (prsnt != null) {
                    if (prsnt.isActive()) {
                        if (!prsnt.stopped)
                            prsnt.presentation.addPic(pictureFile, currentTeam);
                    } else {
                        showCastError();
                        return;
                    }
                }

                // E.g. after team 1's fifth picture, currentPlayer and maxPlayerTeam1 both become 6,
                // so the turn ends and team 2 starts at player 1.
                currentPlayer++;
                if (currentTeam == 1)
                    maxPlayerTeam1 = currentPlayer;
                if (currentPlayer == 6) {
                    finishTeamTurn();
                } else
                    updateButtons();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
            // takePicture stops the preview, so the preview is restarted before the snap button is
            // enabled again.
            PictureActivity.this.camera.startPreview();
            canTakePicture = true;
        }
    };

    /**
     * Shows a long toast, logs a "RemoteDisplay Error" custom event through Answers, and leaves
     * for the main menu.
     */
    private void showCastError() {
        Context context = getApplicationContext();
        String errString = "Google Cast error. If it keeps happening, contact help@support.example";
        Toast toast = Toast.makeText(context, errString, Toast.LENGTH_LONG);
        toast.show();
        Answers.getInstance().logCustom(new CustomEvent("RemoteDisplay Error"));
        goToMainMenu();
    }

    /**
     * Shows camera_error_str and leaves for the main menu, because the step cannot go on without a
     * camera.
     */
    private void showCameraError() {
        Context context = getApplicationContext();
        String errString = getString(R.string.camera_error_str);
        Toast toast = Toast.makeText(context, errString, Toast.LENGTH_LONG);
        toast.show();
        goToMainMenu();
    }

    /**
     * Returns the index of the first back-facing camera, or 0 when there is none, so openCamera
     * then tries camera 0.
     */
    private static int findBackCameraId() {
        int id = 0;
        int cNum = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cNum; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                break;
            }
        }
        return id;
    }

}
