package selromex.com.selromex.Task;

import selromex.com.selromex.DownloadsActivity;
import selromex.com.selromex.Database.PlaylistDownloadSongsDAO;
import selromex.com.selromex.Database.PlaylistDownloadSongsTable;
import selromex.com.selromex.Database.PlaylistDownloadsDAO;
import selromex.com.selromex.Database.PlaylistDownloadsTable;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Downloads a playlist's cover and songs into app-private storage and records them in Room and in
 * Download, like DownloadAlbumTask: it starts its own thread. The caller lets only premium users
 * start it. No server call.
 */
public class DownloadPlaylistTask {
    private String CHANNEL_ID = "selromex_download";

    NotificationManager mNotifyManager;
    int notificationId;
    private Context context;
    private Playlist playlist;
    private ArrayList<Song> playlistSongs;

    public DownloadPlaylistTask(Context context, Playlist playlist, ArrayList<Song> playlistSongs){
        this.context = context.getApplicationContext();
        this.playlist = playlist;
        this.playlistSongs = playlistSongs;
    }

    /**
     * Does nothing while the playlist's songs have not been loaded. A failed cover leaves the
     * cover empty; a failed song is skipped.
     */
    public void execute() {
        if(playlistSongs.isEmpty()){
            return;
        }
        downlaodingNotification(playlist.getTitle());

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
                        File songFile = downloadAndSaveFile(song.getUrl(), new File(context.getFilesDir() + "/.Music/Playlists"));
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

                downlaodingCompleteNotification(savedSongs > 0 ? "Download complete" : "Download failed", playlist.getTitle());
            }
        }).start();
    }

    // Saves under the last segment of the url; returns null on any failure.
    public File downloadAndSaveFile(String fileUrl, File directory){
        File file;
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                connection.disconnect();
                return null;
            }
            if(!directory.exists()){
                directory.mkdirs();
            }

            file = new File(directory, fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
            FileOutputStream fos = new FileOutputStream(file);
            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = inputStream.read(buffer)) != -1){
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            fos.close();
            inputStream.close();
            connection.disconnect();

        }catch (Exception e){
            e.printStackTrace();
            Log.e("Error", "Download Error Exception " + e.getMessage());
            return null;
        }
        return file;
    }

    public void downlaodingNotification(String playlistName){
        notificationId = (int) (new Date().getTime() % Integer.MAX_VALUE);

        this.mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "selromex_download", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("selromex_song_download");
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            this.mNotifyManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(playlistName)
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.ic_notification_bar)
                        .setProgress(0, 0, true);

        this.mNotifyManager.notify(notificationId, mBuilder.build());
    }

    public void downlaodingCompleteNotification(String contentTitle, String contentText){
        Intent intent = new Intent(context, DownloadsActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(contentTitle)
                        .setContentIntent(pendingIntent)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_notification_bar)
                        .setProgress(0, 0, false);

        this.mNotifyManager.notify(notificationId, mBuilder.build());
    }
}
