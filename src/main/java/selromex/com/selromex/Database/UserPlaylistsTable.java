/*
 * Room row for one of the user's playlists, keyed by the playlist id string rather than by a
 * generated number.
 */
package selromex.com.selromex.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class UserPlaylistsTable {
    /**
     * Room requires a non-null primary key; the default keeps a newly built object non-null until
     * setPlaylistId runs.
     */
    @PrimaryKey
    @NonNull
    private String playlistId = "";
    private String playlistName;
    private String playlistCover;
    /**
     * Song count kept as text and passed as is into Playlist.
     */
    private String playlistSongCount;

    @NonNull
    public String getPlaylistId() { return playlistId; }
    public void setPlaylistId(@NonNull String playlistId) { this.playlistId = playlistId; }
    public String getPlaylistName() { return playlistName; }
    public void setPlaylistName(String playlistName) { this.playlistName = playlistName; }
    public String getPlaylistCover() { return playlistCover; }
    public void setPlaylistCover(String playlistCover) { this.playlistCover = playlistCover; }
    public String getPlaylistSongCount() { return playlistSongCount; }
    public void setPlaylistSongCount(String playlistSongCount) { this.playlistSongCount = playlistSongCount; }
}
