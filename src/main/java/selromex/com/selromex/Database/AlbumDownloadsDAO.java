/*
 * Lists, looks up, saves and deletes downloaded-album rows by their album id.
 */
package selromex.com.selromex.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import java.util.List;

@Dao
public interface AlbumDownloadsDAO {
    @Query("SELECT * FROM AlbumDownloadsTable ORDER BY uid DESC")
    List<AlbumDownloadsTable> getDownloadsNewToOld();
    /**
     * Returns an empty list when the album is not downloaded; the unique index on id keeps the
     * result to at most one row.
     */
    @Query("SELECT * FROM AlbumDownloadsTable WHERE id = :albumId")
    List<AlbumDownloadsTable> getDownloadByAlbumId(String albumId);
    /**
     * REPLACE on the unique id deletes the old row and inserts a new one with a fresh uid, so
     * re-saving an album moves it to the top of getDownloadsNewToOld.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AlbumDownloadsTable row);
    @Query("DELETE FROM AlbumDownloadsTable WHERE id = :albumId")
    void deleteDownloadByAlbumId(String albumId);
}
