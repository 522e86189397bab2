package selromex.com.selromex;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.ViewAdapter.AllAlbumsRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class AlbumsActivity extends AppCompatActivity
{
    Context context;
    RelativeLayout page_loading_progress_bar;
    RecyclerView all_albums_recycler_view;
    ArrayList<Album>albums;
    AllAlbumsRecyclerViewAdapter allAlbumsRecyclerViewAdapter;
    Bundle mainBundle;
    private Intent playIntent;
    private MusicPlayerService musicPlayerService;
    private boolean musicPlayerServiceBinderFlag = false;
    Connectivity connectivity = new Connectivity();
    String userId ="", albumType = "",albumsApiUrl="";
    boolean isUserLoggedin=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        context  = this;

        Toolbar mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        // set up views
        page_loading_progress_bar = findViewById(R.id.page_loading_progress_bar);
        all_albums_recycler_view = findViewById(R.id.all_albums_recycler_view);

        albums = new ArrayList<Album>();


        // get main bundle from previous activity
        mainBundle = getIntent().getBundleExtra("mainActivityBundle");
        // The bundle and albumType must both be present. The switch on a null String throws
        // NullPointerException.
        albumType = mainBundle.getString("albumType");

        albumsApiUrl = getResources().getString(R.string.android_base_Api_Url)
                +"?method=get&action=albums"; // base url



        // set title
        showAlbumBasedOnAlbumType();


        // The task starts before the adapter exists. This works because onPostExecute runs on the
        // main thread only after onCreate returns. The title step must run first because it
        // appends the filter to albumsApiUrl.
        new AlbumsTask(this).execute(albumsApiUrl);

        //set up album recycler view
        allAlbumsRecyclerViewAdapter = new AllAlbumsRecyclerViewAdapter(albums,
                R.layout.all_albums_grid_item_layout);
        // Two columns per row.
        int spans = 2;
        GridLayoutManager mLayoutManager = new GridLayoutManager(this,spans);
        all_albums_recycler_view.setLayoutManager(mLayoutManager);
        all_albums_recycler_view.setHasFixedSize(true);
        all_albums_recycler_view.setAdapter(allAlbumsRecyclerViewAdapter);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Because playIntent is set only here, the service is bound and started once per activity
        // instance, not on every return to the foreground.
        if (playIntent == null)
        {
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            // From Android O, a background app must use startForegroundService. The service then
            // has to call startForeground shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(playIntent);
            } else
            {
                startService(playIntent);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * connection to the music player service
     */
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // get service
            MusicPlayerService.MusicPlayerBinder binder
                    = (MusicPlayerService.MusicPlayerBinder) service;
            musicPlayerService = binder.getService();
            musicPlayerServiceBinderFlag = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            musicPlayerService = null;
            musicPlayerServiceBinderFlag=false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unbind service
        if (musicPlayerServiceConnection != null)
        {
            // Unbinding happens before the stop check. stopService has no effect while a binding
            // remains.
            unbindService(musicPlayerServiceConnection);
        }

        //stop service
        if (musicPlayerService != null && !musicPlayerService.isPlaying())
            stopService(playIntent);
    }

    public void showAlbumBasedOnAlbumType()  // method to load album based on album type
    {
        String pageTitle = "Albums";
        switch (albumType)
        {
            case "country_top_albums": // for albums in user's country
            {   Country  country = mainBundle.getParcelable("country");
                String countryCode = country.getCode();
                pageTitle = "Albums: "+country.getPeopleCalled();
                albumsApiUrl += "&country="+countryCode; // api url for fetching albums of a country

            } break;

            case "genre_top_albums":  // for albums in various genres, eg hiphop, dance etc.
            {

                Genre genre = mainBundle.getParcelable("genre");
                String genreCode = genre.getCode();
                pageTitle = "Albums: "+genre.getName();
                albumsApiUrl += "&genre="+genreCode; // api url for fetching albums under a specific genre

            } break;
            // Top albums use the base URL with no filter and keep the "Albums" title.
            case "top_albums" :
            {
            }break;
            default:
            {
                // Unknown types also fetch the unfiltered list.
                pageTitle = "albums";
            }break;
        }

        setTitle(pageTitle);

    }

    public void onAlbumPicked(View view) {
        // get album picked
        Album album = (Album) view.getTag(R.id.album);

        // send album to album activity
        Bundle bundle = new Bundle();
        bundle.putParcelable("album",album);
        Intent albumIntent = new Intent(this,AlbumActivity.class);
        albumIntent.putExtra("mainActivityBundle",bundle);
        startActivity(albumIntent);
    }

    public static class AlbumsTask extends AsyncTask<String, String, String>
    {
        /**
         * A weak reference lets the activity be collected while the request runs. Each main-thread
         * callback returns early if the activity is gone or finishing.
         */
        private WeakReference<AlbumsActivity> activityReference;
        JSONParser jsonParser;
        JSONObject allAlbumsJSonObj;
        // only retain a weak reference to the activity
        public AlbumsTask(AlbumsActivity context) {
            activityReference = new WeakReference<>(context);
        }

        // execute before background running
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            AlbumsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;
            // mark that the page is loading
            activity.page_loading_progress_bar.setVisibility(View.VISIBLE);
        }

        // fetch albums from the api
        @Override
        protected String doInBackground(String... apiURL) {

            String albumAPI_Url = apiURL[0];
            jsonParser = new JSONParser();


            try {

                JSONObject json = jsonParser.makeHttpRequest(
                        albumAPI_Url, "GET");

                // If the request or this lookup throws, the field stays null. setAlbums then fails
                // inside its own catch, the list stays empty and the page says it cannot load.
                allAlbumsJSonObj = json.getJSONObject("all_albums");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        // execute after background running
        @Override
        protected void onPostExecute(String file_url) {
            AlbumsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            setAlbums(allAlbumsJSonObj,activity);

            activity.page_loading_progress_bar.setVisibility(View.GONE);

        }

        /**
         * Accepts albums JSON object, parses it and adds the albums to the activity's list
         * */

        public void setAlbums(JSONObject allAlbumsJSonObj, AlbumsActivity activity)
        {
            try
            {

                // Albums come as an object keyed "0", "1", … rather than an array. The keys must
                // run from 0 without gaps up to length() - 1. If a key or field is missing, or the
                // fetch left the object null, an exception is thrown and caught below. It ends
                // parsing, and the catch shows the albums parsed so far and says the page cannot
                // load.
                for (int i = 0; i < allAlbumsJSonObj.length(); i++)
                {


                    String albumId = allAlbumsJSonObj.getJSONObject(""+i).getString("albumId");
                    String albumName = allAlbumsJSonObj.getJSONObject(""+i).getString("albumName");
                    String albumImage = allAlbumsJSonObj.getJSONObject(""+i).getString("albumCover");
                    String artistFirstName = allAlbumsJSonObj.getJSONObject(""+i).getString("artistName");
                    String albumAvailability = allAlbumsJSonObj.getJSONObject(""+i).getString("albumAvailability");
                    boolean availability = new Utilities().isFreeDownloadTextToBool(albumAvailability);
                    // The loop index becomes the album's position value. For example, key "2"
                    // gives an Album built with 2.
                    Album album =  new Album(i,albumId,albumName,artistFirstName,albumImage,availability);

                    activity.albums.add(album);

                }


                // The adapter is notified once, after all albums are added, rather than once per
                // item.
                activity.allAlbumsRecyclerViewAdapter.notifyDataSetChanged();


            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error",""+e);
                activity.allAlbumsRecyclerViewAdapter.notifyDataSetChanged();
                Toast.makeText(activity, "Cannot load page", Toast.LENGTH_SHORT).show();
            }


        }




    }
}
