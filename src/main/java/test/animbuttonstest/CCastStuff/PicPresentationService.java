/*
 * Runs the game's second screen on a Cast remote display: onCreatePresentation builds a
 * TvPresentation, whose onCreate inflates a four-page ViewFlipper and stores its views in this
 * service's fields. Other code can then reach the running service through getActive to switch
 * pages and to update scores, photos, fades and the mirrored drawing. The stopped flag links the
 * two: it is cleared just before the presentation is shown and set again in TvPresentation.onStop,
 * which also nulls the view fields and releases the media player. Most public methods return at
 * once while stopped is true. Scores, teams, photos and round settings are read from the GameData
 * application object.
 */
package test.animbuttonstest.CCastStuff;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.castadraw.R;
import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import java.io.File;
import java.util.List;

import test.animbuttonstest.DrawContent.MirrorDrawingView;
import test.animbuttonstest.DrawContent.WordGridAdapter;
import test.animbuttonstest.GameContent.GameData;
import test.animbuttonstest.GameContent.PlayerPhoto;

public class PicPresentationService extends CastRemoteDisplayLocalService {

    public TextView timePerRoundText;

    /**
     * True from onCreatePresentation until TvPresentation.onStop sets stopped again.
     */
    public final boolean isActive() {
        return !stopped;
    }

    /**
     * The running cast service, or null when there is none or its views are gone.
     */
    public static PicPresentationService getActive() {
        // A missing instance and a stopped one whose view fields are nulled both give null, so
        // callers need only one null check before touching views.
        PicPresentationService service = (PicPresentationService) getInstance();
        if (service == null || service.stopped) return null;
        return service;
    }

    /**
     * Starts true, so each method that checks it does nothing until a presentation has been
     * created.
     */
    public boolean stopped = true;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDismissPresentation() {
        // Dismissing the presentation runs its onStop, which is where stopped is set and the views
        // are cleared.
        dismissPresentation();
    }

    private void dismissPresentation() {
        if (presentation != null) {
            presentation.dismiss();
            // Nulling the field makes a repeated dismiss a no-op.
            presentation = null;
        }
    }

    /**
     * These view references are filled by TvPresentation.onCreate and nulled by its onStop, so
     * they are usable only while stopped is false.
     */
    private TextView team1ScoreText;
    private TextView team2ScoreText;
    public MirrorDrawingView drawView;
    public TextView countDownMinText;
    TextView countDownDotsText;
    public TextView countDownSecText;
    public TextView gotItText;
    AnimatorSet animatorSet;
    public MediaPlayer mediaPlayer;
    GridView reviewGrid;
    WordGridAdapter drawAdapter;
    ImageView trophyT1;
    ImageView trophyT2;
    TextView teamGotText;
    LinearLayout nextPlayerLayout;
    ImageView team1Logo;
    ImageView team2Logo;
    TextView winnerText;
    ImageView setupGlass;
    public TextView wordPackText;
    public TextView wordsPerRoundText;
    ImageView nextPlayerImage;
    LinearLayout team1PicsLayout;
    LinearLayout team2PicsLayout;
    TextView team1SnapText;
    TextView team2SnapText;
    /**
     * Set in TvPresentation.onCreate from the application context, and not cleared by onStop.
     */
    GameData gameData;

    /**
     * The adapter is kept so that showReview can reattach it after showGameSetup has detached it
     * from the grid.
     */
    public final void setDrawAdapter(WordGridAdapter adapter) {
        if (stopped) return;
        drawAdapter = adapter;
        reviewGrid.setAdapter(drawAdapter);
        updateScoreboard();
    }

    /**
     * Shows both scores, the leader's trophy (neither on a tie) and the matching result text. The
     * result and its sound appear only once gameData.allPlayersDone() is true; until then the
     * next-player panel is shown instead. For example, 3 to 5 shows trophy 2 and the team-two
     * text, and plays the victory sound if all players are done, while 4 to 4 hides both trophies
     * and plays the failure sound.
     */
    public final void updateScoreboard() {
        if (stopped) return;
        team1ScoreText.setText(String.valueOf(gameData.teamOneScore));
        team2ScoreText.setText(String.valueOf(gameData.teamTwoScore));
        if (gameData.teamOneScore == gameData.teamTwoScore) {
            trophyT1.setVisibility(View.INVISIBLE);
            trophyT2.setVisibility(View.INVISIBLE);
            winnerText.setText(R.string.tv_match_draw_string);
            if (gameData.allPlayersDone()) {
                // Releasing first stops any sound still playing, so each call made while all
                // players are done starts the result sound again with a new player.
                releaseMediaPlayer();
                mediaPlayer = MediaPlayer.create(this, R.raw.failure);
                mediaPlayer.start();
                winnerText.setVisibility(View.VISIBLE);
                nextPlayerLayout.setVisibility(View.INVISIBLE);
            } else {
                winnerText.setVisibility(View.INVISIBLE);
                nextPlayerLayout.setVisibility(View.VISIBLE);
            }
        } else if (gameData.teamOneScore > gameData.teamTwoScore) {
            trophyT1.setVisibility(View.VISIBLE);
            trophyT2.setVisibility(View.INVISIBLE);
            winnerText.setText(R.string.tv_match_t1win_string);
            if (gameData.allPlayersDone()) {
                releaseMediaPlayer();
                mediaPlayer = MediaPlayer.create(this, R.raw.victory);
                mediaPlayer.start();
                winnerText.setVisibility(View.VISIBLE);
                nextPlayerLayout.setVisibility(View.INVISIBLE);
            } else {
                winnerText.setVisibility(View.INVISIBLE);
                nextPlayerLayout.setVisibility(View.VISIBLE);
            }
        } else if (gameData.teamOneScore < gameData.teamTwoScore) {
            trophyT1.setVisibility(View.INVISIBLE);
            trophyT2.setVisibility(View.VISIBLE);
            winnerText.setText(R.string.tv_match_t2win_string);
            if (gameData.allPlayersDone()) {
                releaseMediaPlayer();
                mediaPlayer = MediaPlayer.create(this, R.raw.victory);
                mediaPlayer.start();
                winnerText.setVisibility(View.VISIBLE);
                nextPlayerLayout.setVisibility(View.INVISIBLE);
            } else {
                winnerText.setVisibility(View.INVISIBLE);
                nextPlayerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void loadPhoto() {
        if (stopped) return;
        File photo = gameData.getCurrentPhoto();
        // Both Glide caches are skipped, so the image is decoded from the file each time and a
        // photo rewritten under the same path shows its new content.
        RequestOptions myOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        Glide.with(this)
                .load(photo.getPath())
                .apply(myOptions)
                .into(nextPlayerImage);
    }

    public final void releaseMediaPlayer() {
        // stop is called only while playing. reset and release then free the player, and nulling
        // the field makes later calls no-ops and lets updateScoreboard create a fresh player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Plays a fade in of 200 ms, a hold at full alpha of 1000 ms and a fade out of 200 ms. The
     * view is shown for 1400 ms in all and is then set to GONE.
     */
    public final void fadeView(final View view) {
        if (stopped) return;
        // Listeners are removed before end(), so an interrupted fade does not fire its GONE
        // listener. Its view keeps whatever alpha end() leaves and stays visible. Only one fade
        // runs at a time, in a fresh set, so earlier fades are not played again.
        animatorSet.removeAllListeners();
        animatorSet.end();
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        fadeOut.setDuration(200);
        // With a single value the animator starts from the current alpha, which the fade in leaves
        // at 1, so this step only holds the view for a second.
        ObjectAnimator wait = ObjectAnimator.ofFloat(view, View.ALPHA, 1f);
        wait.setDuration(1000);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        fadeIn.setDuration(200);
        // Plays in this order, fadeIn, wait, fadeOut, not in the order the animators were
        // declared.
        animatorSet.playSequentially(fadeIn, wait, fadeOut);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Needed because a view left GONE by an earlier fade would otherwise stay hidden
                // while its alpha animates.
                view.setVisibility(View.VISIBLE);
            }
        });
        animatorSet.start();
    }

    /**
     * Creates and shows the presentation on the given display.
     *
     * @param display the display to which we will cast
     */
    @Override
    public final void onCreatePresentation(Display display) {
        // Dismissing first means a new display replaces any presentation already shown.
        dismissPresentation();
        // Cleared before show() because show() runs TvPresentation.onCreate, whose page setup
        // calls showTeam1Snap, updateScoreboard and loadPhoto, and these return early while
        // stopped is true.
        stopped = false;
        presentation = new TvPresentation(this, display);
        try {
            presentation.show();
        } catch (WindowManager.InvalidDisplayException ex) {
            // Thrown when the display can no longer take a window; the presentation is then
            // dropped.
            dismissPresentation();
        }
    }

    public TvPresentation presentation;

    /**
     * Inflates the flipper layout and fills the outer service's view fields. The page it opens on
     * depends on gameData.tvScreen.
     */
    public final class TvPresentation extends CastPresentation {
        private ViewFlipper viewFlipper;
        /**
         * The service passed in; addPic uses it to build ImageViews and as Glide's context.
         */
        Context context;
        Point screenSize;

        /**
         * Runs when the presentation is dismissed. Setting stopped first makes the guarded service
         * methods return before they reach the views nulled below, and the grid adapter and the
         * sound are released so that neither outlives the window.
         */
        @Override
        protected final void onStop() {
            super.onStop();
            stopped = true;
            if (reviewGrid != null) reviewGrid.setAdapter(null);
            team1PicsLayout = null;
            team2PicsLayout = null;
            team1SnapText = null;
            team2SnapText = null;
            nextPlayerLayout = null;
            team1ScoreText = null;
            team2ScoreText = null;
            drawView = null;
            countDownMinText = null;
            countDownDotsText = null;
            countDownSecText = null;
            gotItText = null;
            animatorSet = null;
            reviewGrid = null;
            nextPlayerImage = null;
            drawAdapter = null;
            trophyT1 = null;
            trophyT2 = null;
            teamGotText = null;
            team1Logo = null;
            team2Logo = null;
            winnerText = null;
            setupGlass = null;
            wordPackText = null;
            wordsPerRoundText = null;
            timePerRoundText = null;
            releaseMediaPlayer();
        }

        public TvPresentation(Context context, Display display) {
            super(context, display);
            this.context = context;
            screenSize = new Point();
            display.getSize(screenSize);
        }

        @Override
        protected final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setContentView(R.layout.tv_main_flipper);
            viewFlipper = findViewById(R.id.viewflipperTV);

            // The application object must be a GameData, or this cast throws. tvScreen is read
            // once here and picks the page the presentation opens on.
            gameData = (GameData) getApplicationContext();
            int tvScreen = gameData.tvScreen;

            // Loaded once per presentation and shared by all the text views below.
            Typeface druk = Typeface.createFromAsset(getAssets(), "fonts/BRLNSDB.TTF");

            team1PicsLayout = findViewById(R.id.team1TvPicsLayout);
            team2PicsLayout = findViewById(R.id.team2TvPicsLayout);
            team1SnapText = findViewById(R.id.textViewVsTvSnapTeam1);
            team2SnapText = findViewById(R.id.textViewVsTvSnapTeam2);
            team1SnapText.setTypeface(druk);
            team2SnapText.setTypeface(druk);

            drawView = findViewById(R.id.tvDrawView);

            countDownMinText = findViewById(R.id.textViewCountDownMinTV);
            countDownDotsText = findViewById(R.id.textViewCountDownDotsTV);
            countDownSecText = findViewById(R.id.textViewCountDownSecTV);
            gotItText = findViewById(R.id.textViewPassedGotItTV);

            countDownMinText.setTypeface(druk);
            countDownDotsText.setTypeface(druk);
            countDownSecText.setTypeface(druk);
            gotItText.setTypeface(druk);

            // fadeView calls end() and cancel() on this before its first fade, so it has to exist
            // before any fade runs.
            animatorSet = new AnimatorSet();

            setupGlass = findViewById(R.id.tvGameSetupGlass);
            wordPackText = findViewById(R.id.textViewTVgameSetupWordPack);
            wordsPerRoundText = findViewById(R.id.textViewTVgameSetupWordsPerRound);
            timePerRoundText = findViewById(R.id.textViewTVgameSetupTimePerRound);

            wordPackText.setTypeface(druk);
            wordsPerRoundText.setTypeface(druk);
            timePerRoundText.setTypeface(druk);

            nextPlayerLayout = findViewById(R.id.NextPlayerLayout);
            reviewGrid = findViewById(R.id.gridViewTVgameReview);
            team1ScoreText = findViewById(R.id.textViewTVgameReviewT1Score);
            team2ScoreText = findViewById(R.id.textViewTVgameReviewT2Score);

            team1ScoreText.setTypeface(druk);
            team2ScoreText.setTypeface(druk);

            trophyT1 = findViewById(R.id.imageViewTrophyT1);
            trophyT2 = findViewById(R.id.imageViewTrophyT2);
            // Both start hidden; updateScoreboard decides which one to show.
            trophyT1.setVisibility(View.INVISIBLE);
            trophyT2.setVisibility(View.INVISIBLE);

            teamGotText = findViewById(R.id.textViewTVgameReviewTeamGot);
            teamGotText.setTypeface(druk);

            winnerText = findViewById(R.id.textViewTVgameReviewWinner);
            winnerText.setTypeface(druk);

            team1Logo = findViewById(R.id.imageViewTVgameReviewT1logo);
            team2Logo = findViewById(R.id.imageViewTVgameReviewT2logo);

            nextPlayerImage = findViewById(R.id.imageViewTVgameReviewNextPlayer);

            // tvScreen 1 to 4 selects flipper children 0 to 3. Any other value leaves the
            // flipper's default child.
            if (tvScreen == 1) populatePics();
            if (tvScreen == 2) showGameSetup();
            if (tvScreen == 3) showGotIt();
            if (tvScreen == 4) showReview();
        }

        /**
         * Opens page 0 and rebuilds both teams' photo strips from gameData. Team one's snap text
         * is shown first, and addPic switches to team two's for every team-two photo, so team
         * two's text ends up visible whenever team two has a player. For example, 3 and 0 players
         * leave team one's text showing.
         */
        public final void populatePics() {
            viewFlipper.setDisplayedChild(0);
            showTeam1Snap();
            for (int team = 1; team < 3; team++) {
                List<PlayerPhoto> players = null;
                LinearLayout picLayout;
                if (team == 1) {
                    players = gameData.teamOnePlayers;
                    picLayout = team1PicsLayout;
                } else {
                    players = gameData.teamTwoPlayers;
                    picLayout = team2PicsLayout;
                }
                // Clearing before adding keeps repeated calls from duplicating photos.
                picLayout.removeAllViewsInLayout();
                for (PlayerPhoto ph : players) {
                    File photo = ph.photo;
                    addPic(photo, team);
                }
            }
        }

        /**
         * Appends one photo, 210 pixels wide, to the end of a team's strip. Any team other than 1
         * goes to team two and switches the snap text to team two.
         */
        public final void addPic(File photo, int team) {
            ImageView image = new ImageView(context);
            LinearLayout layout;
            if (team == 1) {
                layout = team1PicsLayout;
            } else {
                layout = team2PicsLayout;
                showTeam2Snap();
            }
            // Added before getLayoutParams because a new ImageView has no layout params until the
            // LinearLayout gives it defaults on adding; read earlier, lp would be null.
            layout.addView(image);
            int width = 210;
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            lp.width = width;
            // Glide decodes to 210 by 330 pixels with center crop, matching the view width, and
            // skips both caches so a retaken photo at the same path is reloaded.
            RequestOptions myOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(210, 330)
                    .centerCrop();
            Glide.with(context).load(photo).apply(myOptions).into(image);
        }

        public final void showGameSetup() {
            // The review grid is detached while the setup page shows; showReview reattaches the
            // stored adapter.
            reviewGrid.setAdapter(null);
            viewFlipper.setDisplayedChild(1);
            wordPackText.setText(gameData.packName);
            wordsPerRoundText.setText(getString(R.string.words_per_round_str) + " " + gameData.wordsPerRound);
            // Seconds are padded to two digits, so 2 minutes 5 seconds shows as 2:05.
            timePerRoundText.setText(getString(R.string.time_per_round_str) + " " + gameData.roundMinutes + ":" + String.format("%02d", gameData.roundSeconds));
        }

        public final void showGotIt() {
            viewFlipper.setDisplayedChild(2);
        }

        public final void showReview() {
            viewFlipper.setDisplayedChild(3);
            // Refreshes and reattaches the stored adapter; with none stored, the grid keeps
            // whatever adapter it has, possibly none.
            if (drawAdapter != null) {
                drawAdapter.notifyDataSetChanged();
                reviewGrid.setAdapter(drawAdapter);
            }
            updateScoreboard();
            loadPhoto();
            // The team number is joined to got_str with no space, so any spacing has to come from
            // that string.
            teamGotText.setText(getString(R.string.team) + " " + gameData.currentTeam + getString(R.string.got_str));

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextPlayerLayout.getLayoutParams();
            // The current team is drawn at full alpha and the other at half. The next-player panel
            // goes right for team 1 and left for any other team. Each branch removes the opposite
            // rule because RelativeLayout params keep rules from earlier calls, and with both
            // alignments set the panel would stretch across the parent.
            if (gameData.currentTeam == 1) {
                team1Logo.setAlpha(1.f);
                trophyT1.setAlpha(1.f);
                team1ScoreText.setAlpha(1.f);
                team2ScoreText.setAlpha(.5f);
                trophyT2.setAlpha(.5f);
                team2Logo.setAlpha(.5f);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                nextPlayerLayout.setGravity(Gravity.RIGHT);
            } else {
                team1Logo.setAlpha(.5f);
                trophyT1.setAlpha(.5f);
                team1ScoreText.setAlpha(.5f);
                team2ScoreText.setAlpha(1.f);
                trophyT2.setAlpha(1.f);
                team2Logo.setAlpha(1.f);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                nextPlayerLayout.setGravity(Gravity.LEFT);
            }
        }
    }


    // drawing stuff

    public final void scaleDrawView(int w, int h) {
        if (stopped) {
            return;
        }
        // Maps a w by h source onto the mirror view's reference size; for example, a reference
        // width of 1920 and a w of 960 give scaleX 2. setDrawPath applies the resulting matrix, so
        // this has to run before paths are mirrored.
        drawView.scaleX = drawView.referenceWidth / w;
        drawView.scaleY = drawView.referenceHeight / h;
        drawView.matrix.setScale(drawView.scaleX, drawView.scaleY);
    }

    public final void invalidateDrawView() {
        if (stopped) return;
        drawView.invalidate();
    }

    /**
     * Replaces the mirrored stroke: the path is reset, so only the last path given is kept, copied
     * through the scale matrix, and the view's draw paint is taken as well. Nothing is redrawn
     * until invalidateDrawView.
     */
    public final void setDrawPath(Path path) {
        if (stopped) {
            return;
        }
        MirrorDrawingView view = drawView;
        view.mirroredPath = view.getDrawPath();
        view.mirroredPath.reset();
        view.mirroredPath.addPath(path, view.matrix);
        view.mirroredPaint = view.getDrawPaint();
    }

    public final void showTeam1Snap() {
        if (stopped) {
            return;
        }
        team1SnapText.setVisibility(View.VISIBLE);
        team2SnapText.setVisibility(View.INVISIBLE);
    }

    public final void showTeam2Snap() {
        if (stopped) {
            return;
        }
        team1SnapText.setVisibility(View.INVISIBLE);
        team2SnapText.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the newest photo from a team's strip; a strip of 3 loses index 2, and an empty strip
     * is left as it is. Only team 1 switches the snap text, back to team one.
     */
    public final void removeLastPic(int team) {
        if (stopped) {
            return;
        }
        LinearLayout layout;
        if (team == 1) {
            layout = team1PicsLayout;
            showTeam1Snap();
        } else layout = team2PicsLayout;
        int childCount = layout.getChildCount();
        int lastItem = childCount - 1;
        if (lastItem >= 0) layout.removeViewAt(lastItem);
    }
}
