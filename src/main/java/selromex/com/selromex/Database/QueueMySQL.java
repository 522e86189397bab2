/*
 * Keeps a playback queue in the queue SQLite table. Rows can be added, looked up by song_id,
 * listed, removed by _id or by song_id, or wiped by dropping and recreating the table. open() must
 * run before any other method, because each one uses the database field it sets; close() closes
 * the shared helper. Every read maps rows to Song objects through cursorToSong, by column position
 * in allColumns.
 */
package selromex.com.selromex.Database;

import selromex.com.selromex.Model.Song;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class QueueMySQL {
    private SQLiteDatabase database;
    private MySQLiteDatabase mySQLiteDatabase;
    private String[] allColumns = { "_id", "song_id", "name", "artist", "url", "cover"};


    public QueueMySQL(Context context) {
        mySQLiteDatabase = new MySQLiteDatabase(context);
    }

    public void open() throws SQLException {
        database = mySQLiteDatabase.getWritableDatabase();
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst()) {
            while ( !c.isAfterLast() ) {
                c.moveToNext();
            }
        }
        c.close();

    }

    public void close() {
        mySQLiteDatabase.close();
    }

    public Song createPlaylistSong(String song_id, String song_name, String artist_name, String song_url, String cover){
        ContentValues values = new ContentValues();
        values.put("song_id",song_id);
        values.put("name",song_name);
        values.put("artist",artist_name);
        values.put("url",song_url);
        values.put("cover",cover);

        // insert returns the new row's _id, or -1 on failure. The row is read back by that id, so
        // a failed insert gives an empty Song from cursorToSong.
        long insertId = database.insert("queue", null,values);
        Cursor cursor = database.query("queue",
                allColumns, "_id = " +insertId, null,null, null, null);

        cursor.moveToFirst();
        Song song = cursorToSong(cursor);
        cursor.close();

        return song;
    }

    public void removeSongByColId(int songColId){
             database.delete("queue", "_id = " +songColId, null);
    }

    /**
     * Removes every row with this song_id, so a song queued twice is removed both times.
     */
    public void removeSongBySongId(String songId){
             database.delete("queue", "song_id = ?", new String[]{String.valueOf(songId)});
    }

    /**
     * Deletes every queued row along with the table. The new table also has a main_artist_id
     * column, which allColumns does not read.
     */
    public void dropAndRecreateTable(){
        database.execSQL("DROP TABLE IF EXISTS queue");
        database.execSQL("create table queue( _id"
                + " integer primary key autoincrement, song_id"
                + " text not null, name"
                + " text not null, artist"
                + " text not null, url"
                + " text not null, main_artist_id"
                + " text, cover"
                + " text not null);");
    }

    /**
     * Returns the first row with a matching song_id, or an empty Song when none matches.
     */
    public Song getSongById(String id) {
        Cursor cursor = database.query("queue",
                allColumns, "song_id = ?", new String[]{String.valueOf(id)},null, null, null);

        cursor.moveToFirst();
        Song song = cursorToSong(cursor);
        cursor.close();

        return song;
    }
    public ArrayList<Song> getAllQueuedSongs() {
        ArrayList<Song> songs = new ArrayList<Song>();

        // No ORDER BY is given, so the list follows whatever row order SQLite returns.
        Cursor cursor = database.query("queue",
                allColumns, null, null, null, null, null);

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
     * Reads columns 0 to 5 by position, so allColumns must keep _id, song_id, name, artist, url
     * and cover in that order.
     */
    public Song cursorToSong(Cursor cursor) {

        Song song = new Song();

        if(cursor.getCount() > 0) {
            song = new Song(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    false
            );
        }

        return song;
    }
}
