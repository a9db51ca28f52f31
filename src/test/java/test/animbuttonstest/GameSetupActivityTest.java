/*
 * Robolectric tests of the setup screen: the arrow buttons change words per round, round time and
 * word pack. Each change is saved to GAME_SETUP_PREFS and mirrored on the TV's setup page, and
 * play starts DrawActivity with the chosen pack. setUp marks "Dutch - 1" as paid in the word
 * store, so a third pack appears, shown as "Nederlands - 1". It also gives each team one empty
 * player. click returns the watched text right after the click, so every update checked this way
 * must happen inside the click handler.
 */
package test.animbuttonstest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.castadraw.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import test.animbuttonstest.CCastStuff.PicPresentationService;
import test.animbuttonstest.GameContent.GameData;
import test.animbuttonstest.GameContent.PlayerPhoto;
import test.animbuttonstest.wordpacks.WordStore;

@RunWith(RobolectricTestRunner.class)
public class GameSetupActivityTest {
    private final GameData app = (GameData) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.phone();
        // The pack is marked paid and the helper closed before the activity is built, so the
        // activity reads the stored flag on its own connection.
        WordStore store = new WordStore(app);
        store.openDatabase();
        store.setPaid("Dutch - 1", true);
        store.dbHelper.close();
        app.startGame();
        app.teamOnePlayers.add(new PlayerPhoto());
        app.teamTwoPlayers.add(new PlayerPhoto());
    }

    private GameSetupActivity start() {
        GameSetupActivity a = Robolectric.buildActivity(GameSetupActivity.class).setup().get();
        // Runs what the activity posted during setup before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String click(Activity a, int id, int textId) {
        assertTrue(a.findViewById(id).performClick());
        return ((TextView) a.findViewById(textId)).getText().toString();
    }

    /**
     * Robolectric keeps started intents in a queue and this takes the oldest, so each started
     * activity is checked once.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    // Changes are saved, mirrored to the TV's setup page, and play starts drawing with the pack.
    @Test
    public void setupIsSavedMirroredAndPlayed() {
        GameSetupActivity a = start();
        MediaRouter router = MediaRouter.getInstance(app);
        for (MediaRouter.RouteInfo r : router.getRoutes())
            if (CastDevice.getFromBundle(r.getExtras()) != null) router.selectRoute(r);
        PicPresentationService tv = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
        // Page 1 of the TV's flipper is the setup page, shown as soon as the route is selected.
        assertEquals(1, ((ViewFlipper) tv.presentation.findViewById(R.id.viewflipperTV)).getDisplayedChild());
        assertEquals("5", click(a, R.id.imBtnMidRightArrow, R.id.textViewWordPerRound));
        assertEquals("2:00", click(a, R.id.imBtnLowRightArrow, R.id.textViewTimePerRound));
        assertEquals("Animals - 1", click(a, R.id.imBtnTopRightArrow, R.id.textViewWordPack));
        // Mode 0 is MODE_PRIVATE; the keys are the ones the activity writes.
        SharedPreferences p = app.getSharedPreferences("GAME_SETUP_PREFS", 0);
        assertEquals(5, p.getInt("wordsPerGame", 0));
        assertEquals(2, p.getInt("minutesPerGame", 0));
        assertEquals(0, p.getInt("secsPerGame", -1));
        // Pack index 1 is "Animals - 1", the pack after the starting one.
        assertEquals(1, p.getInt("selectedWordPack", 0));
        assertEquals("Animals - 1", tv.wordPackText.getText().toString());
        assertEquals("Words per round: 5", tv.wordsPerRoundText.getText().toString());
        assertEquals("Time per round: 2:00", tv.timePerRoundText.getText().toString());
        click(a, R.id.imBtnPlayGameSetup, R.id.textViewWordPack);
        assertEquals(DrawActivity.class.getName(), next(a));
        assertEquals("Animals - 1", app.packName);
        assertTrue(a.isFinishing());
    }

    // Words stop at 1, time at 0:30; packs wrap both ways; play gets the database name.
    @Test
    public void limitsAndPackCycling() {
        GameSetupActivity a = start();
        // The three clicks lower the count, and the fourth asserts it holds at the floor of 1; the
        // time clicks do the same at 0:30.
        for (int i = 0; i < 3; i++) click(a, R.id.imBtnMidLeftArrow, R.id.textViewWordPerRound);
        assertEquals("1", click(a, R.id.imBtnMidLeftArrow, R.id.textViewWordPerRound));
        for (int i = 0; i < 2; i++) click(a, R.id.imBtnLowLeftArrow, R.id.textViewTimePerRound);
        assertEquals("0:30", click(a, R.id.imBtnLowLeftArrow, R.id.textViewTimePerRound));
        SharedPreferences p = app.getSharedPreferences("GAME_SETUP_PREFS", 0);
        assertEquals(1, p.getInt("wordsPerGame", 0));
        // 0:30 is saved as 0 minutes and 30 seconds, not as a total of seconds.
        assertEquals(0, p.getInt("minutesPerGame", -1));
        assertEquals(30, p.getInt("secsPerGame", 0));
        // The moves prove a cycle of three packs: left from the start wraps to Nederlands, then
        // Animals, and right from Nederlands wraps to Free.
        assertEquals("Nederlands - 1", click(a, R.id.imBtnTopLeftArrow, R.id.textViewWordPack));
        assertEquals("Animals - 1", click(a, R.id.imBtnTopLeftArrow, R.id.textViewWordPack));
        assertEquals("Nederlands - 1", click(a, R.id.imBtnTopRightArrow, R.id.textViewWordPack));
        assertEquals("Free - 1", click(a, R.id.imBtnTopRightArrow, R.id.textViewWordPack));
        assertEquals("Nederlands - 1", click(a, R.id.imBtnTopLeftArrow, R.id.textViewWordPack));
        assertEquals(2, p.getInt("selectedWordPack", 0));
        click(a, R.id.imBtnPlayGameSetup, R.id.textViewWordPack);
        // The screen shows "Nederlands - 1", but play stores the database name "Dutch - 1".
        assertEquals("Dutch - 1", app.packName);
    }

    // The teams button and Back restart the photos with no players.
    @Test
    public void teamsAndBackReturnToPhotos() {
        GameSetupActivity a = start();
        click(a, R.id.imBtnTeams, R.id.textViewWordPack);
        assertEquals(PictureActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
        // Both players added in setUp are gone, so leaving for photos restarts the teams.
        assertEquals(0, app.getPlayerCount(1) + app.getPlayerCount(2));
        // Runs setUp again to put a player back on each team before the Back case.
        setUp();
        GameSetupActivity b = start();
        b.onBackPressed();
        assertEquals(PictureActivity.class.getName(), next(b));
        assertTrue(b.isFinishing());
        assertEquals(0, app.getPlayerCount(1) + app.getPlayerCount(2));
    }
}
