/*
 * Downloads an album's cover and songs into the app's private files and records them in the Room
 * database, with a toast and notifications around the work. execute calls onPreExecute on the
 * caller's thread, then starts a new Thread. That thread fetches the cover resized through
 * setSquareImageSize with 500, writes the album row, downloads each song, writes one row per saved
 * song, and finally calls onPostExecute on the same worker thread. successfulDownlaod,
 * notificationId and mNotifyManager carry state from the start notification through the worker to
 * the final notification.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.AlbumDownloadSongsDAO;
import selromex.com.selromex.Database.AlbumDownloadSongsTable;
import selromex.com.selromex.Database.AlbumDownloadsDAO;
import selromex.com.selromex.Database.AlbumDownloadsTable;
import selromex.com.selromex.Downloads2Activity;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;
import selromex.com.selromex.helpers.Utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import com.facebook.FacebookSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class DownloadAlbumTask {
    /**
     * The channel created in createNotificationChannel and both notifications use this id, so all
     * of them post to the same low-importance channel.
     */
    private String CHANNEL_ID = "selromex_download";

    NotificationManager mNotifyManager;
    private Album album;
    int notificationId;
    /**
     * Set to true when any song is saved and back to false if the worker throws; onPostExecute
     * reads it to pick the final title.
     */
    private boolean successfulDownlaod = false;
    ImageURLParser imageURLParser;
    private boolean showNotification = true;
    Utilities utilities = new Utilities();
    private ArrayList<Song> albumSongs;

    public DownloadAlbumTask(Context context, Album album, ArrayList<Song> albumSongs){
        this.album =album;

        this.notificationId = 103;
        imageURLParser = new ImageURLParser();

        this.albumSongs = albumSongs;
    }


    /**
     * Runs on the thread that calls execute. Toast.makeText needs that thread to have a Looper, so
     * execute is meant for the main thread. It also posts the progress notification, which sets
     * notificationId.
     */
    protected void onPreExecute() {
        //show breif message
        Toast downloadStarted = Toast.makeText(FacebookSdk.getApplicationContext(),"Album Download Started",Toast.LENGTH_LONG);
        downloadStarted.setGravity(Gravity.CENTER, 0, 0);
        downloadStarted.show();

        this.downlaodingNotification(album.getAlbumName());

    }

    public void execute() {
        // do anything before threading
        onPreExecute();

        // new Handler() binds to the calling thread's Looper, another reason execute must run on a
        // thread that has one.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            File albumCoverFile;
            String albumImageFilePath="";

            @Override
            public void run() {

                try {

                    String albumImageUrl = imageURLParser.setSquareImageSize(album.getCover(),500);
                    albumCoverFile = downloadAndSaveImageFile(albumImageUrl);

                    // A failed cover download stops the whole album: no rows are written, no songs
                    // are fetched, and the result stays a failure.
                    if(albumCoverFile != null) {

                        Download download = new Download();
                        download.addAlbumToDownload(album.getId());

                        albumImageFilePath = albumCoverFile.getPath();

                        addAlbumToDownloads(album,albumImageFilePath);

                        // Songs are fetched one after another. A song whose download returns null
                        // is skipped without a row, and the rest still run.
                        for(int i=0; i < albumSongs.size(); i++){

                            Song song = albumSongs.get(i);

                            File songFile = downloadAndSaveAudioFile(song);

                            if(songFile != null) {

                                addSongToDownloads(song, songFile.getPath(), albumImageFilePath, album.getId());

                                // One saved song is enough to report success, so an album with 9
                                // of 10 songs saved still ends as "Download complete".
                                successfulDownlaod = true;
                            }
                        }

                    }

                } catch (Exception e) {
                    // Any exception here, such as a database error after several songs were saved,
                    // turns the result into a failure while those rows and files remain.
                    successfulDownlaod = false;
                    e.printStackTrace();
                    Log.e("Error", "Download Error Exception " + e.getMessage());

                }

                onPostExecute();

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        };
        new Thread(runnable).start();
    }


    /**
     * Starts UpdateNumOfAlbumDownloadTask with the album id only after a success. It then replaces
     * the progress notification with a "Download complete" or "Download failed" one naming the
     * album and artist.
     */
    protected void onPostExecute() {

        Context contextNullaiter = FacebookSdk.getApplicationContext();

        String notificationTitle = "Download failed";

        if(successfulDownlaod == true && showNotification == true){

            new UpdateNumOfAlbumDownloadTask().execute(album.getId());

            notificationTitle = "Download complete";

        }

        if(showNotification == true) {

            this.downlaodingCompleteNotification(notificationTitle, album.getAlbumName() + " by " + album.getArtistName());
        }

    }

    // Returns the file
    public File downloadAndSaveImageFile(String fileUrl){

        // Streams the URL's body in 1 KB chunks into a file named after the last path segment
        // under the album image folder. Returns that File, or null after any exception once
        // closeAfterFailure has released whatever was opened.
        File image = null;
        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;


        try{

            URL url = new URL(fileUrl);

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");

            connection.connect();

            // URLs that end in the same segment map to the same path, and the stream below
            // truncates any existing file of that name.
            String filename = getFileNameFromUrl(fileUrl);

            image = createImageFile(filename);

            fos = new FileOutputStream(image);

            inputStream = connection.getInputStream();

            byte[] buffer = new byte[1024];

            int byteCount = 0;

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

            closeAfterFailure(fos, inputStream, connection);

            return null;

        }

        return image;

    }

    // Returns the file
    public File downloadAndSaveAudioFile(Song song){

        // Same steps as downloadAndSaveImageFile, taking the URL from the song and writing under
        // the album music folder; null tells the caller the song failed.
        File audiofile = null;
        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;

        String fileUrl = song.getUrl();

        try{

            URL url = new URL(fileUrl);

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");

            connection.connect();

            String filename = getFileNameFromUrl(fileUrl);

            audiofile = createMusicFile(filename);

            fos = new FileOutputStream(audiofile);

            inputStream = connection.getInputStream();

            byte[] buffer = new byte[1024];

            int byteCount = 0;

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

            closeAfterFailure(fos, inputStream, connection);

            return null;

        }

        return audiofile;

    }

    // Closes what a download opened before it failed.
    private void closeAfterFailure(FileOutputStream fos, InputStream inputStream, HttpURLConnection connection) {
        // Each reference may still be null when the failure happened before it was opened.
        // disconnect sits outside the try so it runs even when a close throws.
        try {
            if (fos != null) fos.close();
            if (inputStream != null) inputStream.close();
        } catch (Exception closeException) {
            closeException.printStackTrace();
        }
        if (connection != null) connection.disconnect();
    }


    /**
     * Returns a File under filesDir/.Music/Albums and creates the folders on first use; the file
     * itself is only created when a stream opens it.
     */
    public File createMusicFile(String fileName){

        Context contextNullaiter = FacebookSdk.getApplicationContext();
        File musicDirectory = new File(contextNullaiter.getFilesDir()+"/.Music/Albums");

        if(!musicDirectory.exists())
        {
            musicDirectory.mkdirs();
        }

        return new File(musicDirectory, fileName);

    }

    public File createImageFile(String fileName){

        Context contextNullaiter = FacebookSdk.getApplicationContext();
        File imageDirectory = new File(contextNullaiter.getFilesDir()+"/.Image/Albums");

        if(!imageDirectory.exists())
        {
            imageDirectory.mkdirs();
        }

        return new File(imageDirectory, fileName);

    }


    /**
     * Takes the text after the last slash, so a/b/track.mp3 gives track.mp3. split drops trailing
     * empty parts, so a/b/ gives b, and a query string stays in the name.
     */
    public String getFileNameFromUrl(String fileUrl){

        String[] parts = fileUrl.split("/");

        return parts[parts.length - 1];
    }

    /**
     * Asks the media scanner, by broadcast, to index the given file.
     */
    public void addMediaToMediaProviderDb(File file){

        Context contextNullaiter = FacebookSdk.getApplicationContext();

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        contextNullaiter.sendBroadcast(intent);

    }

    /**
     * Posts an indeterminate progress notification titled with the album name, and sets
     * notificationId and mNotifyManager for the later completion notification.
     */
    public void downlaodingNotification(String albumName){
        Context contextNullaiter = FacebookSdk.getApplicationContext();

        // Notification id from the current time in seconds
        long time = new Date().getTime();
        // Seconds since the epoch, kept below Integer.MAX_VALUE and shifted by 1 so the id is at
        // least 1. For example, 1,700,000,000,500 ms gives 1,700,000,000 s, which stays unchanged
        // by the modulo and becomes 1,700,000,001.
        notificationId = (int) (time / 1000L % Integer.MAX_VALUE) + 1;

        this.mNotifyManager = (NotificationManager) contextNullaiter.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // mNotifyManager must already be set on the line above because
            // createNotificationChannel uses it.
            createNotificationChannel();
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(contextNullaiter, CHANNEL_ID)
                        .setContentTitle(albumName)
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.ic_notification_bar)
                        .setProgress(0, 0, true);

        this.mNotifyManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Reuses notificationId, so this notification replaces the progress one. Tapping it opens
     * Downloads2Activity, and setProgress(0, 0, false) removes the bar.
     */
    public void downlaodingCompleteNotification(String contentTitle, String contentText){

        Context contextNullaiter = FacebookSdk.getApplicationContext();

        Intent intent = new Intent(contextNullaiter, Downloads2Activity.class);

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 onward.
        // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0 instead of adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getActivity(contextNullaiter, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        this.mNotifyManager = (NotificationManager) contextNullaiter.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(contextNullaiter, CHANNEL_ID)
                        .setContentTitle(contentTitle)
                        .setContentIntent(pendingIntent)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_notification_bar)
                        .setProgress(0, 0, false);



        this.mNotifyManager.notify(notificationId, mBuilder.build());

    }


    /**
     * Registers a low-importance channel with no sound, vibration or badge. Calling it on every
     * download is allowed, since the platform accepts a channel id that already exists.
     */
    private void createNotificationChannel() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_NAME = "selromex_download";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setDescription("selromex_song_download");

            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);

            this.mNotifyManager.createNotificationChannel(channel);
        }
    }

    /**
     * Opens a Room handle, inserts one album row whose cover is the local image path rather than
     * the remote URL, then closes the handle; it runs on the download thread.
     */
    private void addAlbumToDownloads(Album album, String albumCover){
        Context contextNullaiter = FacebookSdk.getApplicationContext();

        SelromexAppDatabase db = Room.databaseBuilder(contextNullaiter,
                SelromexAppDatabase.class, "db-selromex").build();

        AlbumDownloadsDAO mAlbumDownloadsDAO = db.getAlbumDownloadsDAO();

        AlbumDownloadsTable newAlbumDownload = new AlbumDownloadsTable();

        newAlbumDownload.setId(album.getId());
        newAlbumDownload.setTitle(album.getAlbumName());
        newAlbumDownload.setArtist(album.getArtistName());
        newAlbumDownload.setCover(albumCover);

        mAlbumDownloadsDAO.insert(newAlbumDownload);

        db.close();

    }

    /**
     * Inserts one row per saved song pointing at the local audio file and the album's local cover,
     * linked to the album by albumId.
     */
    private void addSongToDownloads(Song song, String albumSongFilePath, String coverfilePath, String albumId){

        Context contextNullaiter = FacebookSdk.getApplicationContext();

        SelromexAppDatabase db = Room.databaseBuilder(contextNullaiter,
                SelromexAppDatabase.class, "db-selromex").build();

        AlbumDownloadSongsDAO mAlbumDownloadSongsDAO = db.getAlbumDownloadSongsDAO();

        AlbumDownloadSongsTable newAlbumDownloadSong = new AlbumDownloadSongsTable();

        newAlbumDownloadSong.setId(song.getId());
        newAlbumDownloadSong.setTitle(song.getTitle());
        newAlbumDownloadSong.setArtist(song.getArtist());
        newAlbumDownloadSong.setUrl(albumSongFilePath);
        newAlbumDownloadSong.setCover(coverfilePath);
        newAlbumDownloadSong.setAlbumId(albumId);

        mAlbumDownloadSongsDAO.insert(newAlbumDownloadSong);
        db.close();

    }

}
