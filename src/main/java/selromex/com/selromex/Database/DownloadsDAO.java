/*
 * Lists, looks up, saves and deletes single downloaded songs, keyed by song id.
 */
package selromex.com.selromex.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import java.util.List;

@Dao
public interface DownloadsDAO {
    @Query("SELECT * FROM DownloadsTable ORDER BY uid DESC")
    List<DownloadsTable> getDownloadsNewToOld();
    /**
     * An empty list means the song is not downloaded; the unique id index allows at most one row.
     */
    @Query("SELECT * FROM DownloadsTable WHERE id = :songId")
    List<DownloadsTable> getDownloadBySongId(String songId);
    /**
     * REPLACE gives a re-saved song a new uid, which puts it first in getDownloadsNewToOld.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DownloadsTable row);
    @Query("DELETE FROM DownloadsTable WHERE id = :songId")
    void deleteDownloadBySongId(String songId);
}
