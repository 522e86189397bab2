/*
 * Records played songs in the play_history SQLite table and reads them back as Song objects. A
 * caller builds it with a Context, calls open() to get the writable database, and calls close()
 * when done. Every other method uses the database field that open() sets, so they must not run
 * before it. Reads return the newest rows first with one row per song_id, and all of them go
 * through cursorToSong, which maps columns by their position in allColumns.
 */
package selromex.com.selromex.Database;

import selromex.com.selromex.Model.Song;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlayHistoryMySQL {

    private SQLiteDatabase database;
    private MySQLiteDatabase mySQLiteDatabase;
    /**
     * The order matters: cursorToSong reads by index, so _id is column 0 and time is column 7.
     */
    private String[] allColumns = { "_id", "song_id", "name", "artist", "url", "cover", "array_index", "time"};


    public PlayHistoryMySQL(Context context) {
        mySQLiteDatabase = new MySQLiteDatabase(context);
    }

    public void open() throws SQLException {
        database = mySQLiteDatabase.getWritableDatabase();
    }

    public void close() {
        mySQLiteDatabase.close();
    }

    public Song addSongToPlayHistory(String song_id, String song_name, String artist_name, String song_url, String cover, long array_index, long time){
        ContentValues values = new ContentValues();
        Song song = new Song();
        values.put("song_id",song_id);
        values.put("name",song_name);
        values.put("artist",artist_name);
        values.put("url",song_url);
        values.put("cover",cover);
        values.put("array_index",array_index);
        values.put("time",time);

        database.insert("play_history", null,values);
        return song;
    }

    /**
     * Takes the array_index of the row that getPlayHistoryLastSong returns and moves every row
     * with that same index down by one. For example, if the last row's index is 5, all rows
     * holding 5 become 4.
     */
    public void updateIndex(){
        Song song = new Song();
        song = getPlayHistoryLastSong();
        int oldIndex = (int) song.getSongArrayIndex();

        database.execSQL("UPDATE play_history SET array_index='"+(oldIndex-1)+"' WHERE array_index="+oldIndex+"");
    }

    /**
     * Deletes only the row whose _id equals song.getColId(). Other rows with the same song_id
     * stay.
     */
    public void deleteSong(Song song) {
        long id = song.getColId();
        System.out.println("Song deleted with index id " + id);
        database.delete("play_history", "_id = " +(id), null);

    }

    /**
     * Reads the whole table and keeps the row the cursor holds last. On an empty table moveToLast
     * fails, and cursorToSong returns an empty Song because the count is 0.
     */
    public Song getPlayHistoryLastSong(){
        Cursor cursor = database.query("play_history", allColumns, null, null,null, null, null);
        cursor.moveToLast();

        Song song = cursorToSong(cursor);
        cursor.close();

        return song;
    }

    public ArrayList<Song> getAllSongs() {
        ArrayList<Song> songs = new ArrayList<Song>();

        // Grouping by song_id leaves one row per song, and the groups come back highest _id first.
        Cursor cursor = database.query("play_history",
                allColumns, null, null, "song_id", null, "_id DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Song song = cursorToSong(cursor);
            songs.add(song);
            cursor.moveToNext();
        }
        cursor.close();

        return songs;
    }

    public ArrayList<Song> getLastPlayedSongs() {
        ArrayList<Song> songs = new ArrayList<Song>();

        Cursor cursor = database.query("play_history",
                allColumns, null, null, "song_id", null, "_id DESC"+" LIMIT " + 24);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Song song = cursorToSong(cursor);
            songs.add(song);
            cursor.moveToNext();
        }
        cursor.close();

        return songs;
    }


    /**
     * Needs the cursor already placed on a row. The arguments follow allColumns order, and every
     * row read here passes false last.
     */
    public Song cursorToSong(Cursor cursor) {
        if(cursor.getCount() > 0) {
            for (int i=0; i < cursor.getColumnNames().length; i++){
            }
            return new Song(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getLong(6),
                    cursor.getLong(7),
                    false
            );
        }

        return new Song();
    }

}
