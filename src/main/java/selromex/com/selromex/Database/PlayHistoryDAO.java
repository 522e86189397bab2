/*
 * Saves played songs and reads back the most recent ones.
 */
package selromex.com.selromex.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import java.util.List;

@Dao
public interface PlayHistoryDAO {
    /**
     * Returns only the 50 highest uids; the query deletes nothing, so older rows stay in the
     * table.
     */
    @Query("SELECT * FROM PlayHistoryTable ORDER BY uid DESC LIMIT 50")
    List<PlayHistoryTable> getALLNewestPlayHistory();
    /**
     * REPLACE on the unique id re-inserts a replayed song with a new uid, moving it to the front
     * of the history.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PlayHistoryTable row);
}
