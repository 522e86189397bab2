/*
 * Lists the artists the current user follows in a two-column grid and keeps a footer mini-player
 * in step with a bound music service. onCreate puts the stored user id into the request URL and
 * starts FollowingArtistsTask, which fetches the list off the main thread and fills the
 * RecyclerView through a weak reference. onStart binds and starts MusicPlayerService once, and the
 * connection callbacks set or clear the service handle. While the screen is resumed, a Handler
 * runnable polls that service every 100 ms to refresh the footer's cover, title, artist and play
 * state; onPause cancels it. Taps open an artist page or the now-playing screen, or toggle
 * playback.
 */
package selromex.com.selromex;

import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.ViewAdapter.FollowingArtistsRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.ImageLoader;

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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class FollowingArtistsActivity extends AppCompatActivity {

    Context context;
    RecyclerView following_artists_recycler_view;
    LayoutInflater layoutInflater;
    String followingArtistsApiUrl = "";
    /**
     * Filled by FollowingArtistsTask and handed to the adapter as its backing list.
     */
    ArrayList<Artist> following_artists = new ArrayList<>();

    //player components
    ImageView footer_player_song_cover;
    TextView footer_player_song_name, footer_player_song_artists;
    ImageButton footer_player_play_pause_btn;
    RelativeLayout page_loading_progress_bar;
    //Player and service components
    private Handler timerHandler = new Handler();
    /**
     * Null until onServiceConnected runs and again after a disconnect. The footer runnable and the
     * footer's tap handlers check for null before use.
     */
    private MusicPlayerService musicPlayerService;
    /**
     * Null until the first onStart. The check there keeps later onStart calls from binding and
     * starting the service again.
     */
    private Intent playIntent;
    AVLoadingIndicatorView bufferingIndicator;
    LinearLayout footer_player_layout;

    String artistShareUrl = "";

    Connectivity connectivity = new Connectivity();

    //connect to the service
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            musicPlayerService = ((MusicPlayerService.MusicPlayerBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected (ComponentName name){
            musicPlayerService = null;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following_artists);

        context = this;

        Toolbar followingArtistsToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(followingArtistsToolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);

        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name) ;
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists) ;
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator = findViewById(R.id.buffering_indicator);
        footer_player_layout = findViewById(R.id.footer_player_layout);

        layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        following_artists_recycler_view = findViewById(R.id.following_artists_recycler_view);
        // Two columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);

        following_artists_recycler_view.setLayoutManager(gridLayoutManager);
        following_artists_recycler_view.setHasFixedSize(true);

        //get the userId
        SharedPreferences sharedPreferences = getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", "");

        // An empty stored id still produces a request, with an empty userId parameter.
        followingArtistsApiUrl = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=" + "followingArtists" + "&userId=" + userId;

        if (connectivity.checkForInternetConnection(context)) {
            FollowingArtistsTask followingArtistsTask = new FollowingArtistsTask(this);
            followingArtistsTask.execute(followingArtistsApiUrl);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (playIntent == null) {
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // From API 26 a service started while the app may be in the background must be a
            // foreground service. Starting it, not only binding, keeps it alive after this
            // activity unbinds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            }else{
                startService(playIntent);
            }
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // Starts the 100 ms polling loop, which keeps reposting itself until onPause removes it.
        updateFooterPlayerUI();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops footer polling while the screen is not visible, so the runnable does not keep
        // updating hidden views.
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicPlayerServiceConnection != null) {
            //unbind service
            unbindService(musicPlayerServiceConnection);
        }

        // A service that is still playing is left running after this screen goes; an idle one is
        // stopped with the activity.
        if (musicPlayerService != null && !musicPlayerService.isPlaying()){
            stopService(playIntent);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The tapped item view carries its Artist as the view tag. It is passed to ArtistActivity
     * inside a bundle under "mainActivityBundle".
     */
    public void onArtistPicked(View view){
        Artist artist = (Artist)view.getTag();

        Bundle extras = new Bundle();
        extras.putParcelable("artist", artist);

        Intent  callArtistActivityIntent = new Intent(this, ArtistActivity.class);
        callArtistActivityIntent.putExtra("mainActivityBundle", extras);

        startActivity(callArtistActivityIntent);
    }



    public void onNowPlaying(View view){
        // Opens now-playing only when the service is bound and has a song queue.
        if(musicPlayerService == null) return;
        if(musicPlayerService.getSongList().size() > 0){
            Song song = musicPlayerService.getCurrentPlayingSong();
            Bundle extras = new Bundle();
            // Uses the same bundle key as onArtistPicked, carrying the current song instead of an
            // artist.
            extras.putParcelable("song", song);

            Intent  callNowPlayingIntent = new Intent(this, NowPlayingActivity.class);
            callNowPlayingIntent.putExtra("mainActivityBundle", extras);

            startActivity(callNowPlayingIntent);
        }
    }

    //update footer player ui's runnable
    private Runnable updateFooterPLayerUIRunnable = new Runnable() {
        // Id of the song last drawn in the footer; it starts empty so the first song found gets
        // drawn.
        String currentSongId = "";
        @Override
        public void run() {
            if (musicPlayerService != null) {
                if (musicPlayerService.getSongList().size() > 0) {

                    Song currentSong = musicPlayerService.getCurrentPlayingSong();
                    // Cover, title and artist are set only when the current id differs from the
                    // stored one. The play state below is refreshed on every tick.
                    if (currentSong.getId() != currentSongId) {
                        currentSongId = currentSong.getId();
                        // The cover URL goes through setSquareImageSize with 500 and then
                        // loadSongImage; the grey drawable shows while loading and on error.
                        Picasso.get()
                                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(currentSong.getCover(), 500)))
                                .placeholder(R.drawable.bg_gray)
                                .error(R.drawable.bg_gray)
                                .into(footer_player_song_cover);
                        footer_player_song_name.setText(currentSong.getTitle());
                        footer_player_song_artists.setText(currentSong.getArtist());
                    }
                    // There are three footer states. Preparing or buffering swaps the button for
                    // the spinner, playing shows the stop icon, and anything else shows the play
                    // icon.
                    if (musicPlayerService.isPreparing() || musicPlayerService.isBuffering()){
                        footer_player_play_pause_btn.setVisibility(View.GONE);
                        bufferingIndicator.setVisibility(View.VISIBLE);
                    }else{
                        if ((musicPlayerService.isPlaying() & !musicPlayerService.isBuffering())) {
                            footer_player_play_pause_btn.setImageResource(R.drawable.ic_stop_no_circle);
                            footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                            bufferingIndicator.setVisibility(View.GONE);
                        }else{
                            footer_player_play_pause_btn.setImageResource(R.drawable.ic_play_no_circle);
                            footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                            bufferingIndicator.setVisibility(View.GONE);
                        }
                    }

                }
            }
            // Reposted on every run, even with no service or an empty queue, so polling only ends
            // when onPause removes the callback.
            timerHandler.postDelayed(this, 100);
        }
    };

    //update player UI
    public void updateFooterPlayerUI(){
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    public void onFooterPlayerPlayPause(View view){
        // Does nothing when the service is not bound or the queue is empty.
        if(musicPlayerService == null) return;
        if(musicPlayerService.getSongList().size() > 0) {
            // The button toggles: an idle player is started, and a playing one gets
            // pausePlayer(true).
            if (!musicPlayerService.isPlaying()) {
                musicPlayerService.startPlayer();
            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    /**
     * Static and holding the activity only weakly, so a slow request does not keep a finished
     * screen alive. Results are dropped if the activity is gone or finishing.
     */
    public static class FollowingArtistsTask extends AsyncTask<String,String,String> {

        private WeakReference<FollowingArtistsActivity> activityReference;
        JSONParser jsonParser;
        JSONObject following_artistsJSonObj;

        public FollowingArtistsTask(FollowingArtistsActivity context){
            activityReference = new WeakReference<>(context);
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... arg) {
            String uri = arg[0];
            jsonParser = new JSONParser();
            try {
                // Keeps only the "user_following_artists" object. If the request fails or the key
                // is absent, the field stays null and onPostExecute reports the failed load.
                following_artistsJSonObj = jsonParser.makeHttpRequest(uri, "GET").getJSONObject("user_following_artists");
            }catch(Exception e){
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            FollowingArtistsActivity activity = activityReference.get();
            if (activity == null  || activity.isFinishing()) {
                return;
            }else if (following_artistsJSonObj == null) {
                // Hides the loader before the toast so the page does not keep spinning after a
                // failed load.
                activity.page_loading_progress_bar.setVisibility(View.GONE);
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
            }else {
                setFollowingArtists(following_artistsJSonObj,activity);
            }
        }

        public void setFollowingArtists(JSONObject postResponseObj, FollowingArtistsActivity activity) {

            try {
                // Entries are keyed "0" to length()-1, so a response holding three artists reads
                // keys "0", "1", "2". Any missing key or field throws and skips both the adapter
                // and the loader hide, so the spinner stays.
                for (int i = 0; i < postResponseObj.length(); i++) {

                    String artistId = postResponseObj.getJSONObject("" + i).getString("artistId");
                    String artistName = postResponseObj.getJSONObject("" + i).getString("artistName");
                    String artistCover = postResponseObj.getJSONObject("" + i).getString("artistCover");
                    String artistDescription = postResponseObj.getJSONObject("" + i).getString("artistDescription");

                    Artist artist = new Artist(artistId, artistName, artistCover, artistDescription);

                    // Appends to the activity's own list, which the adapter below wraps.
                    activity.following_artists.add(artist);
                }

                //set adapter
                activity.following_artists_recycler_view.setAdapter(new FollowingArtistsRecyclerViewAdapter(activity.following_artists, R.layout.following_artists_grid_item_layout, activity.context));
                // The loader is hidden only once the adapter has been set.
                activity.page_loading_progress_bar.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", "" + e);
            }
        }
    }


}
