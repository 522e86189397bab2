package selromex.com.selromex.Task;

import selromex.com.selromex.Database.PlaylistDownloadSongsDAO;
import selromex.com.selromex.Database.PlaylistDownloadSongsTable;
import selromex.com.selromex.Database.PlaylistDownloadsDAO;
import selromex.com.selromex.Database.PlaylistDownloadsTable;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads a playlist's cover and songs into app-private storage and records them in Room and in
 * Download, like DownloadAlbumTask: it starts its own thread. The caller lets only premium users
 * start it. No server call.
 */
public class DownloadPlaylistTask {
    // Saves the files and shows the notifications as for one song.
    private DownloadSongTask songDownload;
    private Context context;
    private Playlist playlist;
    private ArrayList<Song> playlistSongs;

    public DownloadPlaylistTask(Context context, Playlist playlist, ArrayList<Song> playlistSongs){
        this.context = context.getApplicationContext();
        this.playlist = playlist;
        this.playlistSongs = playlistSongs;
        this.songDownload = new DownloadSongTask(context, null);
    }

    /**
     * Does nothing while the playlist's songs have not been loaded. A failed cover leaves the
     * cover empty; a failed song is skipped.
     */
    public void execute() {
        if(playlistSongs.isEmpty()){
            return;
        }
        songDownload.downlaodingNotification(playlist.getTitle());

        new Thread(new Runnable() {
            @Override
            public void run() {
                int savedSongs = 0;
                try {
                    File coverFile = downloadAndSaveFile(playlist.getCover(), new File(context.getFilesDir() + "/.Image/Playlists"));
                    String coverPath = coverFile == null ? "" : coverFile.getPath();

                    SelromexAppDatabase db = Room.databaseBuilder(context,
                            SelromexAppDatabase.class, "db-selromex").build();
                    PlaylistDownloadSongsDAO playlistDownloadSongsDAO = db.getPlaylistDownloadSongsDAO();
                    PlaylistDownloadsDAO playlistDownloadsDAO = db.getPlaylistDownloadsDAO();

                    // A playlist downloaded again gets its song rows anew.
                    playlistDownloadSongsDAO.deleteSongsByPlaylistId(playlist.getId());

                    for(Song song : playlistSongs){
                        File songFile = downloadAndSaveFile(song.getUrl(), new File(context.getFilesDir() + "/.Music/Playlists/" + playlist.getId()));
                        if(songFile != null){
                            PlaylistDownloadSongsTable newSong = new PlaylistDownloadSongsTable();
                            newSong.setId(song.getId());
                            newSong.setTitle(song.getTitle());
                            newSong.setArtist(song.getArtist());
                            newSong.setUrl(songFile.getPath());
                            newSong.setCover(coverPath);
                            newSong.setPlaylistId(playlist.getId());
                            playlistDownloadSongsDAO.insert(newSong);
                            savedSongs++;
                        }
                    }

                    if(savedSongs > 0){
                        PlaylistDownloadsTable newPlaylist = new PlaylistDownloadsTable();
                        newPlaylist.setId(playlist.getId());
                        newPlaylist.setTitle(playlist.getTitle());
                        newPlaylist.setCover(coverPath);
                        newPlaylist.setSongCount("" + savedSongs);
                        playlistDownloadsDAO.insert(newPlaylist);

                        new Download().addPlaylistToDownload(playlist.getId());
                    }
                    db.close();

                } catch (Exception e) {
                    savedSongs = 0;
                    e.printStackTrace();
                    Log.e("Error", "Download Error Exception " + e.getMessage());
                }

                songDownload.downlaodingCompleteNotification(savedSongs > 0 ? "Download complete" : "Download failed", playlist.getTitle());
            }
        }).start();
    }

    // Saves under the last segment of the url; returns null on any failure.
    private File downloadAndSaveFile(String fileUrl, File directory){
        return songDownload.downloadAndSaveFile(fileUrl, directory, fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
    }
}
