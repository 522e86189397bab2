/*
 * Shows a two-column grid of recently added songs from a paged API, with pull-to-refresh, endless
 * scrolling, a genre/country filter dialog and a play-all action through a bound music service.
 * onCreate wires the views and calls loadData for the first page; scrolling calls
 * loadNextDataFromApi, and the dialog's positive click reaches updateView, which clears the list
 * and switches all later URLs to the filtered form. Each request runs in a RecentlyAddedTask that
 * fetches JSON off the main thread and then appends songs to the shared songs list the adapter
 * shows. The service is bound and started in onStart and released in onDestroy, and play-all needs
 * that binding to have delivered the service first.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.FilterDialogFragment;
import selromex.com.selromex.Interfaces.EndlessRecyclerViewScrollListener;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.ViewAdapter.AllRecentlyAddedRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class RecentlyAddedActivity extends AppCompatActivity implements FilterDialogFragment.NoticeDialogListener {
    Map<String, GridView> gridViewMap;
    /**
     * The adapter is built on this same list object, so clearing or adding here and then calling
     * notifyDataSetChanged is how the grid changes.
     */
    ArrayList<Song> songs;
    RecyclerView all_recently_added_recycler_view;
    AllRecentlyAddedRecyclerViewAdapter allRecentlyAddedRecyclerViewAdapter;
    Context context;
    private MusicPlayerService musicPlayerService;
    /**
     * Null until the first onStart, so binding and starting happen once per activity instance;
     * onDestroy reuses it to stop the service.
     */
    private Intent playIntent;
    //binding
    private boolean musicPlayerServiceBinderFlag = false;

    SwipeRefreshLayout swipeRefreshContainer;
    RelativeLayout page_loading_progress_bar;
    LinearLayout load_more_progress_layout;
    LinearLayout filter_holder_layout;

    /**
     * Ends in "page=", so the page number and any filter parameters are appended directly.
     */
    String recentlyAddedApiUrl = "";
    /**
     * Page requested by loadData and updateView.
     */
    int pageNumber = 1;
    /**
     * Latest task started, kept so loadData and updateView can cancel it; loadNextDataFromApi
     * overwrites it, so only the newest request can be cancelled.
     */
    AsyncTask<String, String, String> recentlyAddedTask;
    /**
     * Chooses the full-page spinner over the small one; cleared after each result, set again when
     * a filter is applied.
     */
    boolean isFirstLoad = true;
    /**
     * Set to true by updateView and never back to false in this class, so once filtered every
     * later URL carries country and genre.
     */
    boolean isFilterOn = false;
    /**
     * Genre and country codes appended to filtered URLs; "all" until the dialog returns real
     * choices.
     */
    String genreCode = "all";
    String countryCode = "all";
    /**
     * Indices handed back to the filter dialog so it can show the last selection.
     */
    int currentGenreIndex = 0;
    int currentCountryIndex = 0;
    Connectivity connectivity = new Connectivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_added);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        //back button
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        swipeRefreshContainer = findViewById(R.id.swipeRefreshContainer);
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        load_more_progress_layout = findViewById(R.id.load_more_progress_layout);
        all_recently_added_recycler_view = findViewById(R.id.all_recently_added_recycler_view);
        filter_holder_layout = findViewById(R.id.filter_holder_layout);
        /******************** Songs ********************/
        songs = new ArrayList<Song>();

        // The adapter receives the songs list itself, which the task later fills.
        allRecentlyAddedRecyclerViewAdapter = new AllRecentlyAddedRecyclerViewAdapter(songs, R.layout.all_recently_added_grid_item_layout);
        // Two columns; the same manager is handed to the endless scroll listener.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        all_recently_added_recycler_view.setLayoutManager(gridLayoutManager);
        all_recently_added_recycler_view.setHasFixedSize(true);
        all_recently_added_recycler_view.setAdapter(allRecentlyAddedRecyclerViewAdapter);

        //urls to load
        recentlyAddedApiUrl = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=recentlyAdded&page=";

        // Pull-to-refresh goes through loadData, which empties the list and fetches the first page
        // again.
        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        // Configure the refreshing colors
        swipeRefreshContainer.setColorSchemeResources(android.R.color.holo_red_light);

        // First page load; the full-page spinner shows because isFirstLoad is still true.
        loadData();

        // The page value given by the listener is used directly as the page query value of the
        // next request.
        all_recently_added_recycler_view.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager){
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                loadNextDataFromApi(page);
            }
        });

        // The dialog is opened with the current indices; the caller name string is passed as it
        // stands.
        filter_holder_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create an instance of the dialog fragment and show it
                DialogFragment dialog = new FilterDialogFragment();

                ((FilterDialogFragment)dialog).setLastSelectedGenreAndCountry("SongsFragment", currentGenreIndex, currentCountryIndex);
                // android.app.DialogFragment needs the framework fragment manager, not the support
                // one.
                dialog.show(((Activity)context).getFragmentManager(), "filter_dialog");
            }
        });



    }

    @Override
    protected void onStart() {
        // onStart runs on every return to the foreground, but the null check on playIntent limits
        // binding and starting to the first call.
        super.onStart();
        //connect to service
        if(playIntent==null){
            playIntent = new Intent(this, MusicPlayerService.class);
            // Binding with BIND_AUTO_CREATE creates the service if needed; the separate start call
            // keeps it running after the unbind in onDestroy.
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a background start must use startForegroundService, which
                // requires the service to call startForeground soon after.
                startForegroundService(playIntent);
            }else
                startService(playIntent);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //connect to the service
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection(){

        // Stores the service so onRecentlyAddedSongsPlayAll can use it.
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
            //get service
            musicPlayerService = binder.getService();
            musicPlayerServiceBinderFlag = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference when the connection is lost, so onDestroy skips the stop check.
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };

    @Override
    protected void onDestroy(){
        // After unbinding, the service is stopped only when it is known and not playing; if music
        // is playing it keeps running because it was also started.
        super.onDestroy();
        if(musicPlayerServiceConnection!=null){
            unbindService(musicPlayerServiceConnection);
        }
        //check is music is playing | if not stop the service
        if(musicPlayerService!=null){
            if(!musicPlayerService.isPlaying()){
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes this screen like back.
            finish();
            return true;
        }
        if (id == R.id.play_songs) {
            onRecentlyAddedSongsPlayAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //negative click
    public void onDialogNegativeClick(DialogFragment dialog){

    }

    //positive click
    public void onDialogPositiveClick(String callerFragmentName, String currentGenreCode, String currentCountryCode, int currentGenreIndex, int currentCountryIndex){
        // The caller name is ignored; codes and indices go to updateView.
        updateView(currentGenreCode, currentCountryCode, currentGenreIndex, currentCountryIndex);
    }

    /**
     * Static nested task holding the activity only weakly, so the activity can be collected while
     * a request runs; one instance runs per request.
     */
    public static class RecentlyAddedTask extends AsyncTask<String, String, String> {
        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<RecentlyAddedActivity> activityReference;
        JSONParser jsonParser;
        JSONObject all_songs_artistsJSonObj;

        // only retain a weak reference to the activity
        public RecentlyAddedTask(RecentlyAddedActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // get a reference to the activity if it is still there
            RecentlyAddedActivity activity = activityReference.get();
            // Skips UI work when the activity is gone or closing.
            if (activity == null || activity.isFinishing()) return;

            //show loading
            if(activity.isFirstLoad){activity.page_loading_progress_bar.setVisibility(View.VISIBLE);}
            activity.load_more_progress_layout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            //get url
            String url = args[0];
            // Runs on a background thread, so only the network call and parsing happen here, with
            // no view access.
            jsonParser = new JSONParser();
            try{
                // If the request or the "all_songs" lookup fails, the field stays null and
                // setAllSongs fails inside its own catch, so no songs are added; onPostExecute
                // then says the page cannot be loaded.
                all_songs_artistsJSonObj = jsonParser.makeHttpRequest(url, "GET").getJSONObject("all_songs");
            }catch(Exception e){
                e.printStackTrace();
            }
            // The parsed result travels to onPostExecute through the field, not this return value.
            return null;
        }
        /**
         * Runs on the main thread; a cancelled task gets onCancelled instead, which is what keeps
         * cancelled requests from adding songs.
         */
        protected void onPostExecute(String result) {

            // get a reference to the activity if it is still there
            RecentlyAddedActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            // Later page loads show only the small bottom bar.
            activity.isFirstLoad = false;

            //now set list
            setAllSongs(all_songs_artistsJSonObj, activity);

            //stop progress animation
            activity.page_loading_progress_bar.setVisibility(View.GONE);
            activity.load_more_progress_layout.setVisibility(View.GONE);

            // Stops the swipe spinner whether or not a pull started this request.
            activity.swipeRefreshContainer.setRefreshing(false);
            if(all_songs_artistsJSonObj == null){
                Toast.makeText(activity.context, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Entries are keyed "0", "1" and so on up to length minus one; an exception on any entry
         * ends the loop and skips the notify, while songs already added stay in the list.
         */
        public void setAllSongs(JSONObject allSongsAndArtists, RecentlyAddedActivity activity){
            Utilities utilities = new Utilities();
            try {
                for(int i =0; i<allSongsAndArtists.length(); i++){
                    //id, name, artist, url source, image
                    String songId = allSongsAndArtists.getJSONObject(""+i).getString("songId");
                    String songName = allSongsAndArtists.getJSONObject(""+i).getString("songName");
                    String songCoverUrl = allSongsAndArtists.getJSONObject(""+i).getString("songCover");
                    String songDownloadUrl = allSongsAndArtists.getJSONObject(""+i).getString("songAudioFileUrl");
                    String downloadSongAvailability = allSongsAndArtists.getJSONObject(""+i).getString("songAvailability");
                    JSONObject artists = allSongsAndArtists.getJSONObject(""+i).getJSONObject("artists");

                    // Joins artists as first name, " ft ", then the rest with commas: A, B, C
                    // gives "A ft B, C"; A, B gives "A ft B", because no comma is added after the
                    // last.
                    String songArtistName = "";
                    if(artists.length()>1) {
                        for (int j = 0; j < artists.length(); j++) {
                            songArtistName = songArtistName + artists.getJSONObject("" + j).getString("artistName");
                            //all other artists
                            if (j == 0) {
                                songArtistName = songArtistName + " ft ";
                            }
                            if (j >= 1 && j != artists.length() - 1) {
                                songArtistName = songArtistName + ", ";
                            }
                        }
                    }else{
                        // One artist uses its name alone; with zero artists the "0" lookup throws
                        // and the loop stops at this entry.
                        songArtistName = artists.getJSONObject("0").getString("artistName");
                    }


                    // The first argument is the index within this page, so it restarts at 0 for
                    // each appended page; availability text is turned into a boolean by Utilities.
                    Song song = new Song(i, songId, songName, songArtistName, songDownloadUrl, songCoverUrl, utilities.isFreeDownloadTextToBool(downloadSongAvailability));
                    //add to list
                    activity.songs.add(song);
                }
                //notify data change
                activity.allRecentlyAddedRecyclerViewAdapter.notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }
    }

    public void loadData(){
        // Offline, only the swipe spinner is stopped: the list stays as it was and no message is
        // shown.
        if(connectivity.checkForInternetConnection(getApplicationContext())) {
            //get all songs
            String recentlyAddedUrl = recentlyAddedApiUrl + pageNumber;
            // Example with the filter on and both codes "all": base plus
            // "1&country=all&genre=all".
            if(isFilterOn) recentlyAddedUrl = recentlyAddedApiUrl + pageNumber + "&country=" + countryCode + "&genre=" + genreCode;
            // A load still running is cancelled and the old list is emptied before the new page
            // arrives. Within this class pageNumber is never changed, so a refresh always fetches
            // that same page.
            if(recentlyAddedTask != null) recentlyAddedTask.cancel(true);
            songs.clear();
            allRecentlyAddedRecyclerViewAdapter.notifyDataSetChanged();
            recentlyAddedTask = new RecentlyAddedTask(RecentlyAddedActivity.this).execute(recentlyAddedUrl);
        }else{
            //stop refreshing
            swipeRefreshContainer.setRefreshing(false);
        }

    }

    /**
     * Appends a page without cancelling earlier requests or clearing the list; offline, nothing
     * happens.
     */
    public void loadNextDataFromApi(int offset) {
        if(connectivity.checkForInternetConnection(getApplicationContext())) {
            String recentlyAddedUrl;
            if(isFilterOn) {
                // With offset 3 and both codes "all" the URL ends in
                // "page=3&country=all&genre=all".
                recentlyAddedUrl = recentlyAddedApiUrl + offset + "&country=" + countryCode + "&genre=" + genreCode;
                recentlyAddedTask = new RecentlyAddedTask(RecentlyAddedActivity.this).execute(recentlyAddedUrl);
            }else{
                recentlyAddedUrl = recentlyAddedApiUrl + offset;
                recentlyAddedTask = new RecentlyAddedTask(RecentlyAddedActivity.this).execute(recentlyAddedUrl);
            }

        }
    }

    /**
     * Parameters shadow the index fields, so this. is needed to store them.
     */
    public void updateView(String currentGenreCode, String currentCountryCode, int currentGenreIndex, int currentCountryIndex){
        // A load still running is cancelled, so it cannot add its songs to the filtered list.
        if(recentlyAddedTask != null) recentlyAddedTask.cancel(true);
        songs.clear();
        allRecentlyAddedRecyclerViewAdapter.notifyDataSetChanged();
        //set filter on
        isFilterOn = true;
        // A fresh filtered list shows the full-page spinner again.
        isFirstLoad = true;

        genreCode = currentGenreCode;
        countryCode = currentCountryCode;
        this.currentGenreIndex = currentGenreIndex;
        this.currentCountryIndex = currentCountryIndex;

        //get url
        String filteredSongUrl = recentlyAddedApiUrl + pageNumber + "&country=" + countryCode + "&genre=" + genreCode;
        // Offline, the filter is saved and the list stays empty; a later pull-to-refresh loads the
        // filtered page through loadData.
        if(connectivity.checkForInternetConnection(getApplicationContext())) {
            recentlyAddedTask = new RecentlyAddedTask(RecentlyAddedActivity.this).execute(filteredSongUrl);
        }
    }

    /**
     * Plays the whole current list from index 0, including appended pages; musicPlayerService must
     * already be set by the service connection.
     */
    public void onRecentlyAddedSongsPlayAll(){
        if(songs.size()>0) {
            Toast toast = Toast.makeText(getApplicationContext(), "Now playing Recently Added Songs.", Toast.LENGTH_LONG);
            // To set the toast at the center of the screen
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            //play first song
            musicPlayerService.playPlaylist(songs, 0);
        }else{
            //set message
            Toast toast = Toast.makeText(getApplicationContext(), "There is no Recently Added Songs to Play.", Toast.LENGTH_LONG);
            // To set the toast at the center of the screen
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    //get song to pass to new view
    public void onSongPicked(View view){
        // The clicked view's tag must hold a Song; any other tag makes this cast throw.
        Song song = (Song) view.getTag();

        Bundle bundle = new Bundle();
        //pass the picked song
        bundle.putParcelable("song", song);

        Intent songIntentActivity = new Intent(RecentlyAddedActivity.this, SongActivity.class);
        // SongActivity receives the song as "song" inside the bundle stored under
        // "mainActivityBundle".
        songIntentActivity.putExtra("mainActivityBundle", bundle);
        startActivity(songIntentActivity);
        //remove animation
        overridePendingTransition(0, 0);

    }

}
