/*
 * Shows one playlist (cover, description, song count and song list) with play, queue, download,
 * share, edit and delete actions, and a footer that mirrors a bound music service. onCreate takes
 * the playlist either from a VIEW link intent, which carries only an id, or from a parcel in the
 * "mainActivityBundle" extra. It then loads a stored offline copy from the Room database on a
 * worker thread when the playlist is marked downloaded, and runs PlaylistTask to fetch the
 * playlist JSON when online. PlaylistTask fills the list only when no offline copy was found, but
 * it always stores the fetched data in playlistSongsToStream and playlistToStream, which the
 * playlist download reads. Row buttons and popup menus read the song and its index from view tags
 * and pass them to the service or to dialog fragments, while a 100 ms handler loop keeps the
 * footer in step with the service between onResume and onPause.
 */
package selromex.com.selromex;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.PlaylistDownloadSongsDAO;
import selromex.com.selromex.Database.PlaylistDownloadSongsTable;
import selromex.com.selromex.Database.PlaylistDownloadsDAO;
import selromex.com.selromex.Database.PlaylistDownloadsTable;
import selromex.com.selromex.Fragments.DeletePlaylistDialogFragment;
import selromex.com.selromex.Fragments.EditPlaylistDialogFragment;
import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadPlaylistTask;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.RemovePlaylistSongTask;
import selromex.com.selromex.Task.RemoveUserDownloadedPlaylistTask;
import selromex.com.selromex.Task.UpdatePlaylistPlayTask;
import selromex.com.selromex.ViewAdapter.PlaylistSongsListViewAdapter;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaylistActivity extends AppCompatActivity {


    /**
     * Set in onServiceConnected and cleared on disconnect. Most playback handlers call it without
     * a null check, so they rely on the binding started in onStart having completed.
     */
    private MusicPlayerService musicPlayerService;
    /**
     * Mirrors whether musicPlayerService is bound; written together with it in the connection
     * callbacks.
     */
    private boolean musicPlayerServiceBinderFlag = false;
    /**
     * Created once in onStart, so the service is bound and started only on the first start;
     * onDestroy reuses it to stop the service.
     */
    private Intent playIntent;
    /**
     * Created with the activity on the main thread; it runs the footer refresh loop, and onPause
     * removes its callbacks.
     */
    private Handler timerHandler = new Handler();

    String removePlaylistSongUrl;
    String webSongUrl = "";
    String userId;
    Boolean isUserLoggedin;
    /**
     * True when the page was opened from a VIEW link. Up then opens a fresh MainActivity task
     * instead of finishing, because there is no screen behind it to return to.
     */
    boolean incomingLinkIntent;
    /**
     * Comes from the launching bundle and stays false for link intents. It selects the user or the
     * public popup menus for the playlist and its songs.
     */
    Boolean userPlaylist;
    String playlistShareUrl = "";
    /**
     * Ends in "?id="; onShare appends the song id.
     */
    String songShareUrl = "";

    Context context;
    LayoutInflater layoutInflater;
    /**
     * First a stub from the link or the parcel, then replaced by the stored copy or by the fetched
     * playlist. Its id keys the database queries and the server calls.
     */
    Playlist playlist;
    /**
     * Rows read from the offline database; only the first element is used.
     */
    ArrayList<Playlist> playlists;
    /**
     * Songs currently shown in the list adapter, and the list handed to the service for playback
     * and queueing. Row indexes from view tags point into this list.
     */
    ArrayList<Song> playlistSongs;
    /**
     * Songs as fetched from the server, with no regard to any offline copy; the playlist download
     * sends these.
     */
    ArrayList<Song> playlistSongsToStream;
    /**
     * Fetched playlist with the cover used for streaming and downloading, as opposed to the cover
     * shown on screen.
     */
    Playlist playlistToStream;

    RelativeLayout page_loading_progress_bar;
    ListView playlist_songs_list_view;
    ImageView playlist_cover;
    TextView playlist_description;
    TextView playlist_song_count;
    ImageButton playlist_play_pause_btn;
    ImageButton download_button;
    /**
     * True when an offline copy exists. PlaylistTask then leaves the list alone and only stores
     * the fetched data for downloading.
     */
    Boolean downloaded;

    LinearLayout footer_player_layout;
    ImageView footer_player_song_cover;
    TextView footer_player_song_name;
    TextView footer_player_song_artists;
    ImageButton footer_player_play_pause_btn;
    AVLoadingIndicatorView bufferingIndicator;

    View lastPlayedSongView;
    PlaylistSongsListViewAdapter playlistSongsListViewAdapter;
    SelectPlaylistDialogFragment selectPlaylistDialogFragment;

    Connectivity connectivity;
    /**
     * Created in downloadedPlaylistTask on the main thread so that the worker thread can post the
     * UI update back to it.
     */
    Handler handler;
    Utilities utilities;

    /**
     * Gives the lists, stubs and flags non-null start values before onCreate. The null checks in
     * onPlaylistDownload and onSongDownload therefore pass with empty objects even before the
     * fetch ends.
     */
    public PlaylistActivity() {
        utilities = new Utilities();
        playlistSongs = new ArrayList<>();
        userPlaylist = false;
        removePlaylistSongUrl = "";
        connectivity = new Connectivity();
        userId = "";
        isUserLoggedin = false;
        incomingLinkIntent = false;
        downloaded = false;
        playlistToStream = new Playlist();
        playlistSongsToStream = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        playlist_cover = findViewById(R.id.playlist_cover);
        playlist_song_count = findViewById(R.id.playlist_song_count);
        playlist_description = findViewById(R.id.playlist_description);
        download_button = findViewById(R.id.download_button);

        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        footer_player_layout = findViewById(R.id.footer_player_layout);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bufferingIndicator = findViewById(R.id.buffering_indicator);

        playlist_songs_list_view = findViewById(R.id.playlist_songs_list_view);
        playlist_play_pause_btn = findViewById(R.id.playlist_play_pause_btn);
        // A link intent sets playlist to a stub holding only the id. Otherwise the parcel from the
        // bundle supplies the playlist and the userPlaylist flag, and the title is shown at once.
        incomingLinkIntent = handlingOpenLinkInAppIntent(getIntent());
        if (!incomingLinkIntent) {
            Bundle bundle = getIntent().getBundleExtra("mainActivityBundle");
            playlist = bundle.getParcelable("playlist");
            userPlaylist = bundle.getBoolean("userPlaylist");
            setTitle(playlist.getTitle());
        }

        // With an offline copy, the stored playlist loads on a worker thread and the button shows
        // the downloaded state. The "downloaded" tag makes the next tap remove the copy.
        if (new Download().isPlaylistDownloaded(playlist.getId())) {
            downloadedPlaylistTask();
            download_button.setImageResource(R.drawable.ic_download_green_32);
            download_button.setTag("downloaded");
            downloaded = true;
        }

        // Example: playlist id "42" gives the base API url followed by
        // "?method=get&action=playlist&id=42". The share url is likewise the configured prefix
        // plus the id.
        String playlistUrl = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=playlist&id=" + playlist.getId();
        playlistShareUrl = getResources().getString(R.string.playlist_share_url) + playlist.getId();
        songShareUrl = getResources().getString(R.string.song_page_url) + "?id=";
        removePlaylistSongUrl = getResources().getString(R.string.remove_playlist_song_url);

        // Login state and user id come from the shared preferences file, defaulting to "" and
        // false when they were never written.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("userId", "");
        isUserLoggedin = sharedPreferences.getBoolean("isUserLoggedin", false);

        // Offline, no fetch runs, so only a stored copy, if there is one, fills the page.
        if (connectivity.checkForInternetConnection(context)) {
            new PlaylistActivity.PlaylistTask(this).execute(playlistUrl);
        }

        String playlistUnitId = getResources().getString(R.string.playlistNativeAdUnitId);
        // Non-premium users get two native ad requests: one for the slot under the description and
        // one for the slot under the songs. Each template view stays hidden until its ad arrives.
        if (!(new User().isUserPremium())) {
            new AdLoader.Builder(this, playlistUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                            TemplateView template = findViewById(R.id.playlistUnderDescriptionAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build().loadAd(new AdRequest.Builder().build());
            new AdLoader.Builder(this, playlistUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                            TemplateView template = findViewById(R.id.playlistUnderSongsAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build().loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playIntent is null only on the first start, so later starts keep the existing binding.
        // Android O and later require startForegroundService to start the service from here.
        if (playIntent == null) {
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
    public void onResume() {
        super.onResume();

        updateFooterPlayerUI();
        // Shows the play icon on every resume; the button's view tag is not reset here.
        playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the footer refresh loop; updateFooterPlayerUI in onResume posts it again.
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds on every destroy, but stops the service only when nothing is playing, so
        // playback continues after the page closes.
        if (musicPlayerServiceConnection != null) {
            unbindService(musicPlayerServiceConnection);
        }
        if (musicPlayerService != null) {
            if (!musicPlayerService.isPlaying()) {
                stopService(playIntent);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // A link-opened page has no parent screen behind it, so Up clears the task and
                // starts MainActivity.
                if (incomingLinkIntent) {
                    Intent mainActivity = new Intent(this, MainActivity.class);
                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainActivity);
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps the service reference in step with the binding: it is stored when the binder arrives
     * and cleared when the service disconnects.
     */
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MusicPlayerService.MusicPlayerBinder musicPlayerBinder = (MusicPlayerService.MusicPlayerBinder) iBinder;
            musicPlayerService = musicPlayerBinder.getService();
            musicPlayerServiceBinderFlag = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };

    /**
     * Only a VIEW action with data counts as a link. Its "id" query parameter becomes a stub
     * playlist whose other fields are empty, so data ending in "?id=7" gives a playlist with id
     * "7". Any other intent returns false and leaves playlist untouched.
     */
    private Boolean handlingOpenLinkInAppIntent(Intent intent) {
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
            String playlistId = appLinkData.getQueryParameter("id");
            playlist = new Playlist(playlistId, "", "", "");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the button tag as its state: "download" starts a premium download of the fetched
     * playlistToStream and playlistSongsToStream, and "downloaded" removes the stored copy.
     * Non-premium users get the premium dialog, logged-out users get the login dialog, and with no
     * connection nothing happens.
     */
    public void onPlaylistDownload(View view) {
        if(isUserLoggedin) {
            String playlistDownloadButtonTag = (String) view.getTag();

            if (playlistDownloadButtonTag.equalsIgnoreCase("download")) {
                if (connectivity.checkForInternetConnection(getApplicationContext())) {
                    if (playlistSongsToStream != null && playlistToStream != null) {
                        User user = new User();
                        if (user.isUserPremium()) {
                            new DownloadPlaylistTask(this, playlistToStream, playlistSongsToStream).execute();
                            download_button.setImageResource(R.drawable.ic_download_green_32);
                            download_button.setTag("downloaded");
                            downloaded = true;

                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                            Boolean isFirstTimeDownload = sharedPreferences.getBoolean("isFirstTimeDownload", true);
                            // The first-download dialog appears once; the preference is written
                            // false right after, and an absent key counts as a first download.
                            if (isFirstTimeDownload) {
                                (new FirstDownloadDialogFragment()).show(getSupportFragmentManager(), "FirstDownloadDialogFragment");
                                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                                sharedPreferencesEditor.putBoolean("isFirstTimeDownload", false);
                                sharedPreferencesEditor.apply();
                            }
                        } else {
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentGetPremiumDialog fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
                            fragmentGetPremiumDialog.show(fm, "FragmentGetPremiumDialog");
                        }
                    }
                }
            } else if (playlistDownloadButtonTag.equalsIgnoreCase("downloaded")) {
                // Removal resets the button to the download state and passes the shown playlist
                // and songs to the removal task.
                download_button.setImageResource(R.drawable.ic_download_828384_32dp);
                download_button.setTag("download");
                new RemoveUserDownloadedPlaylistTask(playlist, playlistSongs).execute();
            }
        } else {
            (new NotLoggedInDialogFragment()).show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    /**
     * The menu resource depends on userPlaylist. Each handler receives the anchor view.
     */
    public void onPlaylistPopUp(final View view) {

        int menuId = userPlaylist ? R.menu.user_playlist_popup_menu : R.menu.public_playlist_popup_menu;

        PopupMenu songMenu = new PopupMenu(this, view);

        // Inflate the menu resource.
        MenuInflater inflater = songMenu.getMenuInflater();

        inflater.inflate(menuId, songMenu.getMenu());


        songMenu.show();

        // The listener is attached after show, which still catches clicks. It returns true for any
        // item, so every click is consumed.
        songMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            // When a menu item is clicked, this method will be invoked
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.playlist_edit:
                        onPlaylistEdit(view);
                        break;
                    case R.id.playlist_delete:
                        onPlaylistDelete(view);
                        break;
                    case R.id.add_to_queue:
                        onPlaylistAddToQueue(view);
                }

                return true;
            }
        });
    }

    /**
     * The view is a row's menu button that carries the song and index tags, which the chosen
     * handler reads.
     */
    public void onPlaylistSongPopUp(final View view) {

        int menuId = userPlaylist ? R.menu.user_playlist_songs_popup_menu : R.menu.simple_songs_popup_menu;

        PopupMenu songMenu = new PopupMenu(this, view);

        // Inflate the menu resource; user playlists get their own song menu.
        MenuInflater inflater = songMenu.getMenuInflater();
        inflater.inflate(menuId, songMenu.getMenu());

        songMenu.show();

        songMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            // When a menu item is clicked, this method will be invoked
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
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
                    case R.id.song_details:
                        onSongPicked(view);
                        break;
                    case R.id.remove:
                        onSongRemove(view);
                }

                return true;
            }
        });
    }

    /**
     * Reads the song from the R.id.song tag and its index from the default tag, so index 2 removes
     * the third song. The row goes from the local list and the adapter first; the server task runs
     * afterwards. Offline, nothing happens.
     */
    public void onSongRemove(View view) {
        Song song = (Song) view.getTag(R.id.song);
        int playlist_song_index = (int) view.getTag();
        if (connectivity.checkForInternetConnection(context)) {
            playlistSongs.remove(playlist_song_index);
            playlistSongsListViewAdapter.notifyDataSetChanged();

            new RemovePlaylistSongTask(context, playlist.getId(), song.getId()).execute(removePlaylistSongUrl);

            Toast toast = Toast.makeText(getApplicationContext(), song.getTitle() + " removed from " + playlist.getTitle(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }

    /**
     * Needs a connection. The dialog gets the shown playlist as a parcel and uses the framework
     * fragment manager through the context cast.
     */
    public void onPlaylistDelete(View view) {
        if (connectivity.checkForInternetConnection(context)) {
            DeletePlaylistDialogFragment dialogFragment = (new DeletePlaylistDialogFragment()).newInstance();

            Bundle bundle = new Bundle();
            bundle.putParcelable("playlist", playlist);

            dialogFragment.setArguments(bundle);
            dialogFragment.show(((Activity) context).getFragmentManager(), "delete_playlist_dialog");
        }
    }

    /**
     * Unlike delete, this runs without a connectivity check and passes the shown playlist to the
     * dialog.
     */
    public void onPlaylistEdit(View view) {
        EditPlaylistDialogFragment dialogFragment = (new EditPlaylistDialogFragment()).newInstance();

        Bundle bundle = new Bundle();
        bundle.putParcelable("playlist", playlist);

        dialogFragment.setArguments(bundle);
        dialogFragment.show(((Activity) context).getFragmentManager(), "edit_playlist_dialog");
    }

    /**
     * Sends every shown song to the service queue; an empty list does nothing.
     */
    public void onPlaylistAddToQueue(View view) {
        if (playlistSongs.size() > 0) {
            musicPlayerService.addPlaylistToQueue(playlistSongs);

            Toast toast = Toast.makeText(getApplicationContext(), "Playlist added to Queue", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The view tag cycles from "play" to "pause", then "resume", then back to "pause". "play"
     * starts the whole list at index 0 and, when online, reports the play to the server; "pause"
     * pauses; any other tag resumes. An empty list ignores the tap.
     */
    public void onPlaylistPlayPause(View view) {

        String tag = view.getTag().toString();

        if (playlistSongs.size() > 0) {
            if (tag.equals("play")) {
                musicPlayerService.playPlaylist(playlistSongs, 0);
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
                view.setTag("pause");

                Toast toast = Toast.makeText(getApplicationContext(), "Now playing all songs in this playlist", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                if (connectivity.checkForInternetConnection(getApplicationContext())) {
                    new UpdatePlaylistPlayTask(userId, playlist.getId()).execute(getResources().getString(R.string.web_ajax_api_url));
                }

            } else if (tag.equals("pause")) {
                musicPlayerService.pausePlayer(true);
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
                view.setTag("resume");
            } else {
                musicPlayerService.startPlayer();
                playlist_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
                view.setTag("pause");
            }
        }
    }

    /**
     * Offers the share url built in onCreate through the system chooser as plain text.
     */
    public void onPlaylistShare(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, playlistShareUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * The song comes from the R.id.song tag. Logged-in users get the playlist picker with the song
     * as a parcel; others get the login dialog.
     */
    public void onSongAddToPlaylist(View view) {

        Song song = (Song) view.getTag(R.id.song);

        if(isUserLoggedin) {
            selectPlaylistDialogFragment = (new SelectPlaylistDialogFragment()).newInstance();

            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);

            selectPlaylistDialogFragment.setArguments(bundle);

            Activity activityForDialog = (Activity) context;

            // Show DialogFragment
            selectPlaylistDialogFragment.show(activityForDialog.getFragmentManager(), "add_to_playlist_dialog");
        } else {
            (new NotLoggedInDialogFragment()).show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    /**
     * Appends the tagged song to the service queue and confirms with a centred toast.
     */
    public void onSongAddToQueue(View view) {
        Song song = (Song) view.getTag(R.id.song);
        musicPlayerService.addSongToQueue(song);

        Toast toast = Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The song comes from the row's R.id.song tag. A song downloads if its
     * availability flag allows it or the user is premium.
     */
    public void onSongDownload(View view) {
        Song song = (Song) view.getTag(R.id.song);

        if(isUserLoggedin) {

            if (connectivity.checkForInternetConnection(context)) {
                // This null check concerns the fetched list, not the song. The song's own url goes
                // to DownloadSongTask, and the first-download dialog follows the same once-only
                // rule as playlist downloads.
                if (playlistSongsToStream != null) {
                    if (song.getDownloadFlag() || new User().isUserPremium()) {
                        new DownloadSongTask(this, song).execute(song.getUrl());
                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                        Boolean isFirstTimeDownload = sharedPreferences.getBoolean("isFirstTimeDownload", true);
                        if(isFirstTimeDownload)
                        {
                            (new FirstDownloadDialogFragment()).show(getSupportFragmentManager(),"FirstDownloadDialogFragment");
                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.putBoolean("isFirstTimeDownload", false);
                            sharedPreferencesEditor.apply();
                        }

                    } else {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentGetPremiumDialog fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
                        fragmentGetPremiumDialog.show(fm, "FragmentGetPremiumDialog");
                    }
                }
            }
        } else {
            (new NotLoggedInDialogFragment()).show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    /**
     * Example: a song with id "15" shares songShareUrl followed by "15".
     */
    public void onShare(View view) {
        Song song = (Song) view.getTag(R.id.song);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, songShareUrl + song.getId());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * The R.id.playlist_index tag is the row position. The whole list plays from that position, so
     * the following songs come next.
     */
    public void onSongPlay(View view) {

        int index = (int) view.getTag(R.id.playlist_index);

        musicPlayerService.playPlaylist(playlistSongs, index);
    }

    /**
     * Opens the song page with the tagged song in a "mainActivityBundle" extra, as MainActivity
     * does for this page.
     */
    public void onSongPicked(View view) {
        Song song = (Song) view.getTag(R.id.song);

        Bundle bundle = new Bundle();
        bundle.putParcelable("song", song);

        Intent songActivityIntent = new Intent(this, SongActivity.class);
        songActivityIntent.putExtra("mainActivityBundle", bundle);
        startActivity(songActivityIntent);
    }

    /**
     * Only when the service queue is non-empty, so there is a current song to pass to the
     * now-playing page.
     */
    public void onNowPlaying(View view) {
        if (musicPlayerService.getSongList().size() > 0) {
            Song song = musicPlayerService.getCurrentPlayingSong();

            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);
            Intent nowPlayingActivityIntent = new Intent(this, NowPlayingActivity.class);
            nowPlayingActivityIntent.putExtra("mainActivityBundle", bundle);
            startActivity(nowPlayingActivityIntent);
        }
    }

    /**
     * The first refresh runs 100 ms later, and the runnable then reposts itself.
     */
    public void updateFooterPlayerUI() {
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    /**
     * currentSongId holds the song last shown, so title, artists and cover reload only when the
     * playing song changes. Play state is refreshed on every tick.
     */
    private Runnable updateFooterPLayerUIRunnable = new Runnable() {
        String currentSongId = "";

        @Override
        public void run() {
            if (musicPlayerService != null) {
                if (musicPlayerService.getSongList().size() > 0) {
                    final Song song = musicPlayerService.getCurrentPlayingSong();
                    // The footer stays unchanged while the service is unbound or its queue is
                    // empty.
                    if (song.getId() != currentSongId) {
                        currentSongId = song.getId();
                        Picasso.get().load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(song.getCover(), 500))).placeholder(R.drawable.bg_gray).error(R.drawable.bg_gray).into(footer_player_song_cover);
                        footer_player_song_name.setText(song.getTitle());
                        footer_player_song_artists.setText(song.getArtist());
                    }
                    // While the service prepares or buffers, a spinner replaces the button.
                    // Otherwise the button shows stop while playing and play when stopped.
                    if (musicPlayerService.isPreparing() || musicPlayerService.isBuffering()) {
                        footer_player_play_pause_btn.setVisibility(View.GONE);
                        bufferingIndicator.setVisibility(View.VISIBLE);
                    } else {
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
            }
            // Reposts even while unbound, so the footer fills in once the binding completes. Only
            // onPause ends the loop.
            timerHandler.postDelayed(this, 100);
        }
    };

    /**
     * Marks the service as preparing before starting, so the next footer tick shows the spinner.
     * An empty queue ignores the tap.
     */
    public void onFooterPlayerPlayPause(View view) {
        if (musicPlayerService.getSongList().size() > 0) {
            if (!musicPlayerService.isPlaying()) {
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    /**
     * Reads the stored playlist and its songs on a new thread, because Room refuses queries on the
     * main thread by default. The database is opened and closed for each load. The results are
     * written to playlistSongs and playlists, and then setDownloadedPlaylist is posted to the
     * main-thread handler.
     */
    private void downloadedPlaylistTask() {
        handler = new Handler();
        Runnable tasKRun = new Runnable() {
            @Override
            public void run() {

                SelromexAppDatabase database = Room.databaseBuilder(getApplicationContext(), SelromexAppDatabase.class, "db-selromex").build();
                PlaylistDownloadsDAO playlistDownloadsDAO = database.getPlaylistDownloadsDAO();
                PlaylistDownloadSongsDAO playlistDownloadSongsDAO = database.getPlaylistDownloadSongsDAO();

                List<PlaylistDownloadSongsTable> downloadSongPlaylist = playlistDownloadSongsDAO.getSongsByPlaylistId(playlist.getId());
                List<PlaylistDownloadsTable> downloadPlaylist = playlistDownloadsDAO.getPlaylistById(playlist.getId());
                database.close();
                playlistSongs = new DatabaseHelper().playlistDownloadSongsTableToSongs(downloadSongPlaylist);
                playlists = new DatabaseHelper().playlistDownloadsTableToPlaylists(downloadPlaylist);

                // Update the views back on the UI thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setDownloadedPlaylist();
                    }
                });
            }
        };
        Thread thread = new Thread(tasKRun);
        thread.start();
    }

    public void setDownloadedPlaylist() {
        if (playlists.size() > 0) {
            playlist = playlists.get(0);
            Artist artist = new Artist();
            setTitle(playlist.getTitle());
            Picasso.get().load("file://" + playlist.getCover()).placeholder(R.drawable.bg_red).error(R.drawable.bg_red).into(playlist_cover);
            playlistSongsListViewAdapter = new PlaylistSongsListViewAdapter(context, playlistSongs);
            playlistSongsListViewAdapter.setOffline(true);
            playlist_songs_list_view.setAdapter(playlistSongsListViewAdapter);

            playlist_description.setText("Enjoy " + playlist.getSongCount() + " Songs in this " + playlist.getTitle() + " Playlist.");
            playlist_song_count.setText(utilities.playlistSongCountText(Integer.parseInt(playlist.getSongCount())));


            page_loading_progress_bar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the same stored data as downloadedPlaylistTask, but as an AsyncTask. It holds the
     * activity through a WeakReference, so a collected or finishing activity is skipped both
     * before the query and before the UI update.
     */
    public static class DownloadedPlaylistTask extends AsyncTask<String, String, String> {
        ArrayList<Playlist> playlists;
        ArrayList<Song> playlistSongs;

        private WeakReference<PlaylistActivity> activityReference;

        public DownloadedPlaylistTask(PlaylistActivity context) {
            this.activityReference = new WeakReference<PlaylistActivity>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... strings) {
            PlaylistActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return null;
            } else {

                SelromexAppDatabase database = Room.databaseBuilder(activity.context, SelromexAppDatabase.class, "db-selromex").build();
                PlaylistDownloadsDAO playlistDownloadsDAO = database.getPlaylistDownloadsDAO();
                PlaylistDownloadSongsDAO playlistDownloadSongsDAO = database.getPlaylistDownloadSongsDAO();

                List<PlaylistDownloadSongsTable> downloadSongPlaylist = playlistDownloadSongsDAO.getSongsByPlaylistId(activity.playlist.getId());
                List<PlaylistDownloadsTable> downloadPlaylist = playlistDownloadsDAO.getPlaylistById(activity.playlist.getId());
                database.close();
                playlistSongs = new DatabaseHelper().playlistDownloadSongsTableToSongs(downloadSongPlaylist);
                playlists = new DatabaseHelper().playlistDownloadsTableToPlaylists(downloadPlaylist);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            PlaylistActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            } else {
                setPlaylist(activity);
            }

        }

        /**
         * Copies the loaded playlist and songs into the activity and builds the offline adapter.
         * An empty result leaves the page as it is.
         */
        public void setPlaylist(PlaylistActivity activity) {

            if (playlists.size() > 0) {
                Playlist playlist = playlists.get(0);
                Artist artist = new Artist();
                activity.playlist = playlist;
                activity.playlistSongs = playlistSongs;
                activity.setTitle(playlist.getTitle());
                Picasso.get().load("file://" + playlist.getCover()).placeholder(R.drawable.bg_red).error(R.drawable.bg_red).into(activity.playlist_cover);
                activity.playlistSongsListViewAdapter = new PlaylistSongsListViewAdapter(activity.context, activity.playlistSongs);
                activity.playlistSongsListViewAdapter.setOffline(true);
                activity.playlist_songs_list_view.setAdapter(activity.playlistSongsListViewAdapter);

                activity.playlist_description.setText("Enjoy " + playlist.getSongCount() + " Songs in this " + playlist.getTitle() + " Playlist.");
                activity.playlist_song_count.setText(activity.utilities.playlistSongCountText(Integer.parseInt(playlist.getSongCount())));

                activity.page_loading_progress_bar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the playlist JSON in the background and parses it on the main thread in
     * onPostExecute. A failed request is printed and leaves playlistJSonObj null, and the parser
     * then treats that null like any other error.
     */
    public static class PlaylistTask extends AsyncTask<String, String, String> {
        private WeakReference<PlaylistActivity> activityReference;
        JSONParser jsonParser;
        JSONObject playlistJSonObj;

        public PlaylistTask(PlaylistActivity context) {
            this.activityReference = new WeakReference<PlaylistActivity>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            jsonParser = new JSONParser();
            try {
                playlistJSonObj = jsonParser.makeHttpRequest(url, "GET");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The WeakReference lets a closed page be collected; a finishing or collected activity
            // skips parsing.
            PlaylistActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            } else {
                setPlaylistSongs(playlistJSonObj, activity);
            }
        }

        /**
         * Expects playlistId, playlistName, playlistSongCount, playlistThumbnail and a
         * playlist_songs object keyed "0", "1", and so on. Each song needs songId, songName,
         * songCover, songAvailability, songAudioFileUrl and an artists object keyed the same way.
         * Any missing key throws, and the exception is caught at the end. If the request failed,
         * playlistJSonObj is null and the same catch applies: it hides the progress bar and says
         * the page cannot load.
         */
        public void setPlaylistSongs(JSONObject playlistJSonObj, PlaylistActivity activity) {
            String playlistName;
            String playlistId;
            String playlist_song_count;
            String playlist_thumbnail;
            String song_thumbnail;

            Utilities utilities = new Utilities();

            Playlist playlist = new Playlist();
            ArrayList<Song> song_list = new ArrayList<>();

            try {

                playlistId = playlistJSonObj.getString("playlistId");
                playlistName = playlistJSonObj.getString("playlistName");
                playlist_song_count = playlistJSonObj.getString("playlistSongCount");
                playlist_thumbnail = playlistJSonObj.getString("playlistThumbnail");

                JSONObject playlistSongs = playlistJSonObj.getJSONObject("playlist_songs");

                playlist.setId(playlistId);
                playlist.settTitle(playlistName);
                playlist.setSongCount(playlist_song_count);
                // The edit dialog preselects its privacy from this.
                playlist.setAvailability(playlistJSonObj.optString("playlistAvailability", null));


                // Songs are keyed "0" up to length minus one, so each key is built from j as a
                // string.
                for (int j = 0; j < playlistSongs.length(); j++) {

                    String songId;
                    String songTitle;
                    String songArtist;
                    String songUrl;
                    String songCover;
                    String songDownloadFlag;

                    songId = playlistSongs.getJSONObject(j + "").getString("songId");
                    songTitle = playlistSongs.getJSONObject(j + "").getString("songName");
                    songCover = playlistSongs.getJSONObject(j + "").getString("songCover");
                    songDownloadFlag = playlistSongs.getJSONObject(j + "").getString("songAvailability");
                    songUrl = playlistSongs.getJSONObject(j + "").getString("songAudioFileUrl");

                    JSONObject songArtists = playlistSongs.getJSONObject(j + "").getJSONObject("artists");


                    // With several artists, the first is followed by " ft " and the rest are
                    // joined by ", ". For A, B and C this gives "A ft B, C", and for A and B it
                    // gives "A ft B". An empty artists object reaches the else branch, whose "0"
                    // lookup throws into the catch.
                    if (songArtists.length() > 1) {
                        songArtist = "";
                        for (int i = 0; i < songArtists.length(); i++) {
                            String artistName;
                            artistName = songArtists.getJSONObject(i + "").getString("artistName");
                            songArtist += artistName;
                            if (i == 0) {
                                songArtist += " ft ";
                            }
                            if (i >= 1 && i != (songArtists.length() - 1)) {
                                songArtist += ", ";
                            }
                        }
                    } else {
                        songArtist = songArtists.getJSONObject("0").getString("artistName");
                    }

                    // Each song keeps its position j, and its availability text becomes the
                    // download flag.
                    song_list.add(new Song(j, songId, songTitle, songArtist, songUrl, songCover, utilities.isFreeDownloadTextToBool(songDownloadFlag)));

                }


                // Without a thumbnail, show the first song's cover and stream with the default playlist cover
                song_thumbnail = playlist_thumbnail;
                // An empty thumbnail or the literal text "null" means there is none. With no
                // songs, both covers stay empty.
                if (playlist_thumbnail.isEmpty() || playlist_thumbnail.equalsIgnoreCase("null")) {
                    if (song_list.size() > 0) {
                        song_thumbnail = song_list.get(0).getCover();
                        playlist_thumbnail = "https://media.music-app.example/file/media/uploads/playlists/playlist-cover.jpg";
                    }
                }

                playlist.setCover(song_thumbnail);

                // When an offline copy is shown, the fetched data does not replace it on screen.
                if (!activity.downloaded) {
                    activity.playlistSongs = song_list;
                    activity.playlist = playlist;

                    activity.playlistSongsListViewAdapter = new PlaylistSongsListViewAdapter(activity.context, activity.playlistSongs);
                    activity.playlist_songs_list_view.setAdapter(activity.playlistSongsListViewAdapter);
                    // The cover url is asked for at a square size of 500 before loading; a failure
                    // shows the red placeholder.
                    Picasso.get().load(new ImageURLParser().setSquareImageSize(song_thumbnail, 500)).placeholder(R.drawable.bg_red).error(R.drawable.bg_red).into(activity.playlist_cover);
                    // A non-numeric song count throws here, after the list is already set. The
                    // catch below then hides the progress bar.
                    activity.playlist_song_count.setText(activity.utilities.playlistSongCountText(Integer.parseInt(playlist_song_count)));
                    activity.setTitle(playlistName);
                    activity.playlist_description.setText("Enjoy " + playlist_song_count + " Songs in this " + playlistName + " Playlist.");
                }

                // Always set, even when the offline copy is shown, so downloading the playlist uses
                // the fetched songs.
                activity.playlistSongsToStream = song_list;
                // This runs after the display step. When the page is not offline, this playlist
                // object is also activity.playlist, so the shown playlist ends up with the stream
                // cover too.
                playlist.setCover(playlist_thumbnail);
                activity.playlistToStream = playlist;

                activity.page_loading_progress_bar.setVisibility(View.GONE);

            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed request or a missing key still ends the loading: the songs parsed so far
                // are shown, with a message.
                if (!activity.downloaded) {
                    activity.playlistSongs = song_list;
                    activity.playlistSongsListViewAdapter = new PlaylistSongsListViewAdapter(activity.context, activity.playlistSongs);
                    activity.playlist_songs_list_view.setAdapter(activity.playlistSongsListViewAdapter);
                }
                activity.page_loading_progress_bar.setVisibility(View.GONE);
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
