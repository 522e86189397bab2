/*
 * Declares the seven Room tables and hands out one DAO per table; Room's generated subclass
 * supplies each getter. Room checks the stored schema when it opens the file, so changing an
 * entity needs a higher version and a migration given to the builder.
 */
package selromex.com.selromex.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Room database, file "db-selromex". Callers build it with Room.databaseBuilder each time and
 * close it after use.
 */
@Database(entities = {DownloadsTable.class, AlbumDownloadsTable.class, AlbumDownloadSongsTable.class,
        PlaylistDownloadsTable.class, PlaylistDownloadSongsTable.class, UserPlaylistsTable.class,
        PlayHistoryTable.class}, version = 1, exportSchema = false)
public abstract class SelromexAppDatabase extends RoomDatabase {
    // Each getter returns the DAO for the table it is named after; all of them share the
    // connection of the database object they came from.
    public abstract DownloadsDAO getDownloadsDAO();
    public abstract AlbumDownloadsDAO getAlbumDownloadsDAO();
    public abstract AlbumDownloadSongsDAO getAlbumDownloadSongsDAO();
    public abstract PlaylistDownloadsDAO getPlaylistDownloadsDAO();
    public abstract PlaylistDownloadSongsDAO getPlaylistDownloadSongsDAO();
    public abstract UserPlaylistsDAO getUserPlaylistsDAO();
    public abstract PlayHistoryDAO getPlayHistoryDAO();
}
