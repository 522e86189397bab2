/*
 * Shows one server-fed song list, chosen by the "playlistType" string in the launching intent's
 * bundle: new releases or recently added (either one optionally narrowed to a genre or a country),
 * or the logged-in user's liked songs. onCreate reads that bundle and the shared preferences.
 * showPlaylistBasedOnPlaylistType then fills the title, texts, share link and request URL, and a
 * NewReleasesTask fetches the JSON off the main thread and appends Song objects to the shared
 * songs list before rebuilding the list adapter. Playback and queueing go through
 * MusicPlayerService, bound in onStart, and the tap handlers read the Song or index stored in the
 * tapped view's tags. loadNextDataFromApi and updateView build paged or filtered URLs from the
 * page number, genreCode and countryCode, and start new tasks against the same list.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.ViewAdapter.PlaylistSongsListViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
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
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class NewReleasesRecentlyAddedLikedSongsActivity extends AppCompatActivity {

     /**
      * Null until the first onStart, and its being set keeps later onStart calls from binding and
      * starting the service again; onDestroy reuses it to stop the service.
      */
     private Intent playIntent;
     /**
      * Bundle passed under "mainActivityBundle"; onCreate expects a "playlistType" string in it,
      * and the genre and country lists also expect a "genre" or "country" parcelable.
      */
     Bundle mainBundle;

    /**
     * Replaced by a new adapter each time setAllSongs finishes a response; updateView only
     * notifies it after clearing the list.
     */
    PlaylistSongsListViewAdapter playlistSongsListViewAdapter;
    ListView playlist_songs_list_view;
    /**
     * Backing list shared by everything here: tasks append to it, updateView clears it, and the
     * play and queue handlers hand it to the service.
     */
    ArrayList<Song> songs;
    Context context;

    RelativeLayout page_loading_progress_bar;
    ImageView playlist_cover;
    TextView playlistDescription;

    ImageButton playlist_play_pause_btn;
    ImageButton share_button;
    /**
     * Native ads kept so onDestroy can destroy them; each one stays null for premium users or when
     * its ad never arrives.
     */
    UnifiedNativeAd preDefinedPlaylistUnderDescriptionAdNative;
    UnifiedNativeAd preDefinedPlaylistSongsAdNative;

    /**
     * Null until onServiceConnected runs, so the handlers that call it depend on the binding
     * having completed first.
     */
    private MusicPlayerService musicPlayerService;

    /**
     * True between onServiceConnected and onServiceDisconnected.
     */
    private boolean musicPlayerServiceBinderFlag =false;

    /**
     * URL for the first request, composed by showPlaylistBasedOnPlaylistType; the two paged bases
     * below end in "page=", so a page number is appended directly, e.g. base +
     * "?method=get&action=newReleases&page=" + 1.
     */
    String apiUrl = "";
    String newReleasesApiUrl = "";
    String recentlyAddedApiUrl = "";
    /**
     * The first load and updateView use this field; loadNextDataFromApi uses its own parameter of
     * the same name instead.
     */
    int pageNumber = 1;
    /**
     * Latest task started, held so updateView can cancel a load that is still running.
     */
    NewReleasesTask newReleasesTask;

    /**
     * While true, onPreExecute shows the full-page loading overlay; onPostExecute clears it, so
     * page loads after the first run without the overlay.
     */
    boolean isFirstLoad = true;
    /**
     * Set by updateView; makes loadNextDataFromApi add the country and genre parameters even for
     * the plain new-releases and recently-added lists.
     */
    boolean isFilterOn = false;
    /**
     * Both start as "all"; a genre list sets only genreCode and a country list only countryCode,
     * so the other one stays "all" in the URL.
     */
    String genreCode = "all";
    String countryCode  = "all";

    /**
     * Positions of the current genre and country choice, written by updateView.
     */
    int currentGenreIndex = 0;
    int currentCountryIndex = 0;

    Connectivity connectivity = new Connectivity();

    //data
    Genre genre;
    /**
     * Defaults describe the plain new-releases list; the other playlist types overwrite them in
     * showPlaylistBasedOnPlaylistType, and liked songs keep this share URL but hide the share
     * button.
     */
    String playlistShareUrl = "https://www.musicsite.example/new-releases";
    String title = "New Releases";

    String playlistDescriptionStr = "50 Newly Released Songs from all over Africa.";
    String alertMsg = "Playing 50 Newly Released songs";
    String playlistType = "new_releases";
    /**
     * Filled in onCreate with a trailing "?id=", so onShare only appends the song id.
     */
    String songShareUrl = "";

    /**
     * Both are read from the shared preferences in onCreate; userId goes into the liked-songs URL,
     * and isUserLoggedin gates downloading and adding to a playlist.
     */
    String userId = "";
    boolean isUserLoggedin = false;
    /**
     * Also the JSON key that doInBackground reads the song object from, so the request and the
     * parsing change together for liked songs.
     */
    String songsType = "all_songs"; // "all_songs" or "user_liked_songs"
    SelectPlaylistDialogFragment selectPlaylistDialogFragment;
    /**
     * The order of steps matters: the views are found before showPlaylistBasedOnPlaylistType
     * because it writes share_button and playlistDescription. The base URLs and userId are ready
     * before it because it composes apiUrl from them, and the task starts only after apiUrl and
     * songsType are final.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_releases_recently_added_liked_songs);

        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);

        playlist_songs_list_view = findViewById(R.id.playlist_songs_list_view);

        playlist_cover = findViewById(R.id.playlist_cover);

        playlist_play_pause_btn = findViewById(R.id.playlist_play_pause_btn);

        playlistDescription = findViewById(R.id.playlist_description);

        share_button = findViewById(R.id.share_button);


        //getting values
        mainBundle = getIntent().getBundleExtra("mainActivityBundle");

        // Selects a case in showPlaylistBasedOnPlaylistType and the paging rules in
        // loadNextDataFromApi; a value matching no case keeps the new-releases texts but leaves
        // apiUrl empty.
        playlistType = mainBundle.getString("playlistType");

        songShareUrl = getResources().getString(R.string.song_page_url)+"?id=";

        songs = new ArrayList<>();
        // Both bases come from the same resource and differ only in the action, so the paging code
        // can pick one by playlist type and append the same parameters.
        newReleasesApiUrl = getResources().getString(R.string.android_base_Api_Url)+"?method=get&action=newReleases&page=";
        recentlyAddedApiUrl = getResources().getString(R.string.android_base_Api_Url)+"?method=get&action=recentlyAdded&page=";

        // Same preferences file that onSongDownload uses for the first-download flag; a missing
        // userId gives an empty string, and the login flag defaults to false.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        userId = sharedPref.getString("userId","");
        isUserLoggedin = sharedPref.getBoolean("isUserLoggedin",false);

        showPlaylistBasedOnPlaylistType();

        newReleasesTask = new NewReleasesTask(this);
        // args[0] is the URL and args[1] the JSON key the song list sits under.
        newReleasesTask.execute(apiUrl,songsType);

        String adUnitId = getResources().getString(R.string.preDefinedPlaylistNativeAdUnitId);

        // Ads load only when the user is not premium; both loaders use the same ad unit id but
        // fill different TemplateViews.
        User user = new User();
        if(!user.isUserPremium()){
            //showing ad
            AdLoader adLoader = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // An ad that arrives after the screen is gone is not shown.
                            if (isDestroyed()) {
                                unifiedNativeAd.destroy();
                                return;
                            }
                            // Stored before display so onDestroy can release it later.
                            preDefinedPlaylistUnderDescriptionAdNative = unifiedNativeAd;
                            // Show the ad.
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                            TemplateView preDefinedPlaylistUnderDescriptionAd = findViewById(R.id.preDefinedPlaylistUnderDescriptionAd);
                            preDefinedPlaylistUnderDescriptionAd.setVisibility(View.VISIBLE);
                            preDefinedPlaylistUnderDescriptionAd.setStyles(styles);
                            preDefinedPlaylistUnderDescriptionAd.setNativeAd(unifiedNativeAd);
                        }
                    })
                    .build();

            // The request is asynchronous, so the listener above may run at any later point, even
            // after the screen has closed, which is why it checks isDestroyed.
            adLoader.loadAd(new AdRequest.Builder().build());

            // Second loader for the ad slot among the songs, handled the same way as the one under
            // the description.
            AdLoader preDefinedPlaylistAdLoader = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // An ad that arrives after the screen is gone is not shown.
                            if (isDestroyed()) {
                                unifiedNativeAd.destroy();
                                return;
                            }
                            preDefinedPlaylistSongsAdNative = unifiedNativeAd;
                            // Show the ad.
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                            TemplateView preDefinedPlaylistSongsAd = findViewById(R.id.preDefinedPlaylistSongsAd);
                            preDefinedPlaylistSongsAd.setVisibility(View.VISIBLE);
                            preDefinedPlaylistSongsAd.setStyles(styles);
                            preDefinedPlaylistSongsAd.setNativeAd(unifiedNativeAd);
                        }
                    })
                    .build();

            preDefinedPlaylistAdLoader.loadAd(new AdRequest.Builder().build());
        }

    }

    /**
     * Binds and starts the service once per activity instance; starting it as well as binding
     * keeps it alive after unbind. From Android 8.0 on, startForegroundService is used, which
     * commits the service to calling startForeground soon after it starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(playIntent==null){
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            } else {
                startService(playIntent);
            }
        }
    }

    //connect to the service
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type to reach the service instance
            // directly.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
            //get service
            musicPlayerService = binder.getService();
            musicPlayerServiceBinderFlag = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService, so the reference is cleared here for that case.
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };


    /**
     * Every time the screen comes back, the icon is reset to play, whatever the service is doing.
     * getTag() must be non-null here, so the button needs a tag before its first resume; a
     * "resume" tag is left alone, so the next tap calls startPlayer.
     */
    public void onResume() {
        super.onResume();
        playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
        // The tag follows the play icon, so the next tap plays the list instead of pausing.
        if(playlist_play_pause_btn.getTag().equals("pause")) {
            playlist_play_pause_btn.setTag("play");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up simply finishes this activity, returning to whichever screen opened it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The service is unbound first, then stopped only if nothing is playing, so playback started
     * here continues after the screen closes. The ad objects are destroyed last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(musicPlayerServiceConnection!=null){
            unbindService(musicPlayerServiceConnection);
        }
        if(musicPlayerService!=null && !musicPlayerService.isPlaying()){
            stopService(playIntent);
        }
        if(preDefinedPlaylistUnderDescriptionAdNative!=null){
            preDefinedPlaylistUnderDescriptionAdNative.destroy();
        }
        if(preDefinedPlaylistSongsAdNative!=null){
            preDefinedPlaylistSongsAdNative.destroy();
        }
    }


    /**
     * Each case sets the title, toast text, description, request URL and share link for one
     * playlist type. The filtered URLs carry both parameters, one of them left as "all". For
     * example, genre_new_releases with genre code "g" on page 1 gives newReleasesApiUrl +
     * "1&country=all&genre=g".
     */
    public void showPlaylistBasedOnPlaylistType(){
        switch (playlistType){
            case "new_releases":
                //playlist type is new releases

                apiUrl = newReleasesApiUrl+pageNumber;
                playlistShareUrl = "https://www.musicsite.example/new-releases";
                break;
            case "genre_new_releases":
                // The genre's code goes into the URLs, and its name into the visible texts.
                genre = mainBundle.getParcelable("genre");
                genreCode = genre.getCode();
                title = "New Releases: "+genre.getName();
                alertMsg = "Playing 50 Newly Released "+genre.getName()+" songs";
                playlistDescriptionStr = "50 Newly Released "+genre.getName()+" Songs from all over Africa.";
                apiUrl = newReleasesApiUrl+pageNumber+"&country="+countryCode+"&genre="+genreCode;
                playlistShareUrl = "https://www.musicsite.example/new-releases?country=all&genre="+genreCode;
                break;
            case "country_new_releases":
                // Country lists use the people's name from the Country object in their texts, e.g.
                // "New Releases: " followed by it.
                Country country = mainBundle.getParcelable("country");
                countryCode = country.getCode();
                title = "New Releases: "+country.getPeopleCalled();
                alertMsg = "Playing 50 Newly Released "+country.getPeopleCalled()+" songs";
                playlistDescriptionStr = "50 Newly Released "+country.getPeopleCalled()+" Songs.";
                apiUrl = newReleasesApiUrl+pageNumber+"&country="+countryCode+"&genre="+genreCode;
                playlistShareUrl = "https://www.musicsite.example/new-releases?country="+countryCode+"&genre=all";
                break;
            case "recently_added":
                //playlist type is recently added

                title = "Recently Added";
                alertMsg = "Playing 50 Recently Added Songs";
                playlistDescriptionStr = "50 Recently Added Songs from all over Africa.";
                apiUrl = recentlyAddedApiUrl+pageNumber;
                playlistShareUrl = "https://www.musicsite.example/songs";
                break;
            case "genre_recently_added":
                genre = mainBundle.getParcelable("genre");
                genreCode = genre.getCode();
                title = "Recently Added: "+genre.getName();
                alertMsg = "Playing 50 Recently Added "+genre.getName()+" Songs";
                playlistDescriptionStr = "50 Recently Added "+genre.getName()+" Songs.";
                apiUrl = recentlyAddedApiUrl+pageNumber+"&country="+countryCode+"&genre="+genreCode;
                playlistShareUrl = "https://www.musicsite.example/songs?country=all&genre="+genreCode;
                break;
            case "country_recently_added":
                // Reuses the local declared in the country_new_releases case, since all cases of a
                // switch share one scope.
                country = mainBundle.getParcelable("country");
                countryCode = country.getCode();
                title = "Recently Added: "+country.getPeopleCalled();
                alertMsg = "Playing 50 Recently Added "+country.getPeopleCalled()+" songs";
                playlistDescriptionStr = "50 Recently Added "+country.getPeopleCalled()+" Songs.";
                apiUrl = recentlyAddedApiUrl+pageNumber+"&country="+countryCode+"&genre="+genreCode;
                playlistShareUrl = "https://www.musicsite.example/songs?country="+countryCode+"&genre=all";
                break;
            case "liked_songs":
                //playlist type is liked songs
                //user's favorite songs
                songsType = "user_liked_songs";
                title = "Liked Songs";
                alertMsg = "Playing songs you like";
                playlistDescriptionStr = "Songs you like.";
                apiUrl = getResources().getString(R.string.android_base_Api_Url)+"?method=get&action=likedSongs&userId="+userId;
                share_button.setVisibility(View.GONE);
                break;
        }

        //setting up title and description
        setTitle(title);
        playlistDescription.setText(playlistDescriptionStr);
    }

    /**
     * Only "add to queue" is handled; any other item is still reported as consumed by returning
     * true.
     */
    public void onPlaylistPopUp(View btn) {
        //creating a PopupMenu
        PopupMenu popupMenu = new PopupMenu(this,btn);
        //inflating a menu resource
        popupMenu.getMenuInflater().inflate(R.menu.public_playlist_popup_menu,popupMenu.getMenu());

        //to show menu
        popupMenu.show();

        //handling click events
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.add_to_queue:
                        //add song to queue
                        onPlaylistAddToQueue(btn);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The tapped view is passed on to every handler, which read the Song from its R.id.song tag,
     * so the view must carry that tag.
     */
    public void onPlaylistSongPopUp(View btn){
        //creating a PopupMenu
        PopupMenu popupMenu = new PopupMenu(this,btn);
        //inflating a menu resource
        popupMenu.getMenuInflater().inflate(R.menu.simple_songs_popup_menu,popupMenu.getMenu());

        //to show menu
        popupMenu.show();

        //handling click events
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.song_details:
                        //pick song for more details
                        onSongPicked(btn);
                        break;
                    case R.id.add_to_queue:
                        //add song to queue
                        onSongAddToQueue(btn);
                        break;
                    case R.id.download:
                        //download song
                        onSongDownload(btn);
                        break;
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(btn);
                        break;
                    case R.id.share:
                        //share playlist or song
                        onShare(btn);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * An empty list does nothing and shows no message; otherwise the whole current list, including
     * any later pages already appended, is queued.
     */
    public void onPlaylistAddToQueue(View btn){
        //add all songs to queue
        if(songs.size()>0){
            musicPlayerService.addPlaylistToQueue(songs);
            Toast toast = Toast.makeText(getApplicationContext(), "Songs added to Queue", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The tag cycles through three states: "play" starts the list from index 0 and becomes
     * "pause", "pause" pauses and becomes "resume", and any other tag resumes and becomes "pause".
     * For example, taps one, two and three play, pause and resume. An empty list leaves the tag
     * and icon unchanged.
     */
    public void onPlaylistPlayPause(View btn){
        String button_tag = btn.getTag().toString();
        if(songs.size()>0){
            if(button_tag.equals("play")){

                //play playlist
                musicPlayerService.playPlaylist(songs,0);
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
                btn.setTag("pause");

                Toast toast = Toast.makeText(getApplicationContext(), alertMsg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }else if(button_tag.equals("pause")){

                musicPlayerService.pausePlayer(true);
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
                btn.setTag("resume");

            }else{
                musicPlayerService.startPlayer();
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
                btn.setTag("pause");
            }
        }
    }

    /**
     * Shares the playlist link as plain text through the system chooser.
     */
    public void onPlaylistShare(View btn){
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, playlistShareUrl);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * A logged-in user gets the playlist picker with the song passed under "song"; anyone else
     * gets the not-logged-in dialog instead.
     */
    public void onSongAddToPlaylist(View btn){
        Song song = (Song) btn.getTag(R.id.song);
        //check if the user is logged in
        if(isUserLoggedin){
            //show the populated playlist
            selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();
            Bundle args = new Bundle();
            args.putParcelable("song",song);
            selectPlaylistDialogFragment.setArguments(args);

            // The picker is shown through the activity's framework fragment manager, while the
            // login dialog below uses the support manager.
            Activity activity = (Activity) context;
            selectPlaylistDialogFragment.show(activity.getFragmentManager(), "add_to_playlist_dialog");
        }else{
            //ask user to login to be able to add to playlist
            FragmentManager fm = getSupportFragmentManager();
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(fm,"NotLoggedInDialogFragment");
        }



    }

    /**
     * Queues one song from the view's tag; this relies on the service being bound, like the other
     * playback handlers.
     */
    public void onSongAddToQueue(View btn){
        //add song to queue
        Song song = (Song) btn.getTag(R.id.song);
        musicPlayerService.addSongToQueue(song);

        Toast toast = Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    /**
     * The checks run in order: login, then connectivity (offline does nothing and shows no
     * message), then the premium gate. The download is blocked only when the song's download flag
     * is false and the user is not premium. For example, a free user with a flagged song
     * downloads, while a free user with an unflagged song sees the premium dialog.
     */
    public void onSongDownload(View btn){
        final Song song = (Song) btn.getTag(R.id.song);
        //check if the user is logged in
        if(isUserLoggedin){
            //check for internet connection
            if(connectivity.checkForInternetConnection(context)){
                //check if song is available for free download or if the user is premium
                if (!song.getDownloadFlag() && !(new User().isUserPremium())) {
                    // User is free and song is not available for free

                    //show fragment dialog
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentGetPremiumDialog fragment = FragmentGetPremiumDialog.newInstance();
                    fragment.show(fm, "FragmentGetPremiumDialog");

                } else {
                    //user is premium or song is available for free download

                    //download song
                    new DownloadSongTask(this,song).execute(song.getUrl());

                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                    // A missing key counts as true, so the first download after install shows the
                    // dialog once; writing false keeps it from showing again.
                    Boolean isFirstTimeDownload = sharedPref.getBoolean("isFirstTimeDownload",true);
                    if(isFirstTimeDownload){
                        //first time download
                        FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                        firstDownloadDialogFragment.show(getSupportFragmentManager(),"FirstDownloadDialogFragment");

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        editor.apply();
                    }
                }
            }
        }else{
            //ask user to login to be able to download
            FragmentManager fm = getSupportFragmentManager();
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(fm,"NotLoggedInDialogFragment");
        }
    }

    /**
     * Shares songShareUrl plus the song id, e.g. the page URL ending in "?id=" followed by the id.
     */
    public void onShare(View btn){
        Song song = (Song) btn.getTag(R.id.song);
        //share song
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, songShareUrl+song.getId());
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Passes the whole current list along with the tapped position, taken from the view's
     * R.id.playlist_index tag.
     */
    public void onSongPlay(View btn) {
        // form the playlist and play picked song
         int playlist_index = (Integer) btn.getTag(R.id.playlist_index);
        musicPlayerService.playPlaylist(songs, playlist_index);
    }

    /**
     * The song is wrapped under "song" inside the "mainActivityBundle" extra, the same extra name
     * this activity reads from its own intent.
     */
    public void onSongPicked(View btn){

         Song song = (Song) btn.getTag(R.id.song);

        //form a bundle of a song to pass to SongActivity
        Bundle bundle = new Bundle();
        bundle.putParcelable("song",song);
        Intent songActivityIntent = new Intent(NewReleasesRecentlyAddedLikedSongsActivity.this, SongActivity.class);
        songActivityIntent.putExtra("mainActivityBundle",bundle);
        NewReleasesRecentlyAddedLikedSongsActivity.this.startActivity(songActivityIntent);
    }

    /**
     * The parameter shadows the pageNumber field, which stays unchanged here. For example, an
     * unfiltered recently_added list at page 3 requests recentlyAddedApiUrl + "3", and
     * country_new_releases at page 2 adds "&country=" + the code + "&genre=all". The songs list is
     * not cleared, so results are appended; offline, nothing happens.
     */
    public void loadNextDataFromApi(int pageNumber) {
        // Liked songs come in one response, without pages.
        if(playlistType.equals("liked_songs")) return;

        // checking for internet connection
        if(connectivity.checkForInternetConnection(getApplicationContext())){
            String newApiUrl = "";
            // Recently added lists page through their own URL, the others through new releases.
            String pagedApiUrl = playlistType.endsWith("recently_added") ? recentlyAddedApiUrl : newReleasesApiUrl;
            // Country and genre parameters are added for the genre and country lists, and after
            // updateView has turned the filter on.
            if(isFilterOn || playlistType.startsWith("genre_") || playlistType.startsWith("country_")){
                newApiUrl = pagedApiUrl + pageNumber + "&country=" + countryCode + "&genre=" + genreCode;
            }else{
                newApiUrl = pagedApiUrl + pageNumber;
            }

            // Replacing the stored task keeps updateView able to cancel the most recent load.
            newReleasesTask = new NewReleasesTask(this);
            newReleasesTask.execute(newApiUrl, songsType);
        }
    }

    /**
     * Clearing songs first makes the filter results replace the list rather than being appended to
     * it; a load still running is cancelled so it cannot add to them. Setting isFirstLoad brings
     * the loading overlay back. The indices record the current selection. Liked songs take no
     * filter, so their list stays as it is.
     */
    public void updateView(String genreCode, String countryCode, int genre_index, int country_index){
        if(playlistType.equals("liked_songs")) return;
        // cancel(true) also interrupts the running request, and a cancelled AsyncTask skips
        // onPostExecute, so its results never reach the cleared list.
        if(newReleasesTask != null) newReleasesTask.cancel(true);
        songs.clear();
        if(playlistSongsListViewAdapter != null) playlistSongsListViewAdapter.notifyDataSetChanged();
        isFilterOn = true;
        isFirstLoad = true;

        this.genreCode = genreCode;
        this.countryCode = countryCode;
        currentGenreIndex = genre_index;
        currentCountryIndex = country_index;

        String newApiUrl = "";
        // The request uses the pageNumber field, so a filter change loads from that page, e.g.
        // recentlyAddedApiUrl + "1&country=c&genre=all" for country "c" and genre "all".
        newApiUrl = (playlistType.endsWith("recently_added") ? recentlyAddedApiUrl : newReleasesApiUrl) + pageNumber + "&country=" + this.countryCode + "&genre=" + this.genreCode;
        // checking for internet connection
        if(connectivity.checkForInternetConnection(getApplicationContext())){
            newReleasesTask = new NewReleasesTask(this);
            newReleasesTask.execute(newApiUrl, songsType);
        }
    }

    /**
     * Static, with only a weak reference to the activity, so a running request does not keep a
     * closed screen alive. The parsed JSON travels from doInBackground to onPostExecute through a
     * field rather than through the return value.
     */
    public static class NewReleasesTask extends AsyncTask<String, String, String> {

        private WeakReference<NewReleasesRecentlyAddedLikedSongsActivity> activityReference;
        JSONParser jsonParser;
        /**
         * Set in doInBackground and read on the UI thread in onPostExecute; it stays null when the
         * request or the key lookup fails.
         */
        JSONObject all_songs_artistsJSonObj;
        public NewReleasesTask(NewReleasesRecentlyAddedLikedSongsActivity context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * Shows the overlay only for the first load or a fresh filter, judged by the activity's
         * isFirstLoad.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            NewReleasesRecentlyAddedLikedSongsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            if(activity.isFirstLoad) {
                activity.page_loading_progress_bar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Any failure, from the network, the parser or a missing key, is caught and leaves the
         * JSON field null. The method always returns null, since its result is not used.
         */
        @Override
        protected String doInBackground(String... args) {
            String strUrl = args[0];
            String songsType = args[1]; // "all_songs" or "user_liked_songs"
            jsonParser = new JSONParser();
            try {
                JSONObject json_obj = jsonParser.makeHttpRequest(strUrl,
                        "GET");

                //extracting all songs JSONObject
                all_songs_artistsJSonObj = json_obj.getJSONObject(songsType);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread and does nothing once the activity is gone. With null JSON,
         * setAllSongs throws inside its own try, and the list is left unchanged.
         */
        protected void onPostExecute(String args) {

            NewReleasesRecentlyAddedLikedSongsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            activity.isFirstLoad = false;

            setAllSongs(all_songs_artistsJSonObj, activity);

            // Hidden here as well, because setAllSongs only hides the overlay when parsing gets
            // through.
            activity.page_loading_progress_bar.setVisibility(View.GONE);
            // A failed request or a reply without the list leaves the JSON null.
            if(all_songs_artistsJSonObj == null){
                Toast.makeText(activity.context, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Expects an object keyed "0", "1", … in order, each holding song fields and an "artists"
         * object keyed the same way. Every song is appended to the activity's list, so later pages
         * extend it. i, the position within this response alone, goes to each Song, and the
         * adapter is rebuilt over the whole list.
         */
        public void setAllSongs(JSONObject all_songs_artistsJSonObj, NewReleasesRecentlyAddedLikedSongsActivity activity){
            //get all songs with their artists
            Utilities utilities = new Utilities();
            JSONObject artists_JSonObj;
            try {
                for(int i=0; i<all_songs_artistsJSonObj.length(); i++){

                    //extracting details of each song
                    String songId = all_songs_artistsJSonObj.getJSONObject(""+i).getString("songId");
                    String songName = all_songs_artistsJSonObj.getJSONObject(""+i).getString("songName");
                    String songCover = all_songs_artistsJSonObj.getJSONObject(""+i).getString("songCover");
                    String songAudioFileUrl = all_songs_artistsJSonObj.getJSONObject(""+i).getString("songAudioFileUrl");
                    String songAvailability = all_songs_artistsJSonObj.getJSONObject(""+i).getString("songAvailability");

                    //getting single song artist or multiple song artists
                    artists_JSonObj = all_songs_artistsJSonObj.getJSONObject(""+i).getJSONObject("artists");
                    // Several artists join as the first name, " ft ", then the rest separated by
                    // ", ". For example, A, B and C give "A ft " at j=0, "A ft B, " at j=1 and "A
                    // ft B, C" at j=2, while A and B give "A ft B". An empty artists object makes
                    // the lookup of "0" throw, which ends this response's loop before the adapter
                    // is set.
                    String songArtists = "";

                    //checking if there is multiple artists
                    if (artists_JSonObj.length()>1){
                        //song has multiple artists
                        //for loop to concatenate the artists if there are multiple artists
                        for(int j=0; j<artists_JSonObj.length(); j++){
                            songArtists = songArtists + artists_JSonObj.getJSONObject(""+j).getString("artistName");
                            if(j==0){
                                songArtists = songArtists + " ft ";
                            }
                            if(j>=1 && j!=artists_JSonObj.length()-1){
                                //separate the further featured artists
                                songArtists = songArtists + ", ";
                            }
                        }
                    }else{
                        //song has only one artist
                        songArtists = artists_JSonObj.getJSONObject("0").getString("artistName");
                    }
                    // The availability text is turned into a boolean by Utilities before the Song
                    // is built.
                    Song song = new Song(i,songId,songName,songArtists,songAudioFileUrl,songCover, utilities.isFreeDownloadTextToBool(songAvailability));
                    activity.songs.add(song);
                }

                activity.playlistSongsListViewAdapter = new PlaylistSongsListViewAdapter(activity.context,activity.songs);
                activity.playlist_songs_list_view.setAdapter(activity.playlistSongsListViewAdapter);

                //set playlist cover with the first song's image
                if(activity.songs.size()>0){
                    ImageURLParser imageURLParser = new ImageURLParser();
                    String newArtworkUrl = imageURLParser.setSquareImageSize(activity.songs.get(0).getCover(),500);
                    //set artwork
                    Picasso.get().load(newArtworkUrl)
                            .placeholder(R.drawable.bg_gray).error(R.drawable.bg_gray)
                            .into(activity.playlist_cover);
                }

                activity.page_loading_progress_bar.setVisibility(View.GONE);
            }catch (Exception e){
                e.printStackTrace();
                Log.d("error",""+e);
            }
        }//close setAllSongs(JSONObject all_songs_artistsJSonObj)
    }//close NewReleasesTask
}
