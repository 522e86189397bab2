/*
 * Lists the signed-in user's favourite albums, fetched as JSON from a GET URL built from the
 * stored userId, and shows a native ad to users who are not premium. onCreate attaches the adapter
 * to the still-empty userAlbums list, and UserAlbumsTask then appends parsed Album objects and
 * notifies the adapter. The activity binds to and starts MusicPlayerService in onStart; in
 * onDestroy it unbinds and stops the service unless it is playing. Tapping a row hands the album
 * tagged on that view to AlbumActivity.
 */
package selromex.com.selromex;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.ViewAdapter.UserAlbumsListViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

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
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class MyAlbumsActivity extends AppCompatActivity {

    private MusicPlayerService musicPlayerService;
    private Intent playIntent;
    private boolean musicPlayerServiceBinderFlag = false;
    /**
     * The same list instance is held by the adapter, so the task adds to it in place instead of
     * replacing it.
     */
    ArrayList<Album> userAlbums;
    UserAlbumsListViewAdapter userAlbumsListViewAdapter;
    ListView user_albums_list_view;
    Connectivity connectivity = new Connectivity();
    String userId = "";
    boolean isUserLoggedin = false;
    TextView no_album_text;

    RelativeLayout page_loading_progress_bar;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_albums);
        context = this;
        Toolbar mainToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(mainToolBar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        user_albums_list_view = findViewById(R.id.user_albums_list_view);
        no_album_text = findViewById(R.id.no_album_text);
        userAlbums = new ArrayList<>();

        // This is the preferences file LoginActivity writes after a successful login; if no user
        // is stored, userId is the empty string.
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
        userId = settings.getString("userId","");
        isUserLoggedin = settings.getBoolean("isUserLoggedin",false);

        // For a stored userId of 42 this becomes the base URL followed by
        // ?method=get&action=userFavoriteAlbums&userId=42.
        String userAlbumApiUrl = getResources().getString(R.string.android_base_Api_Url)+
                "?method=get&action=userFavoriteAlbums&userId="+userId;
        // Safe to start before the adapter is set: onPostExecute runs on the main thread, so it
        // cannot run until onCreate has returned and the adapter exists.
        new UserAlbumsTask(this).execute(userAlbumApiUrl);

        userAlbumsListViewAdapter = new UserAlbumsListViewAdapter(this,userAlbums);
        user_albums_list_view.setAdapter(userAlbumsListViewAdapter);

        // Native ads
        String adUnitIdUserAlbums = getResources().getString(R.string.userAlbumNativeAdUnitId);
        User user = new User();
        boolean isUserPremium = user.isUserPremium();
        // Ads are requested only for users who are not premium.
        if(!isUserPremium){
            AdLoader adLoader = new AdLoader.Builder(this, adUnitIdUserAlbums)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                            // The template is made visible only once an ad has loaded, so a failed
                            // load leaves it as the layout defines it.
                            TemplateView userAlbmNavTemp = findViewById(R.id.userAlbumsAd);
                            userAlbmNavTemp.setVisibility(View.VISIBLE);
                            userAlbmNavTemp.setStyles(styles);
                            userAlbmNavTemp.setNativeAd(unifiedNativeAd);

                        }
                    }).build();


            adLoader.loadAd(new AdRequest.Builder().build());
        }

    }//onCreate

    // Code to manage Service lifecycle.
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its own binder class, which holds only when
            // the service runs in the same process.
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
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


    @Override
    protected void onStart() {
        super.onStart();
        // playIntent stays set after the first pass, so binding and starting happen once per
        // activity instance even though onStart runs on each return to the foreground.
        if(playIntent==null){
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // From Android 8.0 on, startForegroundService is used, which requires the service to
            // call startForeground shortly after it starts.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            }else{
                startService(playIntent);
            }
        }
    }

    public void onResume() {
        super.onResume();
    }



    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // The connection field is assigned at construction and never cleared, so this unbind
        // always runs.
        if (musicPlayerServiceConnection != null) {
            unbindService(musicPlayerServiceConnection);
        }

        // The service is stopped only when it is not playing, so music keeps going after this
        // screen closes.
        if (musicPlayerService != null && !musicPlayerService.isPlaying()) {
            stopService(playIntent);
        }
    }

    /**
     * Expects the tapped row to carry its Album as a tag under R.id.album; without that tag, a
     * null album is put in the bundle.
     */
    public void onAlbumPicked(View view){
        Album albumSelected = (Album) view.getTag(R.id.album);

        Bundle bundle = new Bundle();
        bundle.putParcelable("album", albumSelected);
        Intent intent = new Intent(this, AlbumActivity.class);
        // AlbumActivity receives the album inside a bundle stored under the mainActivityBundle
        // extra.
        intent.putExtra("mainActivityBundle",bundle);
        startActivity(intent);
    }

    public static class UserAlbumsTask extends AsyncTask<String, String, String> {

        private WeakReference<MyAlbumsActivity> activityReference;

        JSONParser jsonParser;
        JSONObject userFavoriteAlbumsJSonObj;

        public UserAlbumsTask(MyAlbumsActivity myAlbumsActivity) {
            activityReference = new WeakReference<>(myAlbumsActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MyAlbumsActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) return;

            // show the progress indicator which shows loading label
            activity.page_loading_progress_bar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... args) {
            String strJSONUrl = args[0];
            jsonParser  = new JSONParser();

            try{
                // getting JSON Object
                JSONObject responseAll = jsonParser.makeHttpRequest(strJSONUrl, "GET");
                // A null response or a missing key throws here; the exception is caught, the field
                // stays null, and onPostExecute shows the cannot-load toast.
                userFavoriteAlbumsJSonObj = responseAll.getJSONObject("userFavoriteAlbums");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String success) {

            MyAlbumsActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) return;

            // A null result covers both network failure and a missing userFavoriteAlbums object.
            if (userFavoriteAlbumsJSonObj == null) {
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
            } else {
                setAlbums(userFavoriteAlbumsJSonObj,activity);
            }

            activity.page_loading_progress_bar.setVisibility(View.GONE);
        }

        /**
         * The albums arrive as an object keyed "0", "1", and so on, not as an array, and the loop
         * assumes these keys run contiguously from zero. For {"0":{...},"1":{...}}, length is 2,
         * giving albums at positions 0 and 1. A missing key throws, which ends the loop and skips
         * both the notify and the empty-state steps.
         */
        public void setAlbums (JSONObject albumJSONObj, MyAlbumsActivity activity){
            try{
                for (int i = 0; i< albumJSONObj.length(); i++) {
                    String albumId = albumJSONObj.getJSONObject(i+"").getString("albumId");
                    String albumName = albumJSONObj.getJSONObject(i+"").getString("albumName");
                    String albumCover = albumJSONObj.getJSONObject(i+"").getString("albumCover");
                    String artistName = albumJSONObj.getJSONObject(i+"").getString("artistName");
                    String albumAvailability = albumJSONObj.getJSONObject(i+"").getString("albumAvailability");

                    // The loop index becomes the album's position; the availability text is turned
                    // into a boolean by Utilities.
                    Album albmObj = new Album(i,albumId,albumName,artistName,albumCover,
                            new Utilities().isFreeDownloadTextToBool(albumAvailability));

                    activity.userAlbums.add(albmObj);

                }

                // update adapter
                activity.userAlbumsListViewAdapter.notifyDataSetChanged();
                // The empty-state label appears only when the parsed object had no entries, since
                // the list starts empty in onCreate.
                if (activity.userAlbums.size() == 0) {
                    activity.no_album_text.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error",""+e);
            }
        }
    }

}
