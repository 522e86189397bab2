/*
 * Shows a genre page with five horizontally or vertically scrolled sections (trending, current top
 * songs, new releases, recently added, top albums), filled from one JSON request, plus up to three
 * native ads for users who are not premium. onCreate wires each list to its adapter, finds the
 * genre code from either a launch bundle or a VIEW link, builds the request URL and calls
 * loadData. loadData empties the shared lists and starts a GenreTask; the task fetches JSON off
 * the main thread, then its setters refill the lists and notify the adapters on the main thread.
 * Song actions (queue, play) go through a bound MusicPlayerService, and section headers open
 * fuller list activities for the same genre.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.ViewAdapter.GenreNewReleasesRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.GenreRecentlyAddedRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.GenreTopAlbumsRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.GenreTopSongsListViewAdapter;
import selromex.com.selromex.ViewAdapter.GenreTrendingSongsRecyclerAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as the item listener for the trending, new releases, recently added and top songs adapters,
 * so their long presses reach onItemLongClicked; the top albums adapter is built without a
 * listener.
 */
public class GenreActivity extends AppCompatActivity implements GenreTrendingSongsRecyclerAdapter.GenreTrendingSongsListener,
        GenreNewReleasesRecyclerAdapter.GenreNewReleasesSongsListener, GenreRecentlyAddedRecyclerAdapter.GenreRecentlyAddedSongsListener,
        GenreTopSongsListViewAdapter.GenreTopSongsListener {

    /**
     * Shared by loadData to skip the request when the device is offline.
     */
    Connectivity connectivity = new Connectivity();

    ListView top_songs_listView;

    /**
     * The five section lists are created once in onCreate and kept for the activity's lifetime;
     * GenreTask adds to them and loadData clears them, so they are never reassigned.
     */
    ArrayList<Song> topSongs;
    ArrayList<Album> topAlbums;
    ArrayList<Song> trendingSongsList;
    ArrayList<Song> newReleasesList;
    ArrayList<Song> recentlyAddedList;

    RecyclerView trending_Songs_recyclerView;
    RecyclerView new_releases_recyclerView;
    RecyclerView recently_added_recyclerView;
    RecyclerView top_albums_recyclerView;

    GenreTopAlbumsRecyclerAdapter topAlbumsRecyclerAdapter;
    GenreTrendingSongsRecyclerAdapter genreTrendingSongsRecyclerAdapter;
    GenreTopSongsListViewAdapter genreTopSongsListViewAdapter;
    GenreNewReleasesRecyclerAdapter genreNewReleasesRecyclerAdapter;
    GenreRecentlyAddedRecyclerAdapter genreRecentlyAddedRecyclerAdapter;

    /**
     * Initial full-page spinner, hidden by GenreTask.onPostExecute once the first load finishes,
     * whether it succeeded or not.
     */
    RelativeLayout page_loading_progress_bar;

    Context context;
    Genre genre;

    /**
     * Genre id sent as the id query parameter of the page request; set from the launch bundle or
     * from an incoming link.
     */
    String genreCode ="";
    String genrePageApiUrl ="";
    /**
     * Prefix for shared song links; onShare appends the song id to it.
     */
    String songShareUrl = "";

    /**
     * Read once in onCreate, so a login made while this page is open is not seen by the playlist
     * and download actions.
     */
    Boolean isUserLoggedin;

    SharedPreferences sharedPref;
    SwipeRefreshLayout swipeRefreshContainer;

    /**
     * True when the page was opened from a VIEW link; changes the Up button so it rebuilds the
     * task with MainActivity instead of finishing.
     */
    boolean incomingLinkIntent = false;

    SelectPlaylistDialogFragment selectPlaylistDialogFragment;

    /**
     * Most recent load task, kept so a refresh can cancel it before starting another.
     */
    GenreTask genreTask;

    /**
     * Set and cleared by musicPlayerServiceConnection; null until the bind completes, and the
     * queue and play actions call it directly.
     */
    private MusicPlayerService musicPlayerService;
    /**
     * Doubles as a flag that the service was already bound and started by this activity instance.
     */
    private Intent playIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);
        context = this;

        // For example, a song with id 345 is shared as the song_page_url resource followed by
        // "?id=345".
        songShareUrl = getResources().getString(R.string.song_page_url)+"?id=";

        swipeRefreshContainer = findViewById(R.id.swipeRefreshContainer);

        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);

        trending_Songs_recyclerView = findViewById(R.id.trending_Songs_recyclerView);
        new_releases_recyclerView = findViewById(R.id.new_releases_recyclerView);
        recently_added_recyclerView = findViewById(R.id.recently_added_recyclerView);
        top_songs_listView = findViewById(R.id.top_songs_listView);
        top_albums_recyclerView = findViewById(R.id.top_albums_recyclerView);

        // Item changes do not resize these RecyclerViews, so layout passes can skip re-measuring
        // them when the adapters are notified.
        trending_Songs_recyclerView.setHasFixedSize(true);
        new_releases_recyclerView.setHasFixedSize(true);
        recently_added_recyclerView.setHasFixedSize(true);
        top_albums_recyclerView.setHasFixedSize(true);


        // The task's setters add to these lists and then notify the adapters, so the lists must
        // exist before the adapters are built and before loadData runs.
        topSongs = new ArrayList<>();
        trendingSongsList = new ArrayList<>();
        newReleasesList= new ArrayList<>();
        recentlyAddedList = new ArrayList<>();
        topAlbums = new ArrayList<>();

        // A GridLayoutManager with one span and HORIZONTAL orientation lays each section out as a
        // single row scrolled sideways.
        trending_Songs_recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        new_releases_recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        recently_added_recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        top_albums_recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));

        genreTrendingSongsRecyclerAdapter = new GenreTrendingSongsRecyclerAdapter(trendingSongsList, R.layout.trending_songs_grid_item_layout, this);
        trending_Songs_recyclerView.setAdapter(genreTrendingSongsRecyclerAdapter);

        genreTopSongsListViewAdapter = new GenreTopSongsListViewAdapter(this, topSongs, this);
        top_songs_listView.setAdapter(genreTopSongsListViewAdapter);

        genreNewReleasesRecyclerAdapter = new GenreNewReleasesRecyclerAdapter(newReleasesList, R.layout.new_releases_grid_item_layout, this);
        new_releases_recyclerView.setAdapter(genreNewReleasesRecyclerAdapter);

        genreRecentlyAddedRecyclerAdapter = new GenreRecentlyAddedRecyclerAdapter(recentlyAddedList, R.layout.recently_added_grid_item_layout, this);
        recently_added_recyclerView.setAdapter(genreRecentlyAddedRecyclerAdapter);

        topAlbumsRecyclerAdapter = new GenreTopAlbumsRecyclerAdapter(topAlbums, R.layout.top_albums_grid_item_layout);
        top_albums_recyclerView.setAdapter(topAlbumsRecyclerAdapter);


        //check if intent contains url info
        incomingLinkIntent = handlingOpenLinkInAppIntent(getIntent());

        // Without a link, the launcher must supply a Genre parcel under "genre" inside the
        // "mainActivityBundle" extra; its code selects the page to request.
        if(!incomingLinkIntent) {
            Intent intent     = getIntent();
            Bundle bundle     = intent.getBundleExtra("mainActivityBundle");

            genre = bundle.getParcelable("genre");
            genreCode = genre.getCode();

        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // For link launches the Genre is built from the code alone, so this title is replaced when
        // setRecentlyAdded reads genreName from the response.
        setTitle(genre.getName());
        String baseApiUrl =getResources().getString(R.string.android_base_Api_Url);
        // For example, genre code 12 gives the base API URL followed by
        // "?method=get&action=genre&id=12".
        genrePageApiUrl = baseApiUrl+"?method=get&action=genre&id="+genreCode;

        // Pull to refresh repeats the full load; loadData stops the refresh indicator itself when
        // offline, otherwise GenreTask stops it when done.
        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                loadData();
            }
        });
        swipeRefreshContainer.setColorSchemeResources(android.R.color.holo_red_light);

        // The login flag is read from the app's private preferences, defaulting to false when it
        // was never stored.
        sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        isUserLoggedin = sharedPref.getBoolean("isUserLoggedin", false);
        String userProfileName = sharedPref.getString("userProfileName", "");

        // Must follow the URL assembly above, since loadData sends genrePageApiUrl as it is at the
        // time of the call.
        loadData();

        String adUnitId = getResources().getString(R.string.genreNativeAdUnitId);
        User user = new User();

        // Ads are requested only for non-premium users, as reported by a freshly built User.
        if(!user.isUserPremium()) {
            // Each of the three loaders fills its own TemplateView; the views stay in their layout
            // visibility until an ad actually arrives, so a failed load leaves that slot as it
            // was.
            AdLoader adLoader2 = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                            TemplateView template = findViewById(R.id.genreUnderTopFiveAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build();

            adLoader2.loadAd(new AdRequest.Builder().build());

            AdLoader adLoader4 = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                            TemplateView template = findViewById(R.id.genreTopAlbumsAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build();

            adLoader4.loadAd(new AdRequest.Builder().build());

            AdLoader adLoader5 = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                            TemplateView template = findViewById(R.id.genreUnderRecentlyAddedAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build();

            adLoader5.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //connect to the service
        if(playIntent == null){
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // Android O and later require startForegroundService for a service started while the
            // app may be in the background; older versions use startService.
            if (android.os.Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            }else{
                startService(playIntent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is always unbound here, but stopped only when nothing is playing, so
        // playback started from this page continues after it closes.
        if(musicPlayerServiceConnection != null){
            unbindService(musicPlayerServiceConnection);
        }

        if(musicPlayerService != null && !musicPlayerService.isPlaying()) {
            stopService(playIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                if(incomingLinkIntent){
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Callback for the service connection to the MusicPLayerService */
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type, which only works because the
            // service runs in this process.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
            //get service
            musicPlayerService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
        }
    };

    /**
     * Returns true and sets genreCode and genre only for ACTION_VIEW intents carrying a URI; the
     * id comes from its "id" query parameter, which may be null when the link has none.
     */
    private Boolean handlingOpenLinkInAppIntent(Intent intent){
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            genreCode = data.getQueryParameter("id");
            genre = new Genre("", genreCode, "");

            return true;
        }
        return false;
    }

    public void loadData(){
        // Offline, nothing is cleared or requested, so the previous content stays and only the
        // refresh indicator is stopped.
        if(connectivity.checkForInternetConnection(context)) {

            // Clearing before the request lets a refresh replace these lists instead of appending
            // to them. A task still running from an earlier load is cancelled first, so only the
            // new task refills them in onPostExecute.
            if (genreTask != null) {
                genreTask.cancel(true);
            }
            topSongs.clear();
            trendingSongsList.clear();
            newReleasesList.clear();
            recentlyAddedList.clear();
            topAlbums.clear();
            genreTopSongsListViewAdapter.notifyDataSetChanged();
            genreTrendingSongsRecyclerAdapter.notifyDataSetChanged();
            genreNewReleasesRecyclerAdapter.notifyDataSetChanged();
            genreRecentlyAddedRecyclerAdapter.notifyDataSetChanged();
            topAlbumsRecyclerAdapter.notifyDataSetChanged();

            genreTask = new GenreTask(this);
            genreTask.execute(genrePageApiUrl);
        } else {
            swipeRefreshContainer.setRefreshing(false);
        }
    }

    /**
     * Static so the task holds no implicit reference to the activity; it reaches the activity only
     * through the weak reference, and is dropped if the activity is collected or finishing.
     */
    public static class GenreTask extends AsyncTask<String,String,String> {
        private WeakReference<GenreActivity> activityReference;
        /**
         * Filled in the background thread and read in onPostExecute; fields left null mark
         * sections whose data never arrived.
         */
        JSONObject genreObj, trending_songsJSonObj, top_songsJSonObj, new_releasesJSonObj, recently_addedJSonObj, top_albumsJSonObj;
        JSONParser jsonParser;

        // only retain a weak reference to the activity
        public GenreTask(GenreActivity context){
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Only reads the six sections here and builds nothing. Any failure, including a missing
         * key, leaves that field and every later one null. The setters then throw on the null, log
         * it and leave their section empty, the spinner is still cleared and onPostExecute tells
         * the user the page cannot load.
         */
        @Override
        protected String doInBackground(String... args) {
            // Only the first argument is used; loadData passes genrePageApiUrl.
            String apiUrl = args[0];

            jsonParser = new JSONParser();
            JSONObject json;
            try {
                // A null or failed response throws here and is caught below, leaving every section
                // field null.
                json = jsonParser.makeHttpRequest(apiUrl, "GET");

                // Each section is a JSON object keyed "0", "1", ... rather than an array, which is
                // why the setters look entries up with ""+i.
                genreObj = json.getJSONObject("genre");
                trending_songsJSonObj = json.getJSONObject("trending_songs");
                top_songsJSonObj = json.getJSONObject("current_top_songs");
                new_releasesJSonObj = json.getJSONObject("new_releases");
                recently_addedJSonObj = json.getJSONObject("recently_added");
                top_albumsJSonObj = json.getJSONObject("top_albums");

            } catch (Exception e){
                e.printStackTrace();

            }

            isCancelled();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread; the activity must still exist and not be finishing before
            // its lists and views are touched.
            GenreActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            else{
                // Each setter catches its own exceptions, so a bad section leaves only that
                // section empty and the others still fill.
                setTrendingSongs(trending_songsJSonObj, activity);
                setTopSongs(top_songsJSonObj, activity);
                setNewReleases(new_releasesJSonObj, activity);
                setRecentlyAdded(recently_addedJSonObj, activity);
                setTopAlbums(top_albumsJSonObj, activity);

                activity.page_loading_progress_bar.setVisibility(View.GONE);
                activity.swipeRefreshContainer.setRefreshing(false);

                // top_albums is read last, so it is null whenever the request or any section failed.
                if (top_albumsJSonObj == null) {
                    Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Walks keys "0" to length()-1 in order, so a gap in the numbering throws and ends the
         * loop; albums added before the failure stay in topAlbums. Each album's position i is
         * passed to Album along with its availability text turned into a boolean.
         */
        public void setTopAlbums(JSONObject top_albumsJSonObj, GenreActivity activity){

            try{

                for(int i = 0; i < top_albumsJSonObj.length(); i++) {
                    String albumId = top_albumsJSonObj.getJSONObject(""+i).getString("albumId");
                    String albumName = top_albumsJSonObj.getJSONObject(""+i).getString("albumName");
                    String albumCover = top_albumsJSonObj.getJSONObject(""+i).getString("albumCover");
                    String artistName = top_albumsJSonObj.getJSONObject(""+i).getString("artistName");
                    String albumAvailability = top_albumsJSonObj.getJSONObject(""+i).getString("albumAvailability");

                    Utilities utilities = new Utilities();

                    Album album = new Album(i, albumId, albumName, artistName, albumCover, utilities.isFreeDownloadTextToBool(albumAvailability));
                    activity.topAlbums.add(album);
                }
                activity.topAlbumsRecyclerAdapter.notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.d("error", "" + e);
            }
        }

        public void setRecentlyAdded(JSONObject recently_addedJSonObj, GenreActivity activity){

            Utilities utilities = new Utilities();

            try{
                // Reading the genre entry first means a response without genre data fills no
                // recently added songs at all.
                JSONObject genreJSONObject = this.genreObj.getJSONObject("0");

                for(int i = 0; i < recently_addedJSonObj.length(); i++) {
                    String songId = recently_addedJSonObj.getJSONObject(""+i).getString("songId");
                    String songName = recently_addedJSonObj.getJSONObject(""+i).getString("songName");
                    String songCover = recently_addedJSonObj.getJSONObject(""+i).getString("songCover");
                    String songAudioFileUrl = recently_addedJSonObj.getJSONObject(""+i).getString("songAudioFileUrl");
                    String songAvailability = recently_addedJSonObj.getJSONObject(""+i).getString("songAvailability");

                    // Artists also use "0", "1", ... keys. Several are joined with " ft ", so A,
                    // B, C become "A ft B ft C"; a single artist is used as it is, and an empty
                    // artists object throws on key "0".
                    JSONObject artist_details = recently_addedJSonObj.getJSONObject(""+i).getJSONObject("artists");
                    String artist = "";

                    if(artist_details.length() > 1 ){
                        for(int k = 0; k < artist_details.length(); k++) {
                            String artist_name = artist_details.getJSONObject(""+k).getString("artistName");
                            artist += artist_name;
                            if(k != artist_details.length()-1){
                                artist += " ft ";
                            }
                        }
                    } else {
                        String artist_name = artist_details.getJSONObject("0").getString("artistName");
                        artist = artist_name;
                    }

                    Song song = new Song(i, songId, songName, artist, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool(songAvailability));
                    activity.recentlyAddedList.add(song);
                }
                // The genre name from the response replaces the title set in onCreate, which
                // matters most for link launches.
                String genreName = genreJSONObject.getString("genreName");
                activity.setTitle(genreName);

                activity.genreRecentlyAddedRecyclerAdapter.notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.d("error", "" + e);
            }

        }

        /**
         * Same parsing as recently added: entries keyed "0" upwards, artists joined with " ft ",
         * position i stored in each Song, and the first bad entry ends the loop with earlier songs
         * kept.
         */
        public void setNewReleases(JSONObject new_releasesJSonObj, GenreActivity activity){

            Utilities utilities = new Utilities();

            try{
                for(int i = 0; i < new_releasesJSonObj.length(); i++) {

                    String songId = new_releasesJSonObj.getJSONObject(""+i).getString("songId");
                    String songName = new_releasesJSonObj.getJSONObject(""+i).getString("songName");
                    String songCover = new_releasesJSonObj.getJSONObject(""+i).getString("songCover");
                    String songAudioFileUrl = new_releasesJSonObj.getJSONObject(""+i).getString("songAudioFileUrl");
                    String songAvailability = new_releasesJSonObj.getJSONObject(""+i).getString("songAvailability");

                    JSONObject artist_details = new_releasesJSonObj.getJSONObject(""+i).getJSONObject("artists");
                    String artist = "";
                    if(artist_details.length() > 1 ){
                        for(int k = 0; k < artist_details.length(); k++) {
                            String artist_name = artist_details.getJSONObject(""+k).getString("artistName");
                            artist += artist_name;
                            if(k != artist_details.length()-1){
                                artist += " ft ";
                            }
                        }
                    } else {
                        String artist_name = artist_details.getJSONObject("0").getString("artistName");
                        artist = artist_name;
                    }

                    Song song = new Song(i, songId, songName, artist, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool(songAvailability));
                    activity.newReleasesList.add(song);
                }
                activity.genreNewReleasesRecyclerAdapter.notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.d("error", "" + e);
            }
        }

        /**
         * Entries are read the same way as the other song sections; only the artist join differs.
         */
        public void setTopSongs(JSONObject top_songsJSonObj, GenreActivity activity){
            Utilities utilities = new Utilities();

            try{
                for(int i = 0; i < top_songsJSonObj.length(); i++) {

                    String songId = top_songsJSonObj.getJSONObject(""+i).getString("songId");
                    String songName = top_songsJSonObj.getJSONObject(""+i).getString("songName");
                    String songCover = top_songsJSonObj.getJSONObject(""+i).getString("songCover");
                    String songAudioFileUrl = top_songsJSonObj.getJSONObject(""+i).getString("songAudioFileUrl");
                    String songAvailability = top_songsJSonObj.getJSONObject(""+i).getString("songAvailability");

                    JSONObject artist_details = top_songsJSonObj.getJSONObject(""+i).getJSONObject("artists");
                    String artist = "";

                    // The first artist is followed by " ft " and later ones by ", " except the
                    // last, so A, B, C become "A ft B, C" and A, B become "A ft B".
                    if(artist_details.length() > 1 ){
                        for(int k = 0; k < artist_details.length(); k++) {
                            String artist_name = artist_details.getJSONObject(""+k).getString("artistName");
                            artist += artist_name;
                            if(k == 0){
                                artist += " ft ";
                            }
                            if(k >= 1 && k != artist_details.length()-1){
                                artist += ", ";
                            }
                        }
                    } else {
                        String artist_name = artist_details.getJSONObject("0").getString("artistName");
                        artist = artist_name;
                    }

                    Song song = new Song(i, songId, songName, artist, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool(songAvailability));

                    activity.topSongs.add(song);
                }

                activity.genreTopSongsListViewAdapter.notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.d("error", "" + e);
            }
        }

        /**
         * Fills the trending row with the same entry format and " ft " join as new releases.
         */
        public void setTrendingSongs(JSONObject trending_songsJSonObj, GenreActivity activity){

            Utilities utilities = new Utilities();

            try{
                for(int i = 0; i < trending_songsJSonObj.length(); i++) {

                    String songId = trending_songsJSonObj.getJSONObject(""+i).getString("songId");
                    String songName = trending_songsJSonObj.getJSONObject(""+i).getString("songName");
                    String songCover = trending_songsJSonObj.getJSONObject(""+i).getString("songCover");
                    String songAudioFileUrl = trending_songsJSonObj.getJSONObject(""+i).getString("songAudioFileUrl");
                    String songAvailability = trending_songsJSonObj.getJSONObject(""+i).getString("songAvailability");

                    JSONObject artist_details = trending_songsJSonObj.getJSONObject(""+i).getJSONObject("artists");
                    String artist = "";

                    if(artist_details.length() > 1 ){
                        for(int k = 0; k < artist_details.length(); k++) {
                            String artist_name = artist_details.getJSONObject(""+k).getString("artistName");
                            artist += artist_name;
                            if(k != artist_details.length()-1) {
                                artist += " ft ";
                            }
                        }
                    } else {
                        String artist_name = artist_details.getJSONObject("0").getString("artistName");
                        artist = artist_name;
                    }

                    Song song = new Song(i, songId, songName, artist, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool(songAvailability));

                    activity.trendingSongsList.add(song);
                }
                activity.genreTrendingSongsRecyclerAdapter.notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.d("error", "" + e);
            }
        }
    }

    /**
     * Returning true consumes the long press so no click follows it.
     */
    @Override
    public boolean onItemLongClicked(View view) {
        onPlaylistSongPopUp(view);
        return true;
    }

    /**
     * Every action reads the Song from the pressed view's R.id.song tag, so the adapters must set
     * that tag on each item view.
     */
    public void onPlaylistSongPopUp(View view) {

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.simple_songs_popup_menu, popup.getMenu());

        //show menu
        popup.show();

        // Every menu item returns true as handled, including ids without a case.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_to_playlist:
                        GenreActivity.this.onSongAddToPlaylist(view);
                        break;
                    case R.id.add_to_queue:
                        GenreActivity.this.onSongAddToQueue(view);
                        break;
                    case R.id.download:
                        GenreActivity.this.onSongDownload(view);
                        break;
                    case R.id.share:
                        GenreActivity.this.onShare(view);
                        break;
                    case R.id.song_details:
                        GenreActivity.this.onSongPicked(view);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    public void onSongAddToPlaylist(View view){
        Song song = (Song)view.getTag(R.id.song);

        if(isUserLoggedin) {
            // The playlist dialog gets the song under "song" and is shown with the framework
            // fragment manager, unlike the other dialogs here, which use the support manager.
            selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();
            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);
            selectPlaylistDialogFragment.setArguments(bundle);

            // show dialog over the calling class
            selectPlaylistDialogFragment.show(((Activity)context).getFragmentManager(), "add_to_playlist_dialog");
        } else {
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    /**
     * Needs the service binding to have completed, since musicPlayerService is only set in
     * onServiceConnected.
     */
    public void onSongAddToQueue(View view){
        Song songToAdd = (Song)view.getTag(R.id.song);
        musicPlayerService.addSongToQueue(songToAdd);

        Toast toast = Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0, 0);
        toast.show();
    }

    /**
     * Requires login first; when logged in but offline nothing happens and no message is shown.
     */
    public void onSongDownload(View view){
        Song song = (Song)view.getTag(R.id.song);

        if(isUserLoggedin) {

            Connectivity connectivity = new Connectivity();

            if(connectivity.checkForInternetConnection(context)) {

                // A song without the free download flag goes to the premium dialog unless the user
                // is premium; free songs or premium users start the download.
                if(!song.getDownloadFlag() && !(new User().isUserPremium())) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentGetPremiumDialog alertDialog = FragmentGetPremiumDialog.newInstance();
                    alertDialog.show(fm, "FragmentGetPremiumDialog");

                } else {
                    DownloadSongTask task = new DownloadSongTask(this, song);
                    task.execute(song.getUrl());

                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                    // The first download dialog appears once: the flag defaults to true and is
                    // written false right after the dialog is shown.
                    Boolean isFirstTimeDownload = sharedPref.getBoolean("isFirstTimeDownload", true);

                    if(isFirstTimeDownload){
                        FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                        firstDownloadDialogFragment.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        editor.apply();
                    }
                }

            }
        } else {
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }

    }

    /**
     * Sends the song link as plain text through the system chooser, so the user picks the
     * receiving app.
     */
    public void onShare(View view){
        Song song = (Song)view.getTag(R.id.song);

        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, songShareUrl + song.getId());
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Replaces what the service plays with this one song; needs the service binding to have
     * completed.
     */
    public void onSongPlay(View view){
        Song song = (Song)view.getTag(R.id.song);

        musicPlayerService.playSingleSong(song);
    }

    /**
     * Opens the song page with the Song under the same "mainActivityBundle" extra this activity
     * reads its genre from; the zero transition animations make the switch instant.
     */
    public void onSongPicked(View view){
        Song song = (Song)view.getTag(R.id.song);

        Bundle bundle = new Bundle();
        bundle.putParcelable("song", song);

        Intent songPage = new Intent(this, SongActivity.class);
        songPage.putExtra("mainActivityBundle", bundle);

        startActivity(songPage);
        overridePendingTransition(0, 0);

    }

    /**
     * Reads the Album from the view's R.id.album tag and passes it to AlbumActivity under "album".
     */
    public void onAlbumPicked(View view){
        Album album = (Album) view.getTag(R.id.album);

        Bundle bundle = new Bundle();
        bundle.putParcelable("album", album);

        Intent albumPage = new Intent(this, AlbumActivity.class);
        albumPage.putExtra("mainActivityBundle", bundle);

        startActivity(albumPage);
    }

    /**
     * The chart headers pass the whole genre with a chartType of "genre_trending_songs" or
     * "genre_top_100_songs", which ChartActivity reads to pick its list.
     */
    public void onTrending (View view){
        Bundle bundle = new Bundle();
        String chartTitle = "genre_trending_songs";

        bundle.putString("chartType", chartTitle);
        bundle.putParcelable("genre", genre);

        Intent trendingSongsActivity = new Intent(getApplicationContext(), ChartActivity.class);
        trendingSongsActivity.putExtra("mainActivityBundle", bundle);

        startActivity(trendingSongsActivity);
    }

    public void onTop100 (View view){
        Bundle bundle = new Bundle();
        String chartTitle = "genre_top_100_songs";

        bundle.putString("chartType", chartTitle);
        bundle.putParcelable("genre", genre);

        Intent topSongsActivity = new Intent(getApplicationContext(), ChartActivity.class);
        topSongsActivity.putExtra("mainActivityBundle", bundle);

        startActivity(topSongsActivity);
    }

    /**
     * The new releases and recently added headers share one target activity and differ only in the
     * playlistType string.
     */
    public void onNewReleases (View view){

        Bundle bundle = new Bundle();
        String chartTitle = "genre_new_releases";

        bundle.putString("playlistType", chartTitle);
        bundle.putParcelable("genre", genre);

        Intent newReleasesActivity = new Intent(getApplicationContext(), NewReleasesRecentlyAddedLikedSongsActivity.class);
        newReleasesActivity.putExtra("mainActivityBundle", bundle);

        startActivity(newReleasesActivity);
    }

    public void onRecentlyAdded (View view){

        Bundle bundle = new Bundle();
        String chartTitle = "genre_recently_added";

        bundle.putString("playlistType", chartTitle);
        bundle.putParcelable("genre", genre);

        Intent recentlyAddedActivity = new Intent(getApplicationContext(), NewReleasesRecentlyAddedLikedSongsActivity.class);
        recentlyAddedActivity.putExtra("mainActivityBundle", bundle);

        startActivity(recentlyAddedActivity);
    }

    /**
     * AlbumsActivity receives its list kind under "albumType" rather than chartType or
     * playlistType.
     */
    public void onTopAlbums (View view){

        Bundle bundle = new Bundle();
        String chartTitle = "genre_top_albums";

        bundle.putString("albumType", chartTitle);
        bundle.putParcelable("genre", genre);

        Intent topAlbumsActivity = new Intent(getApplicationContext(), AlbumsActivity.class);
        topAlbumsActivity.putExtra("mainActivityBundle", bundle);

        startActivity(topAlbumsActivity);
    }
}
