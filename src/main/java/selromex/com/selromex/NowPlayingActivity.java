/*
 * Shows the song the music service is playing and gives controls for playback, seeking, shuffle,
 * repeat, queue, playlists, sharing and downloads. onStart binds to MusicPlayerService and starts
 * it, and the binder callback stores the service reference that every control handler calls into.
 * While the screen is resumed, a Runnable on the main-thread Handler polls the service every 100
 * ms to refresh the title, cover, download icon, play and buffering state and the seek bar. For
 * non-premium users a native ad is loaded in onCreate and hidden by that same polling loop after
 * about 100 ticks; the cover disk only starts rotating once the ad is hidden.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.RemoveUserDownloadedSongTask;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.ImageLoader;
import selromex.com.selromex.helpers.Utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The activity is its own seek bar listener, registered in onCreate; dragging the thumb pauses the
 * polling loop and releasing it seeks the service and restarts the loop.
 */
public class NowPlayingActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    TextView
            song_name,
            song_artists,
            current_duration_label,
            total_duration_label;

    CircleImageView song_cover;

    ImageView now_playing_song_cover_img_view;

    ProgressBar bufferingIndicator;

    FrameLayout song_cover_disk_frame;

    Animation song_cover_disk_frame_rotation;

    ImageButton
            play_pause_btn,
            download_button,
            shuffle_btn,
            repeat_btn;

    TemplateView nowPlayingAd;
    UnifiedNativeAd nowPlayingNativeAd;

    SeekBar seek_progress_bar;

    /**
     * Filled from the launching intent in onCreate and overwritten with the service's current song
     * in onSongDownload; the polling loop reads the service, not this field.
     */
    Song song;
    String userId;
    /**
     * Read once in onCreate and not re-read in onResume, so a login made elsewhere is seen only
     * when the activity is created again.
     */
    Boolean isUserLoggedin;
    /**
     * Set once the rotation animation has started so later ticks do not restart it on every poll;
     * cleared when playback stops so the next play starts it again.
     */
    boolean rotateDiskFlag = false;

    private MusicPlayerService musicPlayerService;
    private Intent playIntent;

    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so its
     * posted Runnables run there and may touch views.
     */
    private Handler timerHandler = new Handler();
    Utilities utilities = new Utilities();
    Connectivity connectivity = new Connectivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);

        song_name = findViewById(R.id.song_name);
        song_artists = findViewById(R.id.song_artists);
        song_cover = findViewById(R.id.song_cover);
        now_playing_song_cover_img_view = findViewById(R.id.now_playing_song_cover_img_view);
        song_cover_disk_frame = findViewById(R.id.song_cover_disk_frame);
        bufferingIndicator = findViewById(R.id.buffering_indicator_new);
        download_button = findViewById(R.id.download_btn);
        play_pause_btn = findViewById(R.id.play_pause_btn);
        shuffle_btn = findViewById(R.id.shuffle_btn);
        repeat_btn = findViewById(R.id.repeat_btn);
        nowPlayingAd = findViewById(R.id.nowPlayingAd);
        current_duration_label = findViewById(R.id.current_duration_label);
        total_duration_label = findViewById(R.id.total_duration_label);
        seek_progress_bar = findViewById(R.id.seek_progress_bar);

        seek_progress_bar.setOnSeekBarChangeListener(this);

        song_cover_disk_frame_rotation = AnimationUtils.loadAnimation(this,R.anim.rotation);
        // Fill-after keeps the disk at its last rotated angle instead of snapping back when the
        // animation ends.
        song_cover_disk_frame_rotation.setFillEnabled(true);
        song_cover_disk_frame_rotation.setFillAfter(true);

        //Get current playing song info
        Bundle currentMainActivityBundle = getIntent().getBundleExtra("mainActivityBundle");
        // Used here only to set the first download icon; the title, artist and cover come from the
        // service once the polling loop runs.
        song = currentMainActivityBundle.getParcelable("song");

        //Get userId from shared preferences
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("SelromexSharedPreferences",Context.MODE_PRIVATE);
        this.userId = sharedPref.getString("userId", "");
        this.isUserLoggedin = sharedPref.getBoolean("isUserLoggedin",false);

        //Change download button image to indicate downloaded or not downloaded
        if(new Download().isSongDownloaded(song.getId())) {
            download_button.setImageResource(R.drawable.ic_download_green);
            download_button.setTag("downloaded");
            downloaded = true;
        }

        //If user not premium load ad
        String adUnitId = getResources().getString(R.string.nowPlayingNativeAdUnitId);
        if(!new User().isUserPremium()) {
            // Marks the ad as showing so the polling loop holds back the disk rotation until it
            // hides the ad slot.
            adClosed = false;
            AdLoader.Builder builder = new AdLoader.Builder(NowPlayingActivity.this, adUnitId);
            AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    // An ad that arrives after the polling loop hid the ad slot, or after the
                    // screen is gone, is not shown.
                    if (adClosed || isDestroyed()) {
                        unifiedNativeAd.destroy();
                        return;
                    }
                    nowPlayingNativeAd = unifiedNativeAd;
                    NativeTemplateStyle styles = new
                            NativeTemplateStyle.Builder().build();

                    nowPlayingAd.setVisibility(View.VISIBLE);
                    nowPlayingAd.setStyles(styles);
                    nowPlayingAd.setNativeAd(unifiedNativeAd);
                }
            }).build();



            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playIntent is set on the first call only, so binding and starting happen once per
        // activity instance even though onStart runs after each restart.
        if(playIntent == null){
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // On API 26 and later the platform expects a service started with
            // startForegroundService to call startForeground soon after; older versions use a
            // plain start.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            } else {
                startService(playIntent);
            }
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // Starts the polling loop; the first refresh happens 100 ms later.
        updateNowPlayingUI();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the polling loop so no view updates run while the screen is not in front.
        timerHandler.removeCallbacks(updateNowPlayingUIRunnable);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicPlayerServiceConnection != null) {
            // Drops this activity's binding; the service still runs if it was started and not
            // stopped below.
            unbindService(musicPlayerServiceConnection);
        }
        // The service is stopped only when nothing is playing, so music keeps going after the
        // screen closes.
        if ((musicPlayerService != null) && ( !musicPlayerService.isPlaying())) {
            stopService(playIntent);
        }
        if (nowPlayingNativeAd != null) {
            // Frees the native ad that was shown in the template view.
            nowPlayingNativeAd.destroy();
        }
    }

    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's own local binder type, which gives direct access to the
            // service object in the same process.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
            //get service
            musicPlayerService = binder.getService();
            // Shuffle and repeat state live in the service, so the icons can be set only after the
            // connection exists.
            updateShuffleButton();
            updateRepeatButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference null, the polling loop skips its whole UI section but keeps
            // rescheduling itself.
            musicPlayerService = null;

        }
    };

    public void onNowPlayingBack(View view)
    {
        super.onBackPressed();
    }

    @Override

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }



    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The polling loop stops while the thumb is dragged, so it does not move the thumb back.
        timerHandler.removeCallbacks(updateNowPlayingUIRunnable);
    }



    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // progressToTimer turns the thumb position into a time within the song's total length,
        // which the service then seeks to.
        int totalDuration = musicPlayerService.getTotalTime();

        int currentPosition = utilities.progressToTimer(seekBar.getProgress(), totalDuration);



        // forward or backward to certain seconds

        musicPlayerService.seek(currentPosition);

        // The polling loop starts again; any pending tick is removed first so only one loop runs.
        timerHandler.removeCallbacks(updateNowPlayingUIRunnable);
        // Restarts the loop, whose first tick moves the thumb to the new elapsed time.
        updateNowPlayingUI();
    }

    public void onSongAdd(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.song_view_more_popup_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Both menu items forward the same anchor view to the handlers that act on the
                // service's current song.
                switch (item.getItemId()) {
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(view);
                        break;
                    case R.id.add_to_queue:
                        onSongAddToQueue(view);
                        break;
                }

                // Returning true marks every click as handled, including items with no case here.
                return true;

            }

        });
    }

    public void onSongAddToQueue(View view)
    {
        // Takes the song from the service, so the song now playing is queued again.
        Song song = musicPlayerService.getCurrentPlayingSong();
        musicPlayerService.addSongToQueue(song);
        Context context = getApplicationContext();
        CharSequence text = "Song added to Queue";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void onSongAddToPlaylist(View view)
    {
        // Only logged-in users can pick a playlist; others get the not-logged-in dialog.
        if(isUserLoggedin == true) {
            SelectPlaylistDialogFragment dialog = new SelectPlaylistDialogFragment().newInstance();
            Song song = musicPlayerService.getCurrentPlayingSong();

            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);
            dialog.setArguments(bundle);

            // This dialog is shown with the framework fragment manager, while the other dialogs in
            // this class use the support fragment manager.
            dialog.show(getFragmentManager(), "add_to_playlist_dialog");
        }
        else {
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onViewQueue(View view)
    {
        Intent intent = new Intent(NowPlayingActivity.this, QueueActivity.class);
        startActivity(intent);
    }

    public void updateNowPlayingUI()
    {
        // Each call schedules one more chain of ticks, because the Runnable reposts itself;
        // callers remove pending ticks first when a second chain must be avoided.
        timerHandler.postDelayed(updateNowPlayingUIRunnable, 100);
    }

    private Runnable updateNowPlayingUIRunnable = new Runnable () {
        // Starts empty so the first tick that finds a song always refreshes the song details.
        String currentSongId = "";
        // Belongs to the one Runnable instance, so the count carries across pause and resume and
        // counts only ticks that actually ran.
        int adCloseWaitCount = 0;
        @Override
        public void run() {
            if(musicPlayerService != null) {
                // An empty song list leaves the previous song details and controls unchanged.
                if(musicPlayerService.getSongList().size() > 0) {
                    Song playingSong = musicPlayerService.getCurrentPlayingSong();
                    // Title, artist, cover and download icon are rebuilt only when the playing
                    // song's id changes, not on every 100 ms tick.
                    if (!playingSong.getId().equals(currentSongId)) {
                        currentSongId = playingSong.getId();
                        downloaded = new Download().isSongDownloaded(currentSongId);
                        download_button.setImageResource(downloaded ? R.drawable.ic_download_green : R.drawable.ic_download);
                        download_button.setTag(downloaded ? "downloaded" : "download");
                        song_name.setText(playingSong.getTitle());
                        song_artists.setText(playingSong.getArtist());
                        // The same 500-pixel square cover is loaded twice, into the large
                        // background image and into the circular cover; on failure both show the
                        // gray placeholder.
                        Picasso.get()
                                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(playingSong.getCover(), 500)))
                                .placeholder(R.drawable.bg_gray)
                                .error(R.drawable.bg_gray)
                                .into(now_playing_song_cover_img_view);
                        Picasso.get()
                                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(playingSong.getCover(), 500)))
                                .placeholder(R.drawable.bg_gray)
                                .error(R.drawable.bg_gray)
                                .into(song_cover);
                    }

                    // While preparing or buffering, the spinner replaces the play button.
                    if (musicPlayerService.isPreparing() || musicPlayerService.isBuffering()) {
                        play_pause_btn.setVisibility(View.GONE);
                        bufferingIndicator.setVisibility(View.VISIBLE);
                    } else if (musicPlayerService.isPlaying()&!musicPlayerService.isBuffering()) {
                        // Rotation starts only after the ad is hidden; for premium users adClosed
                        // stays true, so it starts on the first playing tick.
                        if(!rotateDiskFlag && adClosed) {
                            song_cover_disk_frame.startAnimation(song_cover_disk_frame_rotation);
                            rotateDiskFlag = true;
                        }
                        play_pause_btn.setImageResource(R.drawable.ic_stop);
                        play_pause_btn.setVisibility(View.VISIBLE);
                        bufferingIndicator.setVisibility(View.GONE);
                        // The seek bar and time labels are updated only while playing, so they
                        // stay frozen during pause and buffering.
                        updateSeekProgressBar();
                    } else {
                        rotateDiskFlag = false;
                        // Clearing the animation drops the filled-after transform, so the disk
                        // returns to its upright position.
                        song_cover_disk_frame.clearAnimation();
                        play_pause_btn.setImageResource(R.drawable.ic_play);
                        play_pause_btn.setVisibility(View.VISIBLE);
                        bufferingIndicator.setVisibility(View.GONE);
                    }
                }
            }

            // Hide the ad after about ten seconds of ticks
            if(adCloseWaitCount == 100) {
                nowPlayingAd.setVisibility(View.GONE);
                adClosed = true;
            }
            adCloseWaitCount++;
            // Reposts itself unconditionally; only removeCallbacks in onPause or in the seek bar
            // handlers ends the chain.
            timerHandler.postDelayed(this, 100);
        }
    };

    /**
     * True by default so screens without an ad never hold back the disk rotation; onCreate sets it
     * false only when an ad load starts.
     */
    boolean adClosed = true;

    public void onShare(View view)
    {
        Song song = musicPlayerService.getCurrentPlayingSong();
        // The link is the configured song page URL with the id as a query parameter; a song with
        // id 42 gives the page URL followed by ?id=42.
        String fullURI = getString(R.string.song_page_url) + "?id="+song.getId();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, fullURI);
        intent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(intent, "Share via");
        startActivity(shareIntent);
    }

    public void onSongPicked(View view)
    {
        Song playingSong = musicPlayerService.getCurrentPlayingSong();

        // Uses the same extra and key names that onCreate reads, so the song screen receives the
        // song the same way this one did.
        Bundle bundle = new Bundle();
        bundle.putParcelable("song", playingSong);
        Intent intent = new Intent(this, SongActivity.class);
        intent.putExtra("mainActivityBundle", bundle);
        startActivity(intent);
    }

    /**
     * Written in onCreate and on each song change in the polling loop; the click handler decides
     * from the button tag instead.
     */
    boolean downloaded = false;

    /**
     * Toggles the download state of the playing song according to the button tag. If the tag is
     * "download" and there is no connection, neither branch matches and nothing happens.
     */
    public void onSongDownload(View view) {
        // The service's current song replaces the field, so the download acts on what is playing
        // now, not on the song this screen was opened with.
        song = musicPlayerService.getCurrentPlayingSong();
        if(this.isUserLoggedin) {

            // The tag is "download" or "downloaded", set in onCreate, in the polling loop and in
            // the branches below.
            String downloadStatus = (String) view.getTag();

            // if the user didn't download the song yet and is online, download the song.
            if ((downloadStatus.equalsIgnoreCase("download")) && (connectivity.checkForInternetConnection(getApplicationContext()))) {

                //check for premium, or link availability
                if (!this.song.getDownloadFlag() && !new User().isUserPremium()) {
                    // Launch the Get Premium Dialog Fragment.
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentGetPremiumDialog fragmentGetPremiumDialogFragment = FragmentGetPremiumDialog.newInstance();
                    fragmentGetPremiumDialogFragment.show(fm, "FragmentGetPremiumDialog");

                    return;
                }
                else {
                    //DOWNLOAD HERE
                    DownloadSongTask downloadSongTask = new DownloadSongTask(NowPlayingActivity.this, this.song);

                    // The task receives the song's URL as its only argument.
                    downloadSongTask.execute(this.song.getUrl());


                    // change the download button picture to show it is downloaded
                    download_button.setImageResource(R.drawable.ic_download_green);

                    download_button.setTag("downloaded");

                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences",Context.MODE_PRIVATE);
                    // The key is missing until the first download, so the default true shows the
                    // first-download dialog once, after which false is stored.
                    Boolean isFirstTimeDownload = sharedPref.getBoolean("isFirstTimeDownload", true);
                    if(isFirstTimeDownload == true) {
                        FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                        firstDownloadDialogFragment.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isFirstTimeDownload",false);
                        // apply writes the preference in the background; the in-memory value is
                        // already false for later reads.
                        editor.apply();


                    }
                }
            } else if (downloadStatus.equalsIgnoreCase("downloaded")) {

                // The icon flips back before the removal task runs, and the next click then takes
                // the download branch.
                download_button.setImageResource(R.drawable.ic_download);
                download_button.setTag("download");

                // Removal needs no connectivity check here, unlike the download branch.
                new RemoveUserDownloadedSongTask(this.song).execute();
            }
        }
        else {

            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");

        }
    }





    /**
     * Downloads whenever online, without reading the button tag and without changing the icon or
     * tag afterwards.
     */
    public void onSongDownloadOld(View view) {
        Song song = musicPlayerService.getCurrentPlayingSong();
        if(this.isUserLoggedin) {
            if (connectivity.checkForInternetConnection(getApplicationContext()) ){

                //check for premium, or link availability
                if (!song.getDownloadFlag() && !new User().isUserPremium()) {
                    // Launch the Get Premium Dialog Fragment.
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentGetPremiumDialog fragmentGetPremiumDialogFragment = FragmentGetPremiumDialog.newInstance();
                    fragmentGetPremiumDialogFragment.show(fm, "FragmentGetPremiumDialog");

                    return;
                } else {
                    //DOWNLOAD HERE
                    DownloadSongTask downloadSongTask = new DownloadSongTask(NowPlayingActivity.this, song);

                    downloadSongTask.execute(song.getUrl());

                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences",Context.MODE_PRIVATE);
                    Boolean isFirstTimeDownload = sharedPref.getBoolean("isFirstTimeDownload", true);
                    if(isFirstTimeDownload == true) {
                        FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                        firstDownloadDialogFragment.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isFirstTimeDownload",false);
                        editor.apply();

                    }
                }
            }
        }
        else {

            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");

        }
    }

    public void updateSeekProgressBar() {
        // Both times come from the service in milliseconds and are formatted by
        // milliSecondsToTimer for the labels.
        long currentDuration = musicPlayerService.getElapsedTime();
        long totalDuration = musicPlayerService.getTotalTime();
        //Set the total duration
        total_duration_label.setText(utilities.milliSecondsToTimer(totalDuration));

        //Set the song current duration
        current_duration_label.setText(utilities.milliSecondsToTimer(currentDuration));

        //Update progress bar
        int progress = utilities.getProgressPercentage(currentDuration, totalDuration);
        seek_progress_bar.setSecondaryProgress(musicPlayerService.getBufferingPercentage());
        seek_progress_bar.setProgress(progress);
    }

    public void onPlayPause(View view)
    {
        // With an empty queue the button does nothing.
        if(musicPlayerService.getQueuedSongs().size() > 0) {

            if(!musicPlayerService.isPlaying())
            {
                //Start the current playing song
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            }
            else {
                //Stop the current playing song
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    public void onPlayPrev(View view)
    {
        // Only the service changes; the polling loop picks up the new song on its next tick
        // because its id differs.
        musicPlayerService.playPrevious();
    }

    public void onPlayNext(View view)
    {
        musicPlayerService.playNext();
    }

    public void onShuffle(View view)
    {
        // The service toggles shuffle and returns the message shown in the toast; the icon is then
        // read back from the service.
        String shuffleStatusMessage = musicPlayerService.setOnShuffleStatus();
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(this, shuffleStatusMessage, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        updateShuffleButton();
    }

    public void onRepeat(View view)
    {
        // Works like shuffle: the service moves to its next repeat mode, returns the message, and
        // the icon is refreshed from the service state.
        String repeatStatusMessage = musicPlayerService.setOnRepeatStatus();
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(NowPlayingActivity.this, repeatStatusMessage, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        updateRepeatButton();
    }

    private void updateRepeatButton()
    {
        // Matching ignores case; a status other than the three known values leaves the current
        // icon in place.
        String repeatStatus = musicPlayerService.getOnRepeatStatus();
        if (repeatStatus.equalsIgnoreCase("ACTION_REPEAT_OFF"))
        {
            repeat_btn.setImageResource(R.drawable.ic_repeat);
        }
        else if (repeatStatus.equalsIgnoreCase("ACTION_REPEAT_ALL"))
        {
            repeat_btn.setImageResource(R.drawable.ic_repeat_gr);
        }
        else if (repeatStatus.equalsIgnoreCase("ACTION_REPEAT_ONE"))
        {
            repeat_btn.setImageResource(R.drawable.ic_repeat_one);
        }
    }

    private void updateShuffleButton()
    {
        // Only the on and off values change the icon; any other status leaves it as it is.
        String shuffleStatus = musicPlayerService.getOnShuffleStatus();
        if (shuffleStatus.equalsIgnoreCase("ACTION_SHUFFLE_OFF"))
        {
            shuffle_btn.setImageResource(R.drawable.ic_shuffle);
        }
        else if (shuffleStatus.equalsIgnoreCase("ACTION_SHUFFLE_ON"))
        {
            shuffle_btn.setImageResource(R.drawable.ic_shuffle_gr);
        }
    }
}
