/*
 * Opens the word-pack database through the helper and draws random unplayed words from one pack,
 * marking each drawn word as played so later draws skip it. When a pack has fewer unplayed words
 * than requested, every word in that pack is reset to unplayed first. openDatabase must run before
 * fetchWords or setPaid, because both use the database field it sets.
 */
package test.animbuttonstest.wordpacks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class WordStore {
    /**
     * This order fixes the cursor indexes read in fetchWords: 0 id, 1 pack, 2 word, 3 locale, 4
     * played, 5 paid.
     */
    private String[] columns = new String[] {WordDatabaseHelper._ID, WordDatabaseHelper.PACK, WordDatabaseHelper.WORD,
                                                            WordDatabaseHelper.LOCALE, WordDatabaseHelper.ISPLAYED,
                                                            WordDatabaseHelper.ISPAID};

    public WordDatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public WordStore(Context context) {
        this.dbHelper = new WordDatabaseHelper(context);
    }

    public final void openDatabase() {
        try {
            this.database = this.dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            throw e;
        }

        // A database without the wordpacks table is overwritten with the asset copy and opened
        // again.
        boolean exists = WordDatabaseHelper.tableExists(this.database, "wordpacks");
        if (!exists) {
            // getReadableDatabase returns the helper's open database, so closing it releases the
            // file before the copy overwrites it.
            this.dbHelper.getReadableDatabase().close();

            try {
                this.dbHelper.copyFromAssets();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }

            Answers.getInstance().logCustom(new CustomEvent("No wordpacks - Overwrite DB"));

            try {
                this.database = this.dbHelper.getWritableDatabase();
            } catch (SQLException e) {
                throw e;
            }
        }


    }
    public final List<WordRecord> fetchWords(String packName, int wrCount) {
        List<WordRecord> words = new ArrayList<WordRecord>();

        Cursor wordCursor;

        String whereClause = "isPlayed=0 and Pack=?";
        String[] whereString = {packName};

        // query the unplayed words of the selected pack
        wordCursor = this.database.query("wordpacks", columns,
                whereClause,
                whereString, null, null, null);

        // if there are not enough unplayed words, mark the whole pack unplayed
        if (wordCursor.getCount() < wrCount) {
            ContentValues args = new ContentValues();
            args.put("isPlayed", 0);
            String replenish_where = "Pack=?";

            // After this reset the second query returns the whole pack. With wrCount 10 and a pack
            // of 6 words, all 6 are reset, count becomes 6, and all 6 are drawn.
            this.database.update("wordpacks", args, replenish_where, whereString);

            // fetch cursor again now with all words un-played
            wordCursor.close();
            wordCursor = this.database.query("wordpacks", columns,
                    whereClause,
                    whereString, null, null, null);
        }

        int count = wordCursor.getCount();
        // wc is the number of words drawn, the smaller of wrCount and count; a wrCount of 0 or
        // less draws nothing.
        int wc = wrCount;
        if (count < wrCount) {
            wc = count;
        }

        // choice holds the cursor positions not drawn yet, and each draw removes one, so no row is
        // drawn twice. With count 5 and a random value of 0.5, ndx is 2, position 2 is read, and
        // the list becomes [0,1,3,4].
        List<Integer> choice = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) { choice.add(i); }

        for (int i=0; i<wc; i++) {
            int ndx = (int)(choice.size()*Math.random());
            wordCursor.moveToPosition(choice.get(ndx));

            WordRecord wr = new WordRecord();
            wr.rowId = wordCursor.getLong(0);
            wr.pack = wordCursor.getString(1);
            wr.word = wordCursor.getString(2);
            wr.locale = wordCursor.getString(3);
            // Always false here, because only rows with isPlayed 0 are queried and the row is
            // marked played only after it is read.
            wr.played = (wordCursor.getInt(4) != 0);
            wr.paid = (wordCursor.getInt(5) != 0);
            words.add(wr);

            ContentValues marked = new ContentValues();
            marked.put(WordDatabaseHelper.ISPLAYED, 1);
            // Each drawn row is marked played by its id straight away, one update per word.
            String where = WordDatabaseHelper._ID + "=" + wordCursor.getLong(0);
            this.database.update(WordDatabaseHelper.TABLE_WORDS, marked, where, null);
            choice.remove(ndx);
        }

        wordCursor.close();

        return words;
    }

    public final void setPaid(String pack_name, boolean isPaid) {
        ContentValues marked = new ContentValues();
        // Stored as 1 or 0 on every row of the pack; a pack name with no rows updates nothing.
        marked.put(WordDatabaseHelper.ISPAID, isPaid ? 1 : 0);
        String where = WordDatabaseHelper.PACK + "=?";
        String[] s = {pack_name};

        this.database.update(WordDatabaseHelper.TABLE_WORDS, marked, where, s);

        new StringBuilder("This pack in DB:").append(pack_name).append(" was set to isPaid=").append(isPaid);
    }
}
