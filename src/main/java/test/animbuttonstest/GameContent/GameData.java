/*
 * Keeps the game state on the application object, so every screen that casts its application
 * context reads and writes the same teams, scores, word list and turn indices. startGame empties
 * both player lists, zeroes the scores and deletes saved pictures. loadWords installs a word list
 * with every flag 0 and returns its first word, and nextWord walks the list in a circle to the
 * next unsolved word. The player lists stay null until startGame runs, and the methods that
 * iterate or index them expect it to have run.
 */
package test.animbuttonstest.GameContent;

import android.app.Application;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import test.animbuttonstest.wordpacks.WordRecord;

public class GameData extends Application {
    public int roundSeconds;
    public int wordsPerRound;
    public int roundMinutes;
    public int teamTwoScore;
    public String packName;

    /**
     * Set only by startGame; isStarted also needs both player lists to exist.
     */
    public boolean started = false;
    private String tag = "GameData";

    public List<PlayerPhoto> teamOnePlayers;
    public List<PlayerPhoto> teamTwoPlayers;

    /**
     * One entry per word, created by loadWords; nextWord treats 0 as unsolved and any other value
     * as solved.
     */
    public ArrayList<Integer> solvedFlags;
    public int teamOneScore;
    /**
     * Index into teamOnePlayers that getCurrentPhoto uses when currentTeam is 2.
     */
    public int firstIndex;
    /**
     * Index into teamTwoPlayers that getCurrentPhoto uses when currentTeam is anything but 2.
     */
    public int secondIndex;
    public List<WordRecord> words;
    public int wordIndex;
    public int currentTeam;

    // The page the TV opens on: 1 pictures, 2 setup, 3 drawing, 4 review.
    public int tvScreen;

    public final boolean isStarted() {
        if (this.teamOnePlayers == null) {
            return false;
        }

        if (this.teamTwoPlayers == null) {
            return false;
        }

        return this.started;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts when the application is created, before any screen runs.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
    }

    /**
     * The list is kept by reference, not copied; an empty list makes the final get throw
     * IndexOutOfBoundsException.
     */
    public final String loadWords(List<WordRecord> wl) {

        this.words = wl;
        this.solvedFlags = new ArrayList<Integer>();

        for (int i=0; i<this.words.size(); i++) {
            solvedFlags.add(0);
        }

        this.wordIndex = 0;

        return this.words.get(this.wordIndex).word;
    }

    public final int getPlayerCount(int team) {
        int ret = 0;

        // A null player list throws inside the try and counts as 0 players; any team number other
        // than 1 counts team two.
        try {
            if (team == 1) {
                ret = teamOnePlayers.size();
            } else {
                ret = teamTwoPlayers.size();
            }
        } catch (Exception e) {
            return 0;
        }

        return ret;
    }

    public final File getCurrentPhoto() {
        File ret = null;

        // currentTeam 2 returns a team-one photo at firstIndex and any other value a team-two
        // photo at secondIndex, so the photo belongs to the team that plays next.
        if (this.currentTeam == 2) {
            ret = teamOnePlayers.get(firstIndex).photo;
        } else {
            ret = teamTwoPlayers.get(secondIndex).photo;
        }

        return ret;
    }

    /**
     * Removes the last player of team 1, or of team two for any other number; on an empty list
     * remove(-1) throws IndexOutOfBoundsException.
     */
    public final void removePlayer(int team) {
        if (team == 1) {
            this.teamOnePlayers.remove(this.teamOnePlayers.size()-1);
        } else {
            this.teamTwoPlayers.remove(this.teamTwoPlayers.size()-1);
        }
    }

    public final void startGame() {
        this.started = true;

        // Existing lists are cleared in place, so any other holder of the same list object sees
        // them emptied too.
        if (this.teamOnePlayers == null) {
            this.teamOnePlayers = new ArrayList<>();
        } else {
            this.teamOnePlayers.clear();
        }

        if (this.teamTwoPlayers == null) {
            this.teamTwoPlayers = new ArrayList<>();
        } else {
            this.teamTwoPlayers.clear();
        }

        this.currentTeam = 1;
        this.firstIndex = 0;
        this.secondIndex = 0;

        this.teamOneScore = 0;
        this.teamTwoScore = 0;

        // Deletes every file directly inside the MyCameraApp folder under the app's pictures
        // directory; File.delete does not remove a non-empty subfolder.
        File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        if (file.isDirectory())
        {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(file, children[i]).delete();
            }
        }

        return;
    }

    public final String nextWord() {
        // Makes at most size passes, starting one past the current word, wrapping to 0 and
        // checking the current word last. With 3 words, wordIndex 2 and flags [1,0,0], it checks
        // index 0 and then index 1, and returns word 1.
        for (int i=0; i < solvedFlags.size(); i++) {
            this.wordIndex++;

            if (this.wordIndex >= solvedFlags.size()) {
                this.wordIndex = 0;
            }

            if (this.solvedFlags.get(this.wordIndex) == 0) {
                return this.words.get(this.wordIndex).word;
            }
        }

        // Reached only when every flag is nonzero or the list is empty.
        return "ERROR ALL WORDS ARE SOLVED";
    }

    /**
     * True when every player of both teams has had a turn.
     */
    public final boolean allPlayersDone() {
        for (PlayerPhoto pp : this.teamOnePlayers) {
            if (!pp.played) { return false; }
        }

        for (PlayerPhoto pp : this.teamTwoPlayers) {
            if (!pp.played) { return false; }
        }

        return true;
    }

    public final void resetProgress() {
        // Clears the turn marks and both scores but keeps the players, the words and the team
        // order.
        for (PlayerPhoto pp : this.teamOnePlayers) {
            pp.played = false;
        }

        for (PlayerPhoto pp : this.teamTwoPlayers) {
            pp.played = false;
        }

        this.teamOneScore = 0;
        this.teamTwoScore = 0;
    }
}
