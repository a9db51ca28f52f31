/*
 * Robolectric tests that play drawing turns through DrawActivity against the shared GameData
 * application and a Cast presentation service. setUp gives each team one player with a photo file
 * on disk and sets pack "Free - 1", two words per round, a 30 s round and team 1 as current. The
 * helpers drive the paused main looper: idle advances its clock so countdown ticks and timeouts
 * fire, start passes the first ready dialog, and tv selects the Cast route and returns the running
 * service. The tests then compare the phone's views, the TV's presentation views and the GameData
 * fields after each step.
 */
package test.animbuttonstest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.castadraw.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.time.Duration;
import java.util.ArrayList;

import test.animbuttonstest.CCastStuff.PicPresentationService;
import test.animbuttonstest.DrawContent.*;
import test.animbuttonstest.GameContent.*;
import test.animbuttonstest.wordpacks.WordRecord;

@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest {
    /**
     * Fields of this object are read and written directly by the tests, so setUp must run before
     * any activity is built.
     */
    private final GameData app = (GameData) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        // Registers a back camera and media info so camera and sound code can run without a
        // device.
        Host.phone();
        app.startGame();
        // t takes the values 1 and 2, giving each team exactly one player, so a round is over once
        // both have drawn.
        for (int t = 1; t < 3; t++) {
            PlayerPhoto p = new PlayerPhoto();
            p.photo = new File(app.getFilesDir(), "Team_" + t + "_Player_1.jpg");
            // Writes a four-byte file so the photo exists on disk when the activity loads it.
            try (FileOutputStream out = new FileOutputStream(p.photo)) { out.write(new byte[] {-1, -40, -1, -39}); }
            (t == 1 ? app.teamOnePlayers : app.teamTwoPlayers).add(p);
        }
        app.packName = "Free - 1";
        app.wordsPerRound = 2;
        // 0 minutes and 30 seconds is why a new turn shows "0:30" and why idle(31) always runs
        // past the timeout.
        app.roundMinutes = 0;
        app.roundSeconds = 30;
        app.currentTeam = 1;
        app.resetProgress();
    }

    /**
     * idleFor moves the looper clock forward and runs everything that falls due, so a 30 s turn
     * ends without real waiting; idle(0) runs only tasks already due.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * performClick returns true only if a click listener is set, so the assertion also checks the
     * view is wired.
     */
    private static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        idle(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Fragment screen(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.fragmentMain);
    }

    /**
     * A missing tag gives a null fragment and fails with a NullPointerException rather than an
     * assertion.
     */
    private static DialogFragment ready(Activity a, String tag) {
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        assertTrue(d.getDialog().isShowing());
        assertTrue(d.getDialog().findViewById(R.id.buttonDialogReady).performClick());
        idle(0);
        return d;
    }

    /**
     * setup drives create through visible; a turn only begins after the first_ready_player
     * dialog's Ready button.
     */
    private ActivityController<DrawActivity> start() {
        ActivityController<DrawActivity> c = Robolectric.buildActivity(DrawActivity.class).setup();
        idle(0);
        ready(c.get(), "first_ready_player");
        assertTrue(screen(c.get()) instanceof DrawFragment);
        return c;
    }

    /**
     * Selecting each route whose extras carry a CastDevice starts remote display, after which
     * getInstance returns the running service.
     */
    private PicPresentationService tv() {
        MediaRouter router = MediaRouter.getInstance(app);
        for (MediaRouter.RouteInfo r : router.getRoutes())
            if (CastDevice.getFromBundle(r.getExtras()) != null) router.selectRoute(r);
        idle(0);
        return (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
    }

    /**
     * Pages seen by the tests: 1 is setup, 2 the drawing turn, 3 the review.
     */
    private static int page(PicPresentationService tv) {
        return ((ViewFlipper) tv.presentation.findViewById(R.id.viewflipperTV)).getDisplayedChild();
    }

    /**
     * Action codes are 0, 2 and 1 for DOWN, MOVE and UP, giving points (10,10), (90,110) and
     * (50,60), all with the same time t.
     */
    private static void stroke(View v) {
        long t = SystemClock.uptimeMillis();
        for (int act : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, act, 10 + 40 * act, 10 + 50 * act, 0));
    }

    // Ready, word, countdown, stroke mirrored to the TV, got it / skip, ends with no word left.
    @Test
    public void drawingTurnMirrorsToTvAndEndsWhenWordsRunOut() {
        DrawActivity a = start().get();
        assertEquals(app.words.get(0).word, text(a, R.id.textViewDrawWord));
        assertEquals("0:30", text(a, R.id.textViewDrawCountDown));
        PicPresentationService tv = tv();
        assertFalse(a.progressDialog.isShowing());
        // Connecting mid-turn closes the progress dialog and shows the drawing page on the TV.
        assertEquals(2, page(tv));
        idle(5);
        assertEquals("0:25", text(a, R.id.textViewDrawCountDown));
        // The TV shows minutes and seconds in separate texts: 0:25 becomes "0" and "25".
        assertEquals("0", tv.countDownMinText.getText().toString());
        assertEquals("25", tv.countDownSecText.getText().toString());
        assertTrue(tv.drawView.mirroredPath.isEmpty());
        stroke(a.findViewById(R.id.drawingViewPhone));
        assertFalse(tv.drawView.mirroredPath.isEmpty());
        click(a, R.id.buttonDrawGotIt);
        assertEquals(1, app.teamOneScore);
        assertEquals(0, app.teamTwoScore);
        assertEquals("Got it!", tv.gotItText.getText().toString());
        assertEquals(app.words.get(1).word, text(a, R.id.textViewDrawWord));
        // Word 0 is solved, so skipping wraps back to word 1, the only open word, and the shown
        // word stays the same.
        click(a, R.id.buttonDrawSkip);
        assertEquals("Skipped", tv.gotItText.getText().toString());
        assertEquals(app.words.get(1).word, text(a, R.id.textViewDrawWord));
        // Solving the last open word ends the turn at once, marks the player as played and leaves
        // the score at 2.
        click(a, R.id.buttonDrawGotIt);
        assertTrue(screen(a) instanceof AfterMatchFragment);
        assertTrue(app.teamOnePlayers.get(0).played);
        assertEquals(2, app.teamOneScore);
    }

    // Recreation keeps the word and resumes the saved time; time out ends the turn, also in the background; Back quits to setup.
    @Test
    public void timeSurvivesRecreationThenRunsOutAndBackQuits() {
        ActivityController<DrawActivity> c = start();
        String word = text(c.get(), R.id.textViewDrawWord);
        // After 10 of 30 seconds, recreation must restore the same word and 0:20, not restart at
        // 0:30.
        idle(10);
        c.recreate();
        idle(0);
        DrawActivity a = c.get();
        assertEquals(word, text(a, R.id.textViewDrawWord));
        assertEquals("0:20", text(a, R.id.textViewDrawCountDown));
        // 19 more seconds leaves one second, so the turn is still running.
        idle(19);
        assertTrue(screen(a) instanceof DrawFragment);
        // The remaining time runs out while the activity is stopped; resuming must show the
        // review, with nothing solved and a score of 0.
        c.pause().saveInstanceState(new Bundle()).stop();
        idle(2);
        c.restart().resume();
        assertTrue(screen(a) instanceof AfterMatchFragment);
        assertEquals(0, app.teamOneScore);
        a.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit the current game?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Confirming leaves for GameSetupActivity and finishes this activity.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(GameSetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // Review toggles fix score on phone and TV; next turn goes to team 2; the winner shows when all played.
    @Test
    public void reviewCorrectsScoreThenNextTeamPlaysToTheEnd() {
        DrawActivity a = start().get();
        PicPresentationService tv = tv();
        click(a, R.id.buttonDrawGotIt);
        // One word is solved and the 31 s idle passes the 30 s timeout, moving the TV to the
        // review page.
        idle(31);
        assertEquals(3, page(tv));
        TextView t1 = tv.presentation.findViewById(R.id.textViewTVgameReviewT1Score);
        assertEquals("1", t1.getText().toString());
        assertEquals(View.VISIBLE, tv.presentation.findViewById(R.id.NextPlayerLayout).getVisibility());
        assertNotNull(tv.presentation.findViewById(R.id.imageViewTVgameReviewNextPlayer).getTag());
        RecyclerView list = a.findViewById(R.id.recyclerViewAfterMatch);
        // Two words per round give two rows; only the first, solved word starts checked.
        assertEquals(2, list.getChildCount());
        ToggleButton[] toggles = new ToggleButton[2];
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(app.words.get(i).word, ((TextView) row.findViewById(R.id.textViewReviewItem)).getText().toString());
            toggles[i] = row.findViewById(R.id.switchReviewItem);
            assertEquals(i == 0, toggles[i].isChecked());
        }
        GridView grid = tv.presentation.findViewById(R.id.gridViewTVgameReview);
        TextView cell = (TextView) grid.getAdapter().getView(0, null, grid);
        assertEquals(app.words.get(0).word, cell.getText().toString());
        // The unsolved word shows as a single space; passing cell as convertView checks that a
        // reused view gets its text overwritten.
        assertEquals(" ", ((TextView) grid.getAdapter().getView(1, cell, grid)).getText().toString());
        // Checking the unsolved word raises the score to 2 and unchecking the solved one lowers it
        // to 1, with the TV score following each change.
        toggles[1].performClick();
        assertEquals(2, app.teamOneScore);
        assertEquals("2", t1.getText().toString());
        toggles[0].performClick();
        assertEquals(1, app.teamOneScore);
        assertEquals("1", t1.getText().toString());
        click(a, R.id.buttonAfterMatchNext);
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("ready_player");
        assertEquals("(Team2)", ((TextView) d.getDialog().findViewById(R.id.textViewDialogReadyTeam)).getText().toString());
        ready(a, "ready_player");
        assertEquals(2, app.currentTeam);
        // With one player per team the index wraps back to 0.
        assertEquals(0, app.firstIndex);
        assertEquals(2, page(tv));
        click(a, R.id.buttonDrawGotIt);
        assertEquals(1, app.teamTwoScore);
        assertEquals(1, app.teamOneScore);
        // Team 2 also scores 1 before its timeout, so both players have played at 1 to 1 and the
        // TV shows a draw.
        idle(31);
        assertTrue(app.teamTwoPlayers.get(0).played);
        TextView winner = tv.presentation.findViewById(R.id.textViewTVgameReviewWinner);
        assertEquals(View.VISIBLE, winner.getVisibility());
        assertEquals("It's a draw!", winner.getText().toString());
    }

    // The TV chosen while the first ready dialog is up gets the turn once it starts.
    @Test
    public void tvChosenBeforeFirstTurnShowsTheTurn() {
        DrawActivity a = Robolectric.buildActivity(DrawActivity.class).setup().get();
        idle(0);
        PicPresentationService tv = tv();
        // Choosing the TV while the ready dialog is up closes the progress dialog; the drawing
        // page appears only after Ready.
        assertFalse(a.progressDialog.isShowing());
        ready(a, "first_ready_player");
        assertEquals(2, page(tv));
    }

    // Review rows recycled by scrolling keep each word's flag and the score.
    @Test
    public void scrolledReviewKeepsFlags() {
        app.wordsPerRound = 20;
        DrawActivity a = start().get();
        click(a, R.id.buttonDrawGotIt);
        idle(31);
        RecyclerView list = a.findViewById(R.id.recyclerViewAfterMatch);
        // Fewer attached rows than 20 words means rows are recycled, so scrolling 10000 px down
        // and back rebinds them.
        assertTrue(list.getChildCount() < 20);
        list.scrollBy(0, 10000);
        list.scrollBy(0, -10000);
        assertEquals(1, app.teamOneScore);
        assertTrue(((ToggleButton) list.getChildAt(0).findViewById(R.id.switchReviewItem)).isChecked());
    }

    // Rules: onReady advances the playing team's index and wraps it; nextWord wraps and checks the current word last.
    @Test
    public void indexWrapAndNextWordOrder() {
        // Team one gets a second player (team two's object), so its index can reach 1 before
        // wrapping.
        app.teamOnePlayers.add(app.teamTwoPlayers.get(0));
        DrawActivity a = start().get();
        // Each onReady moves the index of the team that is playing and switches team: firstIndex 0
        // to 1 and team 2, secondIndex 0 to 1 wrapping to 0, then firstIndex 1 to 2 wrapping to 0.
        a.onReady();
        assertEquals(1, app.firstIndex);
        assertEquals(2, app.currentTeam);
        a.onReady();
        assertEquals(0, app.secondIndex);
        a.onReady();
        assertEquals(0, app.firstIndex);
        ArrayList<WordRecord> words = new ArrayList<>();
        // split("") yields "a", "b" and "c", one WordRecord each.
        for (String s : "abc".split("")) { words.add(new WordRecord()); words.get(words.size() - 1).word = s; }
        app.loadWords(words);
        // Starting from index 2, the search wraps to "a", finds it solved and returns "b"; with
        // "c" also solved, "b" is the only open word; once all three are flagged, nextWord returns
        // the error text.
        app.wordIndex = 2;
        app.solvedFlags.set(0, 1);
        assertEquals("b", app.nextWord());
        app.solvedFlags.set(2, 1);
        assertEquals("b", app.nextWord());
        app.solvedFlags.set(1, 1);
        assertEquals("ERROR ALL WORDS ARE SOLVED", app.nextWord());
    }
}
