/*
 * Room row for one downloaded playlist, unique by id, with uid giving the newest-first order.
 */
package selromex.com.selromex.Database;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(indices = {@Index(value = "id", unique = true)})
public class PlaylistDownloadsTable {
    // Room assigns it when it is left at 0.
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private String id;
    private String title;
    private String cover;
    // Kept as text and passed unchanged into Playlist by playlistDownloadsTableToPlaylists.
    private String songCount;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public String getSongCount() { return songCount; }
    public void setSongCount(String songCount) { this.songCount = songCount; }
}
