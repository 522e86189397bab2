/*
 * Reads, adds and removes the track rows saved for downloaded albums, grouped by the album id each
 * row carries.
 */
package selromex.com.selromex.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import java.util.List;

@Dao
public interface AlbumDownloadSongsDAO {
    /**
     * Ascending uid gives the tracks back in the order they were inserted.
     */
    @Query("SELECT * FROM AlbumDownloadSongsTable WHERE albumId = :albumId ORDER BY uid ASC")
    List<AlbumDownloadSongsTable> getSongsByAlbumId(String albumId);
    /**
     * Uses the default conflict strategy, and the table has no unique index, so inserting the same
     * track twice stores two rows.
     */
    @Insert
    void insert(AlbumDownloadSongsTable row);
    @Query("DELETE FROM AlbumDownloadSongsTable WHERE albumId = :albumId")
    void deleteSongsByAlbumId(String albumId);
}
