/*
 * Shows one song chart (top 100 or trending, worldwide or filtered by one genre or country), loads
 * its songs over the network and lets the user play, queue, download, share or open them while a
 * footer mini-player follows the shared music service. onCreate takes the chart type either from
 * an incoming VIEW link or from the launching bundle. showChartBasedOnChartType turns that type
 * into a title, description, share link, JSON key and API URL, and ChartTask fetches that URL off
 * the main thread to fill chartSongs and the list. onStart binds and starts MusicPlayerService,
 * and the playback handlers use musicPlayerService, which is set only once that binding connects.
 * While the activity is resumed, a runnable reposted every 100 ms redraws the footer from the
 * service state, and onPause stops it.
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
import selromex.com.selromex.ViewAdapter.ChartTrendingSongsListViewAdapter;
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
import android.widget.ListAdapter;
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
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The song-level handlers read the Song from the clicked view's R.id.song tag, and onSongPlay
 * reads an Integer from R.id.playlist_index, so any view passed to them must carry those tags.
 */
public class ChartActivity extends AppCompatActivity {

    Context context;
    ImageView chart_cover;
    TextView chart_name, chart_description, footer_player_song_name, footer_player_song_artists;
    ListView chart_songs_list_view;
    ImageButton chart_play_pause_btn, footer_player_play_pause_btn;
    RelativeLayout page_loading_progress_bar;
    Bundle mainBundle;

    ImageView footer_player_song_cover;
    LinearLayout footer_player_layout;
    AVLoadingIndicatorView bufferingIndicator;

    /**
     * Null until the first onStart; once set, it stops later onStart calls from binding and
     * starting the service again, and onDestroy reuses it to stop the service.
     */
    private Intent playIntent;
    /**
     * Null until onServiceConnected runs; the footer runnable checks for null, but the click
     * handlers call it directly and so assume the binding has already connected.
     */
    private MusicPlayerService musicPlayerService;
    /**
     * Mirrors whether the service connection is currently established; set and cleared only by the
     * connection callbacks.
     */
    private boolean musicPlayerServiceBinderFlag = false;
    /**
     * Created during construction on the main thread, so the footer runnable posted to it runs on
     * the UI thread and may touch views.
     */
    private Handler timerHandler = new Handler();

    /**
     * Both get their defaults from string resources in onCreate; the genre, country and trending
     * chart types then overwrite chartShareUrl, and songShareUrl ends in "?id=" so onShare only
     * appends a song id.
     */
    String chartShareUrl = "", songShareUrl = "";
    Utilities utilities = new Utilities();
    /**
     * Filled only by ChartTask.setChartSongs, in response order; a song's index here is the index
     * that onSongPlay and onChartPlayPause pass to playPlaylist.
     */
    ArrayList<Song> chartSongs = new ArrayList<>();
    Connectivity connectivity = new Connectivity();
    String userId = "";
    /**
     * Read once in onCreate from shared preferences; it gates adding to a playlist and
     * downloading.
     */
    Boolean isUserLoggedin = false;
    /**
     * chartType keeps "top_100_songs" when a link names no trending chart; genreCode and
     * countryCode default to "all", so a country chart still sends genre=all; songsType names the
     * response key that holds the songs, "chart_songs" or "trending_songs".
     */
    String topSongsChartApiUrl = "", trendingChartApiUrl = "", chartApiUrl = "", chartType = "top_100_songs", title
            = "", chart_descriptionStr = "", alertMsg = "", genreCode = "all", countryCode = "all", songsType = "chart_songs";
    LayoutInflater layoutInflater;
    /**
     * True when the activity was opened from a VIEW link; then no launching bundle is read and Up
     * opens MainActivity in a new task instead of finishing.
     */
    boolean incomingLinkIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place when the window and layout are
        // created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        context = this;

        // initializing toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // supports action bar back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //initializing views
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        chart_cover = findViewById(R.id.chart_cover);
        chart_description = findViewById(R.id.chart_description);

        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        footer_player_layout = findViewById(R.id.footer_player_layout);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bufferingIndicator = findViewById(R.id.buffering_indicator);

        chart_songs_list_view = findViewById(R.id.chart_songs_list_view);
        chart_play_pause_btn = findViewById(R.id.chart_play_pause_btn);

        // Must run before showChartBasedOnChartType, because it can switch chartType to trending.
        incomingLinkIntent = handlingOpenLinkInAppIntent(getIntent());

        // Only a normal launch carries mainActivityBundle; the genre and country chart types later
        // read their Genre or Country from this same bundle.
        if (!incomingLinkIntent) {
            mainBundle = getIntent().getBundleExtra
                    ("mainActivityBundle");
            chartType = mainBundle.getString("chartType");
        }

        // Assigned before showChartBasedOnChartType, which overwrites chartShareUrl for the
        // filtered and trending charts; swapping the order would lose those links, and only the
        // top 100 chart keeps this resource value.
        chartShareUrl = getResources().getString(R.string.chart_share_url);
        songShareUrl = getResources().getString(R.string.song_page_url) + "?id=";

        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences("SelromexSharedPreferences",
                        Context.MODE_PRIVATE);

        userId = sharedPreferences.getString("userId", "");
        isUserLoggedin = sharedPreferences.getBoolean("isUserLoggedin", false);

        // Also sets chartApiUrl and songsType, which the fetch below sends as its two parameters.
        showChartBasedOnChartType();

        //Load chart songs
        if (connectivity.checkForInternetConnection(context)) {
            // ChartTask holds only a weak reference to this activity and receives the URL and the
            // JSON key as its two string parameters.
            new ChartTask(this).execute(
                    chartApiUrl,
                    songsType
            );
        }

        //loading Native Ads
        String adUnitId = getResources().getString(R.string.chartNativeAdUnitId);

        User user = new User();
        // Premium users get no native ads; for everyone else, each ad view is made visible only
        // from its own load callback.
        boolean isUserPremium = user.isUserPremium();

        if (!isUserPremium) {

            // Two separate loaders use the same ad unit to fill two slots: the template under the
            // description and the one under the song list.
            AdLoader.Builder builder = new AdLoader.Builder(this, adUnitId);
            AdLoader adLoader = builder.forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().
                                    build();

                            // The template is shown and given the default style only once an ad
                            // arrives, so a failed load leaves the slot as laid out.
                            TemplateView template = findViewById(R.id.chartUnderDescriptionAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build();

            adLoader.loadAd(new AdRequest.Builder().build());

            AdLoader.Builder builder2 = new AdLoader.Builder(this, adUnitId);
            AdLoader adLoader2 = builder2.forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().
                                    build();
                            TemplateView template = findViewById(R.id.chartUnderSongsAd);
                            template.setVisibility(View.VISIBLE);
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    }).build();

            adLoader2.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Binding callbacks that publish the service instance; until onServiceConnected runs,
     * musicPlayerService stays null.
     */
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes MusicPlayerService returns its own MusicPlayerBinder from onBind.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder) service;

            musicPlayerService = binder.getService();
            musicPlayerServiceBinderFlag = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // The playIntent check makes binding and starting happen once per activity instance,
        // although onStart runs again after each return from the background.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicPlayerService.class);
            // Binding with BIND_AUTO_CREATE hands this activity the service, and the explicit
            // start below keeps the service alive after this activity unbinds, so playback can
            // outlive the screen.
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);

            // From Android O on, a service started from the app must go through
            // startForegroundService, which obliges the service to call startForeground soon
            // afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            }
            else {
                startService(playIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the footer refresh loop that onPause removed.
        updateFooterPlayerUI();

        // The chart button always shows the play icon on return, whatever the player is doing.
        chart_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
        // A chart left playing keeps the tag "pause", which would make the next tap pause it while
        // the icon shows play. The tag goes back to "play" with the icon, so that tap plays it.
        if (chart_play_pause_btn.getTag().equals("pause")) {
            chart_play_pause_btn.setTag("play");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the pending callback ends the self-reposting loop; without it the runnable
        // would keep touching views every 100 ms while the activity is in the background.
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
            // Releases the binding made in onStart.
            unbindService(musicPlayerServiceConnection);
        }
        // The service is stopped only when nothing is playing, so music started from this screen
        // keeps going after it closes.
        if (musicPlayerService != null && !musicPlayerService.isPlaying()) {
            stopService(playIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // For a link launch, Up starts MainActivity as the root of a new task and clears this
            // one; otherwise the activity finishes and returns to whatever launched it.
            if (incomingLinkIntent) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true for any VIEW intent that has data. A last path segment other than
     * "trending_songs" or "trending" (in any letter case) leaves the default top-100 chart.
     */
    private Boolean handlingOpenLinkInAppIntent(Intent intent) {
        // get uri object
        String action = intent.getAction();
        Uri routeUri = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && routeUri != null) {
            String routeLastPath = routeUri.getLastPathSegment();

            if (routeLastPath != null) {
                if (routeLastPath.equalsIgnoreCase("trending_songs") || routeLastPath.equalsIgnoreCase("trending")) {
                    chartType = "trending_songs";
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Maps chartType to a code, then sets the title, description, toast text, API URL and, for
     * some types, the share link and songsType; the trending cases switch songsType so that
     * ChartTask reads the trending_songs key.
     */
    public void showChartBasedOnChartType() {
        // An unrecognised chartType keeps -1, which matches no case, so the empty default title
        // and description are shown and chartApiUrl stays empty.
        int chartTypeCode = -1;

        switch (chartType) {
            case "top_100_songs":
                chartTypeCode = 0;
                break;
            case "genre_top_100_songs":
                chartTypeCode = 1;
                break;
            case "country_top_100_songs":
                chartTypeCode = 2;
                break;

            case "trending_songs":
                chartTypeCode = 3;
                break;
            case "genre_trending_songs":
                chartTypeCode = 4;
                break;
            case "country_trending_songs":
                chartTypeCode = 5;
                break;
        }

        //show data based on the chart type
        switch (chartTypeCode) {
            case 0:
                //Playing Top_100 Songs
                title = "Top100";
                chart_descriptionStr = "Top100 songs played globally last week, updated Weekly on Monday.";
                alertMsg = "Playing All Top100 Songs";
                // Example: with base URL resource B, this chart requests
                // B?method=get&action=chart&country=all&genre=all.
                topSongsChartApiUrl = getResources().getString(R.string.android_base_Api_Url) +
                        "?method=get&action=chart&country=all&genre=all";
                chartApiUrl = topSongsChartApiUrl;
                break;
            case 1:
                //Playing genre Top_100 Songs
                Genre genre = mainBundle.getParcelable("genre");

                genreCode = genre.getCode();
                title = "Top100: " + genre.getName();
                chart_descriptionStr = "Top100 " + genre.getName() + " songs played globally last week, updated Weekly on Monday.";
                alertMsg = "Playing All Top100 " + genre.getName() + " Songs";
                topSongsChartApiUrl = getResources().getString(R.string.android_base_Api_Url) +
                        "?method=get&action=chart&country=all&genre=" + genreCode;
                chartShareUrl = "https://www.musiccharts.example/charts?genre=" + genre.getCode();
                chartApiUrl = topSongsChartApiUrl;
                break;
            case 2:
                //Playing Country Top_100 Songs
                Country country = mainBundle.getParcelable("country");

                countryCode = country.getCode();
                title = "Top100: " + country.getPeopleCalled();
                chart_descriptionStr = "Top100 " + country.getPeopleCalled() + " songs played globally last week, updated Weekly on Monday.";
                alertMsg = "Playing All Top100 " + country.getName() + " Songs";
                // genreCode is still its default "all" here, so a country chart with code C
                // requests ...&country=C&genre=all.
                topSongsChartApiUrl = getResources().getString(R.string.android_base_Api_Url) +
                        "?method=get&action=chart&country=" + countryCode + "&genre=" + genreCode;
                chartShareUrl = "https://www.musiccharts.example/charts?country=" + country.getCode();
                chartApiUrl = topSongsChartApiUrl;
                break;
            case 3:
                //Playing Trending Songs
                songsType = "trending_songs";
                title = "Trending";
                chart_descriptionStr = "20 Trending Songs globally, updated every 30 minutes.";
                alertMsg = "Playing All Trending Songs";
                trendingChartApiUrl = getResources().getString(R.string.android_base_Api_Url) +
                        "?method=get&action=trending_songs&country=all&genre=all";
                chartShareUrl = "https://www.musiccharts.example/trending";
                chartApiUrl = trendingChartApiUrl;
                break;
            case 4:
                //Playing Genre Trending Songs
                songsType = "trending_songs";
                // genre here, and country in case 5, reuse the variables declared in cases 1 and
                // 2, which share the switch block's scope; moving or removing those cases affects
                // these lines.
                genre = mainBundle.getParcelable("genre");
                genreCode = genre.getCode();
                title = "Trending: " + genre.getName();
                chart_descriptionStr = "20 Trending " + genre.getName() + " Songs globally, updated every 30 minutes.";
                alertMsg = "Playing All Trending " + genre.getName() + " Songs";
                chartShareUrl = "https://www.musiccharts.example/trending?genre=" +
                        genre.getCode();
                trendingChartApiUrl = getResources().getString(R.string.android_base_Api_Url) +
                        "?method=get&action=trending_songs&country=all&genre=" + genreCode;
                chartApiUrl = trendingChartApiUrl;
                break;
            case 5:
                //Playing Country Trending Songs
                songsType = "trending_songs";
                country = mainBundle.getParcelable("country");
                countryCode = country.getCode();
                title = "Trending: " + country.getPeopleCalled();
                chart_descriptionStr = "20 Trending " + country.getPeopleCalled() + " Songs globally, updated every 30 minutes.";
                alertMsg = "Playing All Trending " + country.getPeopleCalled() + " Songs";
                chartShareUrl = "https://www.musiccharts.example/trending?country=" +
                        country.getCode();
                trendingChartApiUrl = getResources().getString(R.string.android_base_Api_Url) +
                        "?method=get&action=trending_songs&country=" + countryCode + "&genre=" + genreCode;
                chartApiUrl = trendingChartApiUrl;
                break;
        }

        // Applied after the switch, so every recognised type shows its title and description
        // before the songs arrive.
        setTitle(title);
        chart_description.setText(chart_descriptionStr);
    }

    /**
     * Menu for the whole chart; only add_to_queue triggers an action, and every item click is
     * reported as handled.
     */
    public void onPlaylistPopUp(final View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.public_playlist_popup_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.add_to_queue) {
                    onPlaylistAddToQueue(v);
                }

                return true;
            }
        });
    }

    /**
     * The anchor view v is passed to every action, so it must carry the Song under R.id.song;
     * song_details opens the song page just as onSongPicked does for a direct tap.
     */
    public void onChartSongPopUp(final View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.simple_songs_popup_menu, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(v);
                        break;
                    case R.id.add_to_queue:
                        onSongAddToQueue(v);
                        break;
                    case R.id.download:
                        onSongDownload(v);
                        break;
                    case R.id.share:
                        onShare(v);
                        break;
                    case R.id.song_details:
                        onSongPicked(v);
                        break;
                    default:
                        break;
                }

                return true;
            }
        });
    }

    /**
     * While chartSongs is empty (songs not loaded yet, or the load failed), nothing is queued and
     * no toast appears.
     */
    public void onPlaylistAddToQueue(View view) {
        if (chartSongs.size() > 0) {
            musicPlayerService.addPlaylistToQueue(chartSongs);

            // show toast message
            Toast toast = Toast.makeText(getApplicationContext(), "Songs added to Queue", Toast
                    .LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void onSongAddToPlaylist(View view) {
        // The dialog receives the Song as a parcelable argument under "song".
        Song song = (Song) view.getTag(R.id.song);

        if (isUserLoggedin) {
            SelectPlaylistDialogFragment selectPlaylistDialog = new SelectPlaylistDialogFragment().newInstance();
            Bundle songBundle = new Bundle();
            songBundle.putParcelable("song", song);
            selectPlaylistDialog.setArguments(songBundle);
            // context is this activity, so the cast holds; this dialog goes through the framework
            // FragmentManager, while the other dialogs use getSupportFragmentManager.
            selectPlaylistDialog.show(((Activity) context).getFragmentManager(),
                    "add_to_playlist_dialog");
        } else {
            NotLoggedInDialogFragment notLoggedinDialogFragment = new NotLoggedInDialogFragment();
            notLoggedinDialogFragment.show(getSupportFragmentManager(),
                    "NotLoggedInDialogFragment");
        }
    }

    public void onSongAddToQueue(View view) {
        Song song = (Song) view.getTag(R.id.song);
        musicPlayerService.addSongToQueue(song);

        // show toast message
        Toast toast = Toast.makeText(getApplicationContext(), "Song added to Queue", Toast
                .LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Checks run in order: logged in, then online, then download allowed for this song or a
     * premium user. A logged-out user gets the login dialog, a logged-in user who is offline gets
     * no response, and a non-premium user with a song lacking the download flag gets the premium
     * dialog.
     */
    public void onSongDownload(View view) {
        Song song = (Song) view.getTag(R.id.song);
        if (isUserLoggedin) {
            if (connectivity.checkForInternetConnection(context)) {
                if (song.getDownloadFlag() || new User().isUserPremium()) {
                    // downloading the selected song
                    new DownloadSongTask(this, song).execute(song.getUrl());

                    SharedPreferences sharedPreferences = getApplicationContext()
                            .getSharedPreferences("SelromexSharedPreferences",
                                    Context.MODE_PRIVATE);
                    // A missing key reads as true, so the first download ever shows the
                    // explanation dialog; the flag is then stored as false and the dialog does not
                    // show again.
                    Boolean isFirstTimeDownload = sharedPreferences.getBoolean("isFirstTimeDownload", true);

                    if (isFirstTimeDownload) {
                        FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                        firstDownloadDialogFragment.show(getSupportFragmentManager(),
                                "FirstDownloadDialogFragment");

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isFirstTimeDownload", false);
                        editor.apply();
                    }
                } else {
                    // show premium dialog
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentGetPremiumDialog getPremiumDialog = FragmentGetPremiumDialog.newInstance();
                    getPremiumDialog.show(fm, "FragmentGetPremiumDialog");
                }
            }
        } else {
            NotLoggedInDialogFragment notLoggedinDialogFragment = new NotLoggedInDialogFragment();
            notLoggedinDialogFragment.show(getSupportFragmentManager(),
                    "NotLoggedInDialogFragment");
        }
    }

    public void onShare(View view) {
        Song song = (Song) view.getTag(R.id.song);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // Example: song id 42 gives the song_page_url resource followed by ?id=42.
        share.putExtra(Intent.EXTRA_TEXT, songShareUrl + song.getId());
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, "Share via"));
    }

    public void onChartShare(View view) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, chartShareUrl);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, "Share via"));
    }

    public void onSongPlay(View view) {
        // The row's Integer tag is its position in chartSongs, so the whole chart list is handed
        // to the player starting at the tapped song.
        int clickedSongIndex = (Integer) view.getTag(R.id.playlist_index);
        musicPlayerService.playPlaylist(chartSongs, clickedSongIndex);
    }

    public void onSongPicked(View view) {
        Song song = (Song) view.getTag(R.id.song);

        Bundle bundle = new Bundle();
        bundle.putParcelable("song", song);

        Intent intent = new Intent(this, SongActivity.class);
        intent.putExtra("mainActivityBundle", bundle);
        startActivity(intent);
    }

    /**
     * The button tag works as a three-state switch: "play" starts the chart at song 0, "pause"
     * pauses the player, and any other tag ("resume") restarts it. Example: tap on play sets
     * pause, the next tap sets resume, the next sets pause again.
     */
    public void onChartPlayPause(View view) {
        String state = view.getTag().toString();

        if (state.equals("play")) {
            // playing the chart from the first song
            musicPlayerService.playPlaylist(chartSongs, 0);

            // changing play button icon to pause button icon
            chart_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
            view.setTag("pause");

            Toast toast = Toast.makeText(getApplicationContext(), alertMsg, Toast
                    .LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (state.equals("pause")) {
            // pausing the player
            musicPlayerService.pausePlayer(true);

            // changing pause button icon to play button icon
            chart_play_pause_btn.setImageResource(R.drawable.ic_playlist_play_circle_outline_white);
            view.setTag("resume");
        } else {
            // The resume branch calls startPlayer rather than playPlaylist, so the queue is not
            // rebuilt from chartSongs.
            musicPlayerService.startPlayer();

            // changing play button icon to pause button icon
            chart_play_pause_btn.setImageResource(R.drawable.ic_playlist_pause_52dp);
            view.setTag("pause");
        }
    }

    /**
     * Keeps the footer player in sync with the current song and player state
     */
    private Runnable updateFooterPLayerUIRunnable = new Runnable() {
        // Holds the id of the last song drawn, so the cover, title and artists are reloaded only
        // when the playing song changes, not on every 100 ms tick.
        String currentSongId = "";

        public void run() {

            if (musicPlayerService != null) {
                // With an empty queue the footer stays as it is, and getCurrentPlayingSong is
                // called only when songs exist.
                if (musicPlayerService.getSongList().size() > 0) {
                    Song song = musicPlayerService.getCurrentPlayingSong();

                    if (!song.getId().equals(currentSongId)) {
                        currentSongId = song.getId();

                        ImageURLParser imageURLParser = new ImageURLParser();

                        // The cover is requested as a 500-pixel square and passed through
                        // ImageLoader before Picasso loads it, with the gray background shown
                        // while loading and on error.
                        Picasso.get().load(new ImageLoader().loadSongImage(imageURLParser.setSquareImageSize(song.getCover(), 500)))
                                .placeholder(R.drawable.bg_gray)
                                .error(R.drawable.bg_gray)
                                .into(footer_player_song_cover);

                        footer_player_song_name.setText(song.getTitle());
                        footer_player_song_artists.setText(song.getArtist());
                    }

                    // While the service is preparing or buffering, the button is removed and the
                    // spinner is shown, so the footer cannot be toggled mid-load.
                    if (musicPlayerService.isPreparing() || musicPlayerService.isBuffering()) {
                        footer_player_play_pause_btn.setVisibility(View.GONE);
                        bufferingIndicator.setVisibility(View.VISIBLE);
                    } else {
                        // A playing player shows the stop icon and any other state the play icon;
                        // both branches bring the button back and hide the spinner.
                        if (musicPlayerService.isPlaying() & !musicPlayerService.isBuffering()) {
                            // changing play button icon to pause button icon
                            footer_player_play_pause_btn.setImageResource(R.drawable.ic_stop_no_circle);
                            footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                            bufferingIndicator.setVisibility(View.GONE);
                        } else {
                            // changing pause button icon to play button icon
                            footer_player_play_pause_btn.setImageResource(R.drawable.ic_play_no_circle);
                            footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                            bufferingIndicator.setVisibility(View.GONE);
                        }
                    }
                }

            }
            // Running this again after 100 milliseconds
            timerHandler.postDelayed(this, 100);
        }
    };

    /**
     * Opens the full player for the current song only when the queue is non-empty; otherwise the
     * tap does nothing.
     */
    public void onNowPlaying(View view) {
        if (musicPlayerService.getSongList().size() > 0) {
            Song song = musicPlayerService.getCurrentPlayingSong();

            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);

            Intent intent = new Intent(this, NowPlayingActivity.class);
            intent.putExtra("mainActivityBundle", bundle);
            startActivity(intent);
        }
    }

    public void updateFooterPlayerUI() {
        // Updating the footer player at 100 milliseconds interval
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    /**
     * Setting isPreparing before startPlayer lets the next footer tick show the spinner right away
     * instead of the play icon; an empty queue ignores the tap.
     */
    public void onFooterPlayerPlayPause(View view) {
        if (musicPlayerService.getSongList().size() > 0) {
            if (!musicPlayerService.isPlaying()) {
                // setting isPreparing to true
                musicPlayerService.setIsPreparing(true);

                // start playing the selected song
                musicPlayerService.startPlayer();
            } else {
                // pausing the selected song
                musicPlayerService.pausePlayer(true);
            }
        }
    }

    /**
     * Static with a weak reference, so a slow request does not keep a closed activity alive; the
     * parsed songs are applied to the views on the main thread in onPostExecute.
     */
    public static class ChartTask extends AsyncTask<String, String, String> {

        JSONParser jsonParser;
        /**
         * Written in doInBackground and read in onPostExecute; it stays null when the request or
         * the key lookup throws.
         */
        JSONObject chart_songsJSonObj;
        private WeakReference<ChartActivity> activityReference;

        public ChartTask(ChartActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {
            // Expects exactly two parameters: the API URL and the key (chart_songs or
            // trending_songs) under which the response holds the songs.
            String URL = strings[0];
            String songsType = strings[1];

            //create JSONParser instance
            jsonParser = new JSONParser();

            //getting JSON string from URL
            JSONObject json = null;

            try {
                json = jsonParser.makeHttpRequest(URL, "GET");
                // The response must be an object whose songsType key holds another object with
                // entries keyed "0", "1" and so on, not an array.
                chart_songsJSonObj = json.getJSONObject(songsType);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null: the parsed object reaches onPostExecute through chart_songsJSonObj,
            // not through the result.
            return null;

        }

        @Override
        protected void onPostExecute(String s) {
            ChartActivity activityContext = activityReference.get();
            // Skips all UI work when the activity has been collected or is finishing.
            if (activityContext == null || activityContext.isFinishing()) return;

            setChartSongs(chart_songsJSonObj, activityContext);
        }

        public void setChartSongs(JSONObject chartSongs, ChartActivity activity) {
            Utilities utilities = new Utilities();

            try {
                // Entries are read by the string keys "0" to length-1; a missing index or field
                // throws and jumps to the catch, leaving the songs already added in chartSongs but
                // setting no adapter.
                for (int i = 0; i < chartSongs.length(); i++) {
                    String songId, songName, songCover, songAudioFileUrl, songArtists, songDownloadStatus;

                    songId = chartSongs.getJSONObject("" + i).getString("songId");
                    songName = chartSongs.getJSONObject("" + i).getString("songName");
                    songCover = chartSongs.getJSONObject("" + i).getString("songCover");
                    songDownloadStatus = chartSongs.getJSONObject("" + i).getString
                            ("songAvailability");
                    songAudioFileUrl = chartSongs.getJSONObject("" + i).getString
                            ("songAudioFileUrl");

                    // getting song artists
                    JSONObject artistsData = chartSongs.getJSONObject("" + i).getJSONObject
                            ("artists");

                    // Example: artists A, B, C give "A ft B, C", and two artists give "A ft B"; a
                    // comma follows each artist from the second onward except the last.
                    if (artistsData.length() > 1) {
                        songArtists = "";
                        for (int x = 0; x < artistsData.length(); x++) {
                            songArtists += artistsData.getJSONObject("" + x).getString
                                    ("artistName");
                            if (x == 0) {
                                songArtists += " ft ";
                            }
                            if (x >= 1 && x != artistsData.length() - 1) {
                                songArtists += ", ";
                            }
                        }
                    } else {
                        // A single artist is read from key "0"; an empty artists object throws
                        // here and ends the parse.
                        songArtists = artistsData.getJSONObject("0").getString("artistName");
                    }
                    // i is passed as the song's position, and it equals the song's index in
                    // chartSongs because the list starts empty and ChartTask runs once per
                    // onCreate; the availability text is turned into the download flag that
                    // onSongDownload checks.
                    Song song = new Song(
                            i,
                            songId,
                            songName,
                            songArtists,
                            songAudioFileUrl,
                            songCover,
                            utilities.isFreeDownloadTextToBool(songDownloadStatus));

                    activity.chartSongs.add(song);
                }

                //passing the list to the listAdapter
                ListAdapter listAdapter = new ChartTrendingSongsListViewAdapter(activity.context, activity.chartSongs);
                activity.chart_songs_list_view.setAdapter(listAdapter);

                //updating chart image
                ImageURLParser imageURLParser = new ImageURLParser();

                // The chart header reuses the first song's cover, requested as a 500-pixel square.
                // An empty chart keeps the placeholder.
                if (activity.chartSongs.size() > 0) {
                    Picasso.get().load(imageURLParser.setSquareImageSize(activity.chartSongs.get(0).getCover(), 500))
                            .placeholder(R.drawable.bg_gray)
                            .error(R.drawable.bg_gray)
                            .into(activity.chart_cover);
                }
                // The loading overlay is hidden after the list and cover are set. An exception
                // above (a failed request leaves the songs object null) hides it in the catch instead.
                activity.page_loading_progress_bar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                activity.page_loading_progress_bar.setVisibility(View.GONE);
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
