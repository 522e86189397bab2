/*
 * Reads, adds and removes the tracks saved for downloaded playlists, grouped by playlist id.
 */
package selromex.com.selromex.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import java.util.List;

@Dao
public interface PlaylistDownloadSongsDAO {
    /**
     * Ascending uid returns the tracks in the order they were inserted.
     */
    @Query("SELECT * FROM PlaylistDownloadSongsTable WHERE playlistId = :playlistId ORDER BY uid ASC")
    List<PlaylistDownloadSongsTable> getSongsByPlaylistId(String playlistId);
    /**
     * Plain insert: with no unique index, a repeated call adds a duplicate row.
     */
    @Insert
    void insert(PlaylistDownloadSongsTable row);
    @Query("DELETE FROM PlaylistDownloadSongsTable WHERE playlistId = :playlistId")
    void deleteSongsByPlaylistId(String playlistId);
}
