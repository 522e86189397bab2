/*
 * Creates the four legacy tables the first time the SQLite file is opened and otherwise leaves the
 * schema as it is.
 */
package selromex.com.selromex.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The legacy SQLite store read and written by PlayHistoryMySQL, QueueMySQL, UserPlaylistsMySQL and
 * DownloadsMySQL. Kept apart from Room's "db-selromex".
 */
class MySQLiteDatabase extends SQLiteOpenHelper {

    MySQLiteDatabase(Context context) {
        // Version 1 and no cursor factory; this file name is separate from Room's database.
        super(context, "selromex_legacy.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not exist yet, so changes to these statements
        // reach fresh installs only.
        db.execSQL("create table play_history( _id integer primary key autoincrement, song_id text, name text,"
                + " artist text, url text, cover text, array_index integer, time integer);");
        // Every queue column except main_artist_id is not null, so an insert that omits one of
        // them fails.
        db.execSQL("create table queue( _id integer primary key autoincrement, song_id text not null, name text not null,"
                + " artist text not null, url text not null, main_artist_id text, cover text not null);");
        db.execSQL("create table user_playlists( _id integer primary key autoincrement, playlistId text,"
                + " playlistName text, playlistCover text, playlistSongCount text);");
        db.execSQL("create table downloads( _id integer primary key autoincrement, song_id text, name text,"
                + " artist text, url text, cover text);");
    }

    /**
     * Called only when the stored version is lower than the one passed to the constructor, and it
     * changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
