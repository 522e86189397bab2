package selromex.com.selromex.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

import java.util.HashSet;
import java.util.Set;

/**
 * Registry of downloaded song, album and playlist ids, kept as string sets in the
 * "SelromexSharedPreferences" file so the checks are quick enough for the main thread. The files
 * and their rows live in the Room database.
 */
public class Download {
    private static final String SONGS = "downloadedSongIds";
    private static final String ALBUMS = "downloadedAlbumIds";
    private static final String PLAYLISTS = "downloadedPlaylistIds";

    public Download() {
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
    }

    private boolean has(String key, String id) {
        return prefs().getStringSet(key, new HashSet<String>()).contains(id);
    }

    // The set returned by getStringSet must not be changed, so a copy is edited and stored. Song
    // downloads run on threads of their own, hence the lock around read-copy-write.
    private static synchronized void change(String key, String id, boolean add) {
        Set<String> ids = new HashSet<>(prefs().getStringSet(key, new HashSet<String>()));
        if (add) ids.add(id); else ids.remove(id);
        prefs().edit().putStringSet(key, ids).apply();
    }

    public boolean isSongDownloaded(String songId) { return has(SONGS, songId); }

    public boolean isAlbumDownloaded(String albumId) { return has(ALBUMS, albumId); }

    public boolean isPlaylistDownloaded(String playlistId) { return has(PLAYLISTS, playlistId); }

    public void addSongToDownload(String songId) { change(SONGS, songId, true); }

    public void addAlbumToDownload(String albumId) { change(ALBUMS, albumId, true); }

    public void addPlaylistToDownload(String playlistId) { change(PLAYLISTS, playlistId, true); }

    public void removeSongFromDownload(String songId) { change(SONGS, songId, false); }

    public void removeAlbumFromDownload(String albumId) { change(ALBUMS, albumId, false); }

    public void removePlaylistFromDownload(String playlistId) { change(PLAYLISTS, playlistId, false); }
}
