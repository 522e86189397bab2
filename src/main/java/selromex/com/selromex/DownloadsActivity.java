/*
 * Shows the user's downloaded songs, albums and playlists in three swipeable tabs, with a footer
 * player for a bound MusicPlayerService. The service is started and bound in onStart; once
 * connected, the click handlers and a 100 ms polling runnable use it to play, queue and show the
 * current song. DownloadedSongsFragment hands its song list back through bringBackData, and the
 * play, play-all and details handlers index into that list. Layout click callbacks find their
 * Song, Album, Playlist or list position in view tags, so each view must carry the tag its handler
 * reads.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.DownloadedAlbumsFragment;
import selromex.com.selromex.Fragments.DownloadedPlaylistsFragment;
import selromex.com.selromex.Fragments.DownloadedSongsFragment;
import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.RemoveUserDownloadedSongTask;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.ImageLoader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

/**
 * Implementing the fragment listener is how the songs tab passes its loaded list up to this
 * activity.
 */
public class DownloadsActivity extends AppCompatActivity implements DownloadedSongsFragment.DownloadedSongsFragmentListener {

    Context context;
    ViewPager downloadsPageViewer;
    PagerAdapter pagerAdapter;
    /**
     * Read once from shared preferences in onCreate, so a login made elsewhere only shows up when
     * this activity is created again.
     */
    Boolean isUserLoggedin;

    /* Music player component*/
    private MusicPlayerService musicPlayerService;
    private Intent playIntent;
    /**
     * Set true on connect and false on disconnect, mirroring whether musicPlayerService is
     * non-null.
     */
    private boolean musicPlayerServiceBinderFlag=false;

    /* The song footer player view UI*/
    LinearLayout footer_player_layout;
    ImageView footer_player_song_cover;
    TextView footer_player_song_name;
    TextView footer_player_song_artists;
    ImageButton footer_player_play_pause_btn;
    AVLoadingIndicatorView bufferingIndicator;

    boolean moreInfoOpen = true;

    /*  Web artist url */
    String webArtistUrl="";

    Connectivity connectivity  = new Connectivity();
    /**
     * Empty string when no userId has been stored in preferences.
     */
    String userId = "";
    RelativeLayout page_loading_progress_bar;

    /**
     * Stays empty until the songs fragment calls bringBackData, so play and details clicks before
     * then have nothing to index.
     */
    ArrayList<Song> songs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views inflated afterwards pick it
        // up.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_downloads);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        downloadsPageViewer  = findViewById(R.id.arist_page_viewer);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        downloadsPageViewer.setAdapter(pagerAdapter);
        // A limit of 5 is above the three tabs, so every tab fragment stays alive and onSongRemove
        // can get the live songs fragment back from the adapter.
        downloadsPageViewer.setOffscreenPageLimit(5);
        /* Assign the tab layout its view pager */
        TabLayout tabLayout= findViewById(R.id.artist_tab_layout);
        tabLayout.setupWithViewPager(downloadsPageViewer);

        /* The page loading progress bar*/
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);



        /* Initiate the song footer player view UI components*/
        footer_player_song_cover =  findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);

        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator = findViewById(R.id.buffering_indicator);

        // Same preferences file that onSongDownload uses for its first-download flag.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences",Context.MODE_PRIVATE);
        userId =  sharedPreferences.getString("userId","");
        isUserLoggedin = sharedPreferences.getBoolean("isUserLoggedin",false);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // playIntent is null only on this instance's first start, so later onStart calls neither
        // rebind nor restart the service; the binding lasts until onDestroy.
        if(playIntent ==null)  {
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent,musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // From Android O on, a service started while the app may be in the background has to
            // go through startForegroundService.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                this.startForegroundService(playIntent);
            }else {
                startService(playIntent);
            }
        }
    }


    // Connect thi activity to the music player service
    private ServiceConnection musicPlayerServiceConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast relies on MusicPlayerService returning its own MusicPlayerBinder from
            // onBind.
            MusicPlayerService.MusicPlayerBinder musicPlayerBinder = (MusicPlayerService.MusicPlayerBinder) iBinder;
            musicPlayerService = musicPlayerBinder.getService();
            musicPlayerServiceBinderFlag=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process goes away unexpectedly; clearing the reference makes
            // the footer poll skip its work until a reconnect.
            musicPlayerService= null;
            musicPlayerServiceBinderFlag = false;
        }
    };


    /**
     * Lifecycle method that run onResume
     **/
    @Override
    public void onResume() {
        super.onResume();
        // Starts the footer polling chain; onPause removes it, so the footer only updates while
        // the activity is visible.
        updateFooterPlayerUI();
    }


    /**
     * Lifecycle method that run onPause
     **/
    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending callback stops the self-rescheduling runnable; without this it
        // would keep running against a hidden UI.
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(musicPlayerServiceConnection != null) {
            // The connection field is assigned at construction and never cleared, so this unbind
            // always runs.
            unbindService(musicPlayerServiceConnection);
        }
        // The service is stopped only when nothing is playing, so music started here keeps playing
        // after the activity is destroyed.
        if(musicPlayerService != null && !musicPlayerService.isPlaying()) {
            stopService(playIntent);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.downloads_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                return true;
            // The toolbar up arrow behaves like the back button and finishes this activity.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    //Tabs pager adapter
    class PagerAdapter extends FragmentStatePagerAdapter {
        // tab titles
        String[] tabTitles = new String[] { "Songs", "Albums", "Playlists" };

        private PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Three tabs, one per title; getItem has to return a fragment for each index from 0 to
            // 2.
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return new DownloadedSongsFragment();
                case 1:
                    return new DownloadedAlbumsFragment();
                case 2:
                    return new DownloadedPlaylistsFragment();
            }

            // Reached only for positions outside 0–2, which the pager never asks for while
            // getCount returns 3.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }


    @Override
    public void bringBackData(ArrayList<Song> songs) {
        // Keeps the fragment's list object itself, so onSongPlay and onSongPicked positions line
        // up with the rows that fragment shows.
        this.songs = songs;
    }


    /******************Click Listeners************/
    /* Listener to open the user downloaded song popup menu */
    public void onDownloadedSongPopUp(View view) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(this, view);
        // Every menu action is given the same clicked view, so it needs the R.id.song tag for most
        // actions and its default tag set to the list position for remove and details.
        popup.getMenuInflater().inflate(R.menu.downloaded_songs_popup_premium_menu, popup.getMenu());
        //displaying the popup
        popup.show();
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_to_queue:
                        onSongAddToQueue(view);
                        return true;
                    case R.id.download:
                        onSongDownload(view);
                        return true;
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(view);
                        return true;
                    case R.id.share:
                        onShare(view);
                        return true;
                    case R.id.remove:
                        onSongRemove(view);
                        return true;
                    case R.id.song_details:
                        onSongPicked(view);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }


    /**
     * * Handler and Runnable to run in the background
     * to update the footer player playing current song
     */

    private Handler timerHandler = new Handler();
    /**
     * Runs on the main thread through timerHandler and posts itself again at the end of each run,
     * giving a refresh roughly every 100 ms.
     */
    private Runnable updateFooterPLayerUIRunnable = new Runnable() {
        // Remembers the last song drawn so the cover, title and artist are rebuilt only when the
        // playing song changes, not on every tick.
        String currentSongId = "";

        @Override
        public void run() {
            // With no service or an empty queue the footer is left unchanged, but the runnable
            // still reschedules itself below.
            if (musicPlayerService != null && musicPlayerService.getSongList().size() > 0) {
                /* the currently playing song on the music player*/
                Song currentSong = musicPlayerService.getCurrentPlayingSong();
                // Example: if song "a" is still playing on the next tick the ids match and Picasso
                // is not called again; switching to "b" reloads all three fields once.
                if (!currentSong.getId().equals(currentSongId)) {
                    //setting the current song id, and image for the song
                    currentSongId = currentSong.getId();
                    // The cover URL is rewritten to a 500-pixel square before loading, and a gray
                    // drawable shows while it loads or if it fails.
                    Picasso.get().load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(currentSong.getCover(), 500))).placeholder(R.drawable.bg_gray).error(R.drawable.bg_gray).into(footer_player_song_cover);
                    footer_player_song_name.setText(currentSong.getTitle());
                    footer_player_song_artists.setText(currentSong.getArtist());
                }

               /*Used to check if the music player is buffering and preparing.
               If its preparing then we display a circular progress bar
               If its not then we determine if music is playing or paused
               If its playing we show the pause icon button
               else we show the play icon button
                */
                if (musicPlayerService.isPreparing() || musicPlayerService.isBuffering()) {
                    // While preparing or buffering, the spinner replaces the play/pause button so
                    // it can't be pressed mid-load.
                    footer_player_play_pause_btn.setVisibility(View.GONE);
                    bufferingIndicator.setVisibility(View.VISIBLE);
                } else {
                    // Playing shows the stop icon; paused or stopped shows the play icon, and both
                    // hide the spinner.
                    if (musicPlayerService.isPlaying() & !musicPlayerService.isBuffering()) {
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
            /* creating a 100 milliseconds delay before repeating the process again */
            timerHandler.postDelayed(this, 100
            );
        }
    };


    /**
     * The method that runs the update method
     * the footer player UI runnable
     */
    public void updateFooterPlayerUI() {
        // The first update comes 100 ms after resume, and after that the runnable keeps reposting
        // itself.
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }


    public void onAlbumPicked(View view) {
        // The album list row has to store its Album under the R.id.album tag key.
        Album album = (Album) view.getTag(R.id.album);
        Bundle data = new Bundle();
        data.putParcelable("album",album);
        Intent albumIntent = new Intent(this, AlbumActivity.class);
        albumIntent.putExtra("mainActivityBundle",data);
        startActivity(albumIntent);
    }

    public void onPlaylistPicked(View view) {
        // The row stores whether the playlist belongs to the user under R.id.userPlaylist and the
        // Playlist itself as its default tag.
        Boolean userPlaylist = (Boolean) view.getTag(R.id.userPlaylist);
        Playlist playlist = (Playlist) view.getTag();

        Bundle data = new Bundle();
        data.putParcelable("playlist",playlist);
        data.putBoolean("userPlaylist",userPlaylist);

        Intent playlistIntent = new Intent(getApplicationContext(),PlaylistActivity.class);
        playlistIntent.putExtra("mainActivityBundle",data);
        startActivity(playlistIntent);
    }

    public void onPlayAllDownloadedSongs(View view) {
        // Replaces the player's queue with the whole downloaded list, starting at the first song.
        musicPlayerService.playPlaylist(songs,0);
    }

    public void onSongDownload(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // A download needs three checks in order: logged in, online, then the song allows
        // downloading or the user is premium.
        if(isUserLoggedin) {
            // With no connection the click does nothing and shows no message.
            if (connectivity.checkForInternetConnection(getApplicationContext())) {
                if (song.getDownloadFlag() || new User().isUserPremium()) {
                    DownloadSongTask downloadSongTask = new DownloadSongTask(this, song);
                    // The download task gets the song's URL to fetch.
                    downloadSongTask.execute(song.getUrl());

                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                    // Defaults to true when the key is missing, so the explanation dialog shows on
                    // the first download and the flag is then saved as false.
                    Boolean isFirstTimeDownload = sharedPreferences.getBoolean("isFirstTimeDownload", true);
                    if (isFirstTimeDownload) {
                        new FirstDownloadDialogFragment().show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        editor.apply();
                    }
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    // A signed-in user downloading a song without the download flag and without
                    // premium is offered premium instead.
                    FragmentGetPremiumDialog getPremiumDialog = FragmentGetPremiumDialog.newInstance();
                    getPremiumDialog.show(fm, "FragmentGetPremiumDialog");
                }
            }
        } else {
            new NotLoggedInDialogFragment().show(getSupportFragmentManager(),"NotLoggedInDialogFragment");
        }
    }

    public void onShare(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // Builds the share link from the song page URL resource plus the id, e.g. id "42" gives
        // that URL followed by "?id=42".
        String text = getString(R.string.song_page_url) + "?id=" + song.getId();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    public void onSongAddToQueue(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // Adds to the bound service's queue without replacing it, so the current song keeps
        // playing.
        musicPlayerService.addSongToQueue(song);
        Toast toast = Toast.makeText(getApplicationContext(),"Song added to Queue", Toast.LENGTH_LONG );
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    public void onSongAddToPlaylist(View view) {
        Song song = (Song) view.getTag(R.id.song);

        if(isUserLoggedin) {
            // The chosen song is passed to the dialog as a Parcelable under "song" so the dialog
            // knows what to add.
            SelectPlaylistDialogFragment selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();
            Bundle data = new Bundle();
            data.putParcelable("song",song);
            selectPlaylistDialogFragment.setArguments(data);
            selectPlaylistDialogFragment.show(getFragmentManager(),"add_to_playlist_dialog");
        } else {
            new NotLoggedInDialogFragment().show(getSupportFragmentManager(),"NotLoggedInDialogFragment");
        }
    }

    public void onSongPlay(View view) {
        // The row's R.id.playlist_index tag is its position in songs, and playback starts there
        // with the full list as the queue.
        int index = (int) view.getTag(R.id.playlist_index);
        musicPlayerService.playPlaylist(songs,index);
    }


    public void onSongRemove(View view) {
        Song song = (Song) view.getTag(R.id.song);
        // The default tag holds the row position that the fragment removes from its displayed
        // list.
        int index = (int) view.getTag();
        //removing the song from the  element displayed on the list
        DownloadedSongsFragment downloadedSongsFragment= (DownloadedSongsFragment) pagerAdapter.instantiateItem(downloadsPageViewer, 0);
        downloadedSongsFragment.removeSong(index);
        // The row is removed from the screen first, then the task removes the song from the user's
        // downloads.
        new RemoveUserDownloadedSongTask(song).execute();
    }


    public void onSongPicked(View view) {
        int position = (int) view.getTag();
        // The position tag indexes the list received through bringBackData, so it must match the
        // fragment's row order.
        Song song = songs.get(position);

        Bundle data = new Bundle();
        data.putParcelable("song",song);

        //start song intent
        Intent songIntent = new Intent(this,SongActivity.class);
        songIntent.putExtra("mainActivityBundle",data);
        startActivity(songIntent);
    }

    /* Now Playing section
    * Onpen the current playing song */
    public void onNowPlaying(View view) {
        // Opening Now Playing needs a non-empty queue; otherwise the tap does nothing.
        if(musicPlayerService.getSongList().size() > 0) {
            /* the currently playing song on the music player*/
            Song currentSong = musicPlayerService.getCurrentPlayingSong();
            Bundle data = new Bundle();
            // The playing song goes to NowPlayingActivity in a bundle under the same
            // "mainActivityBundle" extra used by the other screens.
            data.putParcelable("song",currentSong);
            //start now Playing intent
            Intent nowPlayingIntent = new Intent(this,NowPlayingActivity.class);
            nowPlayingIntent.putExtra("mainActivityBundle",data);
            startActivity(nowPlayingIntent);
        }

    }

    /*
     * Handle the footer player play and pause button clicks
     * */
    public void onFooterPlayerPlayPause(View view) {
        // With an empty queue the button does nothing.
        if(musicPlayerService.getSongList().size() > 0) {
            if(!musicPlayerService.isPlaying()) {
                // Marking the player as preparing before starting makes the next footer poll show
                // the spinner straight away.
                musicPlayerService.setIsPreparing(true);

                musicPlayerService.startPlayer();

            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }


    public void onFooterPlayerPlayPrev(View view) {
        // Skipping back and forward is handled by the bound service; the footer poll then shows
        // the new song on its next tick.
        musicPlayerService.playPrevious();
    }


    public void onFooterPlayerPlayNext(View view) {
        musicPlayerService.playNext();
    }


}
