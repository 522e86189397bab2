/*
 * Shows the songs kept on the device for offline play and passes list and footer actions to a
 * bound MusicPlayerService. onCreate attaches the list view to the shared downloadedSongs list and
 * starts DownloadedSongsTask. That task copies entries from the older downloads store into Room
 * once, reads the downloads on a worker thread, and refills the same list on the UI thread.
 * onStart binds and starts the player service, and musicPlayerService stays null until the
 * connection callback arrives. A 100 ms handler loop, started in onResume and removed in onPause,
 * keeps the footer player in step with the service.
 */
package selromex.com.selromex;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.AlbumDownloadsTable;
import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.DownloadsDAO;
import selromex.com.selromex.Database.DownloadsMySQL;
import selromex.com.selromex.Database.DownloadsTable;
import selromex.com.selromex.Database.PlaylistDownloadsTable;
import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.RemoveUserDownloadedSongTask;
import selromex.com.selromex.ViewAdapter.DownloadedSongsListViewAdapter;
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
import android.util.Log;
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

public class Downloads2Activity extends AppCompatActivity {
    /**
     * Created only on the first onStart, so later onStart calls skip binding again; onDestroy also
     * passes it to stopService.
     */
    private Intent playIntent;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * completes and after the service goes away.
     */
    private MusicPlayerService musicPlayerService;
    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    private boolean musicPlayerServiceBinderFlag = false;
    /**
     * Built while the activity is constructed on the main thread, so the footer runnable it posts
     * runs on the UI thread and may touch views.
     */
    private Handler timerHandler = new Handler();
    Context context;
    LinearLayout footer_player_layout;
    RelativeLayout page_loading_progress_bar;
    ImageView playlist_cover, footer_player_song_cover;
    ImageButton playlist_play_pause_btn, footer_player_play_pause_btn;
    TextView footer_player_song_name, footer_player_song_artists;
    AVLoadingIndicatorView bufferingIndicator;
    String webSongUrl = "", playlistShareUrl = "", removeUserDownloadedSongApiUrl = "";
    Utilities utilities = new Utilities();
    /**
     * Backs the list adapter and is the list given to the player, so a row's index tag and a
     * playlist index both refer to positions here; DownloadedSongsTask clears and refills it in
     * place rather than replacing it.
     */
    ArrayList<Song> downloadedSongs = new ArrayList<>();
    ListView downloads_songs_list_view;
    DownloadedSongsListViewAdapter downloadedSongsListViewAdapter;
    String songShareUrl = "";
    Connectivity connectivity = new Connectivity();
    /**
     * Both values are read from shared preferences in onCreate; userId picks the popup menu
     * variant and isUserLoggedin gates adding to playlists and downloading.
     */
    String userId = "";
    Boolean isUserLoggedin = false;
    LayoutInflater layoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downlaods_2);

        context = this;

        // App Page title
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Instantiate the elements
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator = findViewById(R.id.buffering_indicator);
        footer_player_layout = findViewById(R.id.footer_player_layout);
        playlist_cover = findViewById(R.id.playlist_cover);
        playlist_play_pause_btn = findViewById(R.id.playlist_play_pause_btn);
        downloads_songs_list_view = findViewById(R.id.downloads_songs_list_view);
        // The adapter holds the same list object that the task fills later, so
        // notifyDataSetChanged is enough to show new contents.
        downloadedSongsListViewAdapter = new DownloadedSongsListViewAdapter(context, downloadedSongs);
        downloads_songs_list_view.setAdapter(downloadedSongsListViewAdapter);
        // Started before the preferences below are read; the task touches only the database,
        // downloadedSongs, the adapter and two views.
        new DownloadedSongsTask(this).execute();

        layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", "");
        isUserLoggedin = preferences.getBoolean("isUserLoggedin", false);

        // The song id is appended when sharing, so an id of 42 gives this base followed by 42
        // after "?id=".
        songShareUrl = getResources().getString(R.string.song_page_url) + "?id=";

        removeUserDownloadedSongApiUrl = getResources().getString(R.string.remove_user_downloaded_song_ApiUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check limits binding and starting to the first onStart of this activity
        // instance.
        if (playIntent == null) {
            playIntent = new Intent(Downloads2Activity.this, MusicPlayerService.class);
            // BIND_AUTO_CREATE creates the service if needed; the explicit start below keeps it
            // running after this activity unbinds.
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // From Android O on, the service is started with startForegroundService, because
            // background service starts are limited there.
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
        // Each resume posts the footer runnable once, and the runnable then reposts itself.
        updateFooterPlayerUI();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the pending callback breaks the self-reposting loop, so the footer is not
        // refreshed while the activity is paused.
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The activity unbinds first and stops the service only when nothing is playing, so music
        // that is playing continues after this screen closes.
        if (musicPlayerServiceConnection != null) {
            unbindService(musicPlayerServiceConnection);
        }
        if (musicPlayerService != null){
            if (!musicPlayerService.isPlaying()){
                stopService(playIntent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home :
                // The toolbar's up arrow just finishes this activity and returns to whatever
                // screen is below it.
                finish();
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }

    // Ui related Methods

    public void onPlaylistPopUp(View playlistPopUpMenuSrc) {
        PopupMenu popUp = new PopupMenu(this, playlistPopUpMenuSrc);
        popUp.getMenuInflater().inflate(R.menu.public_playlist_popup_menu, popUp.getMenu());
        popUp.show();
        popUp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Only add_to_queue is handled; any other item does nothing, but the click is
                // still reported as consumed by returning true.
                switch (item.getItemId()){
                    case R.id.add_to_queue :
                        onPlaylistAddToQueue(playlistPopUpMenuSrc);
                        break;
                }

                return true;
            }
        });
    }

    public void onPlaylistAddToQueue(View view){
        // An empty list does nothing and shows no toast; otherwise the whole downloaded list is
        // queued on the bound service.
        if (downloadedSongs.size() > 0){
            musicPlayerService.addPlaylistToQueue(downloadedSongs);
            Toast playlistAddToQueueToast = Toast.makeText(getApplicationContext(), "Downloaded Songs added to Queue", Toast.LENGTH_LONG);
            playlistAddToQueueToast.setGravity(Gravity.CENTER, 0, 0);
            playlistAddToQueueToast.show();
        }
    }

    public void onDownloadedSongPopUp(View songSrc) {
        int menuId = R.menu.downloaded_songs_popup_menu;
        // When userId equals this one fixed value, the premium variant of the popup menu is
        // inflated instead of the standard one.
        if (userId.equals("10393cba6e")){
            menuId = R.menu.downloaded_songs_popup_premium_menu;
        }
        PopupMenu popUp = new PopupMenu(this, songSrc);
        popUp.getMenuInflater().inflate(menuId, popUp.getMenu());
        popUp.show();
        popUp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Each case passes the same row view to its handler, and that view carries the
                // Song under the R.id.song tag.
                switch (item.getItemId()){
                    case R.id.song_details :
                        onSongPicked(songSrc);
                        break;
                    case R.id.add_to_playlist :
                        onSongAddToPlaylist(songSrc);
                        break;
                    case R.id.add_to_queue :
                        onSongAddToQueue(songSrc);
                        break;
                    case R.id.download :
                        onSongDownload(songSrc);
                        break;
                    case R.id.share :
                        onShare(songSrc);
                        break;
                    case R.id.remove :
                        onSongRemove(songSrc);
                        break;
                }

                return true;
            }
        });
    }

    public void onPlaylistShare(View view){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, playlistShareUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    public void onSongAddToPlaylist(View selectedSong) {
        // The song is read from the row tag even when the user is not logged in, but it is used
        // only in the logged-in branch.
        Song song = (Song) selectedSong.getTag(R.id.song);
        if (isUserLoggedin) {
            // The song goes to the dialog as a Parcelable in the arguments bundle; the dialog is
            // shown with the framework fragment manager, while the not-logged-in dialog uses the
            // support manager.
            SelectPlaylistDialogFragment addToPlaylistDialog = new SelectPlaylistDialogFragment().newInstance();
            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);
            addToPlaylistDialog.setArguments(bundle);
            addToPlaylistDialog.show(((Activity)context).getFragmentManager(), "add_to_playlist_dialog");
        } else {
            DialogFragment notLoggedInDialog = new NotLoggedInDialogFragment();
            notLoggedInDialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onSongAddToQueue(View addToQueueSong){
        // The song is appended to the service queue and does not interrupt the song that is
        // playing.
        Song song = (Song) addToQueueSong.getTag(R.id.song);
        musicPlayerService.addSongToQueue(song);
        Toast addToQueueToast = Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        addToQueueToast.setGravity(Gravity.CENTER, 0, 0);
        addToQueueToast.show();
    }

    public void onDownloadedSongsPlayAll(View v){
        // The button's tag works as a small state machine. "play" starts the whole list from index
        // 0 and sets "pause". "pause" pauses and sets "resume". Any other value resumes and sets
        // "pause". So taps go play, pause, resume, pause, and so on.
        String playPauseCode = v.getTag().toString();
        if (downloadedSongs.size() > 0){
            if (playPauseCode.equals("play")){
                // Index 0 is the newest download, because the task loads rows in new-to-old order.
                musicPlayerService.playPlaylist(downloadedSongs, 0);
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
                v.setTag("pause");
                Toast playingToast = Toast.makeText(getApplicationContext(), "Now playing offline songs.", Toast.LENGTH_LONG);
                playingToast.setGravity(Gravity.CENTER, 0, 0);
                playingToast.show();
            } else if (playPauseCode.equals("pause")) {
                musicPlayerService.pausePlayer(true);
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
                v.setTag("resume");
            } else{
                musicPlayerService.startPlayer();
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
                v.setTag("pause");
            }
        } else {
            Toast emptyQueueToast = Toast.makeText(getApplicationContext(), "You haven't downloaded any Song.", Toast.LENGTH_LONG);
            emptyQueueToast.setGravity(Gravity.CENTER, 0, 0);
            emptyQueueToast.show();
        }
    }

    public void onSongDownload(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // Checks run in this order: logged in, then network, then permission. Without a connection
        // nothing happens and no message is shown.
        if (isUserLoggedin){
            if (connectivity.checkForInternetConnection(context)) {
                // A download is allowed when the song's own download flag is set or the user is
                // premium; otherwise the get-premium dialog opens.
                if (song.getDownloadFlag() || new User().isUserPremium()) {
                    new DownloadSongTask(this, song).execute(song.getUrl());
                    // Check if this is the first song a user is downloading
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                    // The flag defaults to true when it is missing, so the very first download
                    // shows the dialog once and then stores false.
                    if (preferences.getBoolean("isFirstTimeDownload", true)){
                        // Give the first download dialog
                        DialogFragment firstDownloadDialog = new FirstDownloadDialogFragment();
                        firstDownloadDialog.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                        // change isFirstTime Download Flag
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        editor.apply();
                    }
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentGetPremiumDialog getPremiumDialog = FragmentGetPremiumDialog.newInstance();
                    getPremiumDialog.show(fm, "FragmentGetPremiumDialog");
                }
            }
        } else {
            DialogFragment notLoggedInDialog = new NotLoggedInDialogFragment();
            notLoggedInDialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onShare(View songSrc){
        Song song = (Song) songSrc.getTag(R.id.song);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The song id is appended to the base URL built in onCreate, and the system chooser offers
        // the apps that can send plain text.
        sendIntent.putExtra(Intent.EXTRA_TEXT, songShareUrl + song.getId());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    public void onSongPlay(View songSrc) {
        // Taps before the service is bound are ignored.
        if (musicPlayerService == null) return;
        // The row's playlist_index tag is the song's position in downloadedSongs, so playback
        // starts at that song and can continue through the rest of the list.
        int songIndex = (Integer) songSrc.getTag(R.id.playlist_index);
        musicPlayerService.playPlaylist(downloadedSongs, songIndex);
    }

    public void onSongRemove(View songSrc){
        // The Song comes from the R.id.song tag, while the index to remove comes from the view's
        // untagged getTag value; that value must match the song's current position in
        // downloadedSongs.
        Song emptyDownload = (Song) songSrc.getTag(R.id.song);
        int emptyDownloadIndex = (Integer) songSrc.getTag();
        // The local list and adapter are updated before the background removal task runs, so the
        // row disappears without waiting for the request.
        downloadedSongs.remove(emptyDownloadIndex);
        downloadedSongsListViewAdapter.notifyDataSetChanged();
        // delete song from user downloaded songs
        new RemoveUserDownloadedSongTask(emptyDownload).execute(removeUserDownloadedSongApiUrl);
        // show toast message to user
        Toast toast = Toast.makeText(getApplicationContext(), emptyDownload.getTitle() + " removed from downloads.", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void onSongPicked(View songSrc) {
        Song song = (Song) songSrc.getTag(R.id.song);
        Bundle bundle = new Bundle();
        bundle.putParcelable("song", song);
        Intent intent = new Intent(this, SongActivity.class);
        intent.putExtra("mainActivityBundle", bundle);
        startActivity(intent);
    }

    public void onNowPlaying(View songSrc) {
        // Before the service is bound, or with an empty service queue, there is no current song,
        // so nothing opens.
        if (musicPlayerService == null) return;
        if (musicPlayerService.getSongList().size() > 0){
            // Retrieve current playing song
            Song currentSong = musicPlayerService.getCurrentPlayingSong();
            Bundle bundle = new Bundle();
            bundle.putParcelable("song", currentSong);
            Intent intent = new Intent(Downloads2Activity.this, NowPlayingActivity.class);
            intent.putExtra("mainActivityBundle", bundle);
            startActivity(intent);
        }
    }

    public void updateFooterPlayerUI(){
        // The first run is delayed 100 ms; after that the runnable keeps reposting itself until
        // onPause removes it.
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    private Runnable updateFooterPLayerUIRunnable = new Runnable() {
        // Remembers the last song drawn, so the cover and text are loaded only when the current
        // song changes and not on every 100 ms tick.
        String currentSongId = "";
        public void run() {
            if (musicPlayerService != null) {
                // With no bound service or an empty queue, the footer is left as it is, but the
                // loop still reposts.
                if (musicPlayerService.getSongList().size() > 0){
                    // Retrieve current playing song
                    Song currentSong = musicPlayerService.getCurrentPlayingSong();
                    if (currentSong.getId() != currentSongId){
                        currentSongId = currentSong.getId();
                        // Load cover
                        Picasso.get()
                                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(currentSong.getCover(), 500)))
                                .placeholder(R.drawable.bg_gray)
                                .error(R.drawable.bg_gray)
                                .into(footer_player_song_cover);

                        // Load title and Artist
                        footer_player_song_name.setText(currentSong.getTitle());
                        footer_player_song_artists.setText(currentSong.getArtist());
                    }

                    // Preparing or buffering hides the button and shows the spinner. Otherwise
                    // playing shows the stop icon and not playing shows the play icon.
                    if (musicPlayerService.isPreparing() || musicPlayerService.isBuffering()){
                        footer_player_play_pause_btn.setVisibility(View.GONE);
                        bufferingIndicator.setVisibility(View.VISIBLE);
                    } else {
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
            }

            // The runnable reposts itself unconditionally, so the refresh continues whatever state
            // the service is in.
            timerHandler.postDelayed(this, 100);
        }
    };

    public void onFooterPlayerPlayPause(View view) {
        // Taps before binding, or with an empty service queue, do nothing.
        if (musicPlayerService == null) return;
        if (musicPlayerService.getSongList().size() > 0){
            if (!musicPlayerService.isPlaying()) {
                // Marking the service as preparing before the start makes the next footer tick
                // show the buffering spinner instead of the play icon.
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    // Service Connection Method
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns its own MusicPlayerBinder, which holds when the
            // service runs in this app's process.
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

    // Methods for Background Tasks

    public static class DownloadedSongsTask extends AsyncTask<String, String, String> {
        /**
         * A weak reference lets a closed activity be collected while the task is still running;
         * both background steps recheck it.
         */
        private WeakReference<Downloads2Activity> activityReference;
        // Read on a worker thread, then put into the activity's list on the UI thread in
        // onPostExecute.
        private ArrayList<Song> parsedSongs;

        public DownloadedSongsTask(Downloads2Activity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // get a reference to the activity if it is still there
            Downloads2Activity activity = activityReference.get();
            // No work is done if the activity is gone or finishing.
            if (activity == null || activity.isFinishing()) return null;

            // perform migration of downloads from old db to new
            migrateDownloadsFromOldDatabase(activity);

            // The Room database is opened by name for this read only and closed afterwards;
            // running here keeps its queries off the main thread, where Room refuses them by
            // default.
            SelromexAppDatabase db = Room.databaseBuilder(activity.context, SelromexAppDatabase.class, "db-selromex").build();

            // retrieve downloads songs from db

            // songs downloaded
            List<DownloadsTable> downloadsTables = db.getDownloadsDAO().getDownloadsNewToOld();
            // albums downloaded
            List<AlbumDownloadsTable> albumDownloadsTables = db.getAlbumDownloadsDAO().getDownloadsNewToOld();

            // playlist downloaded
            List<PlaylistDownloadsTable> playlistDownloadsTables = db.getPlaylistDownloadsDAO().getDownloadsNewToOld();

            db.close();

            // parse DownloadsTables to Songs
            parsedSongs = new DatabaseHelper().downlaodsTableToSongs(downloadsTables);

            // parse AlbumDownloadsTable to Album
            ArrayList<Album> parsedAlbums = new DatabaseHelper().albumDownloadsTableToAlbums(albumDownloadsTables);

            Log.d("downloadedAlbums", parsedAlbums.size()+"");
            // The first album's fields are logged only when at least one album exists, so an empty
            // table logs just the count 0.
            if (parsedAlbums.size() > 0) {
                Log.d("downloadedAlbums", parsedAlbums.get(0).getId());
                Log.d("downloadedAlbums", parsedAlbums.get(0).getAlbumName());
                Log.d("downloadedAlbums", parsedAlbums.get(0).getArtistName());
                Log.d("downloadedAlbums", parsedAlbums.get(0).getCover());
            }

            // parse PlaylistDownloadsTables to Playlists
            ArrayList<Playlist> playlists = new DatabaseHelper().playlistDownloadsTableToPlaylists(playlistDownloadsTables);

            Log.d("downloadedAlbums", playlists.size()+"");
            // Playlist details are written under the same log tag as the albums.
            if (playlists.size() > 0) {
                Log.d("downloadedAlbums", playlists.get(0).getId());
                Log.d("downloadedAlbums", playlists.get(0).getTitle());
                Log.d("downloadedAlbums", playlists.get(0).getCover());
            }

            return null;
        }



        @Override
        protected void onPostExecute(String message) {
            // get a reference to the activity if it is still there
            Downloads2Activity activity = activityReference.get();
            // Views are updated only if the activity still exists and is not finishing.
            if (activity == null || activity.isFinishing()) return;

            // Clearing before adding keeps a second run of the task from duplicating rows.
            activity.downloadedSongs.clear();
            // add list to activity's downloadedSongs list
            activity.downloadedSongs.addAll(parsedSongs);
            activity.downloadedSongsListViewAdapter.notifyDataSetChanged();
            if (activity.downloadedSongs.size() > 0){
                Picasso.get()
                        .load("file://"+activity.downloadedSongs.get(0).getCover())
                        .placeholder(R.drawable.bg_red)
                        .error(R.drawable.bg_red)
                        .into(activity.playlist_cover);
            }
            // The loading overlay is hidden even when no downloads exist.
            activity.page_loading_progress_bar.setVisibility(View.GONE);
        }

        public void migrateDownloadsFromOldDatabase(Downloads2Activity activity){
            SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(
                    "SelromexSharedPreferences", Context.MODE_PRIVATE);
            // Migration runs only while the downloadsMigrated preference is false or missing.
            Boolean isMigrated = preferences.getBoolean("downloadsMigrated", false);
            SharedPreferences.Editor editor = preferences.edit();
            if (!isMigrated){

                // Get songs from the old downloads db
                DownloadsMySQL downloadsMySQL = new DownloadsMySQL(activity.getApplicationContext());
                // The old store is opened, read completely, and closed before Room is touched.
                downloadsMySQL.open();
                ArrayList<Song> mySQLSongs = downloadsMySQL.getAllSongs();
                downloadsMySQL.close();

                // save Song list to room db
                // 1. Open room db
                SelromexAppDatabase db = Room.databaseBuilder(activity.getApplicationContext(), SelromexAppDatabase.class, "db-selromex").build();
                // get dao
                DownloadsDAO downloadsDAO = db.getDownloadsDAO();

                // Each old song becomes one DownloadsTable row, copying only id, title, artist,
                // url and cover.
                for (int i = 0; i < mySQLSongs.size(); i++){
                    // create a new DownloadsTable object
                    DownloadsTable downloadsTable = new DownloadsTable();
                    downloadsTable.setId(mySQLSongs.get(i).getId());
                    downloadsTable.setTitle(mySQLSongs.get(i).getTitle());
                    downloadsTable.setArtist(mySQLSongs.get(i).getArtist());
                    downloadsTable.setUrl(mySQLSongs.get(i).getUrl());
                    downloadsTable.setCover(mySQLSongs.get(i).getCover());

                    downloadsDAO.insert(downloadsTable);
                }

                db.close();

                // Set migrated to true
                editor.putBoolean("downloadsMigrated", true);
                // apply saves the flag asynchronously, which is acceptable because later reads in
                // this process see the edited value at once.
                editor.apply();
            }
        }
    }
}
