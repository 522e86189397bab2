/*
 * Shows one song's page. The song arrives either as a parcelable in the launching intent or as an
 * id in a shared link. The page checks local downloads and fills any stored copy from Room on a
 * background thread. It then fetches the song details, the artists, the countries and the related
 * songs from the API in SongTask. All playback goes through a bound MusicPlayerService. A Handler
 * polls that service every 100 ms to refresh the footer player, from onResume until onPause. Like,
 * dislike, download, queue and playlist actions keep their toggle state in view tags. Users who
 * are not premium also get two native ads.
 */
package selromex.com.selromex;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.DownloadsDAO;
import selromex.com.selromex.Database.DownloadsTable;
import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.LikeDislikeSongTask;
import selromex.com.selromex.Task.RemoveUserDownloadedSongTask;
import selromex.com.selromex.ViewAdapter.RelatedSongsGridViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.ImageLoader;
import selromex.com.selromex.helpers.Utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The public song field is shared by every handler. It starts as the intent or link copy, and
 * SongTask later fills in its url, title, cover and artist text, so actions taken before the
 * request returns see the earlier values.
 */
public class SongActivity extends AppCompatActivity {

    CollapsingToolbarLayout collapsingToolbarLayout;
    TextView song_name;
    RelativeLayout page_loading_progress_bar;
    public Song song;
    LinearLayout song_more_info_section,song_description_section;
    ImageButton song_more_info_button,like_button,dislike_button,download_button,song_play_button;
    TextView song_genre,artist_name,song_released,song_number_of_plays,song_description,song_like_number,song_dislike_number,song_download_number;
    ImageView song_cover_img_view,single_song_cover;
    Context context;
    View songCountriesLayout,songArtistsLayout,songGenresLayout;
    LayoutInflater layoutInflater;
    LinearLayout songViewerHeaderCenterSide,footer_player_layout;
    public GridView related_songs_grid_view;
    AVLoadingIndicatorView bufferingIndicator,single_song_buffering_indicator;
    TextView footer_player_song_name,footer_player_song_artists;
    ImageButton footer_player_play_pause_btn;
    ImageView footer_player_song_cover;

    //to play music from page
    private MusicPlayerService musicPlayerService;
    private Intent playIntent;
    /**
     * Set to true when the service binds and false when it disconnects. The handlers below check
     * musicPlayerService itself rather than this flag.
     */
    private boolean musicPlayerServiceBinderFlag=false;
    public boolean isPlaying = false;
    public  boolean isAdded = false;

    /**
     * The name reads backwards: the flag is true while the more-info and description sections are
     * collapsed, so the first tap on the button expands them.
     */
    boolean moreInfoOpen = true;
    /**
     * Filled by SongTask.setSong from the server reply and copied into the count views only later,
     * in setRelatedSongs.
     */
    String song_like_numberStr = "",song_dislike_numberStr = "",song_download_numberStr = "";
    /**
     * Created on the main thread, so the footer runnable posted to it runs on the UI thread and
     * may touch views.
     */
    private Handler timerHandler = new Handler();
    /**
     * Built in onCreate from the song page resource plus "?id=" and the song id. This is the text
     * sent by onShare.
     */
    String webSongUrl = "";

    Connectivity connectivity = new Connectivity();

    /**
     * Read from shared preferences in onCreate. It stays empty for a user who never logged in and
     * is then sent as an empty userId parameter.
     */
    String userId = "";
    Boolean isUserLoggedin;
    /**
     * True when the activity was opened from an ACTION_VIEW link. It decides whether Up restarts
     * MainActivity or just finishes.
     */
    boolean incomingLinkIntent = false;
    boolean fromSharedLink = false;
    /**
     * Set before SongTask can return when a local copy exists. SongTask then keeps the local
     * title, cover and artist text instead of the server's.
     */
    Boolean downloaded = false;
    /**
     * Stays null until addArtistToView succeeds, and onSongDownload does nothing while it is null.
     */
    Song songToStream;

    /**
     * Created inside downloadedSongTask on the main thread, so results computed on the worker
     * thread are posted back to the UI through it.
     */
    Handler handler;
    /**
     * Rows of the local download lookup converted to Song objects. setDownloadedSong only reads
     * the first entry.
     */
    public ArrayList<Song> songs;

    public ArrayList<Song> songList;
    public Map<String, GridView> gridViewMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //by default, a theme is applied here, We Switch it here
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song);

        // Kept for the background database builder and the related-songs adapter, which need a
        // Context outside this method.
        context=this;
        // Set up the custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        collapsingToolbarLayout = findViewById(R.id.htab_collapse_toolbar);
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        page_loading_progress_bar=findViewById(R.id.page_loading_progress_bar);
        song_more_info_section= findViewById(R.id.song_more_info_section);
        song_description_section= findViewById(R.id.song_description_section);

        song_more_info_button=findViewById(R.id.song_more_info_button);
        song_genre=findViewById(R.id.song_genre);
        songCountriesLayout= findViewById(R.id.song_countries_container);
        songGenresLayout = findViewById(R.id.song_genres_container);
        artist_name=findViewById(R.id.artist_name);

        single_song_buffering_indicator = findViewById(R.id.single_song_buffering_indicator);
        song_play_button=findViewById(R.id.song_play_button);
        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn =findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator=findViewById(R.id.buffering_indicator);
        footer_player_layout = findViewById(R.id.footer_player_layout);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        song_cover_img_view = findViewById(R.id.song_cover_img_view);
        like_button = findViewById(R.id.like_button);
        dislike_button = findViewById(R.id.dislike_button);
        download_button = findViewById(R.id.download_button);
        songViewerHeaderCenterSide = findViewById(R.id.songViewerHeaderCenterSide);

        song_name = findViewById(R.id.song_name);
        single_song_cover = findViewById(R.id.song_cover);
        song_released = findViewById(R.id.song_released);
        song_number_of_plays = findViewById(R.id.song_number_of_plays);
        song_description = findViewById(R.id.song_description);
        related_songs_grid_view = findViewById(R.id.related_songs_grid_view);

        song_like_number = findViewById(R.id.number_of_likes);
        song_dislike_number = findViewById(R.id.number_of_dislikes);
        song_download_number = findViewById(R.id.number_of_download);

        // This must come after song_play_button is looked up, because a shared link hides the play
        // button until setRelatedSongs shows it again.
        incomingLinkIntent = handlingOpenLinkInAppIntent(getIntent());

        /***if the intent was not of share,
         * alright get the extras in the intent recieved
         */
        if(!incomingLinkIntent){
            // The caller must put the Song under "song" inside a bundle extra named
            // "mainActivityBundle", as onSongPicked and onArtistPicked's sibling screens do.
            Intent intent = getIntent();
            Bundle bundle = intent.getBundleExtra("mainActivityBundle");
            song = bundle.getParcelable("song");
            setSong();
        }
        //check if the song was downlaoded by the user
        Download download = new Download();
        // song is set on both paths by now: from the parcelable, or as a bare id-only Song built
        // from the link.
        boolean isDownloaded = download.isSongDownloaded(song.getId());
        if(isDownloaded){
            // Fills the header from the local database copy in the background. Setting downloaded
            // here happens before SongTask's result is delivered on the main thread, so that
            // result sees the flag.
            downloadedSongTask();
            download_button.setImageResource(R.drawable.ic_download_green_32);
            download_button.setTag("downloaded");
            downloaded = true;
        }

        //set the web song url, daepending on the song id
        webSongUrl=getResources().getString(R.string.song_page_url)+"?id="+song.getId();

        // Shows the song title in the collapsing toolbar once it is nearly collapsed.
        // verticalOffset runs from 0 down to minus the scroll range: with a range of 600, an
        // offset of -500 gives 100 < 120, so the title appears.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            boolean isShow = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total range is read once, on the first offset event, and reused for every
                // later event.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset < 120) {
                    collapsingToolbarLayout.setTitle(song.getTitle());
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });

        SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        userId = sharedPreferences.getString("userId","");
        isUserLoggedin = sharedPreferences.getBoolean("isUserLoggedin",false);

        // The reply is expected to hold "song" and "related_songs" objects, which SongTask parses.
        String url = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=song&userId=" + userId + "&id=" + song.getId();
        // With no connection no request is made. The loading overlay then stays up unless the
        // local download path hides it.
        if(connectivity.checkForInternetConnection(getApplicationContext())){
            //start the get songs api task
            new SongTask(SongActivity.this).execute(url);
        }
        String adUnitId = getResources().getString(R.string.songNativeAdUnitId);
        User user = new User();
        // Each of the two loaders fills its own TemplateView using the same ad unit. A template is
        // made visible only when its ad has loaded, so a failed load leaves it hidden.
        if (!user.isUserPremium()){
            AdLoader.Builder songUnderDescriptionAd = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                           // Show the ad.
                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().build();
                            TemplateView template = findViewById(R.id.songUnderDescriptionAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    });
            AdLoader songUnderDescriptionAdLoader = songUnderDescriptionAd.build();
            songUnderDescriptionAdLoader.loadAd(new AdRequest.Builder().build());
            AdLoader.Builder songUnderRelatedAd = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                           // Show the ad.
                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().build();
                            TemplateView template = findViewById(R.id.songUnderRelated);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    });
            AdLoader songUnderRelatedAdLoader = songUnderRelatedAd.build();
            songUnderRelatedAdLoader.loadAd(new AdRequest.Builder().build());
        }
    }
    //connect to the service to be able to play music while using the app
    @Override
    protected void onStart() {
        super.onStart();
        // playIntent survives onStop, so binding and starting the service happen once per activity
        // instance, not on every return to the foreground.
        if(playIntent==null){
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // From Android O, a service started from the app must be started with
            // startForegroundService. The plain startService is used below that level.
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
        // Starts the 100 ms polling loop. The play button is also synced here in case playback
        // changed while the page was hidden.
        updateFooterPlayerUI();
        updateSongPlayPauseButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the self-reposting footer runnable. Without this, each onResume would add another
        // loop on top of the old one.
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicPlayerServiceConnection != null) {
            // Unbinds from the player. The service is stopped only when nothing is playing, so
            // music started here keeps going after the page closes.
            unbindService(musicPlayerServiceConnection);
        }
        if (musicPlayerService != null) {
            if(!musicPlayerService.isPlaying()){
                stopService(playIntent);
            }
        }
    }

    //when the back button at the top left is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // A page opened from a shared link has no app screen beneath it, so Up starts
                // MainActivity in a fresh task instead of finishing into nothing.
                if(incomingLinkIntent){
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else{
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Connect to the service for playing music
     */
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type to get a direct reference, so
            // calls below go straight to the service object.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
            //get service
            musicPlayerService = binder.getService();

            musicPlayerServiceBinderFlag = true;
            //update the current playing song
            updateSongPlayPauseButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };
    // when a deep shared link is opened
    private Boolean handlingOpenLinkInAppIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // Only ACTION_VIEW intents that carry a data Uri count as shared links. The song id comes
        // from the "id" query parameter, and every other Song field starts empty until SongTask
        // fills them.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String songId = data.getQueryParameter("id");
            this.song = new Song(songId,"","","","",false);
            fromSharedLink = true;
            song_play_button.setVisibility(View.GONE);

            return true;
        }

        return false;
    }
    //update the song views data in the form of a Song object
    public void setSong(){
        Artist artist = new Artist();
        song_name.setText(song.getTitle());
        artist_name.setText(song.getArtist());

        // The tag is a placeholder Artist until addArtistToView replaces it. onArtistPicked opens
        // ArtistActivity only when the tagged artist has a non-null id.
        songViewerHeaderCenterSide.setTag(artist);
        // Both the header cover and the collapsing-toolbar image load the same 500-square variant
        // of the cover. The red drawable shows while loading and on error.
        if( !song.getCover().isEmpty()){
            Picasso.get()
                    .load(new ImageURLParser().setSquareImageSize(song.getCover(), 500))
                    .placeholder(R.drawable.bg_red)
                    .error(R.drawable.bg_red)
                    .into(single_song_cover);

            Picasso.get()
                    .load(new ImageURLParser().setSquareImageSize(song.getCover(), 500))
                    .placeholder(R.drawable.bg_red)
                    .error(R.drawable.bg_red)
                    .into(song_cover_img_view);
        }
    }
    //when the artist link is picked
    public void onArtistPicked(View view) {
        // The tag is the Artist set by setSong or by SongTask.addArtistToView, so taps before the
        // artists are parsed get the placeholder.
        Artist artistPicked = (Artist) view.getTag();
        if(artistPicked.getId() != null){
            Bundle bundle = new Bundle();
            bundle.putParcelable("artist", artistPicked);

            Intent intent = new Intent(this, ArtistActivity.class);
            intent.putExtra("mainActivityBundle", bundle);
            startActivity(intent);
        }
    }
    //like songs
    public void onSongLike(View view) {
        // The button tag holds the next action: "like" means not yet liked. Liking clears any
        // dislike by resetting the dislike button to grey with tag "dislike". The icon and tag
        // change even when offline; only the request needs a connection.
        String likeType = view.getTag().toString();
        if(isUserLoggedin){
            //check if xlicked like or unlike buttons
            if(likeType.equals("like")){
                like_button.setImageResource(R.drawable.ic_like_green_24dp);
                dislike_button.setImageResource(R.drawable.ic_dislike_828384_28dp);
                dislike_button.setTag("dislike");
                view.setTag("unlike");
            }else{
                like_button.setImageResource(R.drawable.ic_like_828384_32dp);
                view.setTag("like");
            }
            //start the task to like or unlike the song
            if(connectivity.checkForInternetConnection(getApplicationContext())){
                // The task gets the action "like" in both branches, whether the tap liked or
                // unliked.
                new LikeDislikeSongTask(userId,song.getId(),"like").execute(getResources().getString(R.string.web_ajax_api_url));
            }
        }else{
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onSongDisLike(View view) {
        // Mirrors onSongLike: "dislike" means not yet disliked. Disliking resets the like button
        // to grey with tag "like", so at most one of the two shows as active.
        String disLikeType = view.getTag().toString();
        if(isUserLoggedin) {
            //check if xlicked dislike or undislike buttons
            if(disLikeType.equals("dislike")){
                dislike_button.setImageResource(R.drawable.ic_dislike_green_28dp);
                like_button.setImageResource(R.drawable.ic_like_828384_32dp);
                like_button.setTag("like");
                view.setTag("undislike");
            }else{
                dislike_button.setImageResource(R.drawable.ic_dislike_828384_28dp);
                view.setTag("dislike");
            }
            //start the task to dislike or undislike the song
            if(connectivity.checkForInternetConnection(getApplicationContext())){
                new LikeDislikeSongTask(userId,song.getId(),"dislike").execute(getResources().getString(R.string.web_ajax_api_url));
            }
        }else{
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onSongAdd(View view) {
        // The popup's items route back to onSongAddToPlaylist or onSongAddToQueue with the same
        // anchor view.
        PopupMenu popupMenu = new PopupMenu(SongActivity.this, view);
        popupMenu.getMenuInflater().inflate(R.menu.song_view_more_popup_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_to_playlist:
                        //Opening Playlist Dialog
                        onSongAddToPlaylist(view);
                        break;
                    case R.id.add_to_queue:
                        //Adding song to Music Queue
                        onSongAddToQueue(view);
                        break;
                }
                return true;
            }
        });
    }
    // to be able to add eithe rto playlist or queue
    public void onSongAddToPlaylist(View view) {
        // The playlist dialog receives the current song object under "song", as it stands at the
        // time of the tap.
        if(isUserLoggedin) {
            SelectPlaylistDialogFragment myDialog = new SelectPlaylistDialogFragment().newInstance();
            Bundle bundle = new Bundle();
            bundle.putParcelable("song",song);
            myDialog.setArguments(bundle);
            myDialog.show(getFragmentManager(), "add_to_playlist_dialog");
        }else{
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }
    public void onSongAddToQueue(View view) {
        //Adding song to Queue
        musicPlayerService.addSongToQueue(song);
        Toast toast= Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void onSongDownload(View view) {
        if(isUserLoggedin){
            String downloadType = (String) view.getTag();
            // The tag is "download" or "downloaded". Before the song request returns, songToStream
            // is still null, so nothing is downloaded or marked.
            if(downloadType.equalsIgnoreCase("download")){
                if(connectivity.checkForInternetConnection(getApplicationContext())){
                    if(songToStream != null){
                        // A download starts only when the song's own download flag is set or the
                        // user is premium. Otherwise the get-premium dialog opens instead. The
                        // button switches to the "downloaded" state as soon as the task starts.
                        if(song.getDownloadFlag() || new User().isUserPremium()){
                            DownloadSongTask downloadSongTask = new DownloadSongTask(SongActivity.this,songToStream);
                            downloadSongTask.execute(songToStream.getUrl());
                            download_button.setImageResource(R.drawable.ic_download_green_32);
                            download_button.setTag("downloaded");
                            downloaded = true;

                            //check if the song was ever download before
                            SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                            // The preference defaults to true, so the first-download dialog
                            // appears once. The flag is then written false with apply, which saves
                            // it asynchronously.
                            Boolean isFirstTimeDownload = sharedPreferences.getBoolean("isFirstTimeDownload",true);

                            if(isFirstTimeDownload){
                                FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                                firstDownloadDialogFragment.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("isFirstTimeDownload",false);
                                editor.apply();
                            }
                        }else{
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentGetPremiumDialog myDialog = FragmentGetPremiumDialog.newInstance();
                            myDialog.show(fm, "FragmentGetPremiumDialog");
                        }
                    }
                }
            }else if(downloadType.equalsIgnoreCase("downloaded")){
                    // Tapping a downloaded song reverts the button to "download" and starts the
                    // task that removes the stored copy of the current song.
                    download_button.setImageResource(R.drawable.ic_download_828384_32dp);
                    download_button.setTag("download");
                    RemoveUserDownloadedSongTask removeUserDownloadedSongTask = new RemoveUserDownloadedSongTask(song);
                    removeUserDownloadedSongTask.execute();
            }
        }else{
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }
    //when the share button is clicked
    public void onShare(View view) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, webSongUrl);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
    //update the play button to match the player state
    public void updateSongPlayPauseButton() {
        // Tags written here drive onSongPlay: "pause" and "resume" when this song is the service's
        // current one, "play" when another song is current. When the service is unbound or nothing
        // is current, the button is left untouched.
        if (musicPlayerService != null){
            Song playingSong = musicPlayerService.getCurrentPlayingSong();
            if (playingSong != null){
                // Matching is by id, so the id-only Song from a shared link still matches once
                // playing.
                if(playingSong.getId().equals(song.getId())) {
                    if (musicPlayerService.isPlaying()) {
                        song_play_button.setTag("pause");
                        song_play_button.setImageResource(R.drawable.ic_pause_white_48dp);
                    } else {
                        song_play_button.setTag("resume");
                        song_play_button.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    }
                }else{
                    song_play_button.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    song_play_button.setTag("play");
                }
            }
        }
    }
    //song play, Pause and resume
    public void onSongPlay(View view){
        // Dispatches on the tag: "play" hands this song to the service as a single song, "pause"
        // pauses it, and any other tag, in practice "resume", restarts the paused player without
        // reloading.
        String playbackAction = view.getTag().toString();

            if (playbackAction.equals("play")) {
                musicPlayerService.playSingleSong(song);
                song_play_button.setImageResource(R.drawable.ic_pause_white_48dp);
                view.setTag("pause");
            }else if(playbackAction.equals("pause")){
                musicPlayerService.pausePlayer(true);
                song_play_button.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                view.setTag("resume");
            }else{
                musicPlayerService.startPlayer();
                song_play_button.setImageResource(R.drawable.ic_pause_white_48dp);
                view.setTag("pause");
            }

    }
    //when a related song is picked
    public  void onSongPicked(View view){
        // Related grid items carry their Song as the view tag. A new SongActivity is pushed with
        // the same bundle keys that onCreate reads.
        Song songPicked = (Song) view.getTag();
        Bundle bundle = new Bundle();
        bundle.putParcelable("song", songPicked);

        Intent intent = new Intent(this, SongActivity.class);
        intent.putExtra("mainActivityBundle", bundle);
        startActivity(intent);
    }
    //show more informations
    public  void  onShowMore(View view){

        if (moreInfoOpen){
            song_more_info_section.setVisibility(View.VISIBLE);
            song_description_section.setVisibility(View.VISIBLE);
            song_more_info_button.setImageResource(R.drawable.ic_arrow_up_white_5pad_24dp);
            moreInfoOpen=false;
        }else{
            song_more_info_section.setVisibility(View.GONE);
            song_description_section.setVisibility(View.GONE);
            song_more_info_button.setImageResource(R.drawable.ic_arrow_down_white_5pad_24dp);
            moreInfoOpen=true;
        }
    }

    public  void onNowPlaying(View view){
        // Opens the now-playing screen with the service's current song, only when the service
        // queue is non-empty.
        if(musicPlayerService.getSongList().size() >0) {

            Song playingSong = musicPlayerService.getCurrentPlayingSong();

            Bundle bundle = new Bundle();
            bundle.putParcelable("song", playingSong);

            Intent intent = new Intent(this, NowPlayingActivity.class);
            intent.putExtra("mainActivityBundle", bundle);
            startActivity(intent);
        }

    }
    //update the player view
    public void updateFooterPlayerUI(){

        // The first update runs 100 ms later, and the runnable then reposts itself.
        timerHandler.postDelayed( updateFooterPLayerUIRunnable, 100);
    }

    private Runnable updateFooterPLayerUIRunnable = new Runnable() {

        // Remembers which song the footer last showed, so the cover and text are only reloaded
        // when the playing song changes rather than every 100 ms.
        String currentSongId = "";

        @Override
        public void run() {
            // With no bound service or an empty queue, the footer is left as it is but polling
            // continues.
            if(musicPlayerService != null && musicPlayerService.getSongList().size() >0) {
                Song playingSong = musicPlayerService.getCurrentPlayingSong();
                if(playingSong.getId() != currentSongId){
                    currentSongId = playingSong.getId();
                    Picasso.get()
                            .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(playingSong.getCover(),500)))
                            .placeholder(R.drawable.bg_gray)
                            .error(R.drawable.bg_gray)
                            .into(footer_player_song_cover);

                    footer_player_song_name.setText(playingSong.getTitle());
                    footer_player_song_artists.setText(playingSong.getArtist());
                }

                // The non-short-circuit | and & evaluate both service calls. Preparing or
                // buffering shows the spinner; playing shows the stop icon; anything else shows
                // the play icon.
                if(musicPlayerService.isPreparing()| musicPlayerService.isBuffering()){
                    footer_player_play_pause_btn.setVisibility(View.GONE);
                    bufferingIndicator.setVisibility(View.VISIBLE);
                }else if(musicPlayerService.isPlaying() & !musicPlayerService.isBuffering()){
                    footer_player_play_pause_btn.setImageResource(R.drawable.ic_stop_no_circle);
                    footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                    bufferingIndicator.setVisibility(View.GONE);
                }else{
                    footer_player_play_pause_btn.setImageResource(R.drawable.ic_play_no_circle);
                    footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                    bufferingIndicator.setVisibility(View.GONE);
                }
            }
            // The loop reschedules itself unconditionally; only onPause's removeCallbacks ends it.
            timerHandler.postDelayed(this, 100);
        }
    };
    //player play pause button
    public void onFooterPlayerPlayPause(View view){
        if(musicPlayerService.getSongList().size() >0) {
            if (!musicPlayerService.isPlaying()) {
                // Marking the service as preparing before starting makes the next footer poll show
                // the buffering indicator in place of the button.
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }
    //player previous button
    public void onFooterPlayerPlayPrev(View view){
        // These go straight to the bound service, so they assume the binding is already in place.
        musicPlayerService.playPrevious();
    }
    //player next button
    public void onFooterPlayerPlayNext(View view){
        musicPlayerService.playNext();
    }

    //task to get the downloaded song in offline mode from database
    private void downloadedSongTask() {

        // This runs from onCreate on the main thread, so the Handler belongs to the UI thread and
        // the post below lands there.
        handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Room refuses queries on the main thread by default, so the database is opened,
                // queried by song id and closed inside this worker thread.
                SelromexAppDatabase db = Room.databaseBuilder(context, SelromexAppDatabase.class, "db-selromex").build();
                DownloadsDAO downloadsDAO = db.getDownloadsDAO();
                //retrive the downloaded songs from the database
                List<DownloadsTable> downloadsTables = downloadsDAO.getDownloadBySongId(song.getId());
                db.close();
                //convert to arraylist of songs
                songs = new DatabaseHelper().downlaodsTableToSongs(downloadsTables);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Set Downloaded song through the handler
                        setDownloadedSong();                    }
                });
            }
        };
        new Thread(runnable).start();
    }
    //to set the downloaded song to the views in offline mode
    public void setDownloadedSong(){

        // Only the first stored row is used. With no rows nothing changes and the loading overlay
        // stays until SongTask hides it.
        if(songs.size() > 0){
            // This local shadows the activity's song field, so only the views are updated and the
            // field itself is left alone.
            Song song = songs.get(0);

            Artist artist = new Artist();

            song_name.setText(song.getTitle());
                artist_name.setText(song.getArtist());

            songViewerHeaderCenterSide.setTag(artist);
            Picasso.get()
                    .load("file://"+ song.getCover())
                    .placeholder(R.drawable.bg_red)
                    .error(R.drawable.bg_red)
                    .into(single_song_cover);

            Picasso.get()
                    .load("file://"+ song.getCover())
                    .placeholder(R.drawable.bg_red)
                    .error(R.drawable.bg_red)
                    .into(song_cover_img_view);
            page_loading_progress_bar.setVisibility(View.GONE);
         }

    }

    //a class for loading data in the backgroung while not blocking the user interface
    public static class SongTask extends AsyncTask<String, String, String> {
        JSONParser jsonParser;
        JSONObject songsJSonObj;
        JSONObject related_songsJSonObj;
        /**
         * A private copy that collects the parsed title, url, cover and artist. It is separate
         * from the activity's song.
         */
        Song song = new Song();
        //to make garbage collector easy
        private WeakReference<SongActivity> activityReference;

        // only retain a weak reference to the activity
        public SongTask(SongActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {

            // Only the first url is used. Parsing runs on the background thread, but views are
            // touched only in onPostExecute.
            String url = strings[0];
            jsonParser = new JSONParser();

            try {
                JSONObject dataJSonObj = jsonParser.makeHttpRequest(url,"GET");

                // If the related songs or the request fail, the song object is not read either.
                // Both stay null and are skipped later; the loading bar is hidden and the user told.
                related_songsJSonObj = dataJSonObj.getJSONObject("related_songs");
                songsJSonObj = dataJSonObj.getJSONObject("song");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;

        }
        @Override
        protected void onPostExecute(String result) {
            // get a reference to the activity if it is still there
            SongActivity activity = activityReference.get();
            // Skips all view updates if the activity was collected or is closing while the request
            // ran.
            if (activity == null || activity.isFinishing()) return;

            // setSong must run before setRelatedSongs, because it stores the like, dislike and
            // download counts that setRelatedSongs writes into their views.
            setSong(songsJSonObj,activity);
            setRelatedSongs(related_songsJSonObj,activity);

            activity.page_loading_progress_bar.setVisibility(View.GONE);
            // A failed request or a reply without the song leaves the page empty.
            if(songsJSonObj == null){
                Toast.makeText(activity.getApplicationContext(), "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
        public void setSong(JSONObject songJSonObj, SongActivity activity){
            if(songJSonObj != null){
                try{

                    // The song object is wrapped under key "0". The field is overwritten with that
                    // inner object, so songsJSonObj is non-null when this method returns normally.
                    songsJSonObj = songJSonObj.getJSONObject("0");

                    String songName = "";
                    String songCover="";
                    String songAudioFileUrl = "";

                    // Any missing key throws, and everything after that point in this method is
                    // skipped, including artists, countries and like state.
                    activity.song_number_of_plays.setText(songsJSonObj.getString("songListenCount"));
                    activity.song_description.setText(songsJSonObj.getString("songDescription"));
                    activity.song_genre.setText(songsJSonObj.getString("genreName"));
                    activity.song_released.setText(songsJSonObj.getString("songReleaseYear"));

                    activity.song_like_numberStr = songsJSonObj.getString("songLikeCount");
                    activity.song_dislike_numberStr = songsJSonObj.getString("songDislikeCount");
                    activity.song_download_numberStr = songsJSonObj.getString("songDownloadCount");

                    String songActionType = songsJSonObj.getString("song_like_action_type");

                    //update the song object realted datas
                    songName =  songsJSonObj.getString("songName");
                    songAudioFileUrl = songsJSonObj.getString("songAudioFileUrl");
                    songCover = songsJSonObj.getString("songCover");

                    // When a local download is shown, the local title, cover and artist text are
                    // kept. The url (a shared link carries none), counts, genre, artist tag and
                    // like state still come from the server.
                    activity.song.setUrl(songAudioFileUrl);
                    // When a local download is shown, its title and cover are kept, and the server
                    // cover is loaded into neither image view.
                    if(!activity.downloaded) {
                        //update the song object realted datas
                        activity.song.settTitle(songName);
                        activity.song.setCover(songCover);

                        //apply name to views
                        activity.song_name.setText(songName);
                        Picasso.get()
                                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(songsJSonObj.getString("songCover"), 500)))
                                .placeholder(R.drawable.bg_red)
                                .error(R.drawable.bg_red)
                                .into(activity.single_song_cover);

                        Picasso.get()
                                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(songsJSonObj.getString("songCover"), 500)))
                                .placeholder(R.drawable.bg_red)
                                .error(R.drawable.bg_red)
                                .into(activity.song_cover_img_view);
                    }

                    // The genre view carries its name and code as keyed tags for whatever handles
                    // taps on it.
                    activity.song_genre.setTag(R.id.genre_name,songsJSonObj.getString("genreName"));
                    activity.song_genre.setTag(R.id.genre_code,songsJSonObj.getString("genreCode"));

                    JSONObject songArtistsJsonObj = songsJSonObj.getJSONObject("artists");
                    JSONObject countriesJsonObj = songsJSonObj.getJSONObject("SongCountries");

                    // addArtistToView points activity.songToStream at activity.song, which holds
                    // the server's url by then. If artist parsing fails, songToStream stays null
                    // and onSongDownload starts nothing.
                    addArtistToView(songArtistsJsonObj,activity);
                    addCountryToView(countriesJsonObj,activity);

                    song.settTitle(songName);
                    song.setUrl(songAudioFileUrl);
                    song.setCover(songCover);

                    // The server's action type sets the buttons to their active state with the
                    // tags onSongLike and onSongDisLike expect: "unlike" after a like, "undislike"
                    // after a dislike.
                    if(songActionType.equals("Like")){
                        activity.like_button.setImageResource(R.drawable.ic_like_green_24dp);
                        activity.like_button.setTag("unlike");
                    }else if (songActionType.equals("DisLike")){
                        activity.dislike_button.setImageResource(R.drawable.ic_dislike_green_28dp);
                        activity.dislike_button.setTag("undislike");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("error", ""+e);
                }
            }

        }
        public void addCountryToView(JSONObject countriesJsonObj, SongActivity activity){
            try {
                // Country entries are keyed "0", "1" and so on. With more than one, every name but
                // the last gets ", ", so three countries read "A, ", "B, ", "C". With one or none,
                // key "0" is read directly, and an empty object throws and is only logged.
                if(countriesJsonObj.length() > 1){
                    for(int i = 0; i < countriesJsonObj.length();i++){
                        String countryName = countriesJsonObj.getJSONObject(""+i+"").getString("countryName");
                        String countryCode = countriesJsonObj.getJSONObject(""+i+"").getString("countryCode");

                        if (i != countriesJsonObj.length()-1){
                            countryName = countryName+", ";
                        }
                        View singleCountryTextviewLayout = activity.layoutInflater.inflate(R.layout.song_countries_text_view_layout, null);
                        TextView songCountryTextview = singleCountryTextviewLayout.findViewById(R.id.single_song_country_value);

                        songCountryTextview.setText(countryName);
                        // The stored country name includes any trailing ", " added above.
                        songCountryTextview.setTag(R.id.country_code,countryCode);
                        songCountryTextview.setTag(R.id.country_name,countryName);

                        LinearLayout linearLayout = (LinearLayout) activity.songCountriesLayout;
                        // Views are appended and the container is never cleared, so running this
                        // twice would show every country twice.
                        linearLayout.addView(songCountryTextview);
                    }
                }else{
                    String countryName = countriesJsonObj.getJSONObject("0").getString("countryName");
                    String countryCode = countriesJsonObj.getJSONObject("0").getString("countryCode");

                    View singleCountryTextviewLayout = activity.layoutInflater.inflate(R.layout.song_countries_text_view_layout, null);
                    TextView songCountryTextview = singleCountryTextviewLayout.findViewById(R.id.single_song_country_value);

                    songCountryTextview.setText(countryName);
                    songCountryTextview.setTag(R.id.country_code,countryCode);
                    songCountryTextview.setTag(R.id.country_name,countryName);

                    LinearLayout linearLayout = (LinearLayout) activity.songCountriesLayout;
                    linearLayout.addView(songCountryTextview);

                }
            }catch (Exception e){
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }
        public void addArtistToView(JSONObject artistsJsonObj, SongActivity activity){
            // Stays a placeholder Artist if parsing throws before either branch assigns it.
            Artist songArtist = new Artist();
            try {
                String songArtistText = "";
                // Builds display text from entries keyed "0" onward. For A, B, C: i=0 gives "A ft
                // ", i=1 gives "A ft B, ", and i=2 gives "A ft B, C". Two artists give "A ft B".
                // Only the first entry becomes the Artist object tagged for onArtistPicked.
                if(artistsJsonObj.length() > 1){
                    for(int i = 0; i < artistsJsonObj.length();i++){
                        songArtistText = songArtistText + artistsJsonObj.getJSONObject(""+i+"").getString("artistName");

                        if (i == 0){
                            songArtistText = songArtistText+" ft ";
                            String artistId = artistsJsonObj.getJSONObject(""+i+"").getString("artistId");
                            String artistName = artistsJsonObj.getJSONObject(""+i+"").getString("artistName");
                            String artistCover = artistsJsonObj.getJSONObject(""+i+"").getString("artistCover");
                            String artistDescription = artistsJsonObj.getJSONObject(""+i+"").getString("artistDescription");

                            songArtist = new Artist(artistId,artistName,artistCover,artistDescription);
                        }
                        if(i >= 1){
                            if (i != artistsJsonObj.length()-1){
                                songArtistText = songArtistText+", ";
                            }
                        }
                    }
                }else{
                    songArtistText = artistsJsonObj.getJSONObject("0").getString("artistName");
                    String artistId = artistsJsonObj.getJSONObject("0").getString("artistId");
                    String artistName = artistsJsonObj.getJSONObject("0").getString("artistName");
                    String artistCover = artistsJsonObj.getJSONObject("0").getString("artistCover");
                    String artistDescription = artistsJsonObj.getJSONObject("0").getString("artistDescription");

                    songArtist = new Artist(artistId,artistName,artistCover,artistDescription);

                }

                // With a local download shown, its artist text stays in the view, but the tag and
                // the song object still get the server's artists.
                if(!activity.downloaded){
                    activity.artist_name.setText(songArtistText);
                }
                activity.songViewerHeaderCenterSide.setTag(songArtist);
                activity.song.setArtist(songArtistText);

                this.song.setArtist(songArtistText);
                // songToStream points at the same object as activity.song, which by now holds the
                // server url set in setSong. This assignment is what lets onSongDownload start a
                // download.
                activity.songToStream = activity.song;

            }catch (Exception e){
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }
        public void addClickableArtistToView(JSONObject artistsJsonObj, SongActivity activity){
            try {
                // Same separator rules as addArtistToView, but each artist gets its own TextView
                // tagged with its id and name. For A, B, C that gives "A ft ", "B, " and "C".
                if(artistsJsonObj.length() > 1){
                    for(int i = 0; i < artistsJsonObj.length();i++){
                        String artistName = artistsJsonObj.getJSONObject(""+i+"").getString("artistName");
                        String artistId = artistsJsonObj.getJSONObject(""+i+"").getString("artistId");

                        if (i == 0){
                            artistName = artistName+" ft ";
                        }
                        if(i >= 1){
                            if (i != artistsJsonObj.length()-1){
                                artistName = artistName+", ";
                            }
                        }
                        View singleArtistTextviewLayout = activity.layoutInflater.inflate(R.layout.song_artists_text_view_layout, null);
                        TextView songArtistTextview = singleArtistTextviewLayout.findViewById(R.id.single_song_artist_value);

                        songArtistTextview.setText(artistName);
                        songArtistTextview.setTag(R.id.artist_id,artistId);
                        songArtistTextview.setTag(R.id.artist_name,artistName);

                        LinearLayout linearLayout = (LinearLayout) activity.songArtistsLayout;
                        linearLayout.addView(songArtistTextview);
                    }
                }else{
                    String artistName = artistsJsonObj.getJSONObject("0").getString("artistName");
                    String artistId = artistsJsonObj.getJSONObject("0").getString("artistId");

                    View singleArtistTextviewLayout = activity.layoutInflater.inflate(R.layout.song_artists_text_view_layout, null);
                    TextView songArtistTextview = singleArtistTextviewLayout.findViewById(R.id.single_song_artist_value);

                    songArtistTextview.setText(artistName);
                    songArtistTextview.setTag(R.id.artist_id,artistId);
                    songArtistTextview.setTag(R.id.artist_name,artistName);

                    LinearLayout linearLayout = (LinearLayout) activity.songArtistsLayout;
                    linearLayout.addView(songArtistTextview);
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }
        public void setRelatedSongs(JSONObject related_songsJSonObj, SongActivity activity){
            Utilities utilities = new Utilities();
            ArrayList<Song> songs = new ArrayList<>() ;
            if(related_songsJSonObj != null){
                try{
                    // Related songs are keyed "0" onward. Each one's artists get the same "A ft B,
                    // C" joining used for the main song.
                    for (int i = 0; i < related_songsJSonObj.length(); i++) {
                        //From the JSon format, we retrieve its content
                        String songId = related_songsJSonObj.getJSONObject(""+i+"").getString("songId");

                        String songName = related_songsJSonObj.getJSONObject(""+i+"").getString("songName");
                        String songCover = related_songsJSonObj.getJSONObject(""+i+"").getString("songCover");
                        String songAudioFileUrl = related_songsJSonObj.getJSONObject(""+i+"").getString("songAudioFileUrl");
                        String songFreeDownload = related_songsJSonObj.getJSONObject(""+i+"").getString("songAvailability");

                        JSONObject artistJsonObj = related_songsJSonObj.getJSONObject(""+i+"").getJSONObject("artists");

                        String songArtistText="";
                        if(artistJsonObj.length() > 1){
                            for(int k = 0; k < artistJsonObj.length();k++){
                                songArtistText = songArtistText + artistJsonObj.getJSONObject(""+k+"").getString("artistName");

                                if (k == 0){
                                    songArtistText = songArtistText+" ft ";
                                }
                                if(k >= 1){
                                    if (k != artistJsonObj.length()-1){
                                        songArtistText = songArtistText+", ";
                                    }
                                }
                            }
                        }else{
                            songArtistText = artistJsonObj.getJSONObject("0").getString("artistName");
                        }
                        //convert Sting value to Boolean of freedownload
                        Boolean freedownload = utilities.isFreeDownloadTextToBool(songFreeDownload);
                        // A missing key in any entry throws, so no adapter is set, the counts are
                        // not shown and the play button stays hidden.
                        songs.add(new Song(i,songId,songName,songArtistText,songAudioFileUrl,songCover,freedownload));
                    }

                    //Bind songs to their UI
                    RelatedSongsGridViewAdapter relatedSongsGridViewAdapter = new RelatedSongsGridViewAdapter(activity.context,songs);
                    activity.related_songs_grid_view.setAdapter(relatedSongsGridViewAdapter);

                    // These strings were stored by setSong. They stay empty when the song object
                    // failed to parse.
                    activity.song_like_number.setText(activity.song_like_numberStr);
                    activity.song_dislike_number.setText(activity.song_dislike_numberStr);
                    activity.song_download_number.setText(activity.song_download_numberStr);

                    // This is where a shared-link page regains its play button. That happens only
                    // after the related songs are parsed, by which point the song url has been
                    // set.
                    activity.song_play_button.setVisibility(View.VISIBLE);

                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("error", ""+e);
                }
            }
        }
    }

    // a class to get downloaded songs from database
    public static class DownloadedSongTask extends AsyncTask<String, String, String> {
        ArrayList<Song> songs;
        //to make garbage collector easy
        private WeakReference<SongActivity> activityReference;

        // only retain a weak reference to the activity
        public DownloadedSongTask(SongActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {
            SongActivity activity = activityReference.get();
            // The activity is read from the weak reference on the background thread. If it is gone
            // or finishing, the lookup is skipped and songs stays null.
            if (activity == null || activity.isFinishing()) return null;

            // Same Room lookup as downloadedSongTask. The database is opened and closed per run,
            // off the main thread.
            SelromexAppDatabase db = Room.databaseBuilder(activity.context, SelromexAppDatabase.class, "db-selromex").build();
            DownloadsDAO downloadsDAO = db.getDownloadsDAO();
            //retrive the downloaded songs from the database
            List<DownloadsTable> downloadsTables = downloadsDAO.getDownloadBySongId(activity.song.getId());
            db.close();
            //convert to arraylist of songs
            songs = new DatabaseHelper().downlaodsTableToSongs(downloadsTables);

            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // get a reference to the activity if it is still there
            SongActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            setSong(activity);
        }

        public void setSong(SongActivity activity){
            // Unlike setDownloadedSong, this replaces the activity's song field with the stored
            // copy, so later actions use the local title, cover path and artist.
            if(songs.size() > 0){
                Song song = songs.get(0);

                Artist artist = new Artist();

                activity.song = song;
                activity.song_name.setText(song.getTitle());
                activity.artist_name.setText(song.getArtist());

                activity.songViewerHeaderCenterSide.setTag(artist);
                Picasso.get()
                        .load("file://"+ song.getCover())
                        .placeholder(R.drawable.bg_red)
                        .error(R.drawable.bg_red)
                        .into(activity.single_song_cover);

                Picasso.get()
                        .load("file://"+ song.getCover())
                        .placeholder(R.drawable.bg_red)
                        .error(R.drawable.bg_red)
                        .into(activity.song_cover_img_view);

                // The overlay is hidden only when a stored row was found. Otherwise it waits for
                // SongTask.
                activity.page_loading_progress_bar.setVisibility(View.GONE);
            }

        }
    }

}
