/*
 * Runs a search screen: the toolbar SearchView sends each typed text of two or more characters to
 * a suggestion endpoint and each submitted query to a search endpoint, both through background
 * tasks that hold only a weak reference back to the activity. Suggestion keywords replace the
 * contents of keywordsArray and are shown through the suggestion list adapter. Search results are
 * split into songs, albums and artists, built into model objects and handed to three fragments in
 * a tab pager that stays hidden until a search succeeds. The activity binds to and starts
 * MusicPlayerService in onStart; play and queue handlers call the bound service, so they need
 * onServiceConnected to have run first. The public handlers taking a View read the Song, Album,
 * Artist or keyword from that view's tags and open detail screens, dialogs, a download task or a
 * share chooser.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SearchResultAlbumsFragment;
import selromex.com.selromex.Fragments.SearchResultArtistsFragment;
import selromex.com.selromex.Fragments.SearchResultSongsFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.ViewAdapter.SearchResultSongsListViewAdapter;
import selromex.com.selromex.ViewAdapter.SearchSuggestionListViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives query text changes and submits from the toolbar SearchView, which registers this
 * activity as its listener in onCreateOptionsMenu.
 */
public class SearchActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    String search_query;
    Context context;

    ListView search_result_songsListView;
    public TextView search_defaultTextView;
    public ListView search_suggestion_listView;
    SearchResultSongsListViewAdapter searchResultSongsListViewAdapter;
    SearchSuggestionListViewAdapter searchSuggestionListViewAdapter;

    SearchResultSongsFragment searchResultSongsFragment;
    SearchResultAlbumsFragment searchResultAlbumsFragment;
    SearchResultArtistsFragment searchResultArtistsFragment;
    private View last_clicked_single_song_to_play_view;
    /**
     * song playing variables and object instances
     */
    private MusicPlayerService musicPlayerService;
    /**
     * Doubles as a once-only guard: onStart binds and starts the service only while this is null,
     * so it happens once per activity instance, and onDestroy reuses the same intent to stop the
     * service.
     */
    private Intent playIntent;
    private boolean isPlaying = false;
    private MusicPlayerService musicService;

    /**
     * Both URLs are built in onCreate from the base API string; each request appends the query,
     * URL-encoded, after the trailing "q=".
     */
    String searchApiUrl = "";
    String searchSuggestionApiUrl = "";
    String userId = "";
    Connectivity connectivity = new Connectivity();
    /**
     * Backing list shared with the suggestion adapter; SearchSuggestionTask clears and refills
     * this same list in place, so the adapter keeps its reference and only needs
     * notifyDataSetChanged.
     */
    ArrayList<String> keywordsArray = new ArrayList<>();
    /**
     * While false, every text change makes the suggestion list visible again; a submit hides the
     * list and sets this back to false.
     */
    Boolean search_suggestion_listViewShowing = false;

    /**
     * Read once in onCreate, so a login made on another screen is not seen here until the activity
     * is created again.
     */
    Boolean isUserLoggedin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before any view is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        //context
        context = SearchActivity.this;
        //setup the top toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //viewpager
        viewPager = findViewById(R.id.main_tab_viewPager);
        // With only three pages, a limit of 5 keeps every page's fragment created once the pager
        // is laid out, instead of dropping pages more than one step from the current one.
        viewPager.setOffscreenPageLimit(5);
        //set tabLayout
        tabLayout = findViewById(R.id.main_tabs);


        //listview
        search_result_songsListView = findViewById(R.id.search_result_songsListView);
        //text
        search_defaultTextView = findViewById(R.id.search_default_text);
        //search suggession listview
        search_suggestion_listView = findViewById(R.id.search_suggesstion_listView);
        //adapter
        searchSuggestionListViewAdapter = new SearchSuggestionListViewAdapter(context, keywordsArray);
        search_suggestion_listView.setAdapter(searchSuggestionListViewAdapter);

        //setup viewpager and tab layout
        setupViewPager(viewPager);

        //set api search url
        searchApiUrl = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=search&q=";
        //suggestion search url
        searchSuggestionApiUrl = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=search_suggestion&q=";

        // get shared pref
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        // An empty string stands for a missing user id; the download and playlist checks use
        // isUserLoggedin, not this value.
        userId = sharedPreferences.getString("userId", "");
        // A missing key defaults to false, so the download and add-to-playlist handlers show the
        // not-logged-in dialog.
        isUserLoggedin = sharedPreferences.getBoolean("isUserLoggedin", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate menu
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // The view is kept expanded and not iconified, and the menu item is expanded, so the
        // search field is open and focused as soon as the menu is built, with no tap on a search
        // icon needed.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchMenuItem.expandActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Search Songs, albums and Artists");
        searchView.requestFocus();

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home; finishing returns to
            // the previous screen.
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Binding alone would tie the service's life to this activity; it is also started so it
        // can keep playing after unbinding, which is why onDestroy stops it explicitly when idle.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // From API 26 on, the platform requires startForegroundService here, and the started
            // service must then call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            } else {
                startService(playIntent);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(musicPlayerServiceConnection != null)
            unbindService(musicPlayerServiceConnection);
        // The service is stopped only if it is bound and not playing, so a song started from the
        // search screen keeps playing after the screen closes.
        if (musicPlayerService != null && !musicPlayerService.isPlaying()) {
            stopService(playIntent);
        }
    }

    //musicPlayerServiceConnection
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because the service returns its own MusicPlayerBinder from the same
            // process; until this runs, musicPlayerService is null.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
            //musicPlayerService object
            musicPlayerService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the connection drops, so onDestroy then skips stopService.
            musicPlayerService = null;
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Show the song options popup menu for a search result song
     * */
    public void onSearchSongPopUp(final View view){
        //create the popup
        PopupMenu popup = new PopupMenu(this, view);
        //inflate the popup
        MenuInflater inflater = popup.getMenuInflater();
        // Each menu item id is routed below to the same handler used elsewhere, passing the
        // popup's anchor view so that handler reads the song from its tags.
        inflater.inflate(R.menu.simple_songs_popup_menu, popup.getMenu());
        //show the popup
        popup.show();
        //set menu item click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){

                    case R.id.song_details:
                        onSongPicked(view);
                        break;
                    case R.id.download:
                        onSongDownload(view);
                        break;
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(view);
                        break;
                    case R.id.add_to_queue:
                        onSongAddToQueue(view);
                        break;
                    case R.id.share:
                        onShare(view);
                        break;
                    default:
                        break;
                }
                // Returning true marks the click as consumed for every item, including ids that
                // match no case.
                return true;
            }
        });
    }



    /**
     * Precondition: musicPlayerService must already be set by onServiceConnected; the song comes
     * from the view's R.id.song tag.
     */
    public void onSongPlay(View view){
        //find the clicked song
        Song song = (Song) view.getTag(R.id.song);
        musicPlayerService.playSingleSong(song);
    }


    /**
     * Open the song activity for the clicked song
     * */
    public void onSongPicked(View view){
        //find the clicked song
        Song song = (Song) view.getTag(R.id.song);
        //make a bundle to pass to Song activity
        Bundle fragmentBundle = new Bundle();
        //pass the song object
        fragmentBundle.putParcelable("song", song);
        //make song activity intent
        Intent songActivityIntent = new Intent(SearchActivity.this, SongActivity.class);
        //add the bundle
        songActivityIntent.putExtra("mainActivityBundle", fragmentBundle);
        //start the activity
        startActivity(songActivityIntent);
    }


    /**
     * Three gates, in order: a logged-out user gets the not-logged-in dialog; a logged-in user
     * with no connection gets no feedback from this method; otherwise the song downloads if it is
     * free (download flag true) or the user is premium, and the premium dialog is shown instead if
     * neither holds.
     */
    public void onSongDownload(View view){
        //find the clicked song
        final Song song = (Song) view.getTag(R.id.song);
        //check if user is logged in
        if(isUserLoggedin){
            if(connectivity.checkForInternetConnection(getApplicationContext())){
                //check if song is free or user is premium to download
                if(song.getDownloadFlag() || new User().isUserPremium()){
                    // The download task gets this activity and the song, and is executed with the
                    // song's audio URL as its single argument.
                    new DownloadSongTask(this, song).execute(song.getUrl());
                    //check if user is downloading the first time
                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                    // A missing key defaults to true, so the very first download on a fresh
                    // install counts as the first.
                    Boolean isFirstTimeDownload = sharedPref.getBoolean("isFirstTimeDownload", true);

                    // The flag is written false right after the dialog is shown, so the dialog
                    // appears at most once unless the preferences are cleared.
                    if(isFirstTimeDownload){
                        //show first time download dialog
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                        firstDownloadDialogFragment.show(fragmentManager, "FirstDownloadDialogFragment");
                        //update user's first downloadflag
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        editor.apply();
                    }

                }else{
                    //show get premium dialog
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentGetPremiumDialog fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
                    fragmentGetPremiumDialog.show(fragmentManager, "FragmentGetPremiumDialog");
                }
            }
        }else{
            //show not signed in dialog
            NotLoggedInDialogFragment notLoggedInDialog = new NotLoggedInDialogFragment();
            notLoggedInDialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    /**
     * Shares a page link rather than the audio file: for a song whose id is "42" the text is the
     * song page URL followed by "?id=42", sent as plain text through a chooser titled "Share via".
     */
    public void onShare(View view){
        //find the clicked song
        Song song = (Song) view.getTag(R.id.song);
        String shareUrl = getString(R.string.song_page_url) + "?id=" + song.getId();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Like onSongPlay, this needs the bound service to be set; the toast is shown centred after
     * the song is queued.
     */
    public void onSongAddToQueue(final View view){
        //find the clicked song
        Song song = (Song) view.getTag(R.id.song);
        musicPlayerService.addSongToQueue(song);
        //show toast
        Toast toast = Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A logged-in user gets the playlist picker with the song passed in its arguments under
     * "song"; otherwise the not-logged-in dialog is shown, as in onSongDownload.
     */
    public void onSongAddToPlaylist(final View view){
        //find the clicked song
        final Song song = (Song) view.getTag(R.id.song);
        //check if user is logged in
        if(isUserLoggedin){
            SelectPlaylistDialogFragment selectPlaylistDialogFragment  = new SelectPlaylistDialogFragment().newInstance();
            //make a bundle to pass to the playlist dialog
            Bundle fragmentBundle = new Bundle();
            //pass the song object
            fragmentBundle.putParcelable("song", song);
            selectPlaylistDialogFragment.setArguments(fragmentBundle);
            selectPlaylistDialogFragment.show(getFragmentManager(), "add_to_playlist_dialog");
        }else{
            //show not signed in dialog
            NotLoggedInDialogFragment notLoggedInDialog = new NotLoggedInDialogFragment();
            notLoggedInDialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    /**
     * Unlike the song, album and keyword handlers, the artist is read from the view's plain tag,
     * not a keyed tag; the Artist screen receives it under "artist" inside the
     * "mainActivityBundle" extra, the same extra name the song and album screens use.
     */
    public void onArtistPicked(View view){
        //find the clicked text artist
        Artist artist = (Artist) view.getTag();
        //make a bundle to pass to Artist activity
        Bundle fragmentBundle = new Bundle();
        //pass the artist object
        fragmentBundle.putParcelable("artist", artist);
        //make artist activity intent
        Intent artistActivityIntent = new Intent(SearchActivity.this, ArtistActivity.class);
        //add the bundle
        artistActivityIntent.putExtra("mainActivityBundle", fragmentBundle);
        //start the activity
        startActivity(artistActivityIntent);
    }

    /**
     * Passing true submits the query, so onQueryTextSubmit runs the full search for the picked
     * keyword and hides the suggestion list.
     */
    public void onKeywordPicked(View view){
        //find the clicked text keyword
        String keyword = (String) view.getTag(R.id.keyword);
        searchView.setQuery(keyword, true);
    }


    /**
     * The album comes from the R.id.album tag and reaches AlbumActivity under "album" inside the
     * "mainActivityBundle" extra.
     */
    public void onAlbumPicked(View view){
        //find the clicked text album
        Album album = (Album) view.getTag(R.id.album);
        //make a bundle to pass to Album activity
        Bundle fragmentBundle = new Bundle();
        //pass the album object
        fragmentBundle.putParcelable("album", album);
        //make album activity intent
        Intent albumActivityIntent = new Intent(SearchActivity.this, AlbumActivity.class);
        //add the bundle
        albumActivityIntent.putExtra("mainActivityBundle", fragmentBundle);
        //start the activity
        startActivity(albumActivityIntent);
    }

    /**
     * The order of addFragment calls fixes the tab positions: 0 is songs, 1 albums, 2 artists,
     * each paired with its title at the same index.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        //initialize fragments
        searchResultSongsFragment = new SearchResultSongsFragment();
        searchResultAlbumsFragment = new SearchResultAlbumsFragment();
        searchResultArtistsFragment = new SearchResultArtistsFragment();
        // After a recreation (a rotation) the pager shows the fragments the manager restored, so
        // those take the results instead of the new ones.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchResultSongsFragment) searchResultSongsFragment = (SearchResultSongsFragment) fragment;
            if (fragment instanceof SearchResultAlbumsFragment) searchResultAlbumsFragment = (SearchResultAlbumsFragment) fragment;
            if (fragment instanceof SearchResultArtistsFragment) searchResultArtistsFragment = (SearchResultArtistsFragment) fragment;
        }
        adapter.addFragment(searchResultSongsFragment, "Songs");
        adapter.addFragment(searchResultAlbumsFragment, "Albums");
        adapter.addFragment(searchResultArtistsFragment, "Artists");
        viewPager.setAdapter(adapter);
        //tab setup
        tabLayout.setupWithViewPager(viewPager);
        //hide tab layout
        tabLayout.setVisibility(TabLayout.GONE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // One-character queries are refused with a toast and false is returned, leaving the submit
        // to the SearchView's default handling; for "hello world" the request URL ends in
        // "q=hello%20world" after Uri.encode.
        if(query.length() > 1){
            new SearchTask(this).execute(searchApiUrl + Uri.encode(query));
            //user pressed search, hide keyword suggestion
            search_suggestion_listView.setVisibility(View.GONE);
            //change suggestion flag
            search_suggestion_listViewShowing = false;
        }else{
            Toast toast = Toast.makeText(getApplicationContext(), "Please type in more letters.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        //check query flag, make sure top keyword is always showing
        if(!search_suggestion_listViewShowing){
            search_suggestion_listView.setVisibility(View.VISIBLE);
        }
        // Suggestions are fetched only for two or more characters; shorter text leaves the
        // previous keywords in keywordsArray and so in the list.
        if(query.length() > 1){
            new SearchSuggestionTask(this).execute(searchSuggestionApiUrl + Uri.encode(query));
        }else{
            return false;
        }

        return true;

    }

    /**
     * Static, with a weak reference to the activity, so a pending request does not keep a closed
     * activity in memory; the parsed response is kept in a field written in doInBackground and
     * read in onPostExecute, which AsyncTask makes visible across the two threads.
     */
    public static class SearchSuggestionTask extends AsyncTask<String, String, String> {

        ProgressDialog pDialog;

        JSONParser jsonParser;
        JSONObject search_suggession_artistsJSonObj;
        private WeakReference<SearchActivity> activityReference;

        // only retain a weak reference to the activity
        public SearchSuggestionTask(SearchActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SearchActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
        }

        /**Creating search suggestion */

        protected String doInBackground(String... args) {
            String api_url = args[0];
            jsonParser = new JSONParser();
            // getting JSON from URL
            try {
                // If the request throws, the field stays null; the parser below then fails inside
                // its own try block and the keywords already shown stay as they were.
                search_suggession_artistsJSonObj = jsonParser.makeHttpRequest(api_url, "GET");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isCancelled()){
                pDialog.dismiss();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String args) {
            SearchActivity activity = activityReference.get();
            // Skipped when the activity was collected or is finishing, since the list and adapter
            // belong to it.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // set search result gotten from the async task
            setSearchSuggessionResult(search_suggession_artistsJSonObj, activity);
        }


        /**
         * Expects an object keyed "0", "1" and so on, each holding a "keyword" string:
         * {"0":{"keyword":"love"},"1":{"keyword":"lovers"}} has length 2 and yields
         * ["love","lovers"]. The new list is built fully before keywordsArray is cleared, so a
         * parse error part-way leaves the old suggestions untouched.
         */
        public void setSearchSuggessionResult(JSONObject search_result_suggestion_JSonObj, SearchActivity activity){
            ArrayList<String> keyword_suggestion = new ArrayList<>();
            try {
                for(int i=0; i< search_result_suggestion_JSonObj.length();i++){
                    String keyword = search_result_suggestion_JSonObj.getJSONObject(""+i).getString("keyword");
                    keyword_suggestion.add(keyword);
                }
                //clear the existing keyword suggestion
                activity.keywordsArray.clear();
                //add updated keyword suggestion
                activity.keywordsArray.addAll(keyword_suggestion);
                //notify adapter
                activity.searchSuggestionListViewAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }

    }



    /**
     * Shows a non-cancellable progress dialog, fetches one response holding three sections, then
     * fills the songs, albums and artists fragments on the main thread.
     */
    public static class SearchTask extends AsyncTask<String, String, String> {

        ProgressDialog pDialog;

        JSONParser jsonParser;
        JSONObject search_result_SongsJSonObj;
        JSONObject search_result_albumsJSonObj;
        JSONObject search_result_artistsJSonObj;

        private WeakReference<SearchActivity> activityReference;

        // only retain a weak reference to the activity
        public SearchTask(SearchActivity context) {
            activityReference = new WeakReference<>(context);
        }

        /**
        * Before starting background thread Show Progress Dialog
        * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SearchActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // activity.context is the activity itself, set in onCreate; since the dialog cannot be
            // cancelled, it stays up until onPostExecute dismisses it.
            pDialog = new ProgressDialog(activity.context);
            pDialog.setMessage("Searching...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**Creating search */

        protected String doInBackground(String... args) {
            String api_url = args[0];
            jsonParser = new JSONParser();
            // getting JSON from URL
            JSONObject searchResultJsonObj;
            try {
                // If the request or any section lookup fails, the remaining section fields stay
                // null, and onPostExecute reports the failure.
                searchResultJsonObj = jsonParser.makeHttpRequest(api_url, "GET");
                // search result, get the song, album, artist param obj
                search_result_SongsJSonObj = searchResultJsonObj.getJSONObject("search_result_songs");
                search_result_albumsJSonObj = searchResultJsonObj.getJSONObject("search_result_albums");
                // Artists is read last, so it is non-null only when the request and all three
                // lookups succeeded; onPostExecute tests only this field for that reason.
                search_result_artistsJSonObj = searchResultJsonObj.getJSONObject("search_result_artists");

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isCancelled()){
                pDialog.dismiss();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String args) {
            SearchActivity activity = activityReference.get();
            // On this early return the progress dialog is not dismissed here: an activity that is
            // destroyed (for example by a rotation) has no window left for it.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // The request failed or a section is missing: the user is told, and the tabs keep
            // what they showed.
            if (search_result_artistsJSonObj == null) {
                pDialog.dismiss();
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
                return;
            }
            //show the tabLayout for the results
            activity.tabLayout.setVisibility(TabLayout.VISIBLE);
            //hide the search default text
            activity.search_defaultTextView.setVisibility(TextView.GONE);
            // set search result gotten from the async task

            setResultSongs(search_result_SongsJSonObj, activity);
            // Each setter catches its own parse errors, so songs, albums and artists succeed or
            // fail independently, and a section that fails keeps its earlier list.
            setResultAlbums(search_result_albumsJSonObj, activity);
            setResultArtists(search_result_artistsJSonObj, activity);

            //clear focus
            activity.searchView.clearFocus();
            //stop the dialog
            pDialog.dismiss();
        }


        /**
         * Each entry under "0", "1" and so on needs artistId, artistName, artistCover and
         * artistDescription; getString throws on any missing key, and the catch then drops the
         * update for the whole artists section.
         */
        public void setResultArtists(JSONObject artistsJsonObj, SearchActivity activity){
            ArrayList<Artist> artists = new ArrayList<>();
            try {
                for(int i=0; i< artistsJsonObj.length();i++){
                    String artistId = artistsJsonObj.getJSONObject(""+i).getString("artistId");
                    String artistName = artistsJsonObj.getJSONObject(""+i).getString("artistName");
                    String artistCover = artistsJsonObj.getJSONObject(""+i).getString("artistCover");
                    String artistDescription = artistsJsonObj.getJSONObject(""+i).getString("artistDescription");

                    //create Artist obj
                    Artist artistObj = new Artist(artistId, artistName, artistCover, artistDescription);
                    //map it
                    artists.add(artistObj);
                }
                //update artists view
                activity.searchResultArtistsFragment.updateView(artists);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }

        /**
         * The album's artist comes from the "artistName" key and the availability text is turned
         * into a boolean by Utilities; the loop index i is passed to Album as its position in the
         * list.
         */
        public void setResultAlbums(JSONObject albumsJsonObj, SearchActivity activity){
            ArrayList<Album> albums = new ArrayList<>();
            try {
                for(int i=0; i< albumsJsonObj.length();i++){
                    String albumId = albumsJsonObj.getJSONObject(""+i).getString("albumId");
                    String albumName = albumsJsonObj.getJSONObject(""+i).getString("albumName");
                    String albumCover = albumsJsonObj.getJSONObject(""+i).getString("albumCover");
                    String albumArtistName = albumsJsonObj.getJSONObject(""+i).getString("artistName");
                    String albumAvailability = albumsJsonObj.getJSONObject(""+i).getString("albumAvailability");
                    //create an album obj
                    Album albumObj = new Album(i, albumId,albumName, albumArtistName, albumCover,
                            new Utilities().isFreeDownloadTextToBool(albumAvailability));
                    //map it
                    albums.add(albumObj);
                }
                //update albums view
                activity.searchResultAlbumsFragment.updateView(albums);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }

        /**
         * Builds one Song per entry in key order "0", "1" and so on, the loop index becoming the
         * song's position, then hands the whole list to the songs fragment in one call; any
         * missing key aborts the whole list.
         */
        public void setResultSongs(JSONObject songsJsonObj, SearchActivity activity){
            Utilities utilities = new Utilities();
            ArrayList<Song> songs = new ArrayList<>();
            try {
                for(int i=0; i< songsJsonObj.length();i++){
                    String songId = songsJsonObj.getJSONObject(""+i).getString("songId");
                    String song_name = songsJsonObj.getJSONObject(""+i).getString("songName");
                    String song_cover = songsJsonObj.getJSONObject(""+i).getString("songCover");
                    String song_audio_file_url = songsJsonObj.getJSONObject(""+i).getString("songAudioFileUrl");
                    String song_availability = songsJsonObj.getJSONObject(""+i).getString("songAvailability");

                    // The artists object is keyed "0", "1" and so on, like the outer result; an
                    // empty one reaches getJSONObject("0") in the else branch, which throws and
                    // drops the song list update.
                    JSONObject artists = songsJsonObj.getJSONObject(""+i).getJSONObject("artists");
                    String artist_name = "";
                    //check if song has more than one artists
                    if(artists.length()>1){
                        for(int j=0; j< artists.length();j++){
                            //add name
                            artist_name += artists.getJSONObject(""+j).getString("artistName");

                            // Only the first name is followed by " ft ".
                            if(j==0){
                                //add featuring
                                artist_name += " ft ";
                            }

                            // Later names are separated by ", ", but none is added after the last
                            // one.
                            if(j>=1 && (j != artists.length()-1) ){
                                artist_name += ", ";
                            }
                        }
                    }else{//only one artist available
                        artist_name = artists.getJSONObject("0").getString("artistName");
                    }

                    //create song obj
                    Song song = new Song(i, songId, song_name, artist_name, song_audio_file_url, song_cover, utilities.isFreeDownloadTextToBool(song_availability));
                    //add the song to song array
                    songs.add(song);
                }
                //update songs view
                activity.searchResultSongsFragment.updateView(songs);

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }
    }


    /**
     * Holds fragments and titles in two parallel lists that share an index; getItem returns the
     * stored instances instead of building new ones, so the pages are the same fragments that
     * SearchTask updates.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mfragmentList = new ArrayList<>();
        private final List<String> mfragmentTitleList = new ArrayList<>();
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mfragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mfragmentList.size();
        }

        /**
         * Call order sets the page position; a fragment and its title are always added together so
         * the two lists stay aligned.
         */
        public void addFragment(Fragment fragment, String title) {
            mfragmentList.add(fragment);
            mfragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mfragmentTitleList.get(position);
        }
    }
}
