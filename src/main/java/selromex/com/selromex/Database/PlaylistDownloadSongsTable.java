/*
 * Room row for one track of a downloaded playlist: playlistId groups it with its playlist, and uid
 * keeps the insertion order.
 */
package selromex.com.selromex.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class PlaylistDownloadSongsTable {
    /**
     * 0 means unset, so Room assigns the next value on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;
    /**
     * Song id, not unique: the same song can appear under several playlists.
     */
    private String id;
    private String title;
    private String artist;
    private String url;
    private String cover;
    /**
     * The key that getSongsByPlaylistId and deleteSongsByPlaylistId filter on.
     */
    private String playlistId;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public String getPlaylistId() { return playlistId; }
    public void setPlaylistId(String playlistId) { this.playlistId = playlistId; }
}
