/*
 * Saves, deletes and lists the user's own playlists, keyed by playlistId.
 */
package selromex.com.selromex.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import java.util.List;

@Dao
public interface UserPlaylistsDAO {
    /**
     * REPLACE overwrites the row that has the same playlistId, which is the primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UserPlaylistsTable row);
    @Query("DELETE FROM UserPlaylistsTable WHERE playlistId = :playlistId")
    void deletePlaylistByPlaylistId(String playlistId);
    /**
     * Sorted by name with SQLite's default binary collation, so uppercase names come before
     * lowercase ones, for example "Zed" before "abc".
     */
    @Query("SELECT * FROM UserPlaylistsTable ORDER BY playlistName")
    List<UserPlaylistsTable> getAllUserPlaylists();
}
