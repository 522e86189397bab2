/*
 * Opens the legacy SQLite helper and turns each row of its downloads table into a Song. open must
 * run before getAllSongs, which uses the database that open sets, and close releases it
 * afterwards.
 */
package selromex.com.selromex.Database;

import selromex.com.selromex.Model.Song;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads the legacy downloads table, for Downloads2Activity's one-time move into Room. Rows come
 * oldest first, so the Room copy keeps the newest download on top.
 */
public class DownloadsMySQL {
    private SQLiteDatabase database;
    private MySQLiteDatabase mySQLiteDatabase;
    /**
     * getAllSongs reads the cursor by these positions, so the order here must match the getters it
     * calls.
     */
    private String[] allColumns = { "_id", "song_id", "name", "artist", "url", "cover"};

    public DownloadsMySQL(Context context) {
        mySQLiteDatabase = new MySQLiteDatabase(context);
    }

    public void open() throws SQLException {
        database = mySQLiteDatabase.getWritableDatabase();
    }

    public void close() {
        mySQLiteDatabase.close();
    }

    public ArrayList<Song> getAllSongs() {
        ArrayList<Song> songs = new ArrayList<Song>();
        Cursor cursor = database.query("downloads", allColumns, null, null, null, null, "_id ASC");
        while (cursor.moveToNext()) {
            // Position comes from the _id column, not from the list index as in DatabaseHelper.
            songs.add(new Song(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), true));
        }
        // Closing the cursor frees it before the list is returned.
        cursor.close();
        return songs;
    }
}
