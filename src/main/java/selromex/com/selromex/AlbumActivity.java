/*
 * Shows one album page. The album comes either as a parcel passed by another screen or as an id
 * taken from an opened link, and the header is filled from it. A background AlbumTask then loads
 * the details and song list from the web API, and when a local copy exists, a worker thread loads
 * the album and songs from the Room database. A MusicPlayerService bound in onStart plays or
 * queues the songs, and a runnable that re-posts itself every 100 ms keeps the footer player in
 * step while the page is resumed. View tags carry state between clicks: the album play button's
 * "play", "pause" or "resume", the download button's "download" or "downloaded", and the Song,
 * list index and Artist that the click handlers read back. Downloads, likes and play reports go
 * out through separate tasks, gated by the login flag in SharedPreferences, connectivity, and the
 * premium or free-download flags.
 */
package selromex.com.selromex;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.AlbumDownloadSongsDAO;
import selromex.com.selromex.Database.AlbumDownloadSongsTable;
import selromex.com.selromex.Database.AlbumDownloadsDAO;
import selromex.com.selromex.Database.AlbumDownloadsTable;
import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadAlbumTask;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.LikeAlbumTask;
import selromex.com.selromex.Task.RemoveUserDownloadedAlbumTask;
import selromex.com.selromex.Task.UpdateAlbumPlayTask;
import selromex.com.selromex.ViewAdapter.AlbumSongsListViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.ImageLoader;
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

import org.json.JSONObject;

/**
 * Holds the view references and the album state shared with the two static nested tasks, which
 * reach this activity only through a WeakReference and write straight into its package-private
 * fields.
 */
public class AlbumActivity extends AppCompatActivity {

    TextView album_name,artist_name,album_genre_textView,album_country_textView,album_released,album_description,song_like_number,song_dislike_number,
            song_download_number,album_song_count,footer_player_song_name,footer_player_song_artists,album_number_of_plays;
    ListView album_songs_list_view;
    ImageView album_cover,footer_player_song_cover,album_cover_img_view;
    RelativeLayout page_loading_progress_bar;
    LinearLayout album_more_info_section,album_description_section,albumViewerHeaderCenterSide,footer_player_layout;
    ImageButton album_more_info_button,album_play_button,album_favorite_button,footer_player_play_pause_btn,download_button;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AVLoadingIndicatorView album_buffering_indicator,bufferingIndicator;

    AlbumSongsListViewAdapter albumSongsListViewAdapter;

    /**
     * The album being shown. It is set from the intent before any lookup by id, replaced by the
     * stored copy in setDownloadedAlbum, and patched with server values by AlbumTask.setAlbum.
     */
    public Album album;
    public boolean isPlaying = false;
    /**
     * True while the more-info and description sections are collapsed: onShowMore expands them
     * when this is true and collapses them when it is false, then flips it.
     */
    boolean moreInfoOpen = true;
    /**
     * The list the player receives and the list view shows. It is replaced whole by whichever
     * source loads it, server or database, so handlers read it at click time instead of keeping
     * their own copy.
     */
    ArrayList<Song> albumSongs = new ArrayList<Song>();
    String song_like_numberStr = "",song_dislike_numberStr = "",song_download_numberStr = "";
    /**
     * Created inside downloadedAlbumTask on the main thread, so runnables posted to it from the
     * worker thread run on the UI thread.
     */
    Handler handler;
    /**
     * Created during activity construction on the main thread, so the footer refresh loop it
     * drives runs on the UI thread.
     */
    private Handler timerHandler = new Handler();
    Context context;
    LayoutInflater layoutInflater;
    String webAlbumUrl = "";
    String songShareUrl = "";
    Connectivity connectivity = new Connectivity();
    /**
     * Stays empty when no user id is stored; it is still put into the album request URL as is.
     */
    String userId = "";
    Boolean isUserLoggedin;
    /**
     * True when the page was opened by a VIEW link. This skips reading the parcel and changes what
     * the Up button does.
     */
    boolean incomingLinkIntent = false;
    boolean fromSharedLink = false;
    /**
     * Once true, AlbumTask stops replacing the name, cover and song list, so the stored offline
     * copy stays on screen.
     */
    Boolean downloaded = false;
    Utilities utilities = new Utilities();
    /**
     * Filled from the database on the worker thread; setDownloadedAlbum uses only the first entry.
     */
    ArrayList<Album> albums;

    /**
     * Both hold server data for DownloadAlbumTask, even for an album already stored. They stay
     * empty until AlbumTask's response has been parsed.
     */
    ArrayList<Song> songsToStream = new ArrayList<Song>();
    Album albumToStream = new  Album();

    private MusicPlayerService musicPlayerService;
    private Intent playIntent;
    private boolean musicPlayerServiceBinderFlag = false;

    //connect to the service
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection(){

        // Runs on the main thread once the bind from onStart completes. The button refresh here
        // covers the case where onResume ran before the binding existed and so found no service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder) service;
            musicPlayerService = binder.getService();
            musicPlayerServiceBinderFlag=true;
            //after binder set to true we need to update the play pause button
            updateSongPlayPauseButton();
        }

        // Called when the service connection is lost unexpectedly, not on unbindService. Clearing
        // the reference makes the methods that check for null skip their work.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };

    /**
     * Polls the service instead of listening to it. Each run redraws the cover and text if the
     * current song differs from the one last drawn, then sets the play, stop or buffering state.
     * It re-posts itself 100 ms later until onPause removes it.
     */
    private Runnable updateFooterPLayerUIRunnable = new Runnable() {
        // Id of the song last drawn; it is compared with the current song's id before the cover
        // and text are reloaded.
        String currentSongId = "";
        @Override
        public void run() {
            // Nothing is drawn until the service is bound and has a queue. The re-post at the end
            // still runs, so the loop keeps checking.
            if(musicPlayerService != null && musicPlayerService.getSongList().size()>0 ) {
                Song currentPlayingSong = musicPlayerService.getCurrentPlayingSong();
                if (currentPlayingSong.getId() != currentSongId) {
                    currentSongId = currentPlayingSong.getId();
                    Picasso.get()
                            .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(currentPlayingSong.getCover(), 500)))
                            .placeholder(R.drawable.bg_gray)
                            .error(R.drawable.bg_gray)
                            .into(footer_player_song_cover);
                    footer_player_song_name.setText(currentPlayingSong.getTitle());
                    footer_player_song_artists.setText(currentPlayingSong.getArtist());
                }

                // Preparing or buffering hides the button and shows the spinner. Otherwise the
                // button shows stop while playing and play in every other state.
                if((musicPlayerService.isPreparing() || musicPlayerService.isBuffering())==true) {
                    footer_player_play_pause_btn.setVisibility(View.GONE);
                    bufferingIndicator.setVisibility(View.VISIBLE);
                } else {
                    if(musicPlayerService.isPlaying() & !musicPlayerService.isBuffering()) {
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
            //After a certain duration it will be called again
            timerHandler.postDelayed(this, 100);
        }
    };

    //OnCreate Method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the layout is
        // inflated with it.
        setTheme(R.style.AppTheme); // set back to normal theme here
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        context = this;
        // onShare appends a song id to this. For example, id 42 gives the song page URL followed
        // by "?id=42".
        songShareUrl = getResources().getString(R.string.song_page_url) + "?id=";

        Toolbar actionBar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        collapsingToolbarLayout = findViewById(R.id.htab_collapse_toolbar);
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        album_more_info_section = findViewById(R.id.album_more_info_section);
        album_description_section = findViewById(R.id.album_description_section);
        album_more_info_button = findViewById(R.id.album_more_info_button);
        album_genre_textView = findViewById(R.id.album_genre_textView);
        album_country_textView = findViewById(R.id.album_country_textView);
        album_song_count = findViewById(R.id.album_song_count);
        album_songs_list_view = findViewById(R.id.album_songs_list_view);
        artist_name = findViewById(R.id.artist_name);
        //footer player
        album_buffering_indicator = findViewById(R.id.album_buffering_indicator);
        // This is looked up before handlingOpenLinkInAppIntent runs, because that method hides the
        // button for link openings.
        album_play_button = findViewById(R.id.album_play_button);
        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator = findViewById(R.id.buffering_indicator);
        footer_player_layout = findViewById(R.id.footer_player_layout);
        //end footer player

        layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        album_cover_img_view = findViewById(R.id.album_cover_img_view);
        album_favorite_button =findViewById(R.id.album_favorite_button);
        albumViewerHeaderCenterSide = findViewById(R.id.albumViewerHeaderCenterSide);
        album_name = findViewById(R.id.album_name);
        album_cover = findViewById(R.id.album_cover);
        album_released = findViewById(R.id.album_released);
        album_description = findViewById(R.id.album_description);
        song_like_number = findViewById(R.id.number_of_likes);
        song_dislike_number = findViewById(R.id.number_of_dislikes);
        song_download_number = findViewById(R.id.number_of_download);
        download_button = findViewById(R.id.download_button);

        //Check to confirm we're not entering page from external link
        incomingLinkIntent =  handlingOpenLinkInAppIntent(this.getIntent());
        // Without a link, the album arrives as the "album" parcel inside the "mainActivityBundle"
        // extra. A link carries only the id, so the header stays blank until AlbumTask fills it.
        if(incomingLinkIntent == false) {
            Bundle albumViaMainActivityBudle = getIntent().getBundleExtra("mainActivityBundle");
            this.album = albumViaMainActivityBudle.getParcelable("album");
            setAlbum();
        }
        //END Check

        //check to confirm album is downloaded
        Download newDownload = new Download();
        // This has to run after album is set, because the lookup is by id. The stored copy then
        // loads on a worker thread while the server request below still goes out. The "downloaded"
        // tag makes the next tap in onAlbumDownload remove the download.
        if(newDownload.isAlbumDownloaded(album.getId())){
            downloadedAlbumTask();
            download_button.setImageResource(R.drawable.ic_download_green_32);
            download_button.setTag("downloaded");
            downloaded = true;
        }
        //END check

        webAlbumUrl = getResources().getString(R.string.album_page_url) + "?id=" + album.getId();//define web url to be shared in share option

        //Extra codes to make sure toolbar title is shown when collapsingtoolbar is closed.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = true;// Initializing visibility to true
            int scrollRange = -1;// Initializing scrollRange

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();// Read the total scroll range once
                }
                // verticalOffset runs from 0 when expanded to minus the total range when
                // collapsed. With a range of 600, an offset of -500 leaves 100, which is below
                // 120, so the album name shows. At -400 the title is blanked once, and isShow
                // stops it being blanked again on every scroll step.
                if ((scrollRange + verticalOffset) < 120) {
                    // Setting the title to visible if toolbar is completely collapsed
                    collapsingToolbarLayout.setTitle(album.getAlbumName());
                    isShow = true;
                } else if(isShow) {
                    // Setting white space as title text to show blank toolbar if parallax is partially scrolled
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });

        //retrieve user data stored locally
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
        // Empty id and false login are the defaults when nothing has been stored.
        userId = prefs.getString("userId", "");
        isUserLoggedin = prefs.getBoolean("isUserLoggedin",false);

        //set url for rest api call
        String getAlbumFunctionName = "get";
        String getAlbumActionType = "album";

        // Builds, for example, base?method=get&action=album&userId=7&id=12. With no connection no
        // request is made, and for an album not stored locally nothing else hides the loading
        // overlay.
        String jsonurl = getResources().getString(R.string.android_base_Api_Url) + "?method=" + getAlbumFunctionName + "&action=" + getAlbumActionType+ "&userId=" + userId + "&id=" + album.getId();
        if (connectivity.checkForInternetConnection(getApplicationContext())) {
            new AlbumTask(this).execute(jsonurl);
        }


        String adUnitId = getResources().getString(R.string.albumNativeAdUnitId);
        User user = new User();
        //ads
        if(user.isUserPremium() == false) {
            AdLoader adLoader1 = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().build();
                            TemplateView template = findViewById(R.id.albumUnderDescriptionAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build();

            adLoader1.loadAd(new AdRequest.Builder().build());

            AdLoader adLoader3 = new AdLoader.Builder(this, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().build();
                            TemplateView template = findViewById(R.id.albumBottomAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build();

            adLoader3.loadAd(new AdRequest.Builder().build());
        }
        //ads
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playIntent doubles as a once-only guard, so coming back to the page does not bind again.
        // The service is both bound and started so it can outlive the unbind in onDestroy. From
        // Android 8.0 on, a service started this way must go through startForegroundService.
        if(playIntent==null){
            //bindService connects Activity to a Service, returns true if successful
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
    public void onResume(){//restart footer player UI updates
        // Restarts the poll loop that onPause removed, and redraws the album button in case
        // playback changed while the page was hidden.
        super.onResume();
        this.updateFooterPlayerUI();
        updateSongPlayPauseButton();
    }

    @Override
    public void onPause(){//stop footer player UI updates
        super.onPause();
        timerHandler.removeCallbacks(this.updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    //unbind the service when activity is destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(musicPlayerServiceConnection!=null){
            unbindService(musicPlayerServiceConnection);
        }
        // The service is stopped only when nothing is playing, so a song in progress keeps going
        // after the page closes.
        if(musicPlayerService!=null && musicPlayerService.isPlaying()==false) {
            stopService(playIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // A link opening has no app screen beneath it, so Up starts MainActivity in a
                // fresh task instead of just finishing.
                if(incomingLinkIntent == true) {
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

    /**
     * Returns true only for a VIEW intent that carries data. The album then becomes a placeholder
     * holding just the "id" query parameter, which is null if the link has none. The play button
     * stays hidden until AlbumTask's songs arrive.
     */
    private Boolean handlingOpenLinkInAppIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        if(Intent.ACTION_VIEW.equals(action)) {
            if(data != null) {
                String albumId = data.getQueryParameter("id");

                album = new Album(0,albumId,"","","",false);
                fromSharedLink = true;
                album_play_button.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }

    //set the picked album
    public void setAlbum(){
        // Fills the header from the parcelled album. The artist tag starts as a bare Artist, and
        // AlbumTask.setAlbum later replaces it with one built from the server's artistId, which
        // onArtistPicked needs.
        Artist pickedArtist = new Artist();

        albumViewerHeaderCenterSide.setTag(pickedArtist);

        album_name.setText(album.getAlbumName());
        artist_name.setText(album.getArtistName());
        // An empty cover skips both loads. Otherwise the same 500-pixel square URL feeds both
        // image views.
        if(!album.getCover().isEmpty()) {
            Picasso.get()
                    .load(new ImageURLParser().setSquareImageSize(album.getCover(), 500))
                    .placeholder(R.drawable.bg_red)
                    .error(R.drawable.bg_red)
                    .into(album_cover);
            Picasso.get()
                    .load(new ImageURLParser().setSquareImageSize(album.getCover(), 500))
                    .placeholder(R.drawable.bg_red)
                    .error(R.drawable.bg_red)
                    .into(album_cover_img_view);
        }
    }

    //download song
    public void onSongDownload(View view) {
        //the song comes from the list row's tag
        Song selectedSong = (Song) view.getTag(R.id.song);

        // Checks run in this order: login, connectivity, then the song's free-download flag or
        // premium. A tap while offline does nothing, and a song that is not free for a non-premium
        // user opens the premium dialog instead.
        if(isUserLoggedin){
            if (connectivity.checkForInternetConnection(context)) {
                if (songsToStream != null) {
                    if (selectedSong.getDownloadFlag() == true || new User().isUserPremium() == true){
                        new DownloadSongTask(this,selectedSong).execute(selectedSong.getUrl());

                        SharedPreferences sharedPrefer = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
                        Boolean isFirstTimeDownload = sharedPrefer.getBoolean("isFirstTimeDownload",true);
                        // The preference defaults to true, so the first-download dialog shows on
                        // the first download started from either this method or onAlbumDownload.
                        // After false is saved it never shows again.
                        if(isFirstTimeDownload){
                            DialogFragment downloadDialog = new FirstDownloadDialogFragment();
                            downloadDialog.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("isFirstTimeDownload",false);
                            editor.apply();
                        }
                    } else {
                        FragmentManager fm = getSupportFragmentManager();
                        DialogFragment getPremiumDialogFragment = FragmentGetPremiumDialog.newInstance();
                        getPremiumDialogFragment.show(fm,"FragmentGetPremiumDialog");
                    }
                }
            }
        } else {
            DialogFragment notLoggedInDialog = new NotLoggedInDialogFragment();
            notLoggedInDialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    //download album
    public void onAlbumDownload(View view) {
        if(isUserLoggedin){

            // The tag holds the state. "download" starts a download and flips to "downloaded",
            // "downloaded" removes the local copy and flips back, and any other tag does nothing.
            String status = (String) view.getTag();
            if(status.equalsIgnoreCase("download")){
                if (connectivity.checkForInternetConnection(getApplicationContext())) {
                    if (songsToStream != null && albumToStream != null) {
                        // Album download is gated by the album's download flag or premium. The
                        // button turns green and downloaded becomes true as soon as the task is
                        // started, not when it finishes.
                        if (album.getDownloadFlag() == true || new User().isUserPremium() == true){
                            new DownloadAlbumTask(this,albumToStream,songsToStream).execute();
                            download_button.setImageResource(R.drawable.ic_download_green_32);
                            download_button.setTag("downloaded");
                            downloaded = true;
                            SharedPreferences sharedPrefer = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
                            Boolean isFirstTimeDownload = sharedPrefer.getBoolean("isFirstTimeDownload",true);
                            if(isFirstTimeDownload){
                                DialogFragment downloadDialog = new FirstDownloadDialogFragment();
                                downloadDialog.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isFirstTimeDownload",false);
                                editor.apply();
                            }
                        } else {
                            FragmentManager fm = getSupportFragmentManager();
                            DialogFragment getPremiumDialogFragment = FragmentGetPremiumDialog.newInstance();
                            getPremiumDialogFragment.show(fm,"FragmentGetPremiumDialog");
                        }

                    }
                }
            } else if(status.equalsIgnoreCase("downloaded")){
                download_button.setImageResource(R.drawable.ic_download_828384_32dp);
                download_button.setTag("download");

                // The removal gets albumSongs, which for a stored album holds the songs converted
                // from the database rows in downloadedAlbumTask.
                new RemoveUserDownloadedAlbumTask(album,albumSongs).execute(new String[0]);
            }
        } else {
            DialogFragment notLoggedInDialog = new NotLoggedInDialogFragment();
            notLoggedInDialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    //go to artist page when the artist name is picked
    public void onArtistPicked(View view){


        // The tag is set by setAlbum, setDownloadedAlbum or AlbumTask.setAlbum. Taps are ignored
        // while the tag's artist id is null.
        Artist chosenArtist = (Artist) view.getTag();

        if(chosenArtist.getId() != null) {

            Bundle artistBundle = new Bundle();
            artistBundle.putParcelable("artist", chosenArtist);
            //launch new activity
            Intent viewArtistIntent = new Intent(this, ArtistActivity.class);
            viewArtistIntent.putExtra("mainActivityBundle", artistBundle);
            startActivity(viewArtistIntent);
        }
    }

    public void onAlbumFavorite(View view) {
        // The icon and toast switch at once, before any request. When offline the switch still
        // happens but the server is not told. The add branch needs the tag to be exactly "Like",
        // so the "unlike" tag set by AlbumTask leads into the removal branch.
        String favoriteButtonTag = view.getTag().toString();

        if(isUserLoggedin) {

            //check if album has been favorited and switch state
            if (favoriteButtonTag.equals("Like")) {
                //switch to solid favorite icon
                album_favorite_button.setImageResource(R.drawable.ic_favorite_green_30dp);
                //set tag to signify album has been set as favorite
                view.setTag("UnLike");

                Context context = getApplicationContext();
                CharSequence text = "Album added to library";
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            } else {
                //switch to hollow favorite icon
                album_favorite_button.setImageResource(R.drawable.ic_favorite_828384_30dp);
                //set tag to signify album has been favorite has been reversed
                view.setTag("Like");
                //let user know favorite action has ended
                Context context = getApplicationContext();
                CharSequence text = "Album removed from library";
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

            }
            // The same LikeAlbumTask, with user id and album id, is sent for both adding and
            // removing.
            if (connectivity.checkForInternetConnection(getApplicationContext())) {
                //like album
                new LikeAlbumTask(userId, album.getId()).execute(getResources().getString(R.string.web_ajax_api_url));
            }
        } else {
            DialogFragment notLoggedInDialog = new NotLoggedInDialogFragment();
            notLoggedInDialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    //Pop up menu for album action
    public void onAlbumPopUp(View view){
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(this, view);
        //Inflating the Popup using xml file
        popup.getMenuInflater()
                .inflate(R.menu.album_popup_menu, popup.getMenu());

        // Showing before attaching the listener works because the listener is read only when an
        // item is tapped.
        popup.show();

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.add_to_queue:
                        onAlbumAddToQueue(view);
                        break;
                }
                return true;
            }
        });
    }

    //Pop up for song action
    public void onAlbumSongPopUp(View view){
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(this, view);
        //Inflating the Popup using xml file
        popup.getMenuInflater()
                .inflate(R.menu.simple_songs_popup_menu, popup.getMenu());

        popup.show();

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Every action is given the popup's anchor view, and each handler reads the Song back
            // from that view's R.id.song tag.
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.song_details:
                        onSongPicked(view);
                        break;
                    case R.id.add_to_queue:
                        onSongAddToQueue(view);
                        break;
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(view);
                        break;
                    case R.id.download:
                        onSongDownload(view);
                        break;
                    case R.id.share:
                        onShare(view);
                        break;
                }
                return true;
            }
        });
    }

    //action to add songs to playlist
    public void onSongAddToPlaylist(View view){

        // The song goes to the dialog as its "song" argument. This dialog is shown through the
        // platform fragment manager, reached by casting context, unlike the support manager used
        // for the other dialogs here.
        Song selectedSong = (Song) view.getTag(R.id.song);
        if(isUserLoggedin) {

            //launch dialog to select playlist
            SelectPlaylistDialogFragment dialog = new SelectPlaylistDialogFragment().newInstance();

            Bundle selectedSongBundle = new Bundle();
            selectedSongBundle.putParcelable("song",selectedSong);

            dialog.setArguments(selectedSongBundle);
            dialog.show(((Activity) context).getFragmentManager(), "add_to_playlist_dialog");
        } else {
            DialogFragment notLoggedInDialog = new NotLoggedInDialogFragment();
            notLoggedInDialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    //action to add songs to music player queue
    public void onSongAddToQueue(View view) {
        Song selectedSong = (Song) view.getTag(R.id.song);
        // Needs a bound service, because musicPlayerService is null before onServiceConnected
        // runs.
        musicPlayerService.addSongToQueue(selectedSong);

        Context context = getApplicationContext();
        CharSequence text = "Song added to Queue";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public void onSongPicked(View view) {
        //open the details page of the tapped song
        Song chosenSong = (Song) view.getTag(R.id.song);
        Bundle songBundle = new Bundle();
        songBundle.putParcelable("song",chosenSong);

        Intent intent = new Intent(this, SongActivity.class);
        intent.putExtra("mainActivityBundle",songBundle);
        startActivity(intent);
    }

    public void onAlbumAddToQueue(View view) {
        // An empty list, as before any songs have loaded, adds nothing and shows no toast.
        if(albumSongs.size() > 0) {
            musicPlayerService.addPlaylistToQueue(albumSongs);

            Context context = getApplicationContext();
            CharSequence text = "Album added to Queue";
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    public void onAlbumShare(View view) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // webAlbumUrl was built in onCreate from the album id known at that point.
        shareIntent.putExtra(Intent.EXTRA_TEXT, webAlbumUrl);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent , "Share via"));
    }

    public void onShare(View view) {
        Song selectedSong = (Song) view.getTag(R.id.song);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, songShareUrl + selectedSong.getId());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent , "Share via"));
    }

    private boolean isAlbumSong(Song song){
        // Matches by id string, so a queued song counts as part of this album even when it is a
        // different object from the one in albumSongs.
        for (Song albumSong : albumSongs) if (albumSong.getId().equals(song.getId())) return true;
        return false;
    }

    //switch the play pause button depending on playing state
    public void updateSongPlayPauseButton(){
        // Nothing changes until the service is bound and has a current song. A current song from
        // this album sets "pause" or "resume" from the play state. A song from elsewhere resets
        // the tag to "play", so the next tap starts this album from its first track.
        if(musicPlayerService != null ) {
            Song currentPlayingSong = musicPlayerService.getCurrentPlayingSong();
            if(currentPlayingSong != null) {
                if(isAlbumSong(currentPlayingSong)){
                    //check if the last click was to play song or not
                    if (musicPlayerService.isPlaying()) {
                        album_play_button.setTag("pause");
                        album_play_button.setImageResource(R.drawable.ic_pause_white_48dp);
                    } else {
                        album_play_button.setTag("resume");
                        album_play_button.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    }
                } else {
                    album_play_button.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    album_play_button.setTag("play");
                }
            }
        }
    }

    //Play the album songs. Function called by on click in cardview who's ID is set to album_play_button
    public void onAlbumPlayPause(View view) {
        // The tag chooses the action. "play" starts albumSongs from index 0, "pause" pauses, and
        // any other tag, normally "resume", continues the current song. Each branch leaves the tag
        // that the next tap needs.
        String songPlayPauseButtonTag = view.getTag().toString();
        if(albumSongs.size() > 0) {
            //Run this code if the song play pause button has been clicked
            //check if the last click was to play song or not

            if (songPlayPauseButtonTag.equals("play")) {
                musicPlayerService.playPlaylist(albumSongs, 0);

                album_play_button.setImageResource(R.drawable.ic_pause_white_48dp);
                view.setTag("pause");

                Context context = getApplicationContext();
                CharSequence text = "Now playing all songs in this album";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                //let the app know album has been played
                if (connectivity.checkForInternetConnection(getApplicationContext())) {
                    new UpdateAlbumPlayTask(userId, album.getId()).execute(getResources().getString(R.string.web_ajax_api_url));
                }
            } else if (songPlayPauseButtonTag.equals("pause")) {
                musicPlayerService.pausePlayer(true);
                //switch button view to play image
                album_play_button.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                //flag us as no longer playing
                view.setTag("resume");
            } else {

                musicPlayerService.startPlayer();

                //switch button view to pause image
                album_play_button.setImageResource(R.drawable.ic_pause_white_48dp);
                //flag us as now playing
                view.setTag("pause");
            }
        }
    }

    //Play the selected song from the album song list
    public void onSongPlay(View view) {
        // The R.id.playlist_index tag is unboxed to an int and used as a position in albumSongs.
        // It must therefore hold an Integer that matches the order of the list the adapter shows.
        int chosenSongPlaylistIndex = ((int) view.getTag(R.id.playlist_index));

        //play the tapped song
        musicPlayerService.playPlaylist(albumSongs, chosenSongPlaylistIndex);
    }

    //function runs when more info button is clicked
     public void onShowMore(View view) {
        if(moreInfoOpen) {
            //show more info about the album
            album_more_info_section.setVisibility(view.VISIBLE);
            album_description_section.setVisibility(view.VISIBLE);
            album_more_info_button.setImageResource(R.drawable.ic_arrow_up_white_5pad_24dp);
            moreInfoOpen = false;
        }
        else {
            //show less info about the album
            album_more_info_section.setVisibility(view.GONE);
            album_description_section.setVisibility(view.GONE);
            album_more_info_button.setImageResource(R.drawable.ic_arrow_down_white_5pad_24dp);
            moreInfoOpen = true;
        }
    }

    public void onNowPlaying(View view){
        // Opens NowPlayingActivity with the current song only when the queue is not empty. The
        // service is read without a null check, so it must already be bound.
        if(musicPlayerService.getSongList().size() > 0) {
            Song currentPlayingSong = musicPlayerService.getCurrentPlayingSong();

            Bundle songBundle = new Bundle();
            songBundle.putParcelable("song", currentPlayingSong);

            Intent intent = new Intent(this, NowPlayingActivity.class);
            intent.putExtra("mainActivityBundle", songBundle);
            startActivity(intent);
        }
    }

    /**
     * The first refresh comes 100 ms later, and after that the runnable re-posts itself. Each call
     * starts another loop on the same runnable, so calls must be paired with the removeCallbacks
     * in onPause.
     */
    public void updateFooterPlayerUI() {
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);

    }

    public void onFooterPlayerPlayPause(View view){
        //check playing state
        if(musicPlayerService.getSongList().size() > 0) {
            if (musicPlayerService.isPlaying() == false) {
                //set preparing to true to know we are waiting for a song
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    public void onFooterPlayerPlayPrev(View view){
        // The skip buttons call the service directly, so they need it to be bound.
        musicPlayerService.playPrevious();
    }

    public void onFooterPlayerPlayNext(View view){
        musicPlayerService.playNext();
    }

    /**
     * Room queries are kept off the main thread, so the read runs on a new thread and the result
     * comes back through a Handler made here on the main thread. The database is opened and closed
     * on each call.
     */
    private void downloadedAlbumTask() {
        handler = new Handler();
        Runnable updateUI = new Runnable(){
            public void run(){

               // Initialize local database
                SelromexAppDatabase selromexAppDatabase = Room.databaseBuilder(getApplicationContext(),
                        SelromexAppDatabase.class, "db-selromex").build();

                //Load album download DAO objects
                AlbumDownloadsDAO albumDownloadsDAO  = selromexAppDatabase.getAlbumDownloadsDAO();
                AlbumDownloadSongsDAO albumDownloadSongsDAO = selromexAppDatabase.getAlbumDownloadSongsDAO();

                //get the downloaded album and its songs using the album DAOs
                List<AlbumDownloadSongsTable> allSongsInAlbum = albumDownloadSongsDAO.getSongsByAlbumId(album.getId());
                // Both lookups are keyed by the current album id, so this must run after album is
                // set in onCreate.
                List<AlbumDownloadsTable> allAlbumDownloaded = albumDownloadsDAO.getDownloadByAlbumId(album.getId());
                //close database after use
                selromexAppDatabase.close();

                DatabaseHelper databaseHelper = new DatabaseHelper();
                //convert table rows to songs and albums
                albumSongs = databaseHelper.albumDownloadSongsTableToSongs(allSongsInAlbum);
                albums = databaseHelper.albumDownloadsTableToAlbums(allAlbumDownloaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setDownloadedAlbum();
                    }
                });
            }
        };
        new Thread(updateUI).start();
    }

    public void setDownloadedAlbum() {

        if(albums.size() > 0) {
            album = albums.get(0);
            Artist pickedArtist = new Artist();

            album_name.setText(album.getAlbumName());
            artist_name.setText(album.getArtistName());
            albumViewerHeaderCenterSide.setTag(pickedArtist);

            album_song_count.setText(utilities.playlistSongCountText(albumSongs.size()));
            Picasso.get()
                    .load("file://"+album.getCover())
                    .placeholder(R.drawable.bg_red)
                    .error(R.drawable.bg_red)
                    .into(album_cover);
            Picasso.get()
                    .load("file://"+album.getCover())
                    .placeholder(R.drawable.bg_red)
                    .error(R.drawable.bg_red)
                    .into(album_cover_img_view);

            // setting list view adapter for the Album songs
            albumSongsListViewAdapter = new AlbumSongsListViewAdapter(context ,albumSongs);
            albumSongsListViewAdapter.setOffline(true);
            album_songs_list_view.setAdapter(albumSongsListViewAdapter);

            page_loading_progress_bar.setVisibility(View.GONE);
        }
    }

    /**
     * Performs the same database load as downloadedAlbumTask, but as an AsyncTask: the read runs
     * in doInBackground, and setAlbum runs on the UI thread from onPostExecute and writes the
     * results into the activity. Being static and holding only a WeakReference, it does not keep a
     * closed activity in memory.
     */
    public static class DownloadedAlbumTask extends AsyncTask<String, String, String> {

        private WeakReference<AlbumActivity> activityReference;
        ArrayList<Song> albumSongs;
        ArrayList<Album> albums;


        // only retain a weak reference to the activity
        public DownloadedAlbumTask(AlbumActivity context) {
            this.activityReference = new WeakReference<AlbumActivity>(context);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {

            AlbumActivity activity = activityReference.get();
            // Stops early if the activity is gone, because its context and album id are needed for
            // the query.
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            // Initialize local database
            SelromexAppDatabase selromexAppDatabase = Room.databaseBuilder(activity.context,
                    SelromexAppDatabase.class, "db-selromex").build();

            //Load album download DAO objects
            AlbumDownloadsDAO albumDownloadsDAO  = selromexAppDatabase.getAlbumDownloadsDAO();
            AlbumDownloadSongsDAO albumDownloadSongsDAO = selromexAppDatabase.getAlbumDownloadSongsDAO();

            //get the downloaded album and its songs using the album DAOs
            List<AlbumDownloadSongsTable> allSongsInAlbum = albumDownloadSongsDAO.getSongsByAlbumId(activity.album.getId());
            List<AlbumDownloadsTable> allAlbumDownloaded = albumDownloadsDAO.getDownloadByAlbumId(activity.album.getId());
            //close database after use
            selromexAppDatabase.close();

            DatabaseHelper databaseHelper = new DatabaseHelper();
            //convert table rows to songs and albums
            albumSongs = databaseHelper.albumDownloadSongsTableToSongs(allSongsInAlbum);
            albums = databaseHelper.albumDownloadsTableToAlbums(allAlbumDownloaded);

            return null;
        }

        protected void onPostExecute(String result) {
            AlbumActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Load Data
            setAlbum(activity);
        }

        /**
         * Only the first album row is used; with no rows the activity is left as it was.
         */
        public void setAlbum(AlbumActivity activity) {

            if(albums.size() > 0) {
                Album album = albums.get(0);
                Artist pickedArtist = new Artist();

                // Replaces both the album and the list, so later play, queue and removal clicks
                // use the stored copies.
                activity.album = album;
                activity.albumSongs = albumSongs;

                activity.album_name.setText(album.getAlbumName());
                activity.artist_name.setText(album.getArtistName());
                activity.albumViewerHeaderCenterSide.setTag(pickedArtist);

                Picasso.get()
                        .load("file://"+album.getCover())
                        .placeholder(R.drawable.bg_red)
                        .error(R.drawable.bg_red)
                        .into(activity.album_cover);
                Picasso.get()
                        .load("file://"+album.getCover())
                        .placeholder(R.drawable.bg_red)
                        .error(R.drawable.bg_red)
                        .into(activity.album_cover_img_view);

                // setting list view adapter for the Album songs
                activity.albumSongsListViewAdapter = new AlbumSongsListViewAdapter(activity.context ,activity.albumSongs);
                activity.albumSongsListViewAdapter.setOffline(true);
                activity.album_songs_list_view.setAdapter(activity.albumSongsListViewAdapter);

                activity.page_loading_progress_bar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the album JSON on a background thread, then parses it into the activity's views and
     * lists on the UI thread in onPostExecute. The response must hold an "album" object whose
     * entry "0" has the album fields, and an "album_songs" object whose song entries are keyed
     * "0", "1" and so on, in order.
     */
    public static class AlbumTask extends AsyncTask<String, String, String> {

        private WeakReference<AlbumActivity> activityReference;

        // only retain a weak reference to the activity
        public AlbumTask(AlbumActivity context) {
            this.activityReference = new WeakReference<AlbumActivity>(context);

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Written on the worker thread in doInBackground and read on the UI thread in
         * onPostExecute.
         */
        JSONParser jsonParser;
        JSONObject albumJSonObj,album_songsJSonObj;

        @Override
        protected String doInBackground(String... args) {
            // Only the first argument is used, as the full request URL.
            String url = args[0];

            jsonParser = new JSONParser();
            try {
                // Any failure here (network, parse, missing key) leaves one or both objects null.
                // setAlbum and setAlbumSongs then skip their work, and the progress bar is still
                // hidden in onPostExecute, which then says the page cannot load.
                JSONObject jsonObj = jsonParser.makeHttpRequest(url, "GET");

                album_songsJSonObj = jsonObj.getJSONObject("album_songs");
                albumJSonObj = jsonObj.getJSONObject("album");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            // If the activity finished while the request was running, the response is dropped.
            AlbumActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Load Data
            setAlbum(albumJSonObj, activity);
            // Album details are applied before the songs, and the overlay is hidden whether or not
            // either step worked.
            setAlbumSongs(album_songsJSonObj, activity);
            activity.page_loading_progress_bar.setVisibility(View.GONE);
            // album is read after album_songs, so it is null whenever the request or either key failed.
            if (albumJSonObj == null) {
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Copies album entry "0" into the detail views, the artist tag, albumToStream and the
         * album's flags. The like state is read from the same entry.
         */
        public void setAlbum(JSONObject albumJSonObj, AlbumActivity activity){
            Artist pickedArtist = new Artist();
            Album album = new Album();

            if (albumJSonObj != null) {
                try {

                    albumJSonObj = albumJSonObj.getJSONObject("0");

                    String albumId = albumJSonObj.getString("albumId");
                    String albumName= albumJSonObj.getString("albumName");
                    String albumcover = albumJSonObj.getString("albumCover");
                    String albumArtistName = albumJSonObj.getString("artistName");
                    String albumSongsCount= albumJSonObj.getString("albumSongCount");
                    String albumGenre = albumJSonObj.getString("genreName");
                    String albumCountry = albumJSonObj.getString("countryName");
                    String albumDescription =  albumJSonObj.getString("albumDescription");
                    String albumReleased =  albumJSonObj.getString("releaseYear");
                    String freeDownloadText =  albumJSonObj.getString("albumAvailability");
                    String artistId =  albumJSonObj.getString("artistId");
                    pickedArtist = new Artist(artistId, albumArtistName, "", "");

                    activity.album_description.setText(albumDescription);
                    activity.album_genre_textView.setText(albumGenre);
                    activity.album_country_textView.setText(albumCountry);
                    activity.album_released.setText(albumReleased);

                    activity.albumViewerHeaderCenterSide.setTag(pickedArtist);

                    String albumLikeActionType = albumJSonObj.getString("album_like_action_type");
                    // albumSongCount goes through Integer.parseInt. For example, "12" gives the
                    // count text for 12, while a non-numeric value throws here. The detail views
                    // above are already set by then, but everything below, including
                    // albumToStream, is skipped.
                    activity.album_song_count.setText(activity.utilities.playlistSongCountText(Integer.parseInt(albumSongsCount)));

                    // For a stored album, the local name, artist and file cover stay as they are.
                    // Only the details above and the streaming copy below come from the server.
                    if(activity.downloaded == false) {
                        activity.album.setAlbumName(albumName);
                        activity.album.setArtistName(albumArtistName);
                        activity.album.setCover(albumcover);
                        activity.album.setFreeDownloadFlag(new Utilities().isFreeDownloadTextToBool(freeDownloadText));

                        activity.album_name.setText(albumName);
                        activity.artist_name.setText(albumArtistName);

                        Picasso.get()
                                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(albumcover, 500)))
                                .placeholder(R.drawable.bg_red)
                                .error(R.drawable.bg_red)
                                .into(activity.album_cover);
                        Picasso.get()
                                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(albumcover, 500)))
                                .placeholder(R.drawable.bg_red)
                                .error(R.drawable.bg_red)
                                .into(activity.album_cover_img_view);
                    }

                    // albumToStream is filled in every case, because it is the album passed to
                    // DownloadAlbumTask.
                    activity.albumToStream.setId(albumId);
                    activity.albumToStream.setAlbumName(albumName);
                    activity.albumToStream.setArtistName(albumArtistName);
                    activity.albumToStream.setCover(albumcover);

                    // Set here as well, so a stored album that skipped the branch above still gets
                    // its flag from the availability text.
                    activity.album.setFreeDownloadFlag(new Utilities().isFreeDownloadTextToBool(freeDownloadText));

                    // A "Like" action type from the server shows the album as already favorited.
                    // Any other value leaves the icon and tag as they were.
                    if(albumLikeActionType.equals("Like")){

                        activity.album_favorite_button.setImageResource(R.drawable.ic_favorite_green_30dp);
                        //set tag to signify album has been set as favorite
                        activity.album_favorite_button.setTag("unlike");
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    Log.d("error", e+"");
                }
            }
        }

        public void setAlbumSongs(JSONObject album_songsJSonObj, AlbumActivity activity){
            ArrayList<Song> songs = new ArrayList<Song>();
            Utilities utilities = new Utilities();

            if (album_songsJSonObj != null) {
                try {
                    // Entries are read by string key from "0" up to length minus one, so the keys
                    // must run without gaps. With keys "0", "1" and "3", length is 3 and key "2"
                    // does not exist. The JSONException then drops the whole list, and the play
                    // button is not made visible.
                    for (int i = 0; i < album_songsJSonObj.length(); i++) {
                        String songId = album_songsJSonObj.getJSONObject(i + "").getString("songId");
                        String songName = album_songsJSonObj.getJSONObject(i + "").getString("songName");
                        String songCover = album_songsJSonObj.getJSONObject(i + "").getString("songCover");
                        String songUrl = album_songsJSonObj.getJSONObject(i + "").getString("songAudioFileUrl");
                        String songArtistId = album_songsJSonObj.getJSONObject(i + "").getString("artistId");
                        String songArtistName = album_songsJSonObj.getJSONObject(i + "").getString("artistName");
                        String songFreeDownloadText =  album_songsJSonObj.getJSONObject(i + "").getString("songAvailability");

                        // The availability text becomes the song's free-download flag, which
                        // onSongDownload checks.
                        songs.add(new Song(songId,songName, songArtistName, songUrl, songCover,utilities.isFreeDownloadTextToBool(songFreeDownloadText)));
                    }

                    // A stored album keeps its database list; the server list is then used only
                    // for streaming and album download.
                    if(activity.downloaded == false) {
                        activity.albumSongs = songs;

                        // setting list view adapter for the album songs list view
                        activity.albumSongsListViewAdapter = new AlbumSongsListViewAdapter(activity.context, activity.albumSongs);
                        activity.album_songs_list_view.setAdapter(activity.albumSongsListViewAdapter);
                    }

                    // songsToStream is appended to, not replaced. onAlbumDownload hands it to
                    // DownloadAlbumTask.
                    activity.songsToStream.addAll(songs);

                    // Made visible only after every song has parsed; this undoes the hiding done
                    // for link openings.
                    activity.album_play_button.setVisibility(View.VISIBLE);

                } catch (final Exception e) {
                    e.printStackTrace();
                    Log.d("error", e+"");
                }
            }
        }

    }
}
