/*
 * One word-pack row as read from the database, its flags held as booleans.
 */
package test.animbuttonstest.wordpacks;

public final class WordRecord {
    long rowId;
    String pack;
    public String word;
    String locale;
    boolean played;
    boolean paid;
}
