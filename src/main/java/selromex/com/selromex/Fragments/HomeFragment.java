/*
 * Fills the home screen's eight sections (trending, top songs, new releases, top albums, recently
 * added, genres, countries, playlists) from one JSON document that holds eight keyed sub-objects.
 * loadData first parses the cached copy on a worker thread and posts the result to the main
 * thread. When a connection is available, it then starts HomeTask, which fetches the document,
 * writes it to the cache and calls the same setters from onPostExecute. Both paths call
 * setTrendingSongs first because it empties all eight lists; the other setters only append and
 * then notify their adapter. Non-premium users also get four native ad slots filled.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.NewReleasesRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.RecentlyAddedRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.TopAlbumsRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.TopCountriesRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.TopGenresRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.TopPlaylistsRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.TopSongsListViewAdapter;
import selromex.com.selromex.ViewAdapter.TrendingSongsRecyclerAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.OfflineManager;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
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

public class HomeFragment extends Fragment
{
    Activity activity;
    Connectivity connectivity = new Connectivity();
    /**
     * Overwritten in onCreateView from the base API string resource before loadData is first
     * called; the request uses whatever this field holds when loadData runs.
     */
    String homePageUrl = "https://www.tunehub.example/android.php?method=get&action=home";
    TrendingSongsRecyclerAdapter trendingSongsRecyclerAdapter;
    RecyclerView trending_Songs_recyclerView;
    NewReleasesRecyclerAdapter newReleasesRecyclerAdapter;
    RecyclerView new_releases_recyclerView;
    TopAlbumsRecyclerAdapter topAlbumsRecyclerAdapter;
    RecyclerView top_albums_recyclerView;
    RecentlyAddedRecyclerAdapter recentlyAddedRecyclerAdapter;
    RecyclerView recently_added_recyclerView;
    TopGenresRecyclerAdapter topGenresRecyclerAdapter;
    RecyclerView top_genres_recyclerView;
    TopCountriesRecyclerAdapter topCountriesRecyclerAdapter;
    RecyclerView top_countries_recyclerView;
    TopPlaylistsRecyclerAdapter topPlaylistsRecyclerAdapter;
    RecyclerView top_playlists_recyclerView;
    /**
     * Created in onCreateView and handed to the adapters there. After that they are only cleared
     * and appended to, never reassigned.
     */
    ArrayList<Song> topSongs, trendingSongsList, newReleasesList, recentlyAddedList;
    ArrayList<Album> topAlbums;
    ArrayList<Playlist> topPlaylistsList;
    ArrayList<Genre>topGenresList;
    ArrayList<Country>topCountryList;
    ListView top_songs_listView;
    TopSongsListViewAdapter topSongsListViewAdapter;
    SwipeRefreshLayout swipeRefreshContainer;
    Boolean firstTimeLoad = true;
    RelativeLayout page_loading_progress_bar;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate( R.layout.fragment_home, container, false );
        swipeRefreshContainer = view.findViewById( R.id.swipeRefreshContainer );
        page_loading_progress_bar = view.findViewById( R.id.page_loading_progress_bar );

        // These lookups need fragment_home to contain every one of these ids; a missing id yields
        // null and the setHasFixedSize calls below throw.
        trending_Songs_recyclerView = view.findViewById( R.id.trending_Songs_recyclerView );
        new_releases_recyclerView = view.findViewById( R.id.new_releases_recyclerView );
        top_albums_recyclerView = view.findViewById( R.id.top_albums_recyclerView );
        recently_added_recyclerView = view.findViewById( R.id.recently_added_recyclerView );
        top_genres_recyclerView = view.findViewById( R.id.top_genres_recyclerView );
        top_countries_recyclerView = view.findViewById( R.id.top_countries_recyclerView );
        top_playlists_recyclerView = view.findViewById( R.id.top_playlists_recyclerView );
        top_songs_listView = view.findViewById( R.id.top_songs_listView );

        // Tells each RecyclerView that adapter updates do not change its own size, so it can skip
        // a full relayout when the setters notify.
        trending_Songs_recyclerView.setHasFixedSize( true );
        new_releases_recyclerView.setHasFixedSize( true );
        top_albums_recyclerView.setHasFixedSize( true );
        recently_added_recyclerView.setHasFixedSize( true );
        top_genres_recyclerView.setHasFixedSize( true );
        top_countries_recyclerView.setHasFixedSize( true );
        top_playlists_recyclerView.setHasFixedSize( true );

        topSongs = new ArrayList<Song>();
        trendingSongsList = new ArrayList<Song>();
        newReleasesList = new ArrayList<Song>();
        topAlbums = new ArrayList<Album>();
        recentlyAddedList = new ArrayList<Song>();
        topGenresList = new ArrayList<Genre>();
        topCountryList = new ArrayList<Country>();
        topPlaylistsList = new ArrayList<Playlist>();

        // A span count of 1 with HORIZONTAL orientation gives each section a single row that
        // scrolls sideways.
        trending_Songs_recyclerView.setLayoutManager(
                new GridLayoutManager( getContext(), 1, GridLayoutManager.HORIZONTAL, false ) );

        new_releases_recyclerView.setLayoutManager(
                new GridLayoutManager( getContext(), 1, GridLayoutManager.HORIZONTAL, false ) );

        top_albums_recyclerView.setLayoutManager(
                new GridLayoutManager( getContext(), 1, GridLayoutManager.HORIZONTAL, false ) );

        recently_added_recyclerView.setLayoutManager(
                new GridLayoutManager( getContext(), 1, GridLayoutManager.HORIZONTAL, false ) );

        top_genres_recyclerView.setLayoutManager(
                new GridLayoutManager( getContext(), 1, GridLayoutManager.HORIZONTAL, false ) );

        top_countries_recyclerView.setLayoutManager(
                new GridLayoutManager( getContext(), 1, GridLayoutManager.HORIZONTAL, false ) );

        top_playlists_recyclerView.setLayoutManager(
                new GridLayoutManager( getContext(), 1, GridLayoutManager.HORIZONTAL, false ) );

        // The setters later fill these same lists and call notifyDataSetChanged. The song and
        // album adapters also receive this fragment; the genre, country and playlist adapters do
        // not.
        trendingSongsRecyclerAdapter = new TrendingSongsRecyclerAdapter( trendingSongsList,
                R.layout.trending_songs_grid_item_layout, this);
        trending_Songs_recyclerView.setAdapter( trendingSongsRecyclerAdapter );

        topSongsListViewAdapter = new TopSongsListViewAdapter( getContext(), topSongs,this);
        top_songs_listView.setAdapter( topSongsListViewAdapter );

        newReleasesRecyclerAdapter = new NewReleasesRecyclerAdapter( newReleasesList,
                R.layout.new_releases_grid_item_layout, this);
        new_releases_recyclerView.setAdapter( newReleasesRecyclerAdapter );

        topAlbumsRecyclerAdapter = new TopAlbumsRecyclerAdapter( topAlbums,
                R.layout.top_albums_grid_item_layout, this);
        top_albums_recyclerView.setAdapter( topAlbumsRecyclerAdapter );

        recentlyAddedRecyclerAdapter = new RecentlyAddedRecyclerAdapter( recentlyAddedList,
                R.layout.recently_added_grid_item_layout, this);
        recently_added_recyclerView.setAdapter( recentlyAddedRecyclerAdapter );

        topGenresRecyclerAdapter = new TopGenresRecyclerAdapter( topGenresList,
                R.layout.top_genres_grid_item_layout );
        top_genres_recyclerView.setAdapter( topGenresRecyclerAdapter );

        topCountriesRecyclerAdapter = new TopCountriesRecyclerAdapter( topCountryList,
                R.layout.top_countries_grid_item_layout);
        top_countries_recyclerView.setAdapter( topCountriesRecyclerAdapter );

        topPlaylistsRecyclerAdapter = new TopPlaylistsRecyclerAdapter( topPlaylistsList,
                R.layout.top_playlists_grid_item_layout);
        top_playlists_recyclerView.setAdapter( topPlaylistsRecyclerAdapter );

        // Pull-to-refresh reruns the whole load, cache first and then the network when connected.
        // The spinner is stopped by the cached batch, the network batch or the no-connection
        // branch, whichever runs.
        swipeRefreshContainer.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadData();
            }
        });
        swipeRefreshContainer.setColorSchemeResources( android.R.color.holo_red_light );

        firstTimeLoad = true;
        homePageUrl = getString(R.string.android_base_Api_Url) + "?method=get&action=home";
        // Called after homePageUrl is reassigned, so the first request goes to the resource-based
        // address.
        loadData();

        // One ad unit id serves all four slots; the loaders below differ only in the TemplateView
        // id they fill.
        String adUnitId = getResources().getString( R.string.homeNativeAdUnitId );

        // Premium users make no ad requests at all, and the slots stay as the layout defines them.
        if(!new User().isUserPremium())
        {

            // The callback runs after an ad arrives, so it finds the slot through the captured
            // root view and makes it visible only then. No failure listener is registered, so a
            // failed load leaves the slot untouched.
            new AdLoader.Builder( view.getContext(), adUnitId ).forUnifiedNativeAd( new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
            {
                @Override
                public void onUnifiedNativeAdLoaded( UnifiedNativeAd unifiedNativeAd )
                {
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                    TemplateView template = view.findViewById( R.id.underTopFiveAd );
                    template.setVisibility( View.VISIBLE );
                    template.setStyles( styles );
                    template.setNativeAd( unifiedNativeAd );
                }
            } ).build().loadAd( new AdRequest.Builder().build() );

            new AdLoader.Builder( view.getContext(), adUnitId ).forUnifiedNativeAd( new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
            {
                @Override
                public void onUnifiedNativeAdLoaded( UnifiedNativeAd unifiedNativeAd )
                {
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                    TemplateView template = view.findViewById( R.id.underRecentlyAddedAd );
                    template.setVisibility( View.VISIBLE );
                    template.setStyles( styles );
                    template.setNativeAd( unifiedNativeAd );
                }
            } ).build().loadAd( new AdRequest.Builder().build() );

            new AdLoader.Builder( view.getContext(), adUnitId ).forUnifiedNativeAd( new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
            {
                @Override
                public void onUnifiedNativeAdLoaded( UnifiedNativeAd unifiedNativeAd )
                {
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                    TemplateView template = view.findViewById( R.id.underTopCountriesAd );
                    template.setVisibility( View.VISIBLE );
                    template.setStyles( styles );
                    template.setNativeAd( unifiedNativeAd );
                }
            } ).build().loadAd( new AdRequest.Builder().build() );

            new AdLoader.Builder( view.getContext(), adUnitId ).forUnifiedNativeAd( new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
            {
                @Override
                public void onUnifiedNativeAdLoaded( UnifiedNativeAd unifiedNativeAd )
                {
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                    TemplateView template = view.findViewById( R.id.underTopAlbumsAd );
                    template.setVisibility( View.VISIBLE );
                    template.setStyles( styles );
                    template.setNativeAd( unifiedNativeAd );
                }
            } ).build().loadAd( new AdRequest.Builder().build() );
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        firstTimeLoad = false;
    }

    /**
     * Empties all eight lists in place without notifying the adapters. Each setter notifies after
     * refilling its own list, also when it fails part-way. Only setTrendingSongs calls this.
     */
    public void clearData()
    {
        topSongs.clear();
        trendingSongsList.clear();
        newReleasesList.clear();
        topAlbums.clear();
        recentlyAddedList.clear();
        topGenresList.clear();
        topCountryList.clear();
        topPlaylistsList.clear();
    }

    public void loadData()
    {
        // The cached copy is parsed first so the sections fill even offline. A later network batch
        // that includes trending replaces that data, because setTrendingSongs clears every list
        // again.
        loadOfflineData();

        // Without a connection only the spinner is stopped; the progress bar is hidden only if the
        // cached batch loaded.
        if(connectivity.checkForInternetConnection( getContext() ))
        {
            new HomeTask(this).execute(homePageUrl);
        }
        else
        {
            swipeRefreshContainer.setRefreshing( false );
        }
    }

    public void loadOfflineData()
    {
        // The no-argument Handler binds to the calling thread's looper. loadData runs from
        // onCreateView and the refresh listener, both on the main thread, so the posted batch
        // touches views on the main thread.
        Handler handler = new Handler();
        // Read on the calling thread before the worker starts; only the JSON parsing runs on the
        // worker.
        String jsonObjectString = new OfflineManager().getHome();

        Runnable runnable = new Runnable()
        {
            // These fields belong to the anonymous Runnable: the worker writes them, and the
            // Runnable posted through handler reads them on the main thread.
            Boolean loadStatus = false;
            JSONObject trending_songsJSonObj, top_songsJSonObj, new_releasesJSonObj, top_albumsJSonObj,
                    recently_addedJSonObj, top_genresJSonObj, top_countriesJSonObj, top_playlistsJSonObj;

            @Override
            public void run()
            {
                try
                {
                    // If the cached string cannot be parsed or any of the eight keys is missing,
                    // the exception is caught and loadStatus stays false. The posted Runnable then
                    // changes nothing, and the network path is left to fill the screen.
                    JSONObject jsonObj = new JSONObject( jsonObjectString );

                    trending_songsJSonObj = jsonObj.getJSONObject( "trending_songs" );
                    top_songsJSonObj = jsonObj.getJSONObject( "current_top_songs" );
                    new_releasesJSonObj = jsonObj.getJSONObject( "new_releases" );
                    top_albumsJSonObj = jsonObj.getJSONObject( "top_albums" );
                    recently_addedJSonObj = jsonObj.getJSONObject( "recently_added" );
                    top_genresJSonObj = jsonObj.getJSONObject( "top_genres" );
                    top_countriesJSonObj = jsonObj.getJSONObject( "top_countries" );
                    top_playlistsJSonObj = jsonObj.getJSONObject( "top_playlists" );

                    loadStatus = true;
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }

                // Posted even after a failure; the loadStatus check inside decides whether
                // anything is applied. The whole batch runs in one main-thread message, so it
                // cannot interleave with HomeTask's onPostExecute.
                handler.post( new Runnable()
                {
                    public void run()
                    {
                        if(loadStatus )
                        {
                            // Must run first. It clears all eight lists, even when it is empty,
                            // and the setters after it only append.
                            setTrendingSongs( trending_songsJSonObj );

                            setTopSongs( top_songsJSonObj );

                            setNewReleases( new_releasesJSonObj );

                            setTopAlbums( top_albumsJSonObj );

                            setRecentlyAdded( recently_addedJSonObj );

                            setTopGenres( top_genresJSonObj );

                            setTopCountries( top_countriesJSonObj );

                            setTopPlaylists( top_playlistsJSonObj );

                            // With a usable cache this stops the spinner before HomeTask returns,
                            // while the network request may still be running.
                            swipeRefreshContainer.setRefreshing( false );

                            page_loading_progress_bar.setVisibility( View.GONE );
                        }
                    }
                } );
            }
        };

        // Each call starts a new thread, so repeated refreshes can have several parses in flight.
        // Each posted batch then clears and refills the lists in turn.
        new Thread( runnable ).start();
    }

    /**
     * Entries are looked up by the keys "0", "1", … up to length()-1, so the keys must run
     * consecutively from zero. Example: keys "0" and "2" give a length of 2, the lookup of "1"
     * throws, and only entry 0 is added.
     */
    public void setTopPlaylists( JSONObject top_playlistsJSonObj )
    {
        try
        {
            for( int i = 0; i < top_playlistsJSonObj.length(); i++ )
            {

                // Each line fetches the same entry again by key; all five keys must be present, or
                // getString throws and the loop stops.
                String playlistId = top_playlistsJSonObj.getJSONObject( ""+i ).getString( "playlistId" );
                String playlistName = top_playlistsJSonObj.getJSONObject( ""+i ).getString( "playlistName" );
                String playlistThumbnail = top_playlistsJSonObj.getJSONObject( ""+i ).getString( "playlistThumbnail" );
                String playlistSongCount = top_playlistsJSonObj.getJSONObject( ""+i ).getString( "playlistSongCount" );
                String playlistAvailability = top_playlistsJSonObj.getJSONObject( ""+i ).getString( "playlistAvailability" );

                Playlist newPlaylist = new Playlist( playlistId, playlistName, playlistThumbnail, playlistSongCount );
                // Availability is set after construction because the constructor takes only the
                // other four values.
                newPlaylist.setAvailability( playlistAvailability );

                topPlaylistsList.add( newPlaylist );
            }

            topPlaylistsRecyclerAdapter.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            // An exception stops the loop. Items already added stay in the list and are shown.
            e.printStackTrace();
            topPlaylistsRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same key scheme as setTopPlaylists and keeps people as the raw string. A failure is
     * also logged under the tag "error" before the adapter is notified.
     */
    public void setTopCountries( JSONObject top_countriesJSonObj )
    {
        try
        {
            for( int i = 0; i < top_countriesJSonObj.length(); i++ )
            {
                String countryName = top_countriesJSonObj.getJSONObject( "" + i ).getString( "countryName" );
                String countryCode = top_countriesJSonObj.getJSONObject( "" + i ).getString( "countryCode" );
                String countryThumbnail = top_countriesJSonObj.getJSONObject( "" + i ).getString( "countryThumbnail" );
                String people = top_countriesJSonObj.getJSONObject( "" + i ).getString( "people" );

                Country country = new Country( countryName, countryCode, countryThumbnail, people );
                topCountryList.add( country );
            }

            topCountriesRecyclerAdapter.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "error", "" + e );
            topCountriesRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null argument throws at length() inside the try. The adapter is then notified with
     * whatever the list already holds, which is nothing after clearData.
     */
    public void setTopGenres( JSONObject top_genresJSonObj )
    {
        try
        {
            for( int i = 0; i < top_genresJSonObj.length(); i++ )
            {
                String genreName = top_genresJSonObj.getJSONObject( "" + i ).getString( "genreName" );
                String genreCode = top_genresJSonObj.getJSONObject( "" + i ).getString( "genreCode" );
                String genreThumbnail = top_genresJSonObj.getJSONObject( "" + i ).getString( "genreThumbnail" );

                Genre genre = new Genre( genreName, genreCode, genreThumbnail );
                topGenresList.add( genre );
            }

            topGenresRecyclerAdapter.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "error", "" + e );
            topGenresRecyclerAdapter.notifyDataSetChanged();
        }
    }

    public void setRecentlyAdded( JSONObject recently_addedJSonObj )
    {
        // One Utilities instance serves the whole loop.
        Utilities utilities = new Utilities();
        try
        {
            for( int i = 0; i < recently_addedJSonObj.length(); i++ )
            {
                String songId = recently_addedJSonObj.getJSONObject( "" + i ).getString( "songId" );
                String songName = recently_addedJSonObj.getJSONObject( "" + i ).getString( "songName" );
                String songCover = recently_addedJSonObj.getJSONObject( "" + i ).getString( "songCover" );
                String songAudioFileUrl = recently_addedJSonObj.getJSONObject( "" + i ).getString( "songAudioFileUrl" );
                String songAvailability = recently_addedJSonObj.getJSONObject( "" + i ).getString( "songAvailability" );
                // artists is itself an object keyed "0", "1", …, not an array.
                JSONObject artistsJSonObj = recently_addedJSonObj.getJSONObject( "" + i ).getJSONObject( "artists" );
                String artists = "";
                String artistsPlusFeat = "";

                // With more than one artist, " ft " goes between every pair of names: artists A,
                // B, C give "A ft B ft C", since the separator is skipped only after the last
                // index.
                if( artistsJSonObj.length() > 1 )
                {
                    for( int k = 0; k < artistsJSonObj.length(); k++ )
                    {
                        artistsPlusFeat += artistsJSonObj.getJSONObject( "" + k ).getString( "artistName" );

                        if( k != artistsJSonObj.length() - 1 )
                        {
                            artistsPlusFeat += " ft ";
                        }
                    }
                    artists = artistsPlusFeat;
                }
                else
                {
                    // A single artist is read from key "0" directly. An empty artists object also
                    // lands here; the lookup of "0" throws, and this song and every later one in
                    // the section are skipped.
                    artists = artistsJSonObj.getJSONObject( "0" ).getString( "artistName" );
                }
                // The first argument is the loop index i, so it restarts at 0 in each section.
                Song songObject = new Song( i, songId, songName, artists, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool( songAvailability ) );
                recentlyAddedList.add( songObject );
            }

            recentlyAddedRecyclerAdapter.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "error", "" + e );
            recentlyAddedRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses the same entry shape and builds the same " ft " artist string as setRecentlyAdded; it
     * differs only in the list and adapter it fills.
     */
    public void setNewReleases( JSONObject new_releasesJSonObj )
    {
        Utilities utilities = new Utilities();
        try
        {
            for( int i = 0; i < new_releasesJSonObj.length(); i++ )
            {
                String songId = new_releasesJSonObj.getJSONObject( "" + i ).getString( "songId" );
                String songName = new_releasesJSonObj.getJSONObject( "" + i ).getString( "songName" );
                String songCover = new_releasesJSonObj.getJSONObject( "" + i ).getString( "songCover" );
                String songAudioFileUrl = new_releasesJSonObj.getJSONObject( "" + i ).getString( "songAudioFileUrl" );
                String songAvailability = new_releasesJSonObj.getJSONObject( "" + i ).getString( "songAvailability" );
                JSONObject artistsJSonObj = new_releasesJSonObj.getJSONObject( "" + i ).getJSONObject( "artists" );
                String artists = "";
                String artistsPlusFeat = "";

                if( artistsJSonObj.length() > 1 )
                {
                    for( int k = 0; k < artistsJSonObj.length(); k++ )
                    {
                        artistsPlusFeat += artistsJSonObj.getJSONObject( "" + k ).getString( "artistName" );

                        if( k != artistsJSonObj.length() - 1 )
                        {
                            artistsPlusFeat += " ft ";
                        }
                    }
                    artists = artistsPlusFeat;
                }
                else
                {
                    artists = artistsJSonObj.getJSONObject( "0" ).getString( "artistName" );
                }
                Song songObject = new Song( i, songId, songName, artists, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool( songAvailability ) );
                newReleasesList.add( songObject );
            }

            newReleasesRecyclerAdapter.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "error", "" + e );
            newReleasesRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each album carries a single artistName string rather than an artists object, so no names are
     * joined.
     */
    public void setTopAlbums( JSONObject top_albumsJSonObj )
    {
        try
        {
            for( int i = 0; i < top_albumsJSonObj.length(); i++ )
            {
                String albumId = top_albumsJSonObj.getJSONObject( "" + i ).getString( "albumId" );
                String albumName = top_albumsJSonObj.getJSONObject( "" + i ).getString( "albumName" );
                String albumCover = top_albumsJSonObj.getJSONObject( "" + i ).getString( "albumCover" );
                String artistName = top_albumsJSonObj.getJSONObject( "" + i ).getString( "artistName" );
                 String albumAvailability = top_albumsJSonObj.getJSONObject( "" + i ).getString( "albumAvailability" );

                // A new Utilities is created for each album, and the index i again restarts at 0
                // for this section.
                Album albumObject = new Album( i, albumId, albumName, artistName, albumCover, new Utilities().isFreeDownloadTextToBool( albumAvailability ) );
                topAlbums.add( albumObject );
            }

            topAlbumsRecyclerAdapter.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "error", "" + e );
            topAlbumsRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the other song sections, the artist string puts " ft " only after the first name and
     * separates the remaining names with commas.
     */
    public void setTopSongs( JSONObject top_songsJSonObj )
    {
        Utilities utilities = new Utilities();
        try
        {
            for( int i = 0; i < top_songsJSonObj.length(); i++ )
            {
                String songId = top_songsJSonObj.getJSONObject( "" + i ).getString( "songId" );
                String songName = top_songsJSonObj.getJSONObject( "" + i ).getString( "songName" );
                String songCover = top_songsJSonObj.getJSONObject( "" + i ).getString( "songCover" );
                String songAudioFileUrl = top_songsJSonObj.getJSONObject( "" + i ).getString( "songAudioFileUrl" );
                JSONObject artistsJSonObj = top_songsJSonObj.getJSONObject( "" + i ).getJSONObject( "artists" );
                String songAvailability = top_songsJSonObj.getJSONObject( "" + i ).getString( "songAvailability" );

                String artists = "";
                String artistsPlusFeat = "";

                // Trace for A, B, C: k=0 gives "A ft ", k=1 gives "A ft B, ", and k=2 is the last
                // index, giving "A ft B, C". Two artists give "A ft B".
                if( artistsJSonObj.length() > 1 )
                {
                    for( int k = 0; k < artistsJSonObj.length(); k++ )
                    {
                        artistsPlusFeat += artistsJSonObj.getJSONObject( "" + k ).getString( "artistName" );

                        if( k == 0 ) artistsPlusFeat += " ft ";

                        if( ( k >= 1 )  && ( k != artistsJSonObj.length() - 1 ) )
                        {
                            artistsPlusFeat += ", ";
                        }
                    }

                    artists = artistsPlusFeat;
                }
                else
                {
                    artists = artistsJSonObj.getJSONObject( "0" ).getString( "artistName" );
                }

                Song songObject = new Song( i, songId, songName, artists, songAudioFileUrl, songCover,
                        utilities.isFreeDownloadTextToBool( songAvailability ) );

                topSongs.add( songObject );
            }

            topSongsListViewAdapter.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "error", "" + e );
            topSongsListViewAdapter.notifyDataSetChanged();
        }
    }

    public void setTrendingSongs( JSONObject trending_songsJSonObj )
    {
        Utilities utilities = new Utilities();
        try
        {
            // The lists are cleared whenever trending came, even empty, so the setters that
            // follow replace the entries already shown. With null (failed fetch), nothing is
            // cleared and the loop below throws inside the try.
            if( trending_songsJSonObj != null )
            {
                clearData();
            }

            for( int i = 0; i < trending_songsJSonObj.length(); i++ )
            {
                String songId = trending_songsJSonObj.getJSONObject( "" + i ).getString( "songId" );
                String songName = trending_songsJSonObj.getJSONObject( "" + i ).getString( "songName" );
                String songCover = trending_songsJSonObj.getJSONObject( "" + i ).getString( "songCover" );
                String songAudioFileUrl = trending_songsJSonObj.getJSONObject( "" + i ).getString( "songAudioFileUrl" );
                String songAvailability = trending_songsJSonObj.getJSONObject( "" + i ).getString( "songAvailability" );
                JSONObject artistsJSonObj = trending_songsJSonObj.getJSONObject( "" + i ).getJSONObject( "artists" );
                String artists = "";
                String artistsPlusFeat = "";

                // Joins artist names with " ft " between each pair, as setRecentlyAdded does.
                if( artistsJSonObj.length() > 1 )
                {
                    for( int k = 0; k < artistsJSonObj.length(); k++ )
                    {
                        artistsPlusFeat += artistsJSonObj.getJSONObject( "" + k ).getString( "artistName" );

                        if( k != artistsJSonObj.length() - 1 )
                        {
                            artistsPlusFeat += " ft ";
                        }
                    }
                    artists = artistsPlusFeat;
                }
                else
                {
                    artists = artistsJSonObj.getJSONObject( "0" ).getString( "artistName" );
                }

                Song songObject = new Song( i, songId, songName, artists, songAudioFileUrl, songCover,
                        utilities.isFreeDownloadTextToBool( songAvailability ) );

                trendingSongsList.add( songObject );
            }

            trendingSongsRecyclerAdapter.notifyDataSetChanged();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.d( "error", "" + e );
            trendingSongsRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment; results reach the fragment only
     * through the weak reference in onPostExecute.
     */
    public static class HomeTask extends AsyncTask<String, String, String>
    {
        private WeakReference<HomeFragment> fragmentReference;
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the main
         * thread; AsyncTask makes those writes visible to onPostExecute.
         */
        JSONObject trending_songsJSonObj, top_songsJSonObj, new_releasesJSonObj, top_albumsJSonObj,
                recently_addedJSonObj, top_genresJSonObj, top_countriesJSonObj, top_playlistsJSonObj;
        JSONParser jsonParser;

        // only retain a weak reference to the fragment
        private HomeTask(HomeFragment fragment)
        {
            fragmentReference = new WeakReference<HomeFragment>(fragment);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground( String... args )
        {
            // Only the first argument is used; loadData passes homePageUrl.
            String homePageUrl = args[0];
            jsonParser = new JSONParser();


            try
            {
                // getting JSON Object
                JSONObject jsonObj = jsonParser.makeHttpRequest( homePageUrl, "GET" );

                // If the request fails or any key is missing, the fields not yet reached stay null
                // and the cache is not written. onPostExecute then passes those nulls on and each
                // setter's try block absorbs them. Without trending the data already shown stays
                // as it was; otherwise the sections after the missing key are left empty.
                trending_songsJSonObj = jsonObj.getJSONObject( "trending_songs" );
                top_songsJSonObj = jsonObj.getJSONObject( "current_top_songs" );
                new_releasesJSonObj = jsonObj.getJSONObject( "new_releases" );
                top_albumsJSonObj = jsonObj.getJSONObject( "top_albums" );
                recently_addedJSonObj = jsonObj.getJSONObject( "recently_added" );
                top_genresJSonObj = jsonObj.getJSONObject( "top_genres" );
                top_countriesJSonObj = jsonObj.getJSONObject( "top_countries" );
                top_playlistsJSonObj = jsonObj.getJSONObject( "top_playlists" );


                // Reached only after all eight keys have parsed, so this task writes the cache
                // only with a document that loadOfflineData can read.
                String jsonObjectString = jsonObj.toString();

                OfflineManager offline = new OfflineManager();
                offline.setHome( jsonObjectString );

            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            isCancelled();
            // The return value is not used; the results reach onPostExecute through the fields
            // instead.
            return null;
        }

        @Override
        protected void onPostExecute( String result )
        {
            // Runs on the main thread.
            HomeFragment fragment = fragmentReference.get();
            // The fragment may be gone or being removed by the time the task finishes
            if( fragment == null || fragment.isRemoving() )
            {
                return;
            }
            // update the fragment's UI
            fragment.setTrendingSongs( trending_songsJSonObj );

            fragment.setTopSongs( top_songsJSonObj );

            fragment.setNewReleases( new_releasesJSonObj );

            fragment.setTopAlbums( top_albumsJSonObj );

            fragment.setRecentlyAdded( recently_addedJSonObj );

            fragment.setTopGenres( top_genresJSonObj );

            fragment.setTopCountries( top_countriesJSonObj );

            fragment.setTopPlaylists( top_playlistsJSonObj );

            // Runs even when every setter failed, so any network attempt that gets this far ends
            // the spinner and hides the progress bar.
            fragment.swipeRefreshContainer.setRefreshing( false );

            fragment.page_loading_progress_bar.setVisibility( View.GONE );
        }
    }
}
