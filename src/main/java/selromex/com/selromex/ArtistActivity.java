/*
 * Shows one artist's page. The artist comes either from a view-link intent carrying an id query
 * parameter or from a parcelable in the "mainActivityBundle" extra. ArtistTask then fetches the
 * artist's details and songs over HTTP and fills the header and the songs tab of a four-tab
 * ViewPager. The public onX(View) handlers read the Song, Album or Playlist stored in the clicked
 * view's tags and either open another activity or call the bound MusicPlayerService. A
 * self-reposting Handler runnable mirrors the service's playback state into the footer player
 * between onResume and onPause.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.ArtistAlbumsFragment;
import selromex.com.selromex.Fragments.ArtistBioFragment;
import selromex.com.selromex.Fragments.ArtistPlaylistsFragment;
import selromex.com.selromex.Fragments.ArtistSongsFragment;
import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.FollowUnfollowArtistTask;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class ArtistActivity extends AppCompatActivity {

    ImageView artist_cover;
    TextView artist_name;
    TextView artist_country_artist_genreTextView;
    ImageView follow_unfollow_icon;
    TextView follow_unfollow_text;
    TextView follow_unfollow_number;
    View lastPlayedSongView;
    LinearLayout artistFollowUnollowLayout;
    RelativeLayout page_loading_progress_bar;
    ViewPager artistPageViewer;
    PagerAdapter pagerAdapter;
    Context context;

    /**
     * True means the extra song sections are currently hidden, so the next onShowMore call reveals
     * them and flips this to false.
     */
    boolean moreInfoOpen = true;

    // views to hold the songs descriptionLinearLayout
    LinearLayout song_description_section;
    LinearLayout song_more_info_section;
    ImageButton song_more_info_button;

    // footer player widget
    LinearLayout footer_player_layout;
    ImageView footer_player_song_cover;
    TextView footer_player_song_name, footer_player_song_artists;
    ImageButton footer_player_play_pause_btn;
    AVLoadingIndicatorView bufferingIndicator;

    /**
     * Created once in onStart, and the null check stops later onStart calls from binding and
     * starting the service again. onDestroy reuses it to stop the service.
     */
    private Intent playIntent;
    /**
     * Set only after the binding connects and cleared on disconnect. The footer runnable checks it
     * for null, while the click handlers call it directly and rely on the connection already being
     * made.
     */
    private MusicPlayerService musicPlayerService;
    private boolean musicPlayerServiceBinderFlag = false;

    //custom timer for some updates
    private Handler timerHandler = new Handler();

    /**
     * Built in onCreate as the artist page URL plus "?id=" and the artist id, and sent as plain
     * text by onArtistShare.
     */
    String webArtistUrl = "";

    Connectivity connectivity = new Connectivity();
    /**
     * Both values are read from shared preferences in onCreate. An absent user id stays "" and an
     * absent login flag reads as false.
     */
    String userId = "";
    Boolean isUserLoggedin;
    /**
     * Filled only by ArtistTask after the network reply, then handed to the songs fragment and to
     * playPlaylist. It stays empty if the request fails or never runs.
     */
    ArrayList<Song> artistSongs = new ArrayList<>();
    /**
     * True when the page was opened from a view link, which changes what the toolbar's Up button
     * does.
     */
    boolean incomingLinkIntent = false;
    /**
     * Public so the static ArtistTask can update it. In the link case it starts with only the id
     * filled in and the other fields as empty strings.
     */
    public Artist artist;

    // connect to the service
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because this service is bound in-process and hands back its own
            // MusicPlayerBinder.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder) service;
            //get service
            musicPlayerService = binder.getService();
            musicPlayerServiceBinderFlag = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };

    /**
     * Remembers the id of the last song drawn so the cover is reloaded and the texts are reset
     * only when the playing song changes. The play, stop and buffering state is refreshed on every
     * tick.
     */
    private Runnable updateFooterPLayerUIRunnable  = new Runnable() {
        String currentSongId = "";

        @Override
        public void run() {

            if (musicPlayerService != null) {
                if (musicPlayerService.getSongList().size() > 0) {
                    Song currentSong = musicPlayerService.getCurrentPlayingSong();

                    // For example, if the service keeps reporting the same song id on each tick,
                    // Picasso is called once for it rather than ten times a second.
                    if (!currentSong.getId().equals(currentSongId)) {
                        currentSongId = currentSong.getId();
                        // Requests a 500-pixel square variant of the cover, built through
                        // ImageURLParser and ImageLoader, with a gray drawable shown while loading
                        // and on error.
                        Picasso.get()
                                .load(new ImageLoader()
                                        .loadSongImage(
                                                new ImageURLParser()
                                                        .setSquareImageSize(currentSong.getCover(), 500)
                                        )
                                )
                                .placeholder(R.drawable.bg_gray)
                                .error(R.drawable.bg_gray)
                                .into(footer_player_song_cover);
                        footer_player_song_name.setText(currentSong.getTitle());
                        footer_player_song_artists.setText(currentSong.getArtist());
                    }

                    // While the service is preparing or buffering, the spinner takes the place of
                    // the play/stop button.
                    if (musicPlayerService.isPreparing() || musicPlayerService.isBuffering()) {
                        footer_player_play_pause_btn.setVisibility(View.GONE);
                        bufferingIndicator.setVisibility(View.VISIBLE);
                    }else{
                        // This branch is reached only when isBuffering is false, so in effect it
                        // tests isPlaying: playing shows the stop icon, anything else shows the
                        // play icon.
                        if(musicPlayerService.isPlaying()&!musicPlayerService.isBuffering()){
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

            // Reposts unconditionally, even when no service is bound or the queue is empty, so the
            // loop runs until onPause removes it.
            timerHandler.postDelayed(this, 100);
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in effect when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_artist);

        // toolbar for page
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.htab_collapse_toolbar);
        final AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);

        //ViewPagerTab
        artistPageViewer = findViewById(R.id.arist_page_viewer);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        artistPageViewer.setAdapter(pagerAdapter);
        // The limit is higher than the four tabs, so once created, every tab fragment stays alive
        // instead of being destroyed when swiped off-screen.
        artistPageViewer.setOffscreenPageLimit(5);

        //pageTabLayout
        TabLayout artistPageTabLayout = findViewById(R.id.artist_tab_layout);
        artistPageTabLayout.setupWithViewPager(artistPageViewer);

        // layouts
        artist_cover = findViewById(R.id.artist_cover);
        artist_name = findViewById(R.id.artist_name);
        artist_country_artist_genreTextView = findViewById(R.id.artist_country_artist_genre);

        follow_unfollow_icon = findViewById(R.id.follow_unfollow_icon);
        follow_unfollow_text = findViewById(R.id.follow_unfollow_text);
        follow_unfollow_number = findViewById(R.id.follow_unfollow_number);

        artistFollowUnollowLayout = findViewById(R.id.artistFollowUnollowLayout);

        // the loading screen elements
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);

        // FOOTER PLAYER UI ELEMENTS
        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator = findViewById(R.id.buffering_indicator);
        // END FOOTER PLAYER DECLARATIONS

        //handling intent
        Intent intent = getIntent();
        // A link launch builds a placeholder Artist. Otherwise the launch must carry
        // "mainActivityBundle" with an "artist" parcelable, and its cover and name are shown at
        // once.
        incomingLinkIntent = handlingOpenLinkInAppIntent(intent);
        if (!incomingLinkIntent) {
            //getting intent bundle from mainActivity
            Bundle bundle = getIntent().getBundleExtra("mainActivityBundle");
            artist = bundle.getParcelable("artist");
            setArtist();
        }
        // Both branches above have assigned artist by now, so the share URL can use its id.
        webArtistUrl = getResources().getString(R.string.artist_page_url) + "?id=" + artist.getId();

        // verticalOffset is 0 when the bar is fully expanded and reaches minus the total scroll
        // range when it is collapsed. The title appears only when fewer than 120 pixels of scroll
        // remain.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The range is read on the first callback and cached, with -1 meaning not yet
                // measured.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // Example: with a range of 600, an offset of -500 leaves 100, which is under 120,
                // so the artist title is shown. At -300, 300 remains, so a single-space title
                // replaces it once.
                if (scrollRange + verticalOffset < 120) {
                    collapsingToolbarLayout.setTitle(artist.getTitle());
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }

        });

        //getting user info
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
        userId = sharedPreferences.getString("userId", "");
        isUserLoggedin = sharedPreferences.getBoolean("isUserLoggedin", false);



        // The user id is inserted raw while the artist id is URI-encoded. Without a connection no
        // request is made, and the page keeps only what the intent supplied.
        String url = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=artist&userId=" + userId + "&id=" + Uri.encode(artist.getId());
        if (connectivity.checkForInternetConnection(getApplicationContext()))
            new ArtistActivity.ArtistTask(this).execute(url);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding with BIND_AUTO_CREATE and also starting the service lets it outlive this binding
        // as a started service. On API 26 and above, startForegroundService is used because
        // background service starts are restricted there.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                startForegroundService(playIntent);
            }else{
                startService(playIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the footer refresh loop, which onPause stops. The pair keeps the loop from
        // running while the page is not visible.
        updateFooterPlayerUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback keeps going after the page closes. The service is stopped only if it is bound
        // and nothing is playing at that moment.
        if (musicPlayerServiceConnection != null) {
            unbindService(musicPlayerServiceConnection);
        }
        if(musicPlayerService != null){
            if(!musicPlayerService.isPlaying()) {
                stopService(playIntent); // stopping the service when nothing is playing
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.artist_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                onArtistShare();
                return true;

            case android.R.id.home:
                // A link launch may have no activity below it, so Up starts MainActivity as a
                // fresh task that clears the current one. Otherwise Up acts like Back.
                if(incomingLinkIntent){
                    Intent homeIntent = new Intent(ArtistActivity.this, MainActivity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(homeIntent);
                }else{
                    super.onBackPressed();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Accepts only ACTION_VIEW intents that carry data. If the link has no id parameter, artistId
     * is null. The empty name, cover and bio are filled in later by ArtistTask.
     */
    private Boolean handlingOpenLinkInAppIntent(Intent intent){
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String artistId = data.getQueryParameter("id");
            artist = new Artist(artistId,"","","");
            return true;
        }
        return false;
    }

    /**
     * When the parcelled artist has an empty cover, neither the cover nor the name is set here,
     * and both wait for ArtistTask.
     */
    public void setArtist(){
        if (!artist.getCover().isEmpty()) {
            Picasso.get().load(artist.getCover()).placeholder(R.drawable.bg_red).error(R.drawable.bg_red).into(artist_cover);
            artist_name.setText(artist.getTitle());
            artist.settTitle(artist.getTitle());
        }
    }

    // The song more info popupMenu
    public void onArtistSongPopUp(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.simple_songs_popup_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(view);
                        break;

                    case R.id.add_to_queue:
                        onSongAddToQueue(view);
                        break;

                    case R.id.download :
                        onSongDownload(view);
                        break;

                    case R.id.share :
                        onShare(view);
                        break;

                    case R.id.song_details :
                        onSongPicked(view);
                        break;
                }

                return true;
            }
        });
    }

    // clicking on a song album
    public void onAlbumPicked(View view) {
        // Passes the album under the same "mainActivityBundle" key this activity reads its own
        // artist from.
        Album album = (Album) view.getTag(R.id.album);

        //making bundle
        Bundle bundle = new Bundle();
        bundle.putParcelable("album", album);

        // the intent
        Intent intent = new Intent(ArtistActivity.this, AlbumActivity.class);
        intent.putExtra("mainActivityBundle", bundle);
        startActivity(intent);
    }

    // clicking on a playlist
    public void onPlaylistPicked(View view) {
        // The playlist lives in the view's default tag and the user-playlist flag in the
        // R.id.userPlaylist tag. The flag is unboxed by putBoolean, so that tag has to be set.
        Boolean userPlaylist = (Boolean)view.getTag(R.id.userPlaylist);
        Playlist playlist = (Playlist) view.getTag();

        //making bundle
        Bundle bundle = new Bundle();
        bundle.putParcelable("playlist", playlist);
        bundle.putBoolean("userPlaylist", userPlaylist);

        // the intent
        Intent intent = new Intent(getApplicationContext(), PlaylistActivity.class);
        intent.putExtra("mainActivityBundle", bundle);
        startActivity(intent);
    }

    public void onPlayAllArtistSongs(View view){
        // Replaces the player's queue with this artist's songs and starts from index 0. The list
        // is empty until ArtistTask has finished.
        musicPlayerService.playPlaylist(artistSongs,0);
        Toast toast =Toast.makeText(getApplicationContext(),"Playing all Songs of "+artist.getTitle(),Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // download the song
    public void onSongDownload(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // Checks run in order: login, then connectivity, then permission. A song whose download
        // flag is false needs a premium user, otherwise the premium dialog is shown. Offline, a
        // logged-in tap does nothing.
        if (isUserLoggedin) {
            if (connectivity.checkForInternetConnection(getApplicationContext())) {
                if(!song.getDownloadFlag() && !new User().isUserPremium())
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentGetPremiumDialog getPremiumDialog = FragmentGetPremiumDialog.newInstance();
                    getPremiumDialog.show(fragmentManager, "FragmentGetPremiumDialog");
                }else {
                    // Starts the download of the song's audio URL. The flag defaults to true, so
                    // the introductory dialog appears on the first download only and is then
                    // switched off for good.
                    new DownloadSongTask(this, song).execute(song.getUrl());

                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);

                    if(sharedPreferences.getBoolean("isFirstTimeDownload",true))
                    {
                        new FirstDownloadDialogFragment().show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        editor.apply();
                    }
                }
            }
        } else {
            new NotLoggedInDialogFragment().show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    // sharing the song
    public void onShare(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // Shares a song page link of the form song page URL plus "?id=" and the song id, through
        // the system chooser.
        String shareUrl = getString(R.string.song_page_url) +"?id="+ song.getId();
        //declaring intent to share the song
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * The clicked view's tag holds the action the button will perform, and the follower count is
     * kept as text in the number view's tag, set by ArtistTask. Both are read before the login
     * check.
     */
    public void onArtistFollowUnollow(View view) {
        String followUnfollowText = view.getTag().toString();
        int followerCount = Integer.parseInt(follow_unfollow_number.getTag().toString());

        if(isUserLoggedin) {
            int followCount;
            // The UI is updated before the request is sent and whatever its outcome. Example: with
            // tag "Follow" and count "10", the icon becomes a check, the text is cleared, the tag
            // becomes "Unfollow" and " 11" is shown.
            if (followUnfollowText.equals("Follow")) {
                follow_unfollow_icon.setImageResource(R.drawable.ic_check);
                followCount = followerCount + 1;
                follow_unfollow_text.setText("");
                view.setTag("Unfollow");
            } else {
                follow_unfollow_text.setText("Follow");
                follow_unfollow_icon.setImageResource(R.drawable.ic_follow_user);
                view.setTag("Follow");
                followCount = followerCount - 1;
            }

            // Stores the new count as text so the next click parses the updated number.
            follow_unfollow_number.setTag("" + followCount);
            follow_unfollow_number.setText(" " + followCount);

            // The request carries only the user id and artist id, and it is skipped without a
            // connection, even though the UI has already changed.
            if (connectivity.checkForInternetConnection(getApplicationContext()))
                new FollowUnfollowArtistTask(userId, artist.getId()).execute(getResources().getString(R.string.web_ajax_api_url));
        }else{
            new NotLoggedInDialogFragment().show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onSongAddToQueue(View view){
        Song song = (Song) view.getTag(R.id.song);
        // Appends the tagged song to the player's queue.
        musicPlayerService.addSongToQueue(song);
        Toast toast =Toast.makeText(getApplicationContext(),"Song added to Queue",Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void onSongAddToPlaylist(View view){
        Song song = (Song) view.getTag(R.id.song);
        if(isUserLoggedin){
            // The song goes to the dialog as its "song" argument. Users who are not logged in get
            // the login dialog instead.
            SelectPlaylistDialogFragment selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();
            Bundle bundle = new Bundle();
            bundle.putParcelable("song",song);
            selectPlaylistDialogFragment.setArguments(bundle);
            selectPlaylistDialogFragment.show(getFragmentManager(),"add_to_playlist_dialog");
        }else{
            new NotLoggedInDialogFragment().show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onArtistShare(){
        //declaring intent to share the artist page
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Uses the URL built in onCreate, so it always points at the artist id known at launch.
        intent.putExtra(Intent.EXTRA_TEXT, webArtistUrl);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    // playing a single song
    public void onSongPlay(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // Plays only the tagged song.
        musicPlayerService.playSingleSong(song);
    }

    public void onSongPicked(View view) {
        Song song = (Song) view.getTag(R.id.song);

        //making bundle
        Bundle bundle = new Bundle();
        // Opens the tagged song's details page using the shared "mainActivityBundle" key.
        bundle.putParcelable("song",song);

        // the intent
        Intent intent = new Intent(ArtistActivity.this, SongActivity.class);
        intent.putExtra("mainActivityBundle", bundle);
        startActivity(intent);
    }

    public void onShowMore(View view){
        //checking for visivility of more info and change button icon
        if(moreInfoOpen) {
            song_more_info_section.setVisibility(View.VISIBLE);
            song_description_section.setVisibility(View.VISIBLE);
            song_more_info_button.setImageResource(R.drawable.ic_arrow_up_white_5pad_24dp);
            moreInfoOpen = false;
        }else{
            song_more_info_section.setVisibility(View.GONE);
            song_description_section.setVisibility(View.GONE);
            song_more_info_button.setImageResource(R.drawable.ic_arrow_down_white_5pad_24dp);
            moreInfoOpen = true;
        }

    }

    // footer player
    public void onNowPlaying(View view) {
        // Opens the now-playing page only when the queue is not empty, passing the song the
        // service reports as current.
        if (musicPlayerService.getSongList().size() > 0) {
            Song currentPlayingSong = musicPlayerService.getCurrentPlayingSong();

            Bundle bundle = new Bundle();
            bundle.putParcelable("song", currentPlayingSong);

            // the intent
            Intent intent = new Intent(ArtistActivity.this, NowPlayingActivity.class);
            intent.putExtra("mainActivityBundle", bundle);
            startActivity(intent);
        }
    }

    //update footer player UI
    public void updateFooterPlayerUI() {
        // Each call starts another self-reposting chain. The calls are balanced by the
        // removeCallbacks in onPause, which removes every pending post of this runnable.
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    public void onFooterPlayerPlayPause(View view) {
        // Does nothing on an empty queue. Before resuming, the service is marked as preparing so
        // the next footer tick shows the spinner.
        if (musicPlayerService.getSongList().size() > 0) {
            if (!musicPlayerService.isPlaying()) {
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    public void onFooterPlayerPlayPrev(View view) {
        // Both skip handlers call the service with no queue check of their own.
        musicPlayerService.playPrevious();
    }

    public void onFooterPlayerPlayNext(View view) {
        musicPlayerService.playNext();
    }

    // the async tasks
    public static class ArtistTask extends AsyncTask<String, String, String> {

        private WeakReference<ArtistActivity> activityReference;

        public ArtistTask(ArtistActivity context) {
            activityReference = new WeakReference<>(context);
        }

        JSONParser jsonParser;
        JSONObject artistJSonObj;
        JSONObject related_artistsJSonObj;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            jsonParser = new JSONParser();
            try {
                JSONObject jsonObject = jsonParser.makeHttpRequest(url, "GET");

                // On any failure the field stays null, so setArtist throws inside its own try, and
                // the page keeps its initial state.
                artistJSonObj = jsonObject.getJSONObject("artist");
            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute( String s) {
            final ArtistActivity activity = activityReference.get();
            // Drops the result if the activity has been collected or is finishing, so no views of
            // a closing page are touched.
            if (activity == null || activity.isFinishing()) { return; }

            setArtist(artistJSonObj, activity);
        }

        public void setArtist(JSONObject artistJson,ArtistActivity activity){

            Utilities utilities = new Utilities();

            try{
                // The artist sits under key "0", and its songs are an object keyed "0", "1" and so
                // on rather than an array. The loop assumes those keys run without gaps from 0 to
                // length minus 1.
                JSONObject artistJSONObject = artistJson.getJSONObject("0");
                String artistName = artistJSONObject.getString("artistName");
                String artistCover = artistJSONObject.getString("artistCover");
                String artist_country = artistJSONObject.getString("artist_country");
                String artist_genre = artistJSONObject.getString("artist_genre");
                String artistFollowerCount = artistJSONObject.getString("artistFollowerCount");
                String userArtistFollowingStatus = artistJSONObject.getString("userArtistFollowingStatus");
                JSONObject artist_songs = artistJSONObject.getJSONObject("artist_songs");

                for (int i = 0; i < artist_songs.length(); i++) {
                    //gathering JSONObject
                    String songId = artist_songs.getJSONObject(""+i).getString("songId");
                    String songName = artist_songs.getJSONObject(""+i).getString("songName");
                    String songImageUrl = artist_songs.getJSONObject(""+i).getString("songCover");
                    String songAvailability = artist_songs.getJSONObject(""+i).getString("songAvailability");
                    String songUrl = artist_songs.getJSONObject(""+i).getString("songAudioFileUrl");

                    //finding songs right artist name
                    //getting the artists names
                    String artistsNames;
                    JSONObject artistsJSONObject = artist_songs.getJSONObject(""+i).getJSONObject("artists");
                    // Example: artists A, B and C give "A ft B, C", and A and B give "A ft B". An
                    // empty artists object throws on key "0" and aborts the remaining songs and
                    // the header update.
                    if (artistsJSONObject.length() > 1) {
                        artistsNames = "";
                        for (int j = 0; j < artistsJSONObject.length(); j++) {
                            String newArtistName = artistsJSONObject.getJSONObject(""+j).getString("artistName");
                            artistsNames += newArtistName;
                            if(j == 0)
                                artistsNames += " ft ";
                            if (j >= 1 && j != (artistsJSONObject.length() - 1)) {
                                artistsNames += ", ";
                            }
                        }
                    }else {
                        artistsNames = artistsJSONObject.getJSONObject("0").getString("artistName");
                    }


                    // make the song
                    Song song = new Song(
                            i,
                            songId,
                            songName,
                            artistsNames,
                            songUrl,
                            songImageUrl,
                            utilities
                                    .isFreeDownloadTextToBool(songAvailability)
                    );

                    //adding song to the songList
                    activity.artistSongs.add(song);
                }


                //setting up the UI
                Picasso.get().load(artistCover).placeholder(R.drawable.artist_cover).error(R.drawable.artist_cover).into(activity.artist_cover);
                activity.artist_name.setText(artistName);

                activity.artist.settTitle(artistName);//Needed for collapseTitle

                activity.artist_country_artist_genreTextView.setText(artist_country+" | "+artist_genre);
                activity.follow_unfollow_number.setText(" "+artistFollowerCount);
                // Keeps the raw count string so onArtistFollowUnollow can parse and adjust it.
                activity.follow_unfollow_number.setTag(artistFollowerCount);
                // A server status of "Follow" puts the button in the followed state. Any other
                // value leaves the layout's defaults.
                if(userArtistFollowingStatus.equals("Follow")){
                    activity.follow_unfollow_icon.setImageResource(R.drawable.ic_check);
                    activity.follow_unfollow_text.setText("");
                    activity.artistFollowUnollowLayout.setTag("Unfollow");
                }

                // Asks the adapter for position 0, which hands back the songs-tab fragment the
                // pager holds, so the list goes to the instance on screen.
                ArtistSongsFragment songsFragment = (ArtistSongsFragment) activity.pagerAdapter.instantiateItem(activity.artistPageViewer, 0);
                songsFragment.setArtistSongs(activity.artistSongs);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    //ーーーーーーーーーーーーーPager Adapterーーーーーーーーーーーー//
    class PagerAdapter extends FragmentStatePagerAdapter {

        String[] tabTitles = new String[]{"Songs", "Albums", "Playlist","Bio"};

        private PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new ArtistSongsFragment();
                    break;

                case 1:
                    ArtistAlbumsFragment albumsFragment = new ArtistAlbumsFragment();
                    // The albums and playlists tabs receive the artist id, and the bio tab
                    // receives the bio text, only when each fragment is created. Later changes to
                    // artist are not pushed into them.
                    albumsFragment.setArtistId(artist.getId());
                    fragment = albumsFragment;
                    break;

                case 2:
                    ArtistPlaylistsFragment playlistsFragment = new ArtistPlaylistsFragment();
                    playlistsFragment.setArtistId(artist.getId());
                    fragment = playlistsFragment;
                    break;

                case 3:
                    ArtistBioFragment artistBioFragment = new ArtistBioFragment();
                    artistBioFragment.setData(artist.getBio());
                    fragment = artistBioFragment;
                    break;

                default:
                    // getCount is four, so positions outside 0 to 3 are not requested.
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
