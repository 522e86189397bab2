/*
 * Loads the signed-in user's liked songs from the API, turns them into Song objects and lists
 * them, while binding to the music player service so songs can be played, queued, downloaded,
 * shared or opened. A static AsyncTask fetches the JSON off the main thread. It reaches the
 * activity through a weak reference to fill the shared likedSongs list and set the list adapter.
 * Song actions read the Song from the tapped view's R.id.song tag, or its position from
 * R.id.playlist_index. While the screen is resumed, a Handler runnable polls the service every 100
 * ms to redraw the footer player. The service is bound and started in onStart and released in
 * onDestroy.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.ViewAdapter.LikedSongsSongsListViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.ImageLoader;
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
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class LikedSongsActivity extends AppCompatActivity{
    Context context;
    RelativeLayout page_loading_progress_bar;

    //Footer Music Player References
    LinearLayout footer_player_layout;
    ImageView footer_player_song_cover;
    TextView footer_player_song_name;
    TextView footer_player_song_artists;
    ImageButton footer_player_play_pause_btn;
    AVLoadingIndicatorView bufferingIndicator;


    LayoutInflater layoutInflater;
    ListView liked_songs_songs_list_view;

    //Music Player
    private MusicPlayerService musicPlayerService;
    private Intent playIntent;
    /**
     * Set true when the service connection arrives and false when it drops, mirroring whether
     * musicPlayerService is non-null.
     */
    private boolean musicPlayerServiceBinderFlag = false;
    /**
     * Created with no Looper argument while the activity is built on the main thread, so the
     * footer runnable posted here runs on the UI thread.
     */
    private Handler timerHandler = new Handler();
    View lastPlayedSongView;

    /**
     * Filled in onCreate from the base API URL plus the user id; stays empty until then.
     */
    String likedSongsApiUrl = "";
    Utilities utilities = new Utilities();
    /**
     * Filled by LikedSongsTask in response order and handed both to the list adapter and to the
     * service's playPlaylist. A song's position here is the index onSongPlay passes.
     */
    ArrayList<Song> likedSongs = new ArrayList<>();
    /**
     * Ends with "?id=" once onCreate runs, so onShare only has to append the song id.
     */
    String songShareUrl = "";

    Connectivity connectivity = new Connectivity();



    //MusicPLayer Service connection
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MusicPlayerService.MusicPlayerBinder, so the bound service
            // must return that type from onBind.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;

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
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_liked_songs);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        footer_player_song_cover = findViewById(R.id.footer_player_song_cover);
        footer_player_song_name = findViewById(R.id.footer_player_song_name);
        footer_player_song_artists = findViewById(R.id.footer_player_song_artists);
        footer_player_play_pause_btn = findViewById(R.id.footer_player_play_pause_btn);
        bufferingIndicator = findViewById(R.id.buffering_indicator);
        footer_player_layout = findViewById(R.id.footer_player_layout);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        liked_songs_songs_list_view = findViewById(R.id.liked_songs_songs_list_view);

        SharedPreferences sharedPreferences = getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        // When no user id is stored, the default value is put into the request URL unchanged.
        String userId = sharedPreferences.getString("userId", "");

        //Get Share URL
        songShareUrl = getResources().getString(R.string.song_page_url)+"?id=";

        //Get Api EndPoint from files
        likedSongsApiUrl = getResources().getString(R.string.android_base_Api_Url)+"?method=get&action=likedSongs&userId="+userId;

        //Http Request
        if(connectivity.checkForInternetConnection(context)) {
            new LikedSongsTask(this).execute(likedSongsApiUrl);
        }


    }

    /**
     * Static, holding the activity only weakly, so a slow request does not keep a closed screen in
     * memory. The parsed object travels from doInBackground to onPostExecute in the
     * liked_songsJSonObj field, not through the String result.
     */
    public static class LikedSongsTask extends AsyncTask<String, String, String>{
        JSONParser jsonParser;

        JSONObject liked_songsJSonObj;

        private WeakReference<LikedSongsActivity> activityReference;


        public LikedSongsTask(LikedSongsActivity context)
        {
            activityReference = new WeakReference<LikedSongsActivity>(context);
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected String doInBackground(String... params)
        {
            // Only the first URL passed to execute is used.
            String url = params[0];
            jsonParser = new JSONParser();

            try{
                JSONObject jsonObject = jsonParser.makeHttpRequest(url,"GET");
                // If the request or lookup fails, liked_songsJSonObj stays null and onPostExecute
                // reports the failed load.
                liked_songsJSonObj = jsonObject.getJSONObject("user_liked_songs");


            }catch(Exception e)
            {
                e.printStackTrace();
            }

            // The return value is ignored; onPostExecute reads the field set above instead.
            return null;
        }

        protected void onPostExecute(final String result)
        {

            LikedSongsActivity activity = activityReference.get();

            // The activity may have been collected or be closing by the time the response arrives,
            // and touching its views then would be pointless, so the result is dropped.
            if (activity == null || activity.isFinishing())
                return;

            if(liked_songsJSonObj == null){
                activity.page_loading_progress_bar.setVisibility(View.GONE);
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
                return;
            }

            setLikedSongs(liked_songsJSonObj,activity);
        }

        /**
         * Reads the liked songs as a JSON object keyed "0", "1", … instead of an array. Keys must
         * run without gaps from 0 to length-1; a missing key throws and ends the loop early. Each
         * Song gets its loop index as its first constructor argument.
         */
        public void setLikedSongs(JSONObject liked_liked_songsJson,LikedSongsActivity activity){
            Utilities utilities = new Utilities();
            try{

                for(int i=0; i < liked_liked_songsJson.length(); i++){
                    String songId = liked_liked_songsJson.getJSONObject(""+i).getString("songId");
                    String songName = liked_liked_songsJson.getJSONObject(""+i).getString("songName");
                    String songCover = liked_liked_songsJson.getJSONObject(""+i).getString("songCover");
                    String songAvailability = liked_liked_songsJson.getJSONObject(""+i).getString("songAvailability");
                    String songAudioFileUrl = liked_liked_songsJson.getJSONObject(""+i).getString("songAudioFileUrl");
                    JSONObject artists = liked_liked_songsJson.getJSONObject(""+i).getJSONObject("artists");


                    //Set artists
                    String songArtists = "";
                    // Two or more artists are joined as "first ft rest", with commas between the
                    // rest: for A, B, C, j=0 gives "A ft ", j=1 gives "A ft B, " and j=2 gives "A
                    // ft B, C". With two artists the result is "A ft B".
                    if(artists.length() > 1){
                        for(int j = 0; j < artists.length(); j++){
                            songArtists += artists.getJSONObject(""+j).getString("artistName");
                            if(j == 0){
                                songArtists += " ft ";
                            }

                            if(j >= 1 && j != artists.length()-1){
                                songArtists += ", ";
                            }
                        }
                    }else{
                        // With one artist only the name is used. An empty artists object makes
                        // this lookup throw, and the catch below then shows the songs parsed
                        // before it.
                        songArtists = artists.getJSONObject("0").getString("artistName");
                    }

                    // The availability text is turned into a boolean by Utilities before it is
                    // stored on the Song.
                    Song song = new Song(i, songId, songName, songArtists, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool(songAvailability));

                    // Appended after whatever the list already holds; the list is not cleared
                    // first.
                    activity.likedSongs.add(song);

                }

                //Set List view adapter
                LikedSongsSongsListViewAdapter likedSongsSongsListViewAdapter = new LikedSongsSongsListViewAdapter(activity.context, activity.likedSongs);
                activity.liked_songs_songs_list_view.setAdapter(likedSongsSongsListViewAdapter);

                // After a full parse the loading overlay is hidden. An exception above hides it in
                // the catch, with the songs parsed so far and a message.
                activity.page_loading_progress_bar.setVisibility(View.GONE);
            }catch (Exception e){
                e.printStackTrace();
                // On a parse error, the songs read before the failure are still shown, because the
                // adapter is built over the partly filled list.
                activity.liked_songs_songs_list_view.setAdapter(new LikedSongsSongsListViewAdapter(activity.context, activity.likedSongs));
                activity.page_loading_progress_bar.setVisibility(View.GONE);
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playIntent is null only on the first start of this activity instance, so binding and
        // starting happen once even though onStart runs on every return to the screen.
        if(playIntent == null){
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, BIND_AUTO_CREATE);
            // From Android O on, a service started this way must call startForeground soon after,
            // or the system stops it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            }else{
                startService(playIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts the footer runnable once; it then reposts itself until onPause removes
        // it.
        updateFooterPlayerUI();
    }

    @Override
    public void onPause(){
        super.onPause();

        // Stops the 100 ms polling loop while the screen is not in the foreground.
        timerHandler.removeCallbacks(updateFooterPLayerUIRunnable);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(musicPlayerServiceConnection != null){
            unbindService(musicPlayerServiceConnection);
        }

        // The service is stopped only when nothing is playing, so playback started here continues
        // after this screen closes.
        if(musicPlayerService != null && !musicPlayerService.isPlaying())
        {
            stopService(playIntent);
        }
    }




    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.songs_menu, menu);
        return true;
    }

    /**
     * The toolbar's up arrow closes this screen, and the play_songs item plays the whole liked
     * list from the top.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem){

        switch(menuItem.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.play_songs:
                onLikedSongsPlayAll();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


    public void onLikedSongsPlayAll(){
        // An empty list only shows a toast; otherwise the whole list is sent to the service
        // starting at index 0.
        if(likedSongs.size() > 0){
            Toast toast =  Toast.makeText(getApplicationContext(), "Now playing songs you liked", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0,0);
            toast.show();
            musicPlayerService.playPlaylist(likedSongs, 0);
        }else{
            Toast toast =  Toast.makeText(getApplicationContext(), "You haven't liked any Song.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0,0);
            toast.show();
        }

    }


    /**
     * Every menu action gets the same anchor view, so each handler reads the song from that view's
     * tags.
     */
    public void onLikedSongsSongPopUp(View v){
        PopupMenu popupMenu = new PopupMenu(this, v);

        popupMenu.getMenuInflater().inflate(R.menu.simple_songs_popup_menu, popupMenu.getMenu());

        popupMenu.show();


        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()){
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
                }

                return true;
            }
        });

    }


    public void onSongAddToPlaylist(View v){
        // The Song is passed to the dialog as a Parcelable under the "song" argument key.
        Song song = (Song)v.getTag(R.id.song);

        SelectPlaylistDialogFragment selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();

        Bundle bundle = new Bundle();
        bundle.putParcelable("song", song);

        selectPlaylistDialogFragment.setArguments(bundle);

        // Shown through the platform fragment manager of the activity that context refers to, not
        // the support manager used by the other dialogs.
        selectPlaylistDialogFragment.show(((Activity)context).getFragmentManager(),"add_to_playlist_dialog");
    }


    public void onSongAddToQueue(View v){
        Song song = (Song)v.getTag(R.id.song);
        // The song is queued on the bound service, which must already be connected here.
        musicPlayerService.addSongToQueue(song);

        Toast toast =  Toast.makeText(getApplicationContext(), "Song added to Queue", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0,0);
        toast.show();
    }

    public void onSongDownload(View v){
        Song song = (Song)v.getTag(R.id.song);
        // When offline the tap does nothing, with no message.
        if(connectivity.checkForInternetConnection(context)) {
            // A download starts when the song's own download flag is set or the user is premium;
            // otherwise the get-premium dialog is shown.
            if(song.getDownloadFlag() || new User().isUserPremium()){
                new DownloadSongTask(this,song).execute(song.getUrl());

                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
                // The flag defaults to true, so the first-download dialog appears on the first
                // download ever and, after false is written, never again. apply writes in the
                // background.
                Boolean isFirstTimeDownload = sharedPref.getBoolean("isFirstTimeDownload",true);
                if(isFirstTimeDownload){
                    //User downloading song for first time
                    FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
                    firstDownloadDialogFragment.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");

                    //Updated first time download flag
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("isFirstTimeDownload", false);
                    editor.apply();
                }
            }else{
                //User isn't activated to download role
                FragmentManager fm = getSupportFragmentManager();
                FragmentGetPremiumDialog fragmentGetPremiumDialog = FragmentGetPremiumDialog.newInstance();
                fragmentGetPremiumDialog.show(fm, "FragmentGetPremiumDialog");
            }

        }

    }


    public void onShare(View v){

        Song song = (Song)v.getTag(R.id.song);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the song page URL followed by "?id=" and the song id, for example
        // "...?id=17" for id 17.
        shareIntent.putExtra(Intent.EXTRA_TEXT, songShareUrl+song.getId());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent,"Share via"));
    }

    public void onSongPlay(View v){
        if(musicPlayerService == null) return;
        // The position tag is a boxed Integer, and the service plays the whole liked list starting
        // at that index. The tag must therefore match the song's position in likedSongs.
        int playlistIndex = (int)v.getTag(R.id.playlist_index);

        musicPlayerService.playPlaylist(likedSongs,playlistIndex);
    }

    public void onSongPicked(View v){
        //Get Song

        Song song = (Song)v.getTag(R.id.song);

        Bundle bundle = new Bundle();

        bundle.putParcelable("song", song);

        Intent resultIntent = new Intent(this, SongActivity.class);

        // SongActivity receives the song inside a bundle stored under "mainActivityBundle", the
        // same key onNowPlaying uses for NowPlayingActivity.
        resultIntent.putExtra("mainActivityBundle", bundle);
        startActivity(resultIntent);
    }

    public void onNowPlaying(View v)
    {
        // The now-playing screen opens only when the service is bound and has a queue, so there
        // is a current song to pass.
        if(musicPlayerService == null) return;
        if(musicPlayerService.getSongList().size() > 0){
            Song song = musicPlayerService.getCurrentPlayingSong();

            Bundle bundle = new Bundle();

            bundle.putParcelable("song", song);

            Intent resultIntent = new Intent(this, NowPlayingActivity.class);

            resultIntent.putExtra("mainActivityBundle", bundle);
            startActivity(resultIntent);
        }
    }

    private Runnable updateFooterPLayerUIRunnable = new Runnable() {
        // Holds the id drawn last, so the cover, title and artist reload only when the current
        // song changes, not on every 100 ms tick.
        String currentSongId = "";

        @Override
        public void run() {

            if(musicPlayerService != null && musicPlayerService.getSongList().size() > 0){
                Song song = musicPlayerService.getCurrentPlayingSong();
                if(!song.getId().equals(currentSongId)){
                    currentSongId = song.getId();
                    // The cover URL is resized to a 500-pixel square before loading, with a gray
                    // image shown while loading and on error.
                    Picasso.get().load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(song.getCover(),500))).placeholder(R.drawable.bg_gray).error(R.drawable.bg_gray).into(footer_player_song_cover);

                    footer_player_song_name.setText(song.getTitle());

                    footer_player_song_artists.setText(song.getArtist());
                }

                // Preparing or buffering shows the spinner and hides the button. Otherwise the
                // button shows the stop icon while playing and the play icon when not.
                if(!musicPlayerService.isPreparing() && !musicPlayerService.isBuffering()){
                    if(musicPlayerService.isPlaying() & !musicPlayerService.isBuffering()){
                        footer_player_play_pause_btn.setImageResource(R.drawable.ic_stop_no_circle);
                        footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                        bufferingIndicator.setVisibility(View.GONE);
                    }else{
                        //Show Play Button
                        footer_player_play_pause_btn.setImageResource(R.drawable.ic_play_no_circle);
                        footer_player_play_pause_btn.setVisibility(View.VISIBLE);
                        bufferingIndicator.setVisibility(View.GONE);
                    }
                }else{
                    //Show buffer
                    footer_player_play_pause_btn.setVisibility(View.GONE);
                    bufferingIndicator.setVisibility(View.VISIBLE);
                }

            }


            // The runnable reposts itself even when the service is not yet bound or has no songs,
            // so the footer fills in as soon as the connection and a queue exist.
            timerHandler.postDelayed(this, 100);
        }
    };

    public void updateFooterPlayerUI(){
        // The first refresh runs 100 ms after the call, not at once.
        timerHandler.postDelayed(updateFooterPLayerUIRunnable, 100);
    }

    /**
     * Does nothing until the service is bound and holds songs. Starting marks the service as
     * preparing first, so the next footer tick shows the spinner instead of the play icon; when
     * playing, it pauses instead.
     */
    public void onFooterPlayerPlayPause(View v){
        if(musicPlayerService == null) return;
        if(musicPlayerService.getSongList().size() > 0){
            if(!musicPlayerService.isPlaying()){
                musicPlayerService.setIsPreparing(true);
                musicPlayerService.startPlayer();
            }else{
                musicPlayerService.pausePlayer(true);
            }
        }
    }

}
