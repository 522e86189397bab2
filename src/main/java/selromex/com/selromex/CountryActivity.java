/*
 * Shows one country's music page: trending songs, top songs, new releases, recently added songs
 * and top albums, all filled from a single API response. onCreate takes the country from either an
 * opened link or the launching bundle, builds the request URL, attaches an adapter to each of five
 * lists and calls loadData. loadData runs CountryTask off the main thread; its onPostExecute
 * appends parsed items to the activity's lists and notifies each adapter. Song actions from the
 * long-press menu read the Song stored in the clicked view's R.id.song tag; queueing and playback
 * go through MusicPlayerService, which onStart binds and starts. Unless the user is premium, three
 * native ads are loaded into their own slots.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.ViewAdapter.CountryNewReleasesRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.CountryRecentlyAddedRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.CountryTopAlbumsRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.CountryTopSongsListViewAdapter;
import selromex.com.selromex.ViewAdapter.CountryTrendingSongsRecyclerAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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
 * Four of the adapters are built with this activity as their listener, so item events from their
 * rows come back here; the top albums adapter takes no listener.
 */
public class CountryActivity extends AppCompatActivity implements
        CountryTrendingSongsRecyclerAdapter.CountryTrendingSongsListener,
        CountryTopSongsListViewAdapter.CountryTopSongsListener,
        CountryNewReleasesRecyclerAdapter.CountryNewReleasesSongsListener,
        CountryRecentlyAddedRecyclerAdapter.CountryRecentlyAddedSongsListener  {

    /**
     * Used by loadData to decide between starting a request and just stopping the refresh spinner.
     */
    Connectivity connectivity = new Connectivity();

    Context context;

    /**
     * Its spinner is stopped either by loadData when offline or by CountryTask.onPostExecute when
     * a load finishes.
     */
    SwipeRefreshLayout swipeRefreshContainer;

    RecyclerView trending_Songs_recyclerView;
    CountryTrendingSongsRecyclerAdapter countryTrendingSongsRecyclerAdapter;
    /**
     * Each section's list is cleared and filled in place rather than replaced, followed by a
     * notifyDataSetChanged call on its adapter.
     */
    ArrayList<Song> trendingSongsList;

    ListView top_songs_listView;
    CountryTopSongsListViewAdapter countryTopSongsListViewAdapter;
    ArrayList<Song> topSongs;

    RecyclerView new_releases_recyclerView;
    CountryNewReleasesRecyclerAdapter countryNewReleasesRecyclerAdapter;
    ArrayList<Song> newReleasesList;

    RecyclerView recently_added_recyclerView;
    CountryRecentlyAddedRecyclerAdapter countryRecentlyAddedRecyclerAdapter;
    ArrayList<Song> recentlyAddedList;

    RecyclerView top_albums_recyclerView;
    CountryTopAlbumsRecyclerAdapter topAlbumsRecyclerAdapter;
    ArrayList<Album> topAlbums;

    /**
     * Set either from the launching bundle or, for an opened link, built with only its code filled
     * in; passed on to the "view all" screens.
     */
    Country country;

    /**
     * Appended as the id parameter of the page request URL.
     */
    String countryCode = "";
    String countryPageApiUrl = "";
    /**
     * Prefix ending in "?id=", so onShare only has to append the song id.
     */
    String songShareUrl = "";

    /**
     * True when the page was opened from a link; changes what the Up button does.
     */
    boolean  incomingLinkIntent = false;


    /**
     * Hidden by CountryTask.onPostExecute once the first load completes, whether or not it
     * succeeded.
     */
    RelativeLayout page_loading_progress_bar;

    SharedPreferences sharedPref;
    SelectPlaylistDialogFragment selectPlaylistDialogFragment;

    /**
     * The most recently started load; loadData cancels it before starting another.
     */
    CountryTask countryTask;


    /**
     * Read once in onCreate; gates adding to a playlist and downloading.
     */
    Boolean isUserLoggedin;

    /**
     * Stays null until onStart first runs, so its null check makes binding and starting the
     * service happen once per activity instance; onDestroy reuses it to stop the service.
     */
    private Intent playIntent;
    /**
     * Set and cleared only by the connection callbacks below; the queue and play actions call it
     * directly.
     */
    private MusicPlayerService musicPlayerService;


    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The IBinder is cast to the service's own binder type to reach the service instance.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;

            musicPlayerService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
        }
    };

    /**
     * Wires the views and adapters, resolves which country to show, builds the request URL, starts
     * the first load and, for non-premium users, requests the ads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the views inflated from the
        // layout pick it up.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        context = this;
        Resources res = this.getResources();

        // For a song with id 42, onShare sends this prefix followed by "42".
        songShareUrl = res.getString(R.string.song_page_url) + "?id=";

        swipeRefreshContainer = findViewById(R.id.swipeRefreshContainer);
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);


        trending_Songs_recyclerView = findViewById(R.id.trending_Songs_recyclerView);
        new_releases_recyclerView = findViewById(R.id.new_releases_recyclerView);
        recently_added_recyclerView = findViewById(R.id.recently_added_recyclerView);
        top_songs_listView = findViewById(R.id.top_songs_listView);
        top_albums_recyclerView = findViewById(R.id.top_albums_recyclerView);



        // Item changes do not alter each RecyclerView's own size, which lets it skip a relayout on
        // every update.
        trending_Songs_recyclerView.setHasFixedSize(true);
        new_releases_recyclerView.setHasFixedSize(true);
        recently_added_recyclerView.setHasFixedSize(true);
        top_albums_recyclerView.setHasFixedSize(true);



        // The lists must exist before the adapters that are given them are created.
        topSongs = new ArrayList<Song>();
        trendingSongsList = new ArrayList<Song>();
        newReleasesList = new ArrayList<Song>();
        recentlyAddedList = new ArrayList<Song>();
        topAlbums = new ArrayList<Album>();



        // A grid with one span laid out horizontally gives each section a single row that scrolls
        // sideways.
        trending_Songs_recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        new_releases_recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        recently_added_recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        top_albums_recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));


        countryTrendingSongsRecyclerAdapter = new CountryTrendingSongsRecyclerAdapter(trendingSongsList, R.layout.trending_songs_grid_item_layout, this);
        trending_Songs_recyclerView.setAdapter(countryTrendingSongsRecyclerAdapter);

        countryTopSongsListViewAdapter = new CountryTopSongsListViewAdapter(context, topSongs, this);
        top_songs_listView.setAdapter(countryTopSongsListViewAdapter);


        countryNewReleasesRecyclerAdapter = new CountryNewReleasesRecyclerAdapter(newReleasesList, R.layout.new_releases_grid_item_layout, this);
        new_releases_recyclerView.setAdapter(countryNewReleasesRecyclerAdapter);

        countryRecentlyAddedRecyclerAdapter = new CountryRecentlyAddedRecyclerAdapter(recentlyAddedList, R.layout.recently_added_grid_item_layout, this);
        recently_added_recyclerView.setAdapter(countryRecentlyAddedRecyclerAdapter);

        topAlbumsRecyclerAdapter = new CountryTopAlbumsRecyclerAdapter(topAlbums, R.layout.top_albums_grid_item_layout);
        top_albums_recyclerView.setAdapter(topAlbumsRecyclerAdapter);

        // Get the data bundle from the Intent
        incomingLinkIntent = handlingOpenLinkInAppIntent(getIntent());
        // Outside the link case the intent must carry a bundle under "mainActivityBundle" holding
        // a Country under the key "genre".
        if(!incomingLinkIntent){
            Bundle data = getIntent().getBundleExtra("mainActivityBundle");
            country = data.getParcelable("genre");
            countryCode = country.getCode();
        }




        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Display the back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only a first title; once data loads, setRecentlyAdded replaces it with the response's
        // "people" value.
        this.setTitle(country.getPeopleCalled());

        // With countryCode "ke" the URL ends in "?method=get&action=country&id=ke". It is built
        // before loadData runs because CountryTask fetches this exact string.
        countryPageApiUrl = res.getString(R.string.android_base_Api_Url) +
                "?method=get&action=country&id=" + countryCode;

        // Pull-to-refresh reruns the whole load, so every section is cleared and fetched again.
        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        // Configure the refreshing colors
        swipeRefreshContainer.setColorSchemeResources(android.R.color.holo_red_light);


        // The same preferences file that onSongDownload reads for its first-download flag.
        sharedPref = getApplicationContext().getSharedPreferences(
                "SelromexSharedPreferences", Context.MODE_PRIVATE);

        isUserLoggedin = sharedPref.getBoolean("isUserLoggedin",false);

        String userProfileName = sharedPref.getString("userProfileName","");


        // Runs after countryPageApiUrl is set, since the task is started with that value.
        loadData();
        String nativeUnitId="";
        nativeUnitId = res.getString(R.string.countryNativeAdUnitId);

        User user = new User();

        // Each of the three loaders below uses the same ad unit id but fills a different template
        // view, which is made visible only when its ad arrives.
        if(!user.isUserPremium()){




            // Ad slot for the top songs section.
            AdLoader adLoader = new AdLoader.Builder(this,  nativeUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Show the ad.

                            NativeTemplateStyle countryNativeTemplateStyle =
                                    new NativeTemplateStyle.Builder().build();

                            TemplateView template = CountryActivity.this.findViewById(R.id.countryUnderTopFiveAd);

                            template.setVisibility(RelativeLayout.VISIBLE);
                            template.setStyles(countryNativeTemplateStyle);
                            template.setNativeAd(unifiedNativeAd);



                        }
                    })

                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());

            // Ad slot for the recently added section.
            AdLoader adLoaderRecentlyAdded = new AdLoader.Builder(this,  nativeUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Show the ad.

                            NativeTemplateStyle countryNativeTemplateStyle =
                                    new NativeTemplateStyle.Builder().build();

                            TemplateView template = CountryActivity.this.findViewById(R.id.countryUnderRecentlyAddedAd);

                            template.setVisibility(RelativeLayout.VISIBLE);
                            template.setStyles(countryNativeTemplateStyle);
                            template.setNativeAd(unifiedNativeAd);



                        }
                    })

                    .build();

            adLoaderRecentlyAdded.loadAd(new AdRequest.Builder().build());

            // Ad slot for the top albums section.
            AdLoader adLoaderTopAlbums = new AdLoader.Builder(this,  nativeUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Show the ad.

                            NativeTemplateStyle countryNativeTemplateStyle =
                                    new NativeTemplateStyle.Builder().build();

                            TemplateView template = CountryActivity.this.findViewById(R.id.countryTopAlbumsAd);

                            template.setVisibility(RelativeLayout.VISIBLE);
                            template.setStyles(countryNativeTemplateStyle);
                            template.setNativeAd(unifiedNativeAd);



                        }
                    })

                    .build();

            adLoaderTopAlbums.loadAd(new AdRequest.Builder().build());

        }

    }

    /**
     * Binds for direct calls such as queueing and also starts the service so it can keep running
     * after unbinding. From Android O on, a service started this way while the app may be in the
     * background has to be started as a foreground service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(playIntent == null){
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
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Unbinds, then stops the service only if it is connected and not playing, so music that is
     * playing keeps going after the page closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(musicPlayerServiceConnection != null){

            unbindService(musicPlayerServiceConnection);
        }

        if((musicPlayerService != null)&&!musicPlayerService.isPlaying()){

            stopService(playIntent);
        }
    }

    /**
     * When the page came from a link, Up starts MainActivity in a new cleared task so the user
     * lands on the app's main screen; otherwise it just closes this page and returns to the
     * previous one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            if(incomingLinkIntent){
                Intent gotoMainActivityIntent = new Intent(this, MainActivity.class);
                gotoMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(gotoMainActivityIntent);
            }else{

                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * A long press on a song row in any listening adapter opens the song action menu for that
     * row's view.
     */
    @Override
    public boolean onItemLongClicked(View v) {

        onPlaylistSongPopUp(v);

        return true;

    }


    /**
     * Returns true for an ACTION_VIEW intent with data and takes the country code from its "id"
     * query parameter; for "...?id=ke" countryCode becomes "ke". A link without an id gives null,
     * which the URL concatenation turns into "id=null". Any other intent returns false and leaves
     * the fields untouched.
     */
    private Boolean handlingOpenLinkInAppIntent(Intent intent){

        String action = intent.getAction();
        Uri data = intent.getData();



        if (Intent.ACTION_VIEW.equals(action) && data != null) {


            String countryId = data.getQueryParameter("id");
            countryCode = countryId;

            // Only the code is known from a link, so the other Country fields are left as empty
            // strings.
            country = new Country("",countryId,"","");


            return true;
        }
        return false;
    }

    /**
     * When online, a task still running from an earlier load is cancelled and all five lists are
     * cleared before the request, so each section shows only the new response. When offline, the
     * lists are left as they are and only the refresh spinner is stopped.
     */
    public void loadData(){
        boolean isNetworkAvailable = connectivity.checkForInternetConnection(context);
        if(isNetworkAvailable) {


            if (countryTask != null) {
                // A task cancelled this way does not run onPostExecute, so results from an older
                // request cannot append to the lists cleared below.
                countryTask.cancel(true);
            }
            topSongs.clear();
            trendingSongsList.clear();
            newReleasesList.clear();
            recentlyAddedList.clear();
            topAlbums.clear();
            countryTopSongsListViewAdapter.notifyDataSetChanged();
            countryTrendingSongsRecyclerAdapter.notifyDataSetChanged();
            countryNewReleasesRecyclerAdapter.notifyDataSetChanged();
            countryRecentlyAddedRecyclerAdapter.notifyDataSetChanged();
            topAlbumsRecyclerAdapter.notifyDataSetChanged();


            // A new task is created every time because an AsyncTask instance can be executed only
            // once.
            countryTask = new CountryTask(this);
            countryTask.execute(countryPageApiUrl);


        }else{
            swipeRefreshContainer.setRefreshing(false);
        }
    }

    /**
     * Each menu choice is forwarded with the same view v, whose R.id.song tag supplies the Song to
     * the handler.
     */
    public void onPlaylistSongPopUp(final View v) {


        PopupMenu popupMenu = new PopupMenu(this, v);

        popupMenu.getMenuInflater()
                .inflate(R.menu.simple_songs_popup_menu, popupMenu.getMenu());

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()){
                    case R.id.add_to_playlist:
                    {
                        onSongAddToPlaylist(v);
                        break;
                    }
                    case R.id.add_to_queue:
                    {
                        onSongAddToQueue(v);

                        break;
                    }
                    case R.id.download:
                    {
                        onSongDownload(v);

                        break;
                    }
                    case R.id.song_details:
                    {
                        onSongPicked(v);

                        break;
                    }
                    case R.id.share:
                    {
                        onShare(v);

                        break;
                    }
                }

                return true;
            }
        });

    }

    /**
     * Logged-in users get the playlist picker with the Song passed in its arguments under "song";
     * everyone else gets the not-logged-in dialog. The picker is shown through the platform
     * FragmentManager, the other dialog through the support one.
     */
    public void onSongAddToPlaylist(View v){

        Song song = (Song) v.getTag(R.id.song);

        if(isUserLoggedin){



            selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();
            Bundle args = new Bundle();
            args.putParcelable("song",song);
            selectPlaylistDialogFragment.setArguments(args);
            selectPlaylistDialogFragment.show(((Activity) context).getFragmentManager(),
                    "add_to_playlist_dialog");
        }else{
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();

            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");

        }
    }

    /**
     * Hands the tagged Song to the bound service's queue and confirms with a long, centred toast.
     */
    public void onSongAddToQueue(View v){
        Song song = (Song) v.getTag(R.id.song);
        musicPlayerService.addSongToQueue(song);

        Context context = getApplicationContext();
        CharSequence text = "Song added to Queue";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    /**
     * Needs a login and a connection; offline, nothing happens and nothing is shown. The download
     * starts when the song's download flag is set or the user is premium; only a non-flagged song
     * for a non-premium user opens the premium dialog. After the first download starts, a one-time
     * explanation dialog appears and the stored flag is cleared so it is not shown again.
     */
    public void onSongDownload(View v){

        Song song = (Song) v.getTag(R.id.song);

        if(isUserLoggedin) {

            Connectivity connectivity = new Connectivity();
            if(connectivity.checkForInternetConnection(context)) {


                if(!song.getDownloadFlag()&&!new User().isUserPremium()){
                    FragmentManager fm = getSupportFragmentManager();

                    FragmentGetPremiumDialog getPremiumDialogFragment =
                            FragmentGetPremiumDialog.newInstance();
                    getPremiumDialogFragment.show(fm, "FragmentGetPremiumDialog");

                }else{

                    // execute download
                    new DownloadSongTask(this, song).execute(song.getUrl());

                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                            "SelromexSharedPreferences", Context.MODE_PRIVATE);
                    Boolean isFirstTimeDownload = sharedPref.getBoolean("isFirstTimeDownload", true);
                    if (isFirstTimeDownload) {

                        FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();

                        firstDownloadDialogFragment.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        editor.apply();
                    }
                }




            }

        }else{
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();

            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");

        }
    }

    /**
     * Sends the song page link as plain text through the system chooser.
     */
    public void onShare(View v){

        Song song = (Song) v.getTag(R.id.song);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, songShareUrl+song.getId());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Plays just the tagged song through the bound service.
     */
    public void onSongPlay(final View v){

        Song song = (Song) v.getTag(R.id.song);

        musicPlayerService.playSingleSong(song);
    }

    /**
     * Opens the song's detail page with the Song in the shared "mainActivityBundle" extra; the
     * transition animation is switched off.
     */
    public void onSongPicked(final View v) {
            Song song = (Song) v.getTag(R.id.song);

            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);

            //create intent and put the bundle in it
            Intent intent = new Intent(CountryActivity.this, SongActivity.class);
            intent.putExtra("mainActivityBundle", bundle);

            startActivity(intent);

            this.overridePendingTransition(0, 0);
    }

    /**
     * Opens the album page with the Album taken from the view's R.id.album tag.
     */
    public void onAlbumPicked(final View v) {
        Album album = (Album) v.getTag(R.id.album);

        Bundle bundle = new Bundle();
        bundle.putParcelable("album", album);
        //create intent and put the bundle in it
        Intent intent = new Intent(CountryActivity.this, AlbumActivity.class);
        intent.putExtra("mainActivityBundle", bundle);

        startActivity(intent);
    }



    /**
     * ChartActivity picks what to show from the chartType string; for a page opened from a link
     * the Country passed on carries only its code.
     */
    public void onTrending(View v){
        Bundle bundle = new Bundle();
        bundle.putString("chartType","country_trending_songs");
        bundle.putParcelable("country",this.country);
        Intent viewAllTrendingIntent =
            new Intent(getApplicationContext(), ChartActivity.class);
        viewAllTrendingIntent.putExtra("mainActivityBundle", bundle);
        startActivity(viewAllTrendingIntent);
    }

    public void onTop100(View v){

        Bundle bundle = new Bundle();
        bundle.putString("chartType","country_top_100_songs");
        bundle.putParcelable("country",this.country);
        Intent viewAllTop100Intent =
            new Intent(getApplicationContext(), ChartActivity.class);
        viewAllTop100Intent.putExtra("mainActivityBundle", bundle);
        startActivity(viewAllTop100Intent);
    }

    /**
     * NewReleasesRecentlyAddedLikedSongsActivity picks its list from playlistType; onRecentlyAdded
     * below differs only in that value.
     */
    public void onNewReleases(View v){

        Bundle bundle = new Bundle();
        bundle.putString("playlistType","country_new_releases");
        bundle.putParcelable("country",country);
        Intent viewAllNewReleasesIntent =
            new Intent(getApplicationContext(), NewReleasesRecentlyAddedLikedSongsActivity.class);
        viewAllNewReleasesIntent.putExtra("mainActivityBundle", bundle);
        startActivity(viewAllNewReleasesIntent);
    }

    public void onRecentlyAdded(View v){

        Bundle bundle = new Bundle();
        bundle.putString("playlistType","country_recently_added");
        bundle.putParcelable("country",country);
        Intent viewAllNewReleasesIntent =
            new Intent(getApplicationContext(), NewReleasesRecentlyAddedLikedSongsActivity.class);
        viewAllNewReleasesIntent.putExtra("mainActivityBundle", bundle);
        startActivity(viewAllNewReleasesIntent);
    }

    /**
     * AlbumsActivity is told which album list to show through albumType.
     */
    public void onTopAlbums(View v){
        Bundle bundle = new Bundle();
        bundle.putString("albumType","country_top_albums");
        bundle.putParcelable("country", country);
        Intent viewAllTopAlbumsIntent =
            new Intent(getApplicationContext(),AlbumsActivity.class);
        viewAllTopAlbumsIntent.putExtra("mainActivityBundle", bundle);
        startActivity(viewAllTopAlbumsIntent);
    }

    /**
     * Static, holding the activity only weakly, so a slow request does not keep a closed activity
     * in memory; onPostExecute drops the result if the activity is gone or finishing.
     */
    public static class CountryTask extends AsyncTask<String, String, String> {

        // Weak reference to the activity
        private WeakReference<CountryActivity> activityReference;
        /**
         * The JSON fields are written in doInBackground and read in onPostExecute on the main
         * thread; each stays null if the request or its read failed.
         */
        JSONParser jsonParser;
        JSONObject countryObj,  trending_songsJSonObj, top_songsJSonObj,
                new_releasesJSonObj, recently_addedJSonObj,top_albumsJSonObj;

        // Constructor with weak reference
        public CountryTask(CountryActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... countryPageApiUrl) {
            // Only the first URL passed to execute is used.
            String apiUrl = countryPageApiUrl[0];
            jsonParser = new JSONParser();


            // The sections are read in a fixed order, so an exception at any key leaves that field
            // and every later one null; the exception is printed and not rethrown.
            try {
                JSONObject json = jsonParser.makeHttpRequest(apiUrl, "GET");


                countryObj = json.getJSONObject("country");
                trending_songsJSonObj = json.getJSONObject("trending_songs");
                top_songsJSonObj = json.getJSONObject("current_top_songs");
                new_releasesJSonObj = json.getJSONObject("new_releases");
                recently_addedJSonObj = json.getJSONObject("recently_added");
                top_albumsJSonObj = json.getJSONObject("top_albums");



            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                return null;
            }

            return null;
        }


        /**
         * Each setter catches its own exceptions, so a null or malformed section only leaves that
         * list empty while the rest still fill.
         */
        @Override
        protected void onPostExecute(String fileURL) {
            // Get a reference to the referenced activity
            CountryActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return; // The activity was killed
            }

            setTrendingSongs(trending_songsJSonObj, activity);
            setTopSongs(top_songsJSonObj, activity);
            setNewReleases(new_releasesJSonObj, activity);
            setRecentlyAdded(recently_addedJSonObj, activity);
            setTopAlbums(top_albumsJSonObj, activity);


            activity.page_loading_progress_bar.setVisibility(RelativeLayout.GONE);
            activity.swipeRefreshContainer.setRefreshing(false);

            // top_albums is read last, so it is null whenever the request or any section failed.
            if (top_albumsJSonObj == null) {
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Sections arrive as JSON objects keyed "0", "1", "2" and so on instead of arrays, so the
         * loop assumes keys run without gaps from 0 to length-1; {"0":{...},"1":{...}} yields two
         * albums. A missing key or field throws, and albums already added stay in the list.
         */
        public void setTopAlbums(JSONObject albumsJson, CountryActivity activity) {


            try
            {


                for (int i=0; i < albumsJson.length(); i++) {


                    String albumId = albumsJson.getJSONObject(""+i).getString("albumId");
                    String albumName = albumsJson.getJSONObject(""+i).getString("albumName");
                    String albumCover = albumsJson.getJSONObject(""+i).getString("albumCover");
                    String artistName = albumsJson.getJSONObject(""+i).getString("artistName");
                    String albumAvailability = albumsJson.getJSONObject(""+i).getString("albumAvailability");


                    // The loop index becomes the album's position, and the availability text is
                    // turned into a boolean by Utilities.
                    Album topAlbum = new Album(i, albumId, albumName, artistName,
                            albumCover,new Utilities().isFreeDownloadTextToBool(albumAvailability));

                    activity.topAlbums.add(topAlbum);

                }
                activity.topAlbumsRecyclerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();

                Log.d("error",""+e);


            }
        }

        /**
         * Also reads the "0" entry of the country object for the page title; if that object is
         * null the exception happens before the loop, so this section stays empty and the title is
         * not updated. The title is set only after every song parsed.
         */
        public void setRecentlyAdded(JSONObject songsJson, CountryActivity activity) {


            Utilities utility = new Utilities();
            try
            {
                JSONObject countryDescriptionJSonObj = countryObj.getJSONObject("0");



                for (int i=0; i < songsJson.length(); i++) {

                    String songArtists = "";

                    String songId = songsJson.getJSONObject(""+i).getString("songId");
                    String songName = songsJson.getJSONObject(""+i).getString("songName");
                    String songCover = songsJson.getJSONObject(""+i).getString("songCover");
                    String songUrl = songsJson.getJSONObject(""+i).getString("songAudioFileUrl");
                    String songAvailability = songsJson.getJSONObject(""+i).getString("songAvailability");


                    JSONObject artists = songsJson.getJSONObject(""+i).getJSONObject("artists");


                    // Several artists are joined with " ft " between each pair: A, B, C gives "A
                    // ft B ft C". One artist is used as is; an empty artists object throws at key
                    // "0", which ends this section.
                    if(artists.length() > 1){
                        for(int k = 0; k<artists.length() ; k++) {
                            String artistName = artists.getJSONObject(""+k).getString("artistName");

                            songArtists +=artistName;

                            if(k !=artists.length()-1)songArtists += " ft ";

                        }
                    }else {
                        songArtists = artists.getJSONObject("0").getString("artistName");

                    }

                    Song recentlyAddedSong = new Song(i, songId, songName, songArtists, songUrl, songCover,
                            utility.isFreeDownloadTextToBool(songAvailability));


                    activity.recentlyAddedList.add(recentlyAddedSong);

                }

                activity.setTitle(countryDescriptionJSonObj.getString("people"));

                activity.countryRecentlyAddedRecyclerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();

                Log.d("error",""+e);


            }
        }


        /**
         * Same parsing and artist format as the recently added section, without the title update.
         */
        public void setNewReleases(JSONObject songsJson, CountryActivity activity) {

            Utilities utility = new Utilities();


            try
            {


                for (int i=0; i < songsJson.length(); i++) {

                    String songArtists = "";

                    String songId = songsJson.getJSONObject(""+i).getString("songId");
                    String songName = songsJson.getJSONObject(""+i).getString("songName");
                    String songCover = songsJson.getJSONObject(""+i).getString("songCover");
                    String songUrl = songsJson.getJSONObject(""+i).getString("songAudioFileUrl");
                    JSONObject artists = songsJson.getJSONObject(""+i).getJSONObject("artists");
                    String songAvailability = songsJson.getJSONObject(""+i).getString("songAvailability");


                    if(artists.length() > 1){
                        for(int k = 0; k<artists.length() ; k++) {
                            String artistName = artists.getJSONObject(""+k).getString("artistName");

                            songArtists +=artistName;

                            if(k !=artists.length()-1)songArtists += " ft ";

                        }
                    }else {
                        songArtists = artists.getJSONObject("0").getString("artistName");

                    }

                    Song newReleasedSong = new Song(i, songId, songName, songArtists, songUrl, songCover,
                            utility.isFreeDownloadTextToBool(songAvailability));

                    activity.newReleasesList.add(newReleasedSong);

                }

                activity.countryNewReleasesRecyclerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();

                Log.d("error",""+e);


            }
        }

        /**
         * Top songs join artists differently from the other sections: the first is followed by "
         * ft " and the rest are separated by commas, so A, B, C, D gives "A ft B, C, D" and A, B
         * gives "A ft B".
         */
        public void setTopSongs(JSONObject songsJson, CountryActivity activity) {

            Utilities utility = new Utilities();
            try
            {


                for (int i=0; i < songsJson.length(); i++) {

                    String songArtists = "";

                    String songId = songsJson.getJSONObject(""+i).getString("songId");
                    String songName = songsJson.getJSONObject(""+i).getString("songName");
                    String songCover = songsJson.getJSONObject(""+i).getString("songCover");
                    String songUrl = songsJson.getJSONObject(""+i).getString("songAudioFileUrl");
                    String songAvailability = songsJson.getJSONObject(""+i).getString("songAvailability");

                    JSONObject artists = songsJson.getJSONObject(""+i).getJSONObject("artists");


                    if(artists.length() > 1) {
                        for (int k = 0; k < artists.length(); k++) {
                            String artistName = artists.getJSONObject("" + k).getString("artistName");

                            songArtists += artistName;

                            if(k==0){
                                songArtists +=" ft ";
                            }

                            if(k>=1 && k!=artists.length()-1 ){
                                songArtists +=", ";
                            }
                        }
                    }else {
                        songArtists = artists.getJSONObject("0").getString("artistName");

                    }



                    Song topSong = new Song(i, songId, songName, songArtists, songUrl, songCover,
                            utility.isFreeDownloadTextToBool(songAvailability));

                    activity.topSongs.add(topSong);

                }

                activity.countryTopSongsListViewAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();

                Log.d("error",""+e);


            }
        }


        /**
         * Trending songs use the plain " ft " join, so two artists A and B give "A ft B".
         */
        public void setTrendingSongs(JSONObject songsJson, CountryActivity activity) {


            Utilities utility = new Utilities();
            try
            {


                for (int i=0; i < songsJson.length(); i++) {

                    String songArtists = "";

                    String songId = songsJson.getJSONObject(""+i).getString("songId");
                    String songName = songsJson.getJSONObject(""+i).getString("songName");
                    String songCover = songsJson.getJSONObject(""+i).getString("songCover");
                    String songUrl = songsJson.getJSONObject(""+i).getString("songAudioFileUrl");
                    String songAvailability = songsJson.getJSONObject(""+i).getString("songAvailability");

                    JSONObject artists = songsJson.getJSONObject(""+i).getJSONObject("artists");


                    if(artists.length() > 1){
                        for(int k = 0; k<artists.length() ; k++) {
                            String artistName = artists.getJSONObject(""+k).getString("artistName");

                            songArtists +=artistName;

                            if(k !=artists.length()-1)songArtists += " ft ";

                        }
                    }else {
                        songArtists = artists.getJSONObject("0").getString("artistName");

                    }


                    Song trendingSong = new Song(i, songId, songName, songArtists, songUrl, songCover,
                            utility.isFreeDownloadTextToBool(songAvailability));

                    activity.trendingSongsList.add(trendingSong);

                }
                activity.countryTrendingSongsRecyclerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();

                Log.d("error",""+e);


            }
        }
    }

}
