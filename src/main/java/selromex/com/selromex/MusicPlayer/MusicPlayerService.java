/*
 * Plays a queue of songs through one MediaPlayer and keeps a foreground notification naming the
 * current song. Screens bind through MusicPlayerBinder and call the queue methods. playSong resets
 * the player and prepares the url asynchronously; onPrepared starts it and records a history row
 * on a single writer thread; onCompletion picks the next index from the repeat and shuffle state
 * through nextIndex. The loading and prepared flags gate calls into the player, so position,
 * duration and seek return 0 or do nothing until preparation ends.
 */
package selromex.com.selromex.MusicPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.room.Room;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import selromex.com.selromex.Database.PlayHistoryTable;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.R;

/**
 * Bound and started by every screen. Holds the play list and the current index, and plays the
 * current song's url (stream URL or absolute local path) with one MediaPlayer.
 */
public class MusicPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener {

    private static final String CHANNEL_ID = "selromex_playback";
    /**
     * startForeground and songStarted use this same id, so each started song replaces the
     * foreground notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new MusicPlayerBinder();
    private final Random random = new Random();
    // One writer thread keeps history rows in start order (HistoryActivity lists newest uid first).
    private final ExecutorService historyWriter = Executors.newSingleThreadExecutor();
    private MediaPlayer player;
    /**
     * getSongList and getQueuedSongs hand out this list itself, so a caller that edits it changes
     * the live queue; playPlaylist replaces it with a copy.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * playSong only stores indexes that are in range, and removeSongFromQueue shifts or clamps
     * this value so that it stays within songs.
     */
    private int index = 0;
    // loading: prepareAsync running; prepared: the player holds the current song.
    private boolean loading, prepared, preparing, buffering, pausedByUser, shuffle;
    private int bufferingPercentage;
    /**
     * Cycles OFF, ALL, ONE through setOnRepeatStatus; onCompletion, nextIndex and playPrevious
     * compare against these exact strings.
     */
    private String repeat = "ACTION_REPEAT_OFF";

    public class MusicPlayerBinder extends Binder {
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnBufferingUpdateListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Screens start the service with startForegroundService, so this must run on every start.
        startForeground(NOTIFICATION_ID, notification());
        // START_NOT_STICKY: if the system kills the service, it is not restarted until a screen
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        player.release();
        // Shutdown lets history inserts already queued finish but accepts no new ones.
        historyWriter.shutdown();
        super.onDestroy();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every call does no harm, because a channel with an existing id
        // is not duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        Song song = getCurrentPlayingSong();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_bar)
                .setContentTitle(song != null ? song.getTitle() : getString(R.string.app_name))
                .setContentText(song != null ? song.getArtist() : "")
                .setOngoing(true)
                .build();
    }

    // ---- list and queue ----

    public ArrayList<Song> getSongList() {
        return songs;
    }

    public ArrayList<Song> getQueuedSongs() {
        return songs;
    }

    public Song getCurrentPlayingSong() {
        return songs.isEmpty() ? null : songs.get(index);
    }

    public int getCurrentPlayingSongIndex() {
        return index;
    }

    public void playSingleSong(Song song) {
        ArrayList<Song> list = new ArrayList<>();
        list.add(song);
        playPlaylist(list, 0);
    }

    // Copies the list (screens refill theirs). An empty list (not loaded yet) changes nothing.
    public void playPlaylist(ArrayList<Song> list, int startIndex) {
        // Example: with three songs and startIndex 5, the queue is still replaced and index set to
        // 0, but playSong rejects 5, so nothing plays.
        if (list.isEmpty()) return;
        songs = new ArrayList<>(list);
        index = 0;
        playSong(startIndex);
    }

    public void addSongToQueue(Song song) {
        // Appends without touching index or the player.
        songs.add(song);
    }

    public void addPlaylistToQueue(ArrayList<Song> list) {
        songs.addAll(list);
    }

    public void removeSongFromQueue(Song song, int position) {
        if (position < 0 || position >= songs.size()) return;
        songs.remove(position);
        // Example: with index 3, removing position 1 moves index to 2, so it still names the same
        // song.
        if (position < index) {
            index--;
        } else if (position == index) {
            // The current song went: the one after it (or the new last one) becomes current.
            boolean wasPlaying = isPlaying() || loading;
            player.reset();
            loading = prepared = preparing = buffering = false;
            // Clamps to the new last song. Removing the only song gives min(0, -1) = -1, which is
            // raised to 0, and playSong(0) then returns on the empty list.
            index = Math.max(0, Math.min(index, songs.size() - 1));
            if (wasPlaying) playSong(index);
        }
    }

    // ---- playback ----

    public void playSong(int queueIndex) {
        // Out-of-range values, including the -1 that nextIndex returns at the end of the list,
        // leave the current state as it is.
        if (queueIndex < 0 || queueIndex >= songs.size()) return;
        index = queueIndex;
        // MediaPlayer accepts setDataSource only in its idle state, and reset returns it there
        // from any state.
        player.reset();
        // Clearing pausedByUser makes the new song start as soon as it is prepared.
        prepared = buffering = pausedByUser = false;
        bufferingPercentage = 0;
        try {
            player.setDataSource(songs.get(index).getUrl());
            // These flags are set only after setDataSource succeeds, so a bad url leaves both
            // false and startPlayer will try it again.
            loading = preparing = true;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            loading = preparing = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        loading = false;
        prepared = true;
        // If pausePlayer(true) was called while loading, the song stays prepared but silent until
        // startPlayer; the history row and notification are still written.
        if (!pausedByUser) mp.start();
        preparing = false;
        songStarted(songs.get(index));
    }

    private void songStarted(final Song song) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification());
        final Context context = getApplicationContext();
        // Room refuses queries on the main thread, so the insert runs on the writer; each row
        // opens and closes its own database.
        historyWriter.execute(() -> {
            PlayHistoryTable row = new PlayHistoryTable();
            row.setId(song.getId());
            row.setTitle(song.getTitle());
            row.setArtist(song.getArtist());
            row.setUrl(song.getUrl());
            row.setCover(song.getCover());
            row.setDownloadFlag(song.getDownloadFlag());
            row.setTime(System.currentTimeMillis());
            SelromexAppDatabase appDatabase = Room.databaseBuilder(context, SelromexAppDatabase.class, "db-selromex").build();
            appDatabase.getPlayHistoryDAO().insert(row);
            appDatabase.close();
        });
        // Guests get a limited number of songs (User.isUserPassSongTrial); count this one.
        User user = new User();
        if (!user.isUserLoggedIn()) user.setNumberOfListenedSongs();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat one prepares the same index again from its url rather than seeking to 0.
        if (repeat.equals("ACTION_REPEAT_ONE")) {
            playSong(index);
        } else {
            playSong(nextIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        loading = prepared = preparing = buffering = false;
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the queue does not advance; the cleared flags let startPlayer replay
        // this index.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) buffering = true;
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) buffering = false;
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferingPercentage = percent;
    }

    // Shuffle: any other song. Otherwise the following one; past the last only with repeat all (-1 = stop).
    private int nextIndex() {
        int n = songs.size();
        if (shuffle && n > 1) {
            // Picks among the other n - 1 songs. With n = 5 and index 2, r runs 0 to 3, and r = 2
            // or 3 maps to 3 or 4, so 2 is never chosen.
            int r = random.nextInt(n - 1);
            return r >= index ? r + 1 : r;
        }
        if (index + 1 < n) return index + 1;
        // With an empty list this still returns 0 or -1, and playSong rejects both.
        return repeat.equals("ACTION_REPEAT_ALL") ? 0 : -1;
    }

    public void playNext() {
        playSong(nextIndex());
    }

    public void playPrevious() {
        // Ignores shuffle; at the first song without repeat all it does nothing.
        if (index > 0) playSong(index - 1);
        else if (repeat.equals("ACTION_REPEAT_ALL")) playSong(songs.size() - 1);
    }

    public void startPlayer() {
        pausedByUser = false;
        if (prepared) {
            player.start();
            preparing = false;
        } else if (!loading) {
            playSong(index);
        }
    }

    public void pausePlayer(boolean byUser) {
        // Recorded even when nothing is playing, so a pause during loading keeps onPrepared from
        // starting the song.
        pausedByUser = byUser;
        if (prepared && player.isPlaying()) player.pause();
    }

    public void seek(int positionMs) {
        if (prepared) player.seekTo(positionMs);
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPreparing() {
        return preparing;
    }

    public void setIsPreparing(boolean isPreparing) {
        preparing = isPreparing;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public long getElapsedTime() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getTotalTime() {
        return prepared ? player.getDuration() : 0;
    }

    public int getBufferingPercentage() {
        return bufferingPercentage;
    }

    // ---- shuffle and repeat (NowPlayingActivity compares these strings and toasts the texts) ----

    public String setOnShuffleStatus() {
        // Returns toast text, while getOnShuffleStatus returns the action strings that screens
        // compare.
        shuffle = !shuffle;
        return shuffle ? "Shuffle on" : "Shuffle off";
    }

    public String getOnShuffleStatus() {
        return shuffle ? "ACTION_SHUFFLE_ON" : "ACTION_SHUFFLE_OFF";
    }

    public String setOnRepeatStatus() {
        // Each call moves one step, OFF to ALL to ONE and back to OFF, and returns the toast text
        // for the new mode.
        if (repeat.equals("ACTION_REPEAT_OFF")) {
            repeat = "ACTION_REPEAT_ALL";
            return "Repeat all";
        } else if (repeat.equals("ACTION_REPEAT_ALL")) {
            repeat = "ACTION_REPEAT_ONE";
            return "Repeat one";
        }
        repeat = "ACTION_REPEAT_OFF";
        return "Repeat off";
    }

    public String getOnRepeatStatus() {
        return repeat;
    }
}
