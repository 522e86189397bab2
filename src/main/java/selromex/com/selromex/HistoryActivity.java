/*
 * Loads the user's play history from the local Room database on a background task, shows it as a
 * list and lets the user play, queue, download, share or open those songs. onCreate reads the
 * login state from shared preferences and starts PlayHistorySongsTask, whose doInBackground
 * replaces historySongs and whose onPostExecute attaches the list adapter and the header cover.
 * onStart binds to and starts MusicPlayerService, and the connection callbacks set
 * musicPlayerService, which the play, queue and footer handlers call. A Handler-driven runnable,
 * scheduled from onResume and removed in onPause, polls the service every 100 ms to redraw the
 * footer player.
 */
package selromex.com.selromex;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.PlayHistoryTable;
import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.ViewAdapter.HistorySongsListViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.ImageLoader;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Methods taking a View read their data from that view's tags: the Song under R.id.song and the
 * position in historySongs under R.id.playlist_index.
 */
public class HistoryActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs, and set back to null on disconnect, so handlers called
     * before binding completes see null here.
     */
    private MusicPlayerService musicPlayerService;
    ImageView footer_player_song_cover;
    TextView footer_player_song_name;
    TextView footer_player_song_artists;

    ImageView playlist_cover;
    RelativeLayout page_loading_progress_bar;
    ImageButton playlist_play_pause_btn;
    ImageButton footer_player_play_pause_btn;
    private boolean musicPlayerServiceBinderFlag = false;
    /**
     * Created with no Looper argument while the activity is constructed, so its callbacks run on
     * the main thread and may touch views.
     */
    private Handler timerHandler = new Handler();
    AVLoadingIndicatorView bufferingIndicator;
    LinearLayout footer_player_layout;
    ListView history_songs_list_view;
    LayoutInflater layoutInflater;
    Context context;
    String webSongUrl = "";
    String playlistShareUrl = "";
    Utilities utilities = new Utilities();
    /**
     * Empty until PlayHistorySongsTask finishes, then replaced as a whole list; play-all shows the
     * empty toast and queueing does nothing while it is empty.
     */
    ArrayList<Song> historySongs = new ArrayList<>();
    /**
     * Completed in onCreate as the song page URL plus "?id=", so onShare only has to append a song
     * id.
     */
    String songShareUrl = "";
    Connectivity connectivity = new Connectivity();
    String userId = "";
    /**
     * Read from shared preferences in onCreate, defaulting to false, and checked by the
     * add-to-playlist and download handlers before they show their dialogs.
     */
    Boolean isUserLoggedin = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout is
        // styled with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        context = this;
        //set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //UI declarations
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);

        bufferingIndicator = findViewById(R.id.buffering_indicator);
        footer_player_layout = findViewById(R.id.footer_player_layout);
        //layout inflater
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        history_songs_list_view = findViewById(R.id.history_songs_list_view);
        playlist_play_pause_btn = findViewById(R.id.playlist_play_pause_btn);
        playlist_cover = findViewById(R.id.playlist_cover);
        //get share preferences
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        userId = sharedpreferences.getString("userId", "");
        // Missing keys fall back to an empty user id and a logged-out state.
        isUserLoggedin = sharedpreferences.getBoolean("isUserLoggedin", false);


        songShareUrl = getResources().getString(R.string.song_page_url)+"?id=";
        //load play history songs from the local database
        PlayHistorySongsTask playHistorySongsTask = new PlayHistorySongsTask(this);
        playHistorySongsTask.execute();
    }


    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast requires the bound service to return a
            // MusicPlayerService.MusicPlayerBinder; the service object is then taken from that
            // binder.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder) service;
            //get service
            musicPlayerService = binder.getService();
            musicPlayerServiceBinderFlag = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };

    private Intent playIntent;

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible; the null check on playIntent makes
        // binding and starting happen only once per activity instance.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicPlayerService.class);
            // Binding with BIND_AUTO_CREATE creates the service if needed; the explicit start
            // below also keeps it running after this activity unbinds.
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);

            // From Android O onward a background start must go through startForegroundService,
            // which obliges the service to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            } else {
                startService(playIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //keep the footer player in sync with the music player
        updateFooterPlayerUI();
        // Play-all is always shown in its play state when the screen returns.
        playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
        // The tag follows the play icon, so the next tap plays the history instead of pausing.
        if(playlist_play_pause_btn.getTag().equals("pause")) {
            playlist_play_pause_btn.setTag("play");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the footer polling chain while the screen is hidden; onResume schedules it again.
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(musicPlayerServiceConnection != null){
            // The connection field is initialised once and never cleared, so this unbind runs on
            // every destroy.
            unbindService(musicPlayerServiceConnection);
        }

        // The service is stopped only when nothing is playing, so music keeps going after leaving
        // this screen.
        if(musicPlayerService != null && !musicPlayerService.isPlaying()){
            stopService(playIntent);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*Start playlist options popup menu*/
    public void onPlaylistPopUp(final View view) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(HistoryActivity.this, view);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.public_playlist_popup_menu, popup.getMenu());
        //displaying the popup
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Only add_to_queue is acted on; every click returns true, so other items just
                // close the menu as handled.
                switch (item.getItemId()) {
                    case R.id.add_to_queue:
                        onPlaylistAddToQueue(view);
                        break;
                }
                return true;
            }
        });
    }

    public void onPlaylistAddToQueue(View view) {
        // With an empty history nothing is queued and no toast is shown.
        if(historySongs.size() > 0) {
            musicPlayerService.addPlaylistToQueue(historySongs);
            Toast toast = Toast.makeText(getApplicationContext(), "Songs added to Queue", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /*End playlist options popup menu*/
    public void onHistorySongsPlayAll(final View view) {

        // toString() on the tag requires the view to carry a non-null tag.
        String viewTag = view.getTag().toString();
        if(historySongs.size()>0) {
            if(viewTag.equals("play")){

                // Hands the whole history to the service starting at index 0, replacing whatever
                // it was playing.
                musicPlayerService.playPlaylist(historySongs, 0);
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
                view.setTag("pause");
                Toast toast = Toast.makeText(getApplicationContext(), "Now playing songs from your history.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }else if(viewTag.equals("pause")){

                musicPlayerService.pausePlayer(true);
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
                // "resume" sends the next tap to the else branch, which continues the paused song
                // instead of restarting the list.
                view.setTag("resume");

            } else {
                musicPlayerService.startPlayer();
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
                view.setTag("pause");
            }

        }else{
            Toast toast = Toast.makeText(getApplicationContext(), "You haven't listened to any Song.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /*Start track options popup menu*/
    public void onHistorySongPopUp(final View view) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(HistoryActivity.this, view);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.simple_songs_popup_menu, popup.getMenu());
        //displaying the popup
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.song_details:
                        onSongPicked(view);
                        break;
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(view);
                        break;
                    case R.id.add_to_queue:
                        onSongAddToQueue(view);
                        break;
                    case R.id.download:
                        onSongDownload(view);
                        break;
                    case R.id.share:
                        onShare(view);
                        break;
                }
                return true;
            }
        });
    }

    public void onPlaylistShare(View view){
        //share playlist link
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // Sends playlistShareUrl as plain text through the system chooser titled "Share via".
        share.putExtra(Intent.EXTRA_TEXT, playlistShareUrl);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, "Share via"));
    }

    /**
     * Logged-in users get the playlist picker with the Song passed as a parcelable argument named
     * "song"; others get the not-logged-in dialog.
     */
    public void onSongAddToPlaylist(View view){
        Song localTrack = (Song) view.getTag(R.id.song);
        //call add to playlist dialog
        if (isUserLoggedin) {
            SelectPlaylistDialogFragment selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();
            Bundle bundle = new Bundle();
            bundle.putParcelable("song", localTrack);
            selectPlaylistDialogFragment.setArguments(bundle);
            // This dialog is shown through the framework fragment manager of the context, while
            // the other dialogs here use the support fragment manager.
            selectPlaylistDialogFragment.show(((Activity)context).getFragmentManager(), "add_to_playlist_dialog");
        }else{
            DialogFragment dialogFragment = new NotLoggedInDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    /**
     * Appends one song to the service queue without changing what is playing.
     */
    public void onSongAddToQueue(View view){
        Song localTrack = (Song) view.getTag(R.id.song);
        //add song to the player queue
        musicPlayerService.addSongToQueue(localTrack);
        Toast toast = Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A download needs three checks in order: logged in, online, then allowed. Being offline does
     * nothing and shows no message.
     */
    public void onSongDownload(View view){

        Song song = (Song) view.getTag(R.id.song);
        //call download song AsyncTask
        if (isUserLoggedin) {
            if(connectivity.checkForInternetConnection(context) == true){
                // Only a song whose download flag is false for a non-premium user is refused; for
                // example, a flagged song downloads for any logged-in user, and a premium user can
                // download any song.
                if((song.getDownloadFlag() == false) && (new User().isUserPremium() == false)) {
                    FragmentManager fm = getSupportFragmentManager();
                    DialogFragment fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
                    fragmentGetPremiumDialog.show(fm, "FragmentGetPremiumDialog");
                    return;
                }else {
                    DownloadSongTask downloadSongTask = new DownloadSongTask(this, song);
                    // The song's URL is the task argument, and the task receives both this
                    // activity and the Song itself.
                    downloadSongTask.execute(song.getUrl());
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                    // The flag defaults to true, so the first download on a device shows the
                    // explanatory dialog.
                    Boolean isFirstTimeDownload = preferences.getBoolean("isFirstTimeDownload", true);

                    if (isFirstTimeDownload) {
                        FirstDownloadDialogFragment downloadDialog = new FirstDownloadDialogFragment();
                        downloadDialog.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                        //update preferences
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        // apply() writes asynchronously, but the in-memory preferences already
                        // return false, so later downloads skip the dialog.
                        editor.apply();
                    }
                }
            }
        }else{
            DialogFragment dialogFragment = new NotLoggedInDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onShare(View view){
        Song localTrack = (Song) view.getTag(R.id.song);
        //share song link,
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // For a song whose id is 42 the shared text is the song page URL followed by "?id=42".
        share.putExtra(Intent.EXTRA_TEXT, songShareUrl+localTrack.getId());
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, "Share via"));
    }

    public void onSongPlay(View view){

        if(musicPlayerService == null) return;
        // The position comes from the row's R.id.playlist_index tag, so it must index into
        // historySongs as currently loaded.
        int songIndex = (int)view.getTag(R.id.playlist_index);
        //set list
        musicPlayerService.playPlaylist(historySongs, songIndex);
    }

    public void onSongPicked(View view){
        Song localTrack = (Song) view.getTag(R.id.song);
        // The Song is parcelled under "song" inside a bundle passed as the "mainActivityBundle"
        // extra.
        Bundle appData = new Bundle();
        appData.putParcelable("song", localTrack);
        Intent intent = new Intent(this, SongActivity.class);
        intent.putExtra("mainActivityBundle", appData);
        startActivity(intent);
    }

    /*start footer*/
    public void onNowPlaying(View view){
        //open the currently playing song
        if(musicPlayerService == null) return;
        // Only opens the now-playing screen when the service holds a song list; an empty list does
        // nothing.
        if(musicPlayerService.getSongList().size()>0) {
            Song localTrack = musicPlayerService.getCurrentPlayingSong();
            Bundle appData = new Bundle();
            appData.putParcelable("song", localTrack);
            Intent intent = new Intent(this, NowPlayingActivity.class);
            intent.putExtra("mainActivityBundle", appData);
            startActivity(intent);
        }
    }
    /*end footer*/

    private Runnable updateFooterPLayerUIRunnable = new Runnable(){
        // Holds the id of the song last drawn, so cover, title and artist reload only when the
        // playing song changes, not on every 100 ms tick.
        String currentSongId = "";
        @Override
        public void run() {
            // When the service is missing or has no songs the footer is left untouched, but the
            // task still reschedules itself below.
            if((musicPlayerService !=null) && (musicPlayerService.getSongList().size() > 0)) {
                Song newSong = musicPlayerService.getCurrentPlayingSong();
                if (!newSong.getId().equals(currentSongId)) {
                    currentSongId = newSong.getId();
                    //load track cover
                    Picasso.get()
                            .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(newSong.getCover(), 500)))
                            .placeholder(R.drawable.bg_gray)
                            .error(R.drawable.bg_gray)
                            .into(footer_player_song_cover);

                    //load track title and artists
                    footer_player_song_name.setText(newSong.getTitle());
                    footer_player_song_artists.setText(newSong.getArtist());
                }
                // Preparing or buffering hides the play button and shows the spinner; otherwise
                // the button reappears as stop while playing, or play when idle.
                if ((musicPlayerService.isPreparing() || musicPlayerService.isBuffering())) {
                    footer_player_play_pause_btn.setVisibility(View.GONE);
                    bufferingIndicator.setVisibility(View.VISIBLE);
                }else{
                    if (musicPlayerService.isPlaying() & !musicPlayerService.isBuffering()) {
                        footer_player_play_pause_btn.setImageResource(R.drawable.ic_stop_no_circle);
                        footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                        bufferingIndicator.setVisibility(View.GONE);
                    } else {
                        footer_player_play_pause_btn.setImageResource(R.drawable.ic_play_no_circle);
                        footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                        bufferingIndicator.setVisibility(View.GONE);
                    }
                }
            }
            // Re-posts itself every 100 ms, so polling continues until onPause removes the
            // callback.
            timerHandler.postDelayed(this, 100);
        }
    };

    public void updateFooterPlayerUI(){
        // The first tick runs 100 ms after this call, then the runnable keeps itself scheduled.
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    public void onFooterPlayerPlayPause(View view){

        if(musicPlayerService == null) return;
        if(musicPlayerService.getSongList().size() > 0) {
            if (!musicPlayerService.isPlaying()) {
                // Marking the service as preparing before starting lets the next footer tick show
                // the buffering spinner right away.
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();

            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    /**
     * Static so the task holds no hidden reference to the activity; it reaches the activity only
     * through the weak reference below.
     */
    public static class PlayHistorySongsTask extends AsyncTask<String, String, String> {
        private WeakReference<HistoryActivity> activityReference;

        // only retain a weak reference to the activity
        public PlayHistorySongsTask(HistoryActivity context) {
            activityReference = new WeakReference<HistoryActivity>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... query) {
            HistoryActivity activity = activityReference.get();
            // Returning null skips the query when the activity has been collected or is closing.
            if(activity == null || activity.isFinishing()) return null;
            //get db
            SelromexAppDatabase appDatabase = Room.databaseBuilder(activity.getApplicationContext(),
                    SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
            List<PlayHistoryTable> playHistoryTableList = appDatabase.getPlayHistoryDAO().getALLNewestPlayHistory();
            appDatabase.close();
            //get stored songs
            activity.historySongs = new DatabaseHelper().playHistoryTableToSongs(playHistoryTableList);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            HistoryActivity activity = activityReference.get();
            // The same liveness check is repeated because the activity may have closed while the
            // query ran.
            if(activity == null || activity.isFinishing()) return;

            HistorySongsListViewAdapter historySongsListViewAdapter = new HistorySongsListViewAdapter(activity.context, activity.historySongs);
            activity.history_songs_list_view.setAdapter(historySongsListViewAdapter);

            //load track cover
            if(activity.historySongs.size()>0){
                Picasso.get()
                        .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(activity.historySongs.get(0).getCover(),500)))
                        .placeholder(R.drawable.bg_red)
                        .error(R.drawable.bg_red)
                        .into(activity.playlist_cover);
            }
            // The loading overlay is hidden even when the history is empty, leaving an empty list.
            activity.page_loading_progress_bar.setVisibility(View.GONE);
        }
    }
}
