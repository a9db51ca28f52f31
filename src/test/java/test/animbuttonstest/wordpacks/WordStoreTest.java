/*
 * Robolectric tests for WordStore, which keeps the word packs in wordpacks.db, copied from the
 * app's assets. Each test starts with no database file and opens a store through open. count runs
 * count(*) queries on the wordpacks table, which lets the tests check the played and paid flags
 * row by row. The tests cover the first copy, replacing an older version, how fetchWords marks and
 * replenishes words, and setPaid.
 */
package test.animbuttonstest.wordpacks;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WordStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The where text is pasted in as is and its ? placeholders are bound from args; count(db, "1")
     * counts every row.
     */
    private static int count(SQLiteDatabase db, String where, String... args) {
        Cursor c = db.rawQuery("select count(*) from wordpacks where " + where, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static Set<String> words(List<WordRecord> records) {
        Set<String> set = new HashSet<>();
        for (WordRecord r : records) set.add(r.word);
        return set;
    }

    private WordStore open() {
        WordStore store = new WordStore(app);
        store.openDatabase();
        return store;
    }

    // The first run copies the bundled database, and it serves distinct unplayed words marked played.
    @Test
    public void firstRunCopiesBundledDatabaseAndServesWords() {
        File file = app.getDatabasePath("wordpacks.db");
        assertFalse(file.exists());
        WordStore store = open();
        assertTrue(file.exists());
        // Version 41 and 189 rows are what the bundled asset holds.
        assertEquals(41, store.database.getVersion());
        assertEquals(189, count(store.database, "1"));
        List<WordRecord> got = store.fetchWords("Movies - 1", 3);
        assertEquals(3, words(got).size());
        for (WordRecord r : got) assertFalse(r.played);
        // Fetching marks the returned rows played in the database, while the returned records
        // still show them as unplayed.
        assertEquals(3, count(store.database, "Pack=? and isPlayed=1", "Movies - 1"));
        assertEquals(3, count(store.database, "isPlayed=1"));
    }

    // An older database is replaced by the bundled one, its played/paid flags carried over by word and pack, and the new-packs badge set.
    @Test
    public void newerVersionReplacesFileAndCarriesFlags() throws Exception {
        // Builds an older file by hand: copy the asset, mark Jaws played and paid with a new _id,
        // delete Titanic, and set the version to 40.
        File file = app.getDatabasePath("wordpacks.db");
        file.getParentFile().mkdirs();
        Files.copy(app.getAssets().open("wordpacks.db"), file.toPath());
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("update wordpacks set isPlayed=1, isPaid=1, _id=9999 where Word=?", new Object[] {"Jaws"});
        old.execSQL("delete from wordpacks where Word=?", new Object[] {"Titanic"});
        old.setVersion(40);
        old.close();

        // Version 40 is below 41, so the file is replaced by the asset and Titanic comes back;
        // Jaws keeps its flags although its _id changed, which shows flags are matched by word and
        // pack.
        WordStore store = open();
        assertEquals(41, store.database.getVersion());
        assertEquals(1, count(store.database, "Word=?", "Titanic"));
        assertEquals(1, count(store.database, "Word=? and Pack=? and isPlayed=1 and isPaid=1", "Jaws", "Movies - 1"));
        assertEquals(1, count(store.database, "isPlayed=1"));
        assertEquals(0, count(store.database, "Pack=? and isPaid=1 and Word!=?", "Movies - 1", "Jaws"));
        assertTrue(app.getSharedPreferences("newListsPrefs", 0).getBoolean("newPacks", false));
    }

    // Too few unplayed words replenish the pack before picking; a pack smaller than the count gives all its words.
    @Test
    public void fetchWordsReplenishesAndCapsAtPackSize() {
        WordStore store = open();
        // After 3 of the 7 words in Movies - 1 are played, only 4 remain unplayed, so asking for 5
        // resets the pack first; afterwards exactly 5 rows are played.
        store.fetchWords("Movies - 1", 3);
        assertEquals(5, words(store.fetchWords("Movies - 1", 5)).size());
        assertEquals(5, count(store.database, "Pack=? and isPlayed=1", "Movies - 1"));
        // Asking for 10 from a 7-word pack returns all 7 words, each once.
        List<WordRecord> all = store.fetchWords("Movies - 1", 10);
        assertEquals(7, all.size());
        assertEquals(7, words(all).size());
    }

    // setPaid sets and clears the flag on every row of the named pack only.
    @Test
    public void setPaidMarksEveryRowOfThePack() {
        WordStore store = open();
        // Dutch - 1 has 6 rows and all of them are set; Dutch - 2 stays unpaid.
        store.setPaid("Dutch - 1", true);
        assertEquals(6, count(store.database, "Pack=? and isPaid=1", "Dutch - 1"));
        assertEquals(0, count(store.database, "Pack=? and isPaid=1", "Dutch - 2"));
        store.setPaid("Dutch - 1", false);
        assertEquals(0, count(store.database, "Pack=? and isPaid=1", "Dutch - 1"));
    }
}
