/*
 * Opens the word-pack database, copies it from the app's assets when no file exists, and rebuilds
 * it from the assets when the stored schema version is older, carrying over which words were
 * played and paid. An upgrade saves the played rows into backup and throws DataResetException.
 * getWritableDatabase catches that exception, deletes the file, copies the asset again and reopens
 * it. It then writes the saved flags back onto rows matched by word and pack. After each restore
 * it sets the newPacks flag in the newListsPrefs preferences.
 */
package test.animbuttonstest.wordpacks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class WordDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wordpacks.db";
    private static final int DATABASE_VERSION = 41;

    public static final String TABLE_WORDS = "wordpacks";
    public static final String _ID = "_id";
    public static final String PACK = "Pack";
    public static final String LOCALE = "Locale";
    public static final String WORD = "Word";
    public static final String ISPLAYED = "isPlayed";
    public static final String ISPAID = "isPaid";

    /**
     * Filled by onUpgrade and held in memory on this helper, so a restore only finds it when the
     * upgrade and the reopen run on the same instance; null until an upgrade has run.
     */
    private ArrayList<WordRecord> backup;

    private final Context context;

    /**
     * Thrown only from onUpgrade and carries no message, so getWritableDatabase can tell this
     * reset apart from other SQLite errors.
     */
    static final class DataResetException extends SQLiteException {
        public DataResetException() {
            super();
        }
    }

    public WordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Copies database from local assets-folder to the just created empty database in the
    // system folder, from where it can be accessed and handled.
    // This is done by transfering bytestream.
    final void copyFromAssets() throws IOException
    {
        //Open your local db as the input stream
        InputStream myInput = this.context.getAssets().open(DATABASE_NAME);

        // Path to the just created empty db
        String outFileName = this.context.getDatabasePath(DATABASE_NAME).toString();

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream, so the loop stops on the first count that is not
        // positive.
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        // The name is bound as a parameter; the table exists when sqlite_master has at least one
        // row with that name, and the cursor is closed on both branches.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        boolean existence = false;
        Cursor cursor;

        cursor = db.rawQuery(query, new String[] {tableName});
        if (cursor != null)    {
            if (cursor.getCount() > 0) {
                cursor.close();
                existence = true;
            }
            else {
                cursor.close();
            }
        }
        return existence;
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        Boolean dbExist = this.context.getDatabasePath(DATABASE_NAME).exists();

        if(!dbExist)
        {
            // close the freshly created empty database so it can be overwritten with the bundled one
            sqLiteDatabase.close();

            try {
                this.copyFromAssets();
            } catch (IOException e) {
                // The IOException becomes an Error, which callers catching Exception do not catch.
                throw new Error("Error copying database");
            }
        }

        // backup is non-null only after backupPlayed has run during an upgrade on this instance.
        if (this.backup != null) {
            restorePlayed(sqLiteDatabase);
        }
    }

    @Override
    public final SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase sqdb;

        try {
            // Only a DataResetException from onUpgrade is handled here; any other SQLite exception
            // reaches the caller unchanged.
            sqdb = super.getWritableDatabase();
        } catch (DataResetException e) {
            // The old file is deleted before copying so the asset replaces it whole, and the
            // reopen then reads the version stored in the copied file.
            this.context.deleteDatabase(DATABASE_NAME);

            try {
                this.copyFromAssets();
            } catch (IOException ee) {
                throw new Error("Error copying database");
            }

            sqdb = super.getWritableDatabase();
            // Reapplies the flags saved during the upgrade; if backup is null, restorePlayed only
            // logs an event.
            this.restorePlayed(sqdb);
        }

        return sqdb;
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      try {
            // A failure while reading the old rows is swallowed so the reset still goes ahead,
            // leaving backup null or only partly filled.
            this.backupPlayed(sqLiteDatabase);
        } catch (Exception e) {
            // a failed backup is ignored
        }

        // Throwing aborts the helper's upgrade transaction, so the new version is never written
        // and getWritableDatabase rebuilds the file from the assets.
        throw new DataResetException();
    }

    private void backupPlayed(SQLiteDatabase sqLiteDatabase) {
        // SELECT * returns columns in table order, so the indexes below take column 1 as pack, 2
        // as word, 3 as locale, 4 as played and 5 as paid.
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_WORDS + " WHERE " + ISPLAYED + "=1", null);
        new StringBuilder("Backing up this many words: ").append(c.getCount());
        // On an empty result the cursor is already after the last row, so the loop adds nothing
        // and backup is left empty but non-null.
        c.moveToFirst();

        this.backup = new ArrayList<WordRecord>();

        while (!c.isAfterLast()) {
            WordRecord wr = new WordRecord();
            wr.rowId = c.getLong(0);
            wr.pack = c.getString(1);
            wr.word = c.getString(2);
            wr.locale = c.getString(3);
            wr.played = (c.getInt(4) != 0);
            wr.paid = (c.getInt(5) != 0);

            this.backup.add(wr);

            c.moveToNext();
        }

        c.close();
    }

    private void restorePlayed(SQLiteDatabase sqLiteDatabase) {
        if (this.backup == null) {
            Answers.getInstance().logCustom(new CustomEvent("DB word restore failed"));
        } else {
            // Rows are matched by word and pack text, not by the saved row id; a saved word
            // missing from the new copy updates nothing, and duplicate rows of a word in one pack
            // all receive its flags.
            for (WordRecord wr : this.backup) {
                int wp; // word played
                int wf; // word paid

                ContentValues updateValues = new ContentValues();
                if (wr.paid) { wf = 1; } else { wf = 0; }
                if (wr.played)  { wp = 1; } else { wp = 0; }
                updateValues.put(ISPLAYED, wp);
                updateValues.put(ISPAID, wf);

                String where = WORD + "=? AND " + PACK + "=?";
                String it[] = {wr.word, wr.pack};
                sqLiteDatabase.update(TABLE_WORDS, updateValues,  where, it);
            }

            Answers.getInstance().logCustom(new CustomEvent("DB upgrade success"));
            // Mode 0 is private mode; apply writes the flag asynchronously.
            SharedPreferences newListsPrefs = this.context.getSharedPreferences("newListsPrefs", 0);
            SharedPreferences.Editor editor = newListsPrefs.edit();
            editor.putBoolean("newPacks", true);
            editor.apply();
        }
    }
}
