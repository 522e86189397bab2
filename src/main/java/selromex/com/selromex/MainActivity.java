/*
 * Runs the main screen of a music app. It holds a seven-tab pager, a navigation drawer and a
 * footer mini-player that reads from a bound MusicPlayerService. onCreate builds the views, reads
 * login state from the "SelromexSharedPreferences" file and sends any incoming app link or
 * notification extras on to a detail activity. It also asks Firebase for a token when none is
 * stored. onStart binds and starts the service, and the connection callback fills
 * musicPlayerService, which the footer and play handlers check before use. onResume starts a 100
 * ms polling loop that refreshes the footer, and onPause stops it; the many public onX(View) click
 * handlers read model objects from view tags and pass them to other activities in a Bundle under
 * "mainActivityBundle".
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.AlbumsFragment;
import selromex.com.selromex.Fragments.ArtistsFragment;
import selromex.com.selromex.Fragments.CountriesFragment;
import selromex.com.selromex.Fragments.FilterDialogFragment;
import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.GenresFragment;
import selromex.com.selromex.Fragments.HomeFragment;
import selromex.com.selromex.Fragments.LibraryFragment;
import selromex.com.selromex.Fragments.MustLoginDialogFragment;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Fragments.SongsFragment;
import selromex.com.selromex.Fragments.UploadMusicDialogFragment;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.Task.KnowUserTask;
import selromex.com.selromex.ViewAdapter.AllSongsRecyclerViewAdapter;
import selromex.com.selromex.ViewAdapter.LastPlayedRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.NewReleasesRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.RecentlyAddedRecyclerAdapter;
import selromex.com.selromex.ViewAdapter.TopSongsListViewAdapter;
import selromex.com.selromex.ViewAdapter.TrendingSongsRecyclerAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.ImageLoader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bolts.AppLinks;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Implements the adapter and filter-dialog listener interfaces, so the song lists and the filter
 * dialog call back into this activity. onItemLongClicked overrides a method from one of these
 * adapter interfaces, and onDialogPositiveClick and onDialogNegativeClick serve the filter dialog.
 */
public class MainActivity extends AppCompatActivity implements
        FilterDialogFragment.NoticeDialogListener,
        TrendingSongsRecyclerAdapter.TrendingSongsListener,
        NewReleasesRecyclerAdapter.NewReleasesSongsListener,
        RecentlyAddedRecyclerAdapter.RecentlyAddedSongsListener,
        TopSongsListViewAdapter.TopSongsListener,
        LastPlayedRecyclerAdapter.LastPlayedSongsListener,
        AllSongsRecyclerViewAdapter.AllSongsSongsListener {

    /**
     * Set to this in onCreate, so anonymous listeners can reach the activity. onSongAddToPlaylist
     * casts it back to Activity, and the drawer's rate item and the download check use it as a
     * Context.
     */
    Context context;
    /**
     * Used with viewPager by onDialogPositiveClick, which calls instantiateItem to get the
     * fragment already attached at the current position instead of creating a new one.
     */
    PagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Stays null until onServiceConnected runs and goes back to null in onServiceDisconnected.
     * Code that calls into the player must allow for the window before binding completes.
     */
    private MusicPlayerService musicPlayerService;
    /**
     * Set to true on connect and false on disconnect, together with the service reference.
     */
    private boolean musicPlayerServiceBinderFlag = false;
    /**
     * Created while the activity object is built on the main thread, so its runnables run on the
     * UI thread and can touch the footer views directly.
     */
    private Handler timerHandler = new Handler();
    /**
     * Null until the first onStart. Its null check there keeps bind and start to a single time per
     * activity instance, and onDestroy passes it to stopService.
     */
    private Intent playIntent;

    ImageView footer_player_song_cover;
    TextView footer_player_song_name;
    TextView footer_player_song_artists;
    ImageButton footer_player_play_pause_btn;
    LinearLayout footer_player_layout;
    NavigationView navigationView;
    ProgressBar bufferingIndicator;
    /**
     * Read from shared preferences only in onCreate. A login made in another activity shows up
     * here only after this activity is created again.
     */
    Boolean isUserLoggedin;
    SelectPlaylistDialogFragment selectPlaylistDialogFragment;
    /**
     * Holds the song page prefix plus "?id=" once onCreate has run. onShare appends the song id,
     * so id "42" gives the resource URL followed by "?id=42".
     */
    String songShareUrl = "";
    SharedPreferences sharedPref;
    RatingDialog ratingDialog;
    /**
     * Holds the return value of handlingOpenLinkInAppIntent, which is false on every path.
     */
    boolean incomingLinkIntent = false;
    /**
     * Computed once at the end of onCreate. onResume reads it on every resume and shows a login
     * dialog that can't be dismissed while it is true.
     */
    boolean isUserMustLogin = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the layout inflates with
        // AppTheme and not the theme declared in the manifest.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context  = this;

        songShareUrl = getResources().getString(R.string.song_page_url) +"?id=";

        // Asks for storage read/write permission with the helper library. A grant needs no action,
        // but a denial finishes the activity after the library's own handling, so the app can't
        // run without these permissions.
        Permissions.check(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, "", new Permissions.Options()
                .setSettingsDialogTitle("Warning!").setRationaleDialogTitle("Info"), new PermissionHandler() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                super.onDenied(context, deniedPermissions);
                finish();
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the DrawerLayout. syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // The launch intent goes through both routers: first as an app link, then as a
        // notification payload. Each one may start a detail activity on top of this one, and if
        // both match, both activities start.
        Intent intentAppLink = getIntent();
        incomingLinkIntent = handlingOpenLinkInAppIntent(intentAppLink);
        handlingFirebaseNotificationIntent(intentAppLink);

        navigationView = findViewById(R.id.nav_view);
        // The header is inflated at runtime, so its views have to be found through navHeader and
        // not through the activity's findViewById.
        View navHeader = navigationView.inflateHeaderView(R.layout.nav_main_header);
        TextView userProfileName = navHeader.findViewById(R.id.logged_in_user_profile_name);
        LinearLayout headerLayout = navHeader.findViewById(R.id.nav_main_header_layout);

        navigationViewListner();

        viewPager = findViewById(R.id.viewpager);
        // Uses the support fragment manager. setupWithViewPager then takes each tab's label from
        // PagerAdapter.getPageTitle.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator = findViewById(R.id.buffering_indicator_new);
        footer_player_layout = findViewById(R.id.footer_player_layout);

        Button getPremiumBtn = findViewById(R.id.get_premium_button);

        // This preferences file name also appears in the token callback and in onSongDownload. All
        // three must match, or the keys would be read from and written to different files.
        sharedPref = getApplicationContext().getSharedPreferences(
                "SelromexSharedPreferences", Context.MODE_PRIVATE);
        isUserLoggedin = sharedPref.getBoolean("isUserLoggedin", false);
        String userProfileNameTxt = sharedPref.getString("userProfileName", "");
        String firebaseInstanceToken = sharedPref.getString("firebaseInstanceToken", "");

        // When logged out, the header keeps the name text and tag from its layout resource. Only a
        // logged-in user gets the stored profile name and the "loggedin" tag.
        if(isUserLoggedin) {
            userProfileName.setText(userProfileNameTxt);
            headerLayout.setTag("loggedin");
        }

        // checkForExpiredPremium runs before isUserPremium is read, so the decision to hide the
        // premium button uses the status after the expiry check.
        User user = new User();
        user.checkForExpiredPremium();

        if (user.isUserPremium()) {
            getPremiumBtn.setVisibility(View.GONE);
        }

        // session(20) leaves the decision of when the dialog appears to the library's session
        // counting, so show() is called on every create. showGetPremiumAlert checks isShowing on
        // this instance so the premium alert doesn't open on top of it.
        ratingDialog = new RatingDialog.Builder(this)
                .session(20)
                .title("How is your experience with us?")
                .formHint("Tell us where we can improve")
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                    }
                }).build();
        ratingDialog.show();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // getString with a default of "" gives an empty string when the key is missing. So a fetch
        // happens on first run, and on any later create while no token has been saved.
        if(firebaseInstanceToken == null || firebaseInstanceToken.equals("")) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // A failed task stores nothing, so the next onCreate sees an empty
                            // token again and tries once more.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            InstanceIdResult result = task.getResult();
                            if (result != null) {
                                String token = result.getToken();
                                result.getId();

                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background, so KnowUserTask, started right after,
                                // can already read the new token from this file.
                                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("firebaseInstanceToken", token);
                                editor.apply();
                                new KnowUserTask().execute();
                            }
                        }
                    });
        }

        // Evaluated after the rest of setup. onResume, which runs after onCreate, is the first
        // place it is read.
        isUserMustLogin = new User().isUserPassSongTrial();
    }

    /**
     * Receives the local binder from MusicPlayerService. The cast only works because the service
     * runs in this process and returns a MusicPlayerBinder.
     */
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder) service;
            //get service
            musicPlayerService = binder.getService();
            musicPlayerServiceBinderFlag = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The platform calls this only when the service's process is lost unexpectedly, not on
            // unbindService. Clearing the reference makes the null guards skip player calls until
            // a new connection arrives.
            musicPlayerService = null;
            musicPlayerServiceBinderFlag = false;
        }
    };  //musicPlayerServiceConnection

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible, and the null check limits this
        // block to the first time. The service is started as well as bound, so it keeps running
        // after onDestroy unbinds. From Android O on, a service started with
        // startForegroundService has to call startForeground itself within the platform's time
        // limit.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            } else {
                startService(playIntent);
            }
        }
        // Called on every start, but showGetPremiumAlert has its own conditions, so the dialog
        // appears only when all of them hold.
        showGetPremiumAlert();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the self-reposting footer loop. Because the runnable posts itself again, the
        // removeCallbacks in onPause is what keeps resumes from stacking several copies of the
        // loop.
        updateFooterPlayerUI();
        // The dialog is shown again on each resume for as long as isUserMustLogin stays true.
        userMustLogin();

    }

    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed() {

        // From any tab other than HOME, Back first jumps to tab 0. Only Back on HOME reaches the
        // default behaviour and leaves the activity.
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicPlayerServiceConnection != null)
            unbindService(musicPlayerServiceConnection);
        // The service is stopped only when nothing is playing, so music keeps going after the
        // activity is destroyed. If the service was never connected, the reference is null and
        // nothing is stopped.
        if(this.musicPlayerService != null && !this.musicPlayerService.isPlaying())
            stopService(playIntent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the search item is handled here. Every item, including search, still goes on to the
        // superclass so the default menu handling runs.
        if(id == R.id.search) {
            startActivity(new Intent(MainActivity.this, SearchActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is set as non-cancelable, so Back and touches outside it can't dismiss it.
     */
    public void userMustLogin() {
        if(isUserMustLogin) {
            MustLoginDialogFragment dialog = new MustLoginDialogFragment();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "MustLoginDialogFragment");
        }
    }

    /**
     * The alert appears only for a logged-in user who isn't premium, while the rating dialog is
     * hidden and User says the alert is due. Because && stops at the first false check, the User
     * checks run only when logged in, and the expiry date is recorded only when the dialog is
     * actually shown.
     */
    public void showGetPremiumAlert () {
        User user = new User();
        if(isUserLoggedin && !user.isUserPremium() && !ratingDialog.isShowing() && user.isGetPremiumAlertShow()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentGetPremiumDialog fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
            fragmentGetPremiumDialog.show(fm, "FragmentGetPremiumDialog");
            user.setGetPremiumAlertExpiryDate();
        }
    }

    /**
     * Click handler from a layout for the premium button. It opens the same dialog as
     * showGetPremiumAlert, with no login or premium checks.
     */
    public void onGetPremium(View view) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentGetPremiumDialog fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
        fragmentGetPremiumDialog.show(fm, "FragmentGetPremiumDialog");
    }

    /**
     * FragmentStatePagerAdapter can destroy off-screen fragments and save their state, so getItem
     * must return a new fragment on each call. Positions 0–6 must keep matching the order of
     * tabTitles and the hard-coded indices used in onTopAlbums, onMoreTopGenres and
     * onMoreTopCountries.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        String tabTitles[] = new String[]{"HOME", "LIBRARY", "SONGS", "ALBUMS", "ARTISTS", "GENRES", "COUNTRIES"};

        private PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The tab count comes from the title array. Adding a tab means adding both a title and
            // a case in getItem, or getItem would return null for that position.
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            // Each case returns directly, so the null fragment is returned only for a position
            // outside 0–6, which getCount never gives.
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new LibraryFragment();
                case 2:
                    return new SongsFragment();
                case 3:
                    return new AlbumsFragment();
                case 4:
                    return new ArtistsFragment();
                case 5:
                    return new GenresFragment();
                case 6:
                    return new CountriesFragment();
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    public void navigationViewListner () {

        // The listener returns true for every item, so the drawer marks any tapped item as
        // selected, including ones that only open a dialog or a chooser.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.charts:
                                // Builds the same "chartType" bundle that onTop100 builds. The
                                // receiving ChartActivity reads its mode from that key, whichever
                                // of the two starts it.
                                Bundle mainActivityBundle1 = new Bundle();
                                mainActivityBundle1.putString("chartType", "top_100_songs");
                                Intent chartIntent = new Intent(getApplicationContext(), ChartActivity.class);
                                chartIntent.putExtra("mainActivityBundle", mainActivityBundle1);
                                startActivity(chartIntent);
                                break;
                            case R.id.upload:
                                UploadMusicDialogFragment uploadMusicDialogFragment = new UploadMusicDialogFragment();
                                uploadMusicDialogFragment.show(getSupportFragmentManager(), "UploadMusicDialogFragment");
                                break;
                            case R.id.settings:
                                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                                break;
                            case R.id.share_app:
                                // A plain-text ACTION_SEND wrapped in a chooser, so the user picks
                                // the target app each time. The body is the sharing text resource
                                // followed by a blank line.
                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                String shareBody =
                                        getResources().getString(R.string.app_sharing_text)+"\n\n";
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                sharingIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                break;
                            case R.id.rate_app:
                                // A new rating dialog built without session(), unlike the one in
                                // onCreate. It is created on each tap, and feedback sent through
                                // its form is ignored.
                                new RatingDialog.Builder(context)
                                        .title("How is your experience with us?")
                                        .formHint("Tell us where we can improve")
                                        .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                                            @Override
                                            public void onFormSubmitted(String feedback) {
                                            }
                                        })
                                        .build()
                                        .show();
                                break;
                            case R.id.new_releases:
                                Bundle mainActivityBundle2 = new Bundle();
                                mainActivityBundle2.putString("playlistType", "new_releases");
                                Intent newReleasesIntent = new Intent(getApplicationContext(), NewReleasesRecentlyAddedLikedSongsActivity.class);
                                newReleasesIntent.putExtra("mainActivityBundle", mainActivityBundle2);
                                startActivity(newReleasesIntent);
                                break;
                            case R.id.trending:
                                Bundle mainActivityBundle3 = new Bundle();
                                mainActivityBundle3.putString("chartType", "trending_songs");
                                Intent trendingIntent = new Intent(getApplicationContext(), ChartActivity.class);
                                trendingIntent.putExtra("mainActivityBundle", mainActivityBundle3);
                                startActivity(trendingIntent);
                                break;
                            case R.id.need_help:
                                // ACTION_VIEW with the help URL from resources, so the system
                                // opens whatever app handles that link.
                                Intent needHelpIntent = new Intent(Intent.ACTION_VIEW);
                                needHelpIntent.setData(Uri.parse(getResources().getString(R.string.need_help_url)));
                                startActivity(needHelpIntent);
                                break;
                        }
                        return true;
                    }
                }); //navigationView

    }

    /**
     * Reads the Song from the R.id.song tag of the view that was tapped. Logged-out users get the
     * not-logged-in dialog, and no playlist dialog opens for them.
     */
    public void onSongAddToPlaylist(View view) {
        Song currentSong;
        currentSong = (Song) view.getTag(R.id.song);

        if (isUserLoggedin) {
            selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();
            Bundle playlistBundle = new Bundle();
            playlistBundle.putParcelable("song", currentSong);
            selectPlaylistDialogFragment.setArguments(playlistBundle);
            // This dialog is shown through the framework fragment manager reached from the
            // Activity cast, while the other dialogs here use the support manager. Its show()
            // therefore takes android.app.FragmentManager.
            selectPlaylistDialogFragment.show(((Activity) context).getFragmentManager(),
                    "add_to_playlist_dialog");
        }

        else {
            NotLoggedInDialogFragment dialog = new NotLoggedInDialogFragment();
            dialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }



    /**
     * The filter dialog names its caller through activity, and the fragment is found at the
     * pager's current position. The cast only holds when the current tab matches that name:
     * position 4 for "ArtistsFragment" or 2 for "SongsFragment". Any other name is ignored.
     */
    @Override
    public void onDialogPositiveClick(String activity, String genreCode, String countryCode, int currentGenreIndex, int currentCountryIndex) {

        if(activity.equals("ArtistsFragment")) {
            ArtistsFragment artistsFragment = (ArtistsFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            artistsFragment.updateView(genreCode, countryCode, currentGenreIndex, currentCountryIndex);
        }

        else if(activity.equals("SongsFragment")) {
            SongsFragment songsFragment = (SongsFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            songsFragment.updateView(genreCode, countryCode, currentGenreIndex, currentCountryIndex);
        }
    }

    /**
     * A negative click needs no action, so the interface method is left empty.
     */
    @Override
    public void onDialogNegativeClick(android.app.DialogFragment dialog) {

    }

    /**
     * Playback starts only when a connection is available and the service is bound. Otherwise the
     * tap does nothing and shows no message.
     */
    public void onSongPlay(View view) {
        if (musicPlayerService == null) return;
        Connectivity connectivity = new Connectivity();
        if(connectivity.checkForInternetConnection(getApplicationContext())) {
            // The song tag is read only after the connectivity check passes. Offline taps never
            // touch the view or the service.
            Song playedSong = (Song) view.getTag(R.id.song);
            musicPlayerService.playSingleSong(playedSong);
        }
    }


    /**
     * Adds the tagged Song to the service queue and shows a long, centred toast. Unlike
     * onSongPlay, this handler has no connectivity or null check before the service call.
     */
    public void onSongAddToQueue(View view) {
        Song playedSong = (Song) view.getTag(R.id.song);
        musicPlayerService.addSongToQueue(playedSong);
        Context context = getApplicationContext();
        CharSequence text = "Song added to Queue";
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Decides whether a tapped song downloads. A logged-out user gets the not-logged-in dialog. A
     * logged-in user who is offline gets nothing. If the song's download flag is false and the
     * user isn't premium, the premium dialog opens. Otherwise the download starts, so a song with
     * the flag set downloads for free users too.
     */
    public void onSongDownload(View view) {
        Song currentSong;
        currentSong = (Song) view.getTag(R.id.song);

        if (isUserLoggedin) {
            Connectivity connectivity = new Connectivity();
            if(connectivity.checkForInternetConnection(context)) {
                DownloadSongTask downloadSongTask;
                User user = new User();

                if(!currentSong.getDownloadFlag() && !user.isUserPremium()) {
                    FragmentManager fm = this.getSupportFragmentManager();
                    FragmentGetPremiumDialog fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
                    fragmentGetPremiumDialog.show(fm, "FragmentGetPremiumDialog");
                } else {
                    downloadSongTask = new DownloadSongTask(this, currentSong);
                    // DownloadSongTask gets the activity and the Song, and its execute argument is
                    // the song's URL.
                    downloadSongTask.execute(currentSong.getUrl());
                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                            "SelromexSharedPreferences", Context.MODE_PRIVATE);
                    // The default is true, so the first download on an install shows the
                    // explanation dialog. The key is then written as false, so later downloads
                    // skip it, even if the first download fails.
                    Boolean isFirstDownload = sharedPref.getBoolean("isFirstTimeDownload", true);
                    if(isFirstDownload) {
                        FirstDownloadDialogFragment dialog = new FirstDownloadDialogFragment();
                        dialog.show(this.getSupportFragmentManager(), "FirstDownloadDialogFragment");
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isFirstTimeDownload",false);
                        editor.apply();
                    }
                }
            }
        }

        else {
            NotLoggedInDialogFragment dialog = new NotLoggedInDialogFragment();
            dialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    /**
     * The same button leads to login/sign-up for a guest and to settings for a logged-in user.
     */
    public void onLoginSignup (View view) {
        if(!isUserLoggedin) {
            Intent loginIntent = new Intent(this, LoginSignUpActivity.class);
            startActivity(loginIntent);
        } else {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        }
    } //onLoginSignup

    public void onFollowingArtists (View view) {
        if(isUserLoggedin) {
            Intent intent = new Intent(getApplicationContext(), FollowingArtistsActivity.class);
            startActivity(intent);
        } else {
            NotLoggedInDialogFragment dialog = new NotLoggedInDialogFragment();
            dialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    } //onFollowingArtists


    /**
     * Opens MyAlbumsActivity with playlistType "liked_songs" when logged in, otherwise the
     * not-logged-in dialog.
     */
    public void onMyAlbums(View view) {

        if(isUserLoggedin) {
            Bundle mainActivityBundle = new Bundle();
            mainActivityBundle.putString("playlistType", "liked_songs");
            Intent intent = new Intent(getApplicationContext(), MyAlbumsActivity.class);
            intent.putExtra("mainActivityBundle", mainActivityBundle);
            startActivity(intent);
        } else {
            NotLoggedInDialogFragment dialog = new NotLoggedInDialogFragment();
            dialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }


    } //onMyAlbums

    /**
     * Uses the same shared list activity as new releases and recently added. "liked_songs" picks
     * the mode, and only logged-in users get through.
     */
    public void onLikedSongs (View view) {
        if(isUserLoggedin) {
            Bundle mainActivityBundle = new Bundle();
            mainActivityBundle.putString("playlistType", "liked_songs");
            Intent intent = new Intent(getApplicationContext(), NewReleasesRecentlyAddedLikedSongsActivity.class);
            intent.putExtra("mainActivityBundle", mainActivityBundle);
            startActivity(intent);
        } else {
            NotLoggedInDialogFragment dialog = new NotLoggedInDialogFragment();
            dialog.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }

    } //onLikedSongs


    /**
     * Downloads and history open with no login check, unlike liked songs, albums and following.
     */
    public void onDownloads(View view) {
        Intent intent = new Intent(getApplicationContext(), DownloadsActivity.class);
        startActivity(intent);
    } //onDownloads

    public void onHistory(View view) {
        Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
        startActivity(intent);
    } //onHistory


    /**
     * Expects two tags: the Playlist under the default tag and a Boolean under R.id.userPlaylist.
     * putBoolean unboxes that Boolean, so a view without it would throw a NullPointerException
     * here.
     */
    public void onPlaylistPicked(View view) {
        Playlist playlist = (Playlist) view.getTag();
        Boolean userPlaylist = (Boolean) view.getTag(R.id.userPlaylist);
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putParcelable("playlist", playlist);
        mainActivityBundle.putBoolean("userPlaylist", userPlaylist);
        Intent intent = new Intent(getApplicationContext(), PlaylistActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    } //onPlaylistPicked

    public void onSongPicked(View view) {
        Song pickedSong = (Song) view.getTag(R.id.song);
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putParcelable("song", pickedSong);
        Intent intent = new Intent(getApplicationContext(), SongActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
        // Passing 0,0 turns off the enter and exit animations for the song screen.
        overridePendingTransition(0,0);
    } //onSongPicked

    /**
     * The shared text is the prefix built in onCreate plus the song id. A song with id "42" shares
     * the song page URL ending in "?id=42".
     */
    public void onShare(View view) {
        Song playedSong = (Song) view.getTag(R.id.song);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String shareBody =songShareUrl+playedSong.getId();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    public void onAlbumPicked(View view) {
        // Albums come from the R.id.album tag. Artists, genres and countries below use the view's
        // default tag, so adapters have to set tags to match.
        Album pickedAlbum = (Album) view.getTag(R.id.album);
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putParcelable("album", pickedAlbum);
        Intent intent = new Intent(getApplicationContext(), AlbumActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    } //onAlbumPicked

    public void onArtistPicked(View view) {
        Artist pickedArtist = (Artist) view.getTag();
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putParcelable("artist", pickedArtist);
        Intent intent = new Intent(getApplicationContext(), ArtistActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    } //onArtistPicked

    public void onGenrePicked(View view) {
        Genre pickedGenre = (Genre) view.getTag();
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putParcelable("genre", pickedGenre);
        Intent intent = new Intent(getApplicationContext(), GenreActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    }

    public void onCountryPicked(View view) {
        Country pickedCountry = (Country) view.getTag();
        Bundle mainActivityBundle = new Bundle();
        // The Country travels under the key "genre". The country_home notification route sends it
        // the same way, so a change to this key has to be made in both places.
        mainActivityBundle.putParcelable("genre", pickedCountry);
        Intent intent = new Intent(getApplicationContext(), CountryActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    }

    /**
     * Opens the now-playing screen only when the service is bound and its queue has songs. The
     * current song is passed along as a starting point.
     */
    public void onNowPlaying(View view) {
        if (musicPlayerService == null) return;
        if (musicPlayerService.getSongList().size() > 0) {
            Song currentSong = musicPlayerService.getCurrentPlayingSong();
            Bundle mainActivityBundle = new Bundle();
            mainActivityBundle.putParcelable("song", currentSong);
            Intent intent = new Intent(this, NowPlayingActivity.class);
            intent.putExtra("mainActivityBundle", mainActivityBundle);
            startActivity(intent);
        }
    }

    /**
     * Posts the footer runnable with a 100 ms delay, so the first refresh happens 100 ms after
     * resume and not at once.
     */
    public void updateFooterPlayerUI() {
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    ///////////////////////////////FOOTER PLAYER UI////////////////////////////
    private Runnable updateFooterPLayerUIRunnable = new Runnable() {

        // The id of the last song drawn in the footer. The cover, title and artist reload only
        // when the current song's id differs from it, so the image isn't fetched again on every
        // 100 ms tick.
        String currentSongId ="";

        @Override
        public void run() {
            // When the service isn't bound yet or its list is empty, nothing changes and the
            // footer keeps its last content, but the loop still posts itself again below.
            if (musicPlayerService != null && musicPlayerService.getSongList().size() > 0) {
                Song song = musicPlayerService.getCurrentPlayingSong();
                if(!song.getId().equals(currentSongId)) {
                    currentSongId = song.getId();
                    ImageURLParser imageURLParser = new ImageURLParser();
                    // The cover URL is first set to a 500-pixel square size and then passed
                    // through ImageLoader. Picasso shows a gray drawable while loading and on
                    // failure.
                    String songImageUrl = imageURLParser.setSquareImageSize(song.getCover(), 500);
                    ImageLoader imageLoader = new ImageLoader();
                    songImageUrl = imageLoader.loadSongImage(songImageUrl);
                    Picasso.get()
                            .load(songImageUrl)
                            .placeholder(R.drawable.bg_gray)
                            .error(R.drawable.bg_gray)
                            .into(footer_player_song_cover);
                    footer_player_song_name.setText(song.getTitle());
                    footer_player_song_artists.setText(song.getArtist());
                }
                // Preparing or buffering hides the button and shows the spinner. Otherwise the
                // button comes back, with the stop icon while playing and the play icon when not.
                if(musicPlayerService.isPreparing() || musicPlayerService.isBuffering()) {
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
            // Posts itself again every 100 ms for as long as the activity is resumed.
            // removeCallbacks in onPause is the only thing shown that ends the loop.
            timerHandler.postDelayed(this, 100);}}; //updateFooterPLayerUIRunnable;

    public void onFooterPlayerPlayPause(View view) {
        if (musicPlayerService == null) return;
        if (musicPlayerService.getSongList().size() > 0) {
            if (!musicPlayerService.isPlaying()) {
                // Setting preparing before startPlayer lets the next footer tick show the spinner
                // at once, without waiting for the service to report its state.
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            } else {
                musicPlayerService.pausePlayer(true);
            }
        }
    } //onFooterPlayerPlayPause

    /**
     * Only the bound check guards this call. Whether a previous or next song exists is left to the
     * service.
     */
    public void onFooterPlayerPlayPrev(View view) {
        if (musicPlayerService == null) return;
        musicPlayerService.playPrevious();
    }

    public void onFooterPlayerPlayNext(View view) {
        if (musicPlayerService == null) return;
        musicPlayerService.playNext();
    }

    public void onTopAlbums(View view) {
        // Index 3 is ALBUMS in PagerAdapter's order, and onMoreTopGenres and onMoreTopCountries
        // below use 5 (GENRES) and 6 (COUNTRIES). Reordering the tabs means updating these numbers
        // too.
        viewPager.setCurrentItem(3);
    }

    public void onMoreTopGenres(View view) {
        viewPager.setCurrentItem(5);
    }

    public void onMoreTopCountries(View view) {
        viewPager.setCurrentItem(6);
    }

    public void onTop100(View view) {
        // The chart and list handlers here differ only in the key and value they pass.
        // ChartActivity gets "chartType", and the shared list activity gets "playlistType".
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putString("chartType", "top_100_songs");
        Intent intent = new Intent(getApplicationContext(), ChartActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    }

    public void onTrending(View view) {
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putString("chartType", "trending_songs");
        Intent intent = new Intent(getApplicationContext(), ChartActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    }

    public void onNewReleases(View view) {
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putString("playlistType", "new_releases");
        Intent intent = new Intent(getApplicationContext(), NewReleasesRecentlyAddedLikedSongsActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    }

    public void onRecentlyAdded(View view) {
        Bundle mainActivityBundle = new Bundle();
        mainActivityBundle.putString("playlistType", "recently_added");
        Intent intent = new Intent(getApplicationContext(), NewReleasesRecentlyAddedLikedSongsActivity.class);
        intent.putExtra("mainActivityBundle", mainActivityBundle);
        startActivity(intent);
    }


    /**
     * All long clicks from the song adapters lead to the same popup. Returning true reports the
     * long click as handled.
     */
    @Override
    public boolean onItemLongClicked(View v) {
        onPlaylistSongPopUp(v);
        return true;
    }

    /**
     * The menu actions reuse the pressed view v, so each handler reads the same Song from v's
     * R.id.song tag. The click listener is set after show(), which still works because menu clicks
     * can only arrive later.
     */
    public void onPlaylistSongPopUp(View v) {
        PopupMenu popUp = new PopupMenu(this, v);
        popUp.getMenuInflater().inflate(R.menu.simple_songs_popup_menu, popUp.getMenu());
        popUp.show();
        popUp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.download:
                        onSongDownload(v);
                        break;
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(v);
                        break;
                    case R.id.add_to_queue:
                        onSongAddToQueue(v);
                        break;
                    case R.id.share:
                        onShare(v);
                        break;
                    case R.id.song_details:
                        onSongPicked(v);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Bolts gives back the target URL of an inbound app link, or null for an ordinary launch. The
     * last path segment chooses the screen and the "id" query parameter supplies the id. A link
     * whose path ends in /song with id=123 opens SongActivity with a Song whose id is "123" and
     * whose other fields are empty. Segments that match no case do nothing, and the method returns
     * false on every path.
     */
    private Boolean handlingOpenLinkInAppIntent(Intent appLinkIntent) {
        Uri appLinkData = AppLinks.getTargetUrlFromInboundIntent(this, appLinkIntent);
        if (appLinkData != null) {
            String lastPathSegment = appLinkData.getLastPathSegment();
            if (lastPathSegment != null) {
                switch (lastPathSegment) {
                    case "song":
                        String songId = appLinkData.getQueryParameter("id");
                        Song song = new Song(songId, "", "", "", "", false);
                        Bundle songBundle = new Bundle();
                        songBundle.putParcelable("song", song);
                        Intent songIntent = new Intent(this, SongActivity.class);
                        songIntent.putExtra("mainActivityBundle", songBundle);
                        startActivity(songIntent);
                        break;
                    case "album":
                        String albumId = appLinkData.getQueryParameter("id");
                        // The Album constructor takes a number first, so the id goes in the second
                        // position here. Song, Artist and Playlist take the id first.
                        Album album = new Album(0, albumId, "", "", "", false);
                        Bundle albumBundle = new Bundle();
                        albumBundle.putParcelable("album", album);
                        Intent albumIntent = new Intent(this, AlbumActivity.class);
                        albumIntent.putExtra("mainActivityBundle", albumBundle);
                        startActivity(albumIntent);
                        break;
                    case "artist":
                        String artistId = appLinkData.getQueryParameter("id");
                        Artist artist = new Artist(artistId, "", "", "");
                        Bundle artistBundle = new Bundle();
                        artistBundle.putParcelable("artist", artist);
                        Intent artistIntent = new Intent(this, ArtistActivity.class);
                        artistIntent.putExtra("mainActivityBundle", artistBundle);
                        startActivity(artistIntent);
                        break;
                    case "playlist":
                        String playlistId = appLinkData.getQueryParameter("id");
                        Playlist playlist = new Playlist(playlistId, "", "", "");
                        Bundle playlistBundle = new Bundle();
                        playlistBundle.putParcelable("playlist", playlist);
                        // A playlist opened from a link is always marked as not a user playlist.
                        playlistBundle.putBoolean("userPlaylist", false);
                        Intent playlistIntent = new Intent(this, PlaylistActivity.class);
                        playlistIntent.putExtra("mainActivityBundle", playlistBundle);
                        startActivity(playlistIntent);
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Routes a notification tap from two string extras: "activity" picks the screen and "id"
     * carries the entity id, or a URL for app_update. A missing "activity" or an unknown value
     * starts nothing, and the method returns false in every case.
     */
    private Boolean handlingFirebaseNotificationIntent(Intent intent) {
        String activity = intent.getStringExtra("activity");
        String id = intent.getStringExtra("id");

        if(activity != null) {
            switch (activity) {
                case "song":
                    Song song = new Song(id, "", "", "", "", false);
                    Bundle songBundle = new Bundle();
                    songBundle.putParcelable("song", song);
                    Intent songIntent = new Intent(this, SongActivity.class);
                    songIntent.putExtra("mainActivityBundle", songBundle);
                    startActivity(songIntent);
                    break;
                case "album":
                    Album album = new Album(0, id, "", "", "", false);
                    Bundle albumBundle = new Bundle();
                    albumBundle.putParcelable("album", album);
                    Intent albumIntent = new Intent(this, AlbumActivity.class);
                    albumIntent.putExtra("mainActivityBundle", albumBundle);
                    startActivity(albumIntent);
                    break;
                case "artist":
                    Artist artist = new Artist(id, "", "", "");
                    Bundle artistBundle = new Bundle();
                    artistBundle.putParcelable("artist", artist);
                    Intent artistIntent = new Intent(this, ArtistActivity.class);
                    artistIntent.putExtra("mainActivityBundle", artistBundle);
                    startActivity(artistIntent);
                    break;
                case "playlist":
                    Playlist playlist = new Playlist(id, "", "", "");
                    Bundle playlistBundle = new Bundle();
                    playlistBundle.putParcelable("playlist", playlist);
                    playlistBundle.putBoolean("userPlaylist", false);
                    Intent playlistIntent = new Intent(this, PlaylistActivity.class);
                    playlistIntent.putExtra("mainActivityBundle", playlistBundle);
                    startActivity(playlistIntent);
                    break;
                // For chart, album and list routes the "activity" value itself is passed on as the
                // type. A notification sending "trending_songs" therefore reaches ChartActivity
                // with chartType "trending_songs".
                case "top_100_songs":
                case "trending_songs":
                    Bundle mainActivityBundle3 = new Bundle();
                    mainActivityBundle3.putString("chartType", activity);
                    Intent chartIntent = new Intent(this, ChartActivity.class);
                    chartIntent.putExtra("mainActivityBundle", mainActivityBundle3);
                    startActivity(chartIntent);
                    break;
                case "top_albums":
                    Bundle albumsBundle = new Bundle();
                    albumsBundle.putString("albumType", activity);
                    Intent albumsIntent = new Intent(this, AlbumsActivity.class);
                    albumsIntent.putExtra("mainActivityBundle", albumsBundle);
                    startActivity(albumsIntent);
                    break;
                case "new_releases":
                case "recently_added":
                    Bundle mainActivityBundle2 = new Bundle();
                    mainActivityBundle2.putString("playlistType", activity);
                    Intent newReleasesIntent = new Intent(this, NewReleasesRecentlyAddedLikedSongsActivity.class);
                    newReleasesIntent.putExtra("mainActivityBundle", mainActivityBundle2);
                    startActivity(newReleasesIntent);
                    break;
                // Country and genre variants also attach a Country or Genre whose only filled
                // field is the id, in the second constructor position, so the target screen is
                // limited to that country or genre.
                case "country_top_100_songs":
                case "country_trending_songs":
                    Bundle mainActivityBundle4 = new Bundle();
                    mainActivityBundle4.putString("chartType", activity);
                    Country country = new Country("", id, "", "");
                    mainActivityBundle4.putParcelable("country", country);
                    Intent countryChartIntent = new Intent(this, ChartActivity.class);
                    countryChartIntent.putExtra("mainActivityBundle", mainActivityBundle4);
                    startActivity(countryChartIntent);
                    break;
                case "country_top_albums":
                    Bundle mainActivityBundle5 = new Bundle();
                    mainActivityBundle5.putString("albumType", activity);
                    Country country1 = new Country("", id, "", "");
                    mainActivityBundle5.putParcelable("country", country1);
                    Intent albumsCountryIntent = new Intent(this, AlbumsActivity.class);
                    albumsCountryIntent.putExtra("mainActivityBundle", mainActivityBundle5);
                    startActivity(albumsCountryIntent);
                    break;
                case "country_new_releases":
                case "country_recently_added":
                    Bundle mainActivityBundle7 = new Bundle();
                    mainActivityBundle7.putString("playlistType", activity);
                    Country country2 = new Country("", id, "", "");
                    mainActivityBundle7.putParcelable("country", country2);
                    Intent newReleasesCountryIntent = new Intent(this, NewReleasesRecentlyAddedLikedSongsActivity.class);
                    newReleasesCountryIntent.putExtra("mainActivityBundle", mainActivityBundle7);
                    startActivity(newReleasesCountryIntent);
                    break;
                case "genre_top_100_songs":
                case "genre_trending_songs":
                    Bundle mainActivityBundle6 = new Bundle();
                    mainActivityBundle6.putString("chartType", activity);
                    Genre genre = new Genre("", id, "");
                    mainActivityBundle6.putParcelable("genre", genre);
                    Intent genreChartIntent = new Intent(this, ChartActivity.class);
                    genreChartIntent.putExtra("mainActivityBundle", mainActivityBundle6);
                    startActivity(genreChartIntent);
                    break;
                case "genre_top_albums":
                    Bundle mainActivityBundle8 = new Bundle();
                    mainActivityBundle8.putString("albumType", activity);
                    Genre genre3 = new Genre("", id, "");
                    mainActivityBundle8.putParcelable("genre", genre3);
                    Intent albumsGenreIntent = new Intent(this, AlbumsActivity.class);
                    albumsGenreIntent.putExtra("mainActivityBundle", mainActivityBundle8);
                    startActivity(albumsGenreIntent);
                    break;
                case "genre_new_releases":
                case "genre_recently_added":
                    Bundle mainActivityBundle9 = new Bundle();
                    mainActivityBundle9.putString("playlistType", activity);
                    Genre genre2 = new Genre("", id, "");
                    mainActivityBundle9.putParcelable("genre", genre2);
                    Intent newReleasesGenreIntent = new Intent(this, NewReleasesRecentlyAddedLikedSongsActivity.class);
                    newReleasesGenreIntent.putExtra("mainActivityBundle", mainActivityBundle9);
                    startActivity(newReleasesGenreIntent);
                    break;
                case "genre_home":
                    Bundle genreBundle = new Bundle();
                    Genre genre4 = new Genre("", id, "");
                    genreBundle.putParcelable("genre", genre4);
                    Intent genreIntent = new Intent(this, GenreActivity.class);
                    genreIntent.putExtra("mainActivityBundle", genreBundle);
                    startActivity(genreIntent);
                    break;
                case "country_home":
                    Bundle countryBundle = new Bundle();
                    Country country3 = new Country("", id, "", "");
                    countryBundle.putParcelable("genre", country3);
                    Intent newCountryIntent = new Intent(this, CountryActivity.class);
                    newCountryIntent.putExtra("mainActivityBundle", countryBundle);
                    startActivity(newCountryIntent);
                    break;
                // When present, the id extra is opened as a URL with ACTION_VIEW. Without it, a
                // fixed store listing for this package opens.
                case "app_update":
                    if(id != null) {
                        Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                        updateIntent.setData(Uri.parse(id));
                        startActivity(updateIntent);
                    } else {
                        Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                        updateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=selromex.com.selromex"));
                        startActivity(updateIntent);
                    }
                    break;
            }
        }
        return false;
    }
}
