/*
 * Fetches a list of trending songs from an API, shows it in a list, and runs a footer mini-player
 * backed by a bound MusicPlayerService. onCreate reads login state from shared preferences, builds
 * the API URL and calls loadData. loadData cancels any running TrendingSongsTask, clears
 * trendingSongs and starts a new task, which fetches JSON in the background, then on the main
 * thread parses it into Song objects, appends them to trendingSongs and sets a fresh adapter.
 * onStart binds and starts the service, but musicPlayerService is only set once onServiceConnected
 * runs; the row and menu handlers call it directly. While the activity is resumed, a runnable
 * reposts itself every 100 ms to copy the service's current song and playback state into the
 * footer, and onPause removes it.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.ViewAdapter.TrendingSongsListViewAdapter;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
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
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class TrendingSongsActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper and
     * the footer runnable may touch views.
     */
    final private Handler timerHandler = new Handler();
    Context context; // activity context.
    String playlistShareUrl = "";
    Utilities utilities = new Utilities();
    ListView trending_songs_list_view; // list view for the trending songs

    /**
     * Shared state: loadData clears it, TrendingSongsTask appends to it and builds the adapter
     * over it, and onTrendingSongsPlayAll passes it to the service as a playlist.
     */
    ArrayList<Song> trendingSongs = new ArrayList<>();
    String songShareUrl = "";
    Connectivity connectivity = new Connectivity();
    String userId = "";
    /**
     * Read once in onCreate; it gates the add-to-playlist and download actions.
     */
    Boolean isUserLoggedin = false;
    //footer media player
    LinearLayout footer_player_layout;
    ImageView footer_player_song_cover;
    TextView footer_player_song_name, footer_player_song_artists;
    ImageButton footer_player_play_pause_btn;
    AVLoadingIndicatorView bufferingIndicator;
    LayoutInflater layoutInflater;
    //loaders
    RelativeLayout page_loading_progress_bar;
    SwipeRefreshLayout swipeRefreshContainer;
    String trendingSongsApiUrl;
    /**
     * Keeps the latest load so that a refresh can cancel it before starting another.
     */
    AsyncTask<String, String, String> trendingSongsTask;
    //MediaPlayerService objects
    private MusicPlayerService musicPlayerService;
    private Intent playIntent;
    /**
     * Passed to bindService in onStart and to unbindService in onDestroy.
     */
    private final ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only holds when the service's onBind returns its MusicPlayerBinder;
            // getService hands back the running service instance.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder) service;
            //get service
            musicPlayerService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
        }
    };
    //timer runnable to keep updating the footer player UI.
    private final Runnable updateFooterPLayerUIRunnable = new Runnable() {
        // Id of the song the footer currently shows. It is compared on each tick so that the
        // cover, title and artist are only reloaded when the song changes.
        String currentSongId = "";

        public void run() {
            // Skips all UI work until the service is bound and has songs, but still reposts below,
            // so the footer fills in on its own once the service connects.
            if (musicPlayerService != null && musicPlayerService.getSongList().size() > 0) {
                Song currentSong = musicPlayerService.getCurrentPlayingSong();

                // While the same song keeps playing the ids match, so Picasso is not asked to load
                // the cover again every 100 ms.
                if (!currentSong.getId().equals(currentSongId)) {
                    currentSongId = currentSong.getId();
                    // The cover URL is first sized as a 500 square by ImageURLParser, then passed
                    // through ImageLoader; a gray drawable shows both while loading and on error.
                    Picasso.get()
                            .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(currentSong.getCover(), 500)))
                            .placeholder(R.drawable.bg_gray)
                            .error(R.drawable.bg_gray)
                            .into(footer_player_song_cover);
                    footer_player_song_name.setText(currentSong.getTitle());
                    footer_player_song_artists.setText(currentSong.getArtist());
                }
                // Preparing or buffering hides the button and shows the spinner. Otherwise the
                // button shows the stop icon while playing and the play icon when not.
                if (musicPlayerService.isPreparing() || musicPlayerService.isBuffering()) {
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
            // Reposts on every tick, whether or not the service was ready, until onPause removes
            // pending callbacks of this runnable.
            timerHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before the layout is inflated.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_songs);

        //activity context
        context = this;
        //set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //check if it's not null
        if (getSupportActionBar() != null) {
            // show the up button
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //loading progress bar.
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        //swipe to refresh container
        swipeRefreshContainer = findViewById(R.id.swipeRefreshContainer);
        //footer media player
        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator = findViewById(R.id.buffering_indicator);
        footer_player_layout = findViewById(R.id.footer_player_layout);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //list view
        trending_songs_list_view = findViewById(R.id.trending_songs_list_view);

        //shared Preference storage of user data
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "SelromexSharedPreferences", Context.MODE_PRIVATE);
        // Falls back to an empty id and a logged-out state when nothing is stored.
        userId = sharedPref.getString("userId", "");
        isUserLoggedin = sharedPref.getBoolean("isUserLoggedin", false);
        //shared song url so user can share songs.
        songShareUrl = this.getResources().getString(R.string.song_page_url) + "?id=";
        //API url
        trendingSongsApiUrl = this.getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=trending_songs&country=all&genre=all";

        // Pull-to-refresh reruns the whole load. The spinner is stopped in onPostExecute, or
        // directly in loadData when there is no connection.
        swipeRefreshContainer.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadData(); // calls the function for data loading
                    }
                }
        );
        swipeRefreshContainer.setColorSchemeResources(
                android.R.color.holo_red_light);
        // First load. It runs before the service is bound, which the list does not need.
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //start and bind the MediaPlayerService Service
        if (playIntent == null) {
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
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
        // Starts the footer loop 100 ms after each resume.
        updateFooterPlayerUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: each resume posts one loop and each pause removes it, so only one
        // loop runs at a time.
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection field is final and initialised, so unbindService runs on every destroy.
        if (musicPlayerServiceConnection != null) {
            unbindService(musicPlayerServiceConnection);
        }
        // Stops the service only when it is bound and not playing, so music that is playing keeps
        // going after the activity closes.
        if (musicPlayerService != null) {
            if (!musicPlayerService.isPlaying()) {
                stopService(playIntent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.songs_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the
            // activity.
            case android.R.id.home:
                finish();
                return true;
            // Plays every loaded trending song, starting from the first one.
            case R.id.play_songs:
                onTrendingSongsPlayAll();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void loadData() {
        // When offline, only the refresh spinner is stopped and the list keeps whatever it showed
        // before.
        if (connectivity.checkForInternetConnection(context)) {
            // Cancels a load still running and clears the old songs before fetching. The task
            // appends to this list and rebuilds the adapter from it.
            if (trendingSongsTask != null) trendingSongsTask.cancel(true);
            trendingSongs.clear();
            // getAdapter is null before the first successful load, hence the check.
            if (trending_songs_list_view.getAdapter() != null) ((BaseAdapter) trending_songs_list_view.getAdapter()).notifyDataSetChanged();
            // The task keeps only a weak reference to this activity; the URL built in onCreate is
            // its single parameter.
            trendingSongsTask = new TrendingSongsTask(this).execute(trendingSongsApiUrl);
        } else {
            swipeRefreshContainer.setRefreshing(false);
        }
    }

    /**
     * Every menu action receives the same clicked view, so that view must carry the Song under the
     * tag R.id.song, as the row handlers below expect.
     */
    public void onTrendingSongPopUp(View view) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(this, view);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.simple_songs_popup_menu, popup.getMenu());
        //showing the menu and adding click listener
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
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
                    case R.id.song_details:
                        onSongPicked(view);
                        break;
                }
                // Returns true for every item, so the click is consumed even for ids that no case
                // matches.
                return true;
            }
        });
    }

    /**
     * Sends the activity's playlistShareUrl field as plain text through the system chooser.
     */
    public void onPlaylistShare(View view) {
        //share intent to share the post
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, this.playlistShareUrl);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Reads the song from the view tag R.id.song. Logged-out users get a centred toast instead of
     * the dialog.
     */
    public void onSongAddToPlaylist(View view) {
        Song song = (Song) view.getTag(R.id.song);
        if (isUserLoggedin) {
            SelectPlaylistDialogFragment fragmentAdd = new SelectPlaylistDialogFragment().newInstance();
            Bundle bundle = new Bundle();
            // The playlist dialog receives the song as a Parcelable under the key "song".
            bundle.putParcelable("song", song);
            fragmentAdd.setArguments(bundle);
            fragmentAdd.show(((Activity) context).getFragmentManager(), "add_to_playlist_dialog");
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "Please login to use this function!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void onSongAddToQueue(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // Queues through the bound service, so it relies on onServiceConnected having already run.
        musicPlayerService.addSongToQueue(song);
        Toast toast = Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void onTrendingSongsPlayAll() {
        //alert message display
        if (trendingSongs.size() > 0) {
            Toast toast = Toast.makeText(getApplicationContext(), "Now playing Trending songs.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Hands the list as loaded to the service and starts at index 0; an empty list only
            // shows a toast.
            musicPlayerService.playPlaylist(trendingSongs, 0);
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "No Songs to play.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    //function to download songs
    public void onSongDownload(View view) {

        Song song = (Song) view.getTag(R.id.song);
        if (isUserLoggedin) {
            if (connectivity.checkForInternetConnection(context)) {
                // A song whose download flag is false, which is set from its availability text
                // during parsing, needs premium. Non-premium users get the premium dialog and
                // nothing is downloaded.
                if (!song.getDownloadFlag() && !new User().isUserPremium()) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentGetPremiumDialog fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
                    fragmentGetPremiumDialog.show(fm, "FragmentGetPremiumDialog");
                    return;
                }

                // The download runs in its own task with the song's audio URL. Logged-in users who
                // are offline get no message, because the method just returns.
                new DownloadSongTask(this, song).execute(song.getUrl());

                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                        "SelromexSharedPreferences", Context.MODE_PRIVATE);
                // Shows the first-download dialog once: the flag defaults to true and is set to
                // false right after the dialog is shown. apply writes it asynchronously.
                Boolean isFirstTimeDownload = sharedPref.getBoolean("isFirstTimeDownload", true);
                if (isFirstTimeDownload) {
                    FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                    firstDownloadDialogFragment.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("isFirstTimeDownload", false);
                    editor.apply();
                }
            }
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "Please login to use this function!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void onShare(View view) {
        Song song = (Song) view.getTag(R.id.song);
        //share intent to share the post
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the song page URL with "?id=" and the song id appended; for example,
        // id 42 gives the page URL followed by "?id=42".
        sharingIntent.putExtra(Intent.EXTRA_TEXT, songShareUrl + song.getId());
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    //triggers a play of a single song
    public void onSongPlay(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // Replaces whatever the service was playing with this one song.
        musicPlayerService.playSingleSong(song);
    }

    public void onSongPicked(View view) {
        Song song = (Song) view.getTag(R.id.song);

        //create bundle and put the song object in it
        Bundle bundle = new Bundle();
        bundle.putParcelable("song", song);
        //create intent and add the bundle
        Intent songIntent = new Intent(this, SongActivity.class);
        // SongActivity receives the song inside a bundle stored under the extra key
        // mainActivityBundle.
        songIntent.putExtra("mainActivityBundle", bundle);
        startActivity(songIntent);
    }

    public void onNowPlaying(View view) {
        // Does nothing while the service has no songs; otherwise it passes the current song to
        // NowPlayingActivity the same way as onSongPicked.
        if (musicPlayerService.getSongList().size() > 0) {
            Song song = musicPlayerService.getCurrentPlayingSong();

            //create bundle and put the song object in it
            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);
            //create intent and add the bundle
            Intent nowPlayingIntent = new Intent(this, NowPlayingActivity.class);
            nowPlayingIntent.putExtra("mainActivityBundle", bundle);
            startActivity(nowPlayingIntent);
        }
    }

    public void updateFooterPlayerUI() {
        // Posts one run; the runnable then reposts itself. onPause removes it again.
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    public void onFooterPlayerPlayPause(View view) {
        // Does nothing while the service has no songs.
        if (musicPlayerService.getSongList().size() > 0) {
            if (!musicPlayerService.isPlaying()) {
                // Marks the service as preparing before starting it, so the next footer tick shows
                // the spinner instead of the play button.
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    //async class that loads the trending songs from the API
    public static class TrendingSongsTask extends AsyncTask<String, String, String> {

        private WeakReference<TrendingSongsActivity> activityReference;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        JSONObject trending_songsJSonObj;
        JSONParser jsonParser;

        public TrendingSongsTask(TrendingSongsActivity context) {
            activityReference = new WeakReference<TrendingSongsActivity>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            //request method is GET
            String apiUrl = strings[0];
            //load the json from api
            jsonParser = new JSONParser();
            try {
                // Any exception, whether from the network, the JSON or a missing "trending_songs"
                // key, is caught and leaves trending_songsJSonObj null. The data reaches
                // onPostExecute through that field, not through the return value.
                JSONObject jsonObject = jsonParser.makeHttpRequest(apiUrl, "GET");
                //load trending songs object
                trending_songsJSonObj = jsonObject.getJSONObject("trending_songs");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // A task cancelled by a newer loadData call does not get onPostExecute, because
            // AsyncTask calls onCancelled instead, so a stale result is not appended to the
            // cleared list.
            TrendingSongsActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                //set trending songs list after passing in the data
                setTrendingSongs(trending_songsJSonObj, activity);
                activity.swipeRefreshContainer.setRefreshing(false);
                // A failed request or a reply without trending songs leaves the object null.
                if (trending_songsJSonObj == null) {
                    activity.page_loading_progress_bar.setVisibility(View.GONE);
                    Toast.makeText(activity.context, "Cannot load page", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Expects the songs under the keys "0", "1" and so on up to length minus one. If a key or
         * field is missing, a JSONException ends the loop: songs added so far stay in the list,
         * but the adapter is not set and the loader stays visible.
         */
        public void setTrendingSongs(JSONObject songsJsonObj, TrendingSongsActivity activity) {
            Utilities utilities = new Utilities();
            try {
                //setup songs from the APIs
                for (int x = 0; x < songsJsonObj.length(); x++) {
                    String songId = songsJsonObj.getJSONObject("" + x).getString("songId");
                    String title = songsJsonObj.getJSONObject("" + x).getString("songName");
                    String cover = songsJsonObj.getJSONObject("" + x).getString("songCover");
                    String songAvailability = songsJsonObj.getJSONObject("" + x).getString("songAvailability");
                    String url = songsJsonObj.getJSONObject("" + x).getString("songAudioFileUrl");
                    String artist = "";
                    JSONObject artistsJsonObj = songsJsonObj.getJSONObject("" + x).getJSONObject("artists");

                    //set multiple artist
                    if (artistsJsonObj.length() > 1) {
                        for (int j = 0; j < artistsJsonObj.length(); j++) {
                            artist += artistsJsonObj.getJSONObject("" + j).getString("artistName");
                            if (j == 0) {
                                artist += " ft ";
                            }
                            if (j >= 1 && j != artistsJsonObj.length() - 1) {
                                artist += ", ";
                            }
                        }

                    } else { // single artist
                        // An empty artists object also takes this branch; getJSONObject("0") then
                        // throws, and the catch below ends parsing.
                        artist += artistsJsonObj.getJSONObject("0").getString("artistName");
                    }

                    //make song object
                    Song song = new Song(songId, title, artist, url, cover, utilities.isFreeDownloadTextToBool(songAvailability));
                    //add song object to list
                    activity.trendingSongs.add(song);
                }
                //adds songs to adapter
                activity.trending_songs_list_view.setAdapter(new TrendingSongsListViewAdapter(activity.context, activity.trendingSongs));
                activity.page_loading_progress_bar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
