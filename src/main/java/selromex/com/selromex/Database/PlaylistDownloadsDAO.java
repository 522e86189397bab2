/*
 * Lists, looks up, saves and deletes downloaded-playlist rows by playlist id.
 */
package selromex.com.selromex.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import java.util.List;

@Dao
public interface PlaylistDownloadsDAO {
    @Query("SELECT * FROM PlaylistDownloadsTable ORDER BY uid DESC")
    List<PlaylistDownloadsTable> getDownloadsNewToOld();
    /**
     * Returns an empty list when the playlist is absent; the unique id means at most one row.
     */
    @Query("SELECT * FROM PlaylistDownloadsTable WHERE id = :playlistId")
    List<PlaylistDownloadsTable> getPlaylistById(String playlistId);
    /**
     * REPLACE deletes the old row and inserts anew, so a re-downloaded playlist gets a new uid and
     * sorts first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PlaylistDownloadsTable row);
    @Query("DELETE FROM PlaylistDownloadsTable WHERE id = :playlistId")
    void deletePlaylistByPlaylistId(String playlistId);
}
