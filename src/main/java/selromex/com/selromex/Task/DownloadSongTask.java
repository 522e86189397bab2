/*
 * Downloads one song and its cover over HTTP into the app's files directory and records them in
 * the Room database. doInBackground returns at once and does the transfer on a separate thread.
 * That thread calls downloadAndSaveFile for the audio and then the cover, then addSongToDownloads,
 * and, when notifications are on, addUserDownloadedSong and the completion notification.
 * downlaodingNotification and downlaodingCompleteNotification share notificationId and
 * mNotifyManager, so the first must run before the second; DownloadPlaylistTask also calls them
 * and downloadAndSaveFile directly.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.DownloadsActivity;
import selromex.com.selromex.Database.DownloadsDAO;
import selromex.com.selromex.Database.DownloadsTable;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 * Downloads one song's audio and cover into app-private storage, records it in Room and in
 * Download, and (unless started silently, as SyncMyDownloadsTask does) shows a notification and
 * records the download on the server. The transfer runs on its own thread, so the AsyncTask queue
 * is not held, and nothing here needs a Looper: it may be started from a worker thread.
 */
public class DownloadSongTask extends AsyncTask<String, String, String> {
    /**
     * Shared by the progress and completion notifications, so both appear under the one
     * low-importance channel.
     */
    private String CHANNEL_ID = "selromex_download";

    NotificationManager mNotifyManager;
    /**
     * Set by downlaodingNotification and reused by downlaodingCompleteNotification, so the
     * finished message replaces the progress one.
     */
    int notificationId;
    private Song song;
    private Context context;
    /**
     * False for silent downloads: no notification and no server post.
     */
    private boolean showNotification = true;
    ImageURLParser imageURLParser = new ImageURLParser();

    public DownloadSongTask(Context context, Song song){
        // Keeps the application context, so the task holds no screen alive while it runs.
        this.context = context.getApplicationContext();
        this.song = song;
    }

    public DownloadSongTask(Context context, Song song, boolean showNotification){
        this(context, song);
        this.showNotification = showNotification;
    }

    /**
     * The execute() argument is ignored: the song's own url is fetched. A song whose url is
     * already a local path is not downloaded again.
     */
    @Override
    protected String doInBackground(String... args) {
        // Only http and https urls are fetched; anything else, such as a path from an earlier
        // download, returns without work.
        if(!song.getUrl().startsWith("http://") && !song.getUrl().startsWith("https://")){
            return null;
        }

        if(showNotification){
            downlaodingNotification(song.getTitle());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean successfulDownlaod = false;
                try {
                    String url = song.getUrl();
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    // Example: a url ending in track.ogg saves as <id>.ogg, and one ending in
                    // stream saves as <id>.mp3. Naming by id means a repeat download overwrites
                    // the same file.
                    String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".mp3";

                    File songFile = downloadAndSaveFile(url, new File(context.getFilesDir() + "/.Music/Songs"), song.getId() + extension);

                    if(songFile != null){
                        // A song without a saved cover is still kept, with an empty cover.
                        String coverUrl = imageURLParser.setSquareImageSize(song.getCover(), 500);
                        // The cover goes to .Image/Songs/<id>.jpg; a null from setSquareImageSize
                        // skips the request.
                        File coverFile = coverUrl == null ? null : downloadAndSaveFile(coverUrl, new File(context.getFilesDir() + "/.Image/Songs"), song.getId() + ".jpg");

                        addSongToDownloads(songFile.getPath(), coverFile == null ? "" : coverFile.getPath());
                        new Download().addSongToDownload(song.getId());
                        successfulDownlaod = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Error", "Download Error Exception " + e.getMessage());
                }

                if(showNotification){
                    if(successfulDownlaod){
                        // The server hears only of successful downloads made with notifications
                        // on.
                        addUserDownloadedSong();
                    }
                    downlaodingCompleteNotification(successfulDownlaod ? "Download complete" : "Download failed", song.getTitle() + " by " + song.getArtist());
                }
            }
        }).start();

        // The result is null whether or not the download later succeeds, since the work is still
        // running on the thread started above.
        return null;
    }

    // Returns the saved file, or null on any failure.
    public File downloadAndSaveFile(String fileUrl, File directory, String fileName){
        // Public because DownloadPlaylistTask saves its cover and songs through it.
        File file = new File(directory, fileName);
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // Any status other than 200 returns null before a directory is created or a file is
            // opened.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                connection.disconnect();
                return null;
            }
            if(!directory.exists()){
                // mkdirs creates every missing parent, such as .Music under the files directory.
                directory.mkdirs();
            }

            // FileOutputStream truncates an existing file, so a file with the same name is
            // overwritten.
            FileOutputStream fos = new FileOutputStream(file);
            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int byteCount;
            // Copies in 1 KiB chunks until read reports -1 at the end of the stream.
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

    /**
     * Runs on the download thread. DownloadsTable keeps one row per song id, so downloading a
     * song again replaces its row.
     */
    private void addSongToDownloads(String songFilePath, String coverFilePath){
        // Opens and closes its own database instance on each call.
        SelromexAppDatabase db = Room.databaseBuilder(context,
                SelromexAppDatabase.class, "db-selromex").build();

        DownloadsDAO downloadsDAO = db.getDownloadsDAO();

        DownloadsTable newDownload = new DownloadsTable();
        newDownload.setId(song.getId());
        newDownload.setTitle(song.getTitle());
        newDownload.setArtist(song.getArtist());
        newDownload.setUrl(songFilePath);
        newDownload.setCover(coverFilePath);

        downloadsDAO.insert(newDownload);
        db.close();
    }

    // Counts the download on the server; a failed post is only printed.
    private void addUserDownloadedSong(){
        SharedPreferences pref = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        HashMap<String, String> params = new HashMap<>();
        params.put("requestFrom", "android");
        params.put("action", "addUserDownloadedSong");
        params.put("song", song.getId());
        // An empty userId is sent when none is stored.
        params.put("userId", pref.getString("userId", ""));

        try {
            JSONParser jsonParser = new JSONParser();
            jsonParser.setParams(params);
            // The endpoint comes from the ajax_base_Api_Url string resource.
            jsonParser.makeHttpRequest(context.getResources().getString(R.string.ajax_base_Api_Url), "POST");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downlaodingNotification(String songName){
        // Milliseconds reduced modulo Integer.MAX_VALUE fit in an int, and downloads started in
        // different milliseconds get separate notifications.
        notificationId = (int) (new Date().getTime() % Integer.MAX_VALUE);

        this.mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Shows an indeterminate progress bar, since the byte total is not tracked.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(songName)
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.ic_notification_bar)
                        .setProgress(0, 0, true);

        this.mNotifyManager.notify(notificationId, mBuilder.build());
    }

    public void downlaodingCompleteNotification(String contentTitle, String contentText){
        Intent intent = new Intent(context, DownloadsActivity.class);

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every completion notification share one intent that opens
        // DownloadsActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setProgress(0, 0, false) removes the progress bar from the replaced notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(contentTitle)
                        .setContentIntent(pendingIntent)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_notification_bar)
                        .setProgress(0, 0, false);

        this.mNotifyManager.notify(notificationId, mBuilder.build());
    }

    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Low importance, with sound, vibration and badge turned off, keeps download updates
            // quiet.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "selromex_download", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("selromex_song_download");
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            this.mNotifyManager.createNotificationChannel(channel);
        }
    }
}
