/*
 * Stores the user's playlists in the user_playlists SQLite table. Rows are looked up, updated and
 * deleted by their playlistId text rather than by _id. open() sets the database field that every
 * method uses, and close() closes the helper. Writes go through createPlaylist or updatePlaylist,
 * which each return the row read back by getPlaylistByPlaylistId; insertUpdatePlaylist chooses
 * between them after looking the id up. Every read turns rows into Playlist objects through
 * cursorToPlaylist, which finds columns by name.
 */
package selromex.com.selromex.Database;

import selromex.com.selromex.Model.Playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class UserPlaylistsMySQL {
    private SQLiteDatabase database;
    private MySQLiteDatabase mySQLiteDatabase;
    private String[] allColumns = { "_id", "playlistId", "playlistName", "playlistCover", "playlistSongCount"};


    public UserPlaylistsMySQL(Context context) {
        mySQLiteDatabase = new MySQLiteDatabase(context);
    }

    public void open() throws SQLException {
        database = mySQLiteDatabase.getWritableDatabase();
    }

    public void close() {
        mySQLiteDatabase.close();
    }

    public ArrayList<Playlist> getAllPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();

        // Rows are grouped by _id and ordered by _id descending, so the highest _id comes first.
        Cursor cursor = database.query("user_playlists",
                allColumns, null, null, "_id", null, "_id DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Playlist playlist = cursorToPlaylist(cursor);
            playlists.add(playlist);
            cursor.moveToNext();
        }
        cursor.close();

        return playlists;
    }

    public Playlist createPlaylist(String playlist_name, String playlist_id, String playlist_cover, String song_count){
        ContentValues values = new ContentValues();
        values.put("playlistId",playlist_id);
        values.put("playlistName",playlist_name);
        values.put("playlistCover",playlist_cover);
        values.put("playlistSongCount",song_count);

        // The row is read back by playlistId. If that id was already stored, the result is
        // whichever matching row the query returns first, which may not be the new one.
        database.insert("user_playlists", null,values);

        return getPlaylistByPlaylistId(playlist_id);
    }

    /**
     * SELECT * works because cursorToPlaylist looks columns up by name. When no row matches, the
     * cursor is empty and an empty Playlist is returned.
     */
    public Playlist getPlaylistByPlaylistId(String playlist_id){
        Playlist playlist = new Playlist();
        String selectQuery = "SELECT * FROM user_playlists WHERE playlistId=?";

        Cursor cursor = database.rawQuery(selectQuery, new String[] {playlist_id});
        cursor.moveToFirst();
        playlist = cursorToPlaylist(cursor);
        cursor.close();

        return playlist;
    }

    public void deletePlaylistByPlaylistId(String playlist_id){
            // Deletes every row that carries this playlistId.
            database.delete("user_playlists", "playlistId = ?", new String[]{String.valueOf(playlist_id)});
    }

    /**
     * playlistId is left out of values, so the id never changes. The result is the row read back
     * after the update.
     */
    public Playlist updatePlaylist(String playlist_name, String playlist_id, String playlist_cover, String song_count){
        ContentValues values = new ContentValues();
        values.put("playlistName",playlist_name);
        values.put("playlistCover",playlist_cover);
        values.put("playlistSongCount",song_count);

        // Only the rows whose playlistId equals playlist_id exactly are updated.
        String selection =  "playlistId = ?";
        String[] selectionArgs = {playlist_id};

        database.update(
                "user_playlists",
                values,
                selection,
                selectionArgs);

        return getPlaylistByPlaylistId(playlist_id);
    }

    public Playlist insertUpdatePlaylist(String playlist_name, String playlist_id, String playlist_cover, String song_count){
        Playlist dbPlaylist = getPlaylistByPlaylistId(playlist_id);
        // A row that was found carries playlist_id as its id, so a match takes the update path.
        // Any other result of getId() leads to an insert.
        if (dbPlaylist.getId().equals(playlist_id)){
            return  updatePlaylist(playlist_name,playlist_id,playlist_cover,song_count);
        }else{
            return createPlaylist(playlist_name,playlist_id,playlist_cover,song_count);
        }
    }

    public Playlist cursorToPlaylist(Cursor cursor) {
        if(cursor.getCount() > 0) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a
            // query that lacks any of these four columns fails here.
            int columnIndex = (cursor.getColumnIndexOrThrow("playlistId"));
            String playlistId = cursor.getString(columnIndex);

            columnIndex = (cursor.getColumnIndexOrThrow("playlistName"));
            String playlistName = cursor.getString(columnIndex);

            columnIndex = (cursor.getColumnIndexOrThrow("playlistCover"));
            String playlistCover = cursor.getString(columnIndex);

            columnIndex = (cursor.getColumnIndexOrThrow("playlistSongCount"));
            String playlistSongCount = cursor.getString(columnIndex);

            return new Playlist(
                     playlistId,
                     playlistName,
                     playlistCover,
                     playlistSongCount
            );
        }

        return new Playlist();
    }
}
