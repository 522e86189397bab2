/*
 * Shows a two-column grid of albums loaded page by page from the app's API, with pull-to-refresh,
 * endless scrolling and a genre/country filter. loadData and updateView clear the shared albums
 * list and request the first page. loadNextDataFromApi, called by the scroll listener, requests
 * later pages and adds them to the end of the list. Each request runs in an AlbumsTask, which
 * fetches JSON on a background thread and then, on the UI thread, parses it into albums, notifies
 * the adapter and hides the spinners. The task reaches the fragment only through a WeakReference,
 * and albumsTask keeps the newest task so that a refresh or a filter change can cancel it.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Interfaces.EndlessRecyclerViewScrollListener;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.AllAlbumsRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class AlbumsFragment extends Fragment {

    Context context;
    /**
     * Shares the albums list with the fragment; each change to the list is followed by
     * notifyDataSetChanged.
     */
    AllAlbumsRecyclerViewAdapter allAlbumsRecyclerViewAdapter;
    RecyclerView all_albums_recycler_view;
    ArrayList<Album> albums;
    SwipeRefreshLayout swipeRefreshContainer;
    /**
     * Ends in "page=", so the page number is appended directly; page 3, for example, gives
     * ...&page=3.
     */
    String albumsPageUrl = "";
    RelativeLayout page_loading_progress_bar;
    LinearLayout load_more_progress_layout;
    /**
     * The page sent by loadData and updateView. Nothing here changes it, so both start from 1.
     */
    int pageNumber = 1;
    /**
     * True until a task finishes, and set again by updateView. Only while it is true does
     * onPreExecute show the full-page spinner as well as the load-more bar.
     */
    boolean isFirstLoad = true;
    /**
     * Set by updateView and never cleared here. After the first filter, every request, whether a
     * refresh or a next page, carries country and genre.
     */
    boolean isFilterOn = false;
    /**
     * The last request started. A refresh or filter cancels it, so an older page is not added to
     * the new list.
     */
    AsyncTask<String, String, String> albumsTask;
    Connectivity connectivity = new Connectivity();

    /**
     * Sent only while isFilterOn is true; "all" is the value held before a filter is chosen.
     */
    String genreCode= "all";
    String countryCode = "all";

    int currentGenreIndex = 0;
    int currentCountryIndex = 0;

    public AlbumsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_albums, container, false);
        swipeRefreshContainer = view.findViewById(R.id.swipeRefreshContainer);
        page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
        load_more_progress_layout = view.findViewById(R.id.load_more_progress_layout);
        all_albums_recycler_view = view.findViewById(R.id.all_albums_recycler_view);
        albums = new ArrayList<Album>();
        allAlbumsRecyclerViewAdapter = new AllAlbumsRecyclerViewAdapter(albums,R.layout.all_albums_grid_item_layout);

        GridLayoutManager manager = new GridLayoutManager(getContext(),2);
        all_albums_recycler_view.setLayoutManager(manager);
        all_albums_recycler_view.setHasFixedSize(true);

        all_albums_recycler_view.setAdapter(allAlbumsRecyclerViewAdapter);
        all_albums_recycler_view.addOnScrollListener(new EndlessRecyclerViewScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener supplies the page number. That page's albums are added to the end
                // of the list rather than replacing it.
                loadNextDataFromApi(page);
            }
        });


        // Must be set before the loadData call below, which builds its URL from it.
        albumsPageUrl = getResources().getString(R.string.android_base_Api_Url)+"?method=get&action=albums&page=";

        //fetch data here
        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        swipeRefreshContainer.setColorSchemeResources(android.R.color.holo_red_light);
        loadData();
        return view;
    }



    /**
     * Reloads from the first page. A running request is cancelled and the list is cleared before
     * the request so the result replaces it. When offline, only the refresh spinner is stopped.
     */
    public void loadData(){
        String url ;
        if (connectivity.checkForInternetConnection(getContext())){
            url = albumsPageUrl + pageNumber;

            if ( isFilterOn){
                url = albumsPageUrl + pageNumber+"&country="+countryCode+"&genre="+genreCode;
            }
            // A cancelled AsyncTask does not run onPostExecute, so a slow earlier page cannot land
            // in the list that is cleared next.
            if (albumsTask != null) albumsTask.cancel(true);
            albums.clear();
            // Notifies the adapter right away so the grid never shows rows the list no longer
            // holds.
            allAlbumsRecyclerViewAdapter.notifyDataSetChanged();
            albumsTask = new AlbumsTask(this).execute(url);
        }else{
            swipeRefreshContainer.setRefreshing(false);
        }


    }

    /**
     * Does not cancel a running task; it only replaces albumsTask, so a later refresh cancels just
     * the newest page request. With the filter on and offset 3, the URL ends in
     * page=3&country=<countryCode>&genre=<genreCode>. When offline, nothing happens.
     */
    public void loadNextDataFromApi(int offset) {
        String url ;
        if (connectivity.checkForInternetConnection(getContext())){
            if ( isFilterOn){
                url = albumsPageUrl + offset+"&country="+countryCode+"&genre="+genreCode;
                albumsTask = new AlbumsTask(this).execute(url);
            }else{
                url = albumsPageUrl + offset;
                albumsTask = new AlbumsTask(this).execute(url);
            }
        }

    }


    /**
     * Static, so it keeps no hidden reference to the fragment; the WeakReference lets the fragment
     * be collected while the request runs.
     */
    public static class AlbumsTask extends AsyncTask<String,String,String> {
        private WeakReference<AlbumsFragment> fragmentReference;

        JSONParser jsonParser;
        JSONObject all_albumsJSonObj;

        public AlbumsTask(AlbumsFragment fragment){
            this.fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlbumsFragment fragment = fragmentReference.get();
            if (fragment != null && !fragment.isRemoving()) {

                if (fragment.isFirstLoad){
                    fragment.page_loading_progress_bar.setVisibility(View.VISIBLE);
                }
                fragment.load_more_progress_layout.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            jsonParser = new JSONParser();

            // getting JSON from URL
            try {
                // On any failure all_albumsJSonObj stays null. setAllAlbums then throws inside its
                // own try, which logs the error and tells the user.
                JSONObject json = jsonParser.makeHttpRequest(url, "GET");
                all_albumsJSonObj = json.getJSONObject("all_albums");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always null; the parsed data reaches onPostExecute through the all_albumsJSonObj
            // field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            AlbumsFragment fragment = fragmentReference.get();
            // Skips all UI work when the fragment has been collected or is being removed, since
            // its views may be gone.
            if (fragment != null && !fragment.isRemoving()) {

                // Cleared before parsing, so even a failed first page stops later requests from
                // showing the full-page spinner.
                fragment.isFirstLoad = false;
                setAllAlbums(all_albumsJSonObj,fragment);
                fragment.page_loading_progress_bar.setVisibility(View.GONE);
                fragment.load_more_progress_layout.setVisibility(View.GONE);
                fragment.swipeRefreshContainer.setRefreshing(false);
            }
        }

        /**
         * Expects keys "0", "1", ... with no gaps. With keys "0" to "2", length() is 3. A missing
         * key throws, which shows the albums already added and tells the user the page failed.
         */
        public void setAllAlbums(JSONObject all_albumsJSonObj, AlbumsFragment fragment) {

            try {
                String albumId;
                String albumName;
                String albumCover;
                String artistName;
                String albumAvailability;

                for (int i=0;i<all_albumsJSonObj.length();i++){
                    albumId = all_albumsJSonObj.getJSONObject(""+i).getString("albumId");
                    albumName = all_albumsJSonObj.getJSONObject(""+i).getString("albumName");
                    albumCover = all_albumsJSonObj.getJSONObject(""+i).getString("albumCover");
                    artistName = all_albumsJSonObj.getJSONObject(""+i).getString("artistName");
                    albumAvailability = all_albumsJSonObj.getJSONObject(""+i).getString("albumAvailability");
                    Utilities utilities= new Utilities();

                    // i counts within this page only, so each page numbers its albums again from
                    // 0.
                    Album album = new Album(i,albumId,albumName,artistName,albumCover,utilities.isFreeDownloadTextToBool(albumAvailability));
                    fragment.albums.add(album);
                }

                fragment.allAlbumsRecyclerViewAdapter.notifyDataSetChanged();

            }catch( Exception e){
                e.printStackTrace();
                Log.d("error",""+e);
                fragment.allAlbumsRecyclerViewAdapter.notifyDataSetChanged();
                Toast.makeText(fragment.context, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels a running request, clears the list and turns the filter on before requesting. When
     * offline, the cleared list is not refilled.
     */
    public void updateView( String genreCode, String countryCode, int currentGenreIndex, int currentCountryIndex) {
        // Uses the same cancel-then-clear order as loadData, so a page from the old filter cannot
        // be added to the filtered list.
        if (albumsTask != null) albumsTask.cancel(true);
        albums.clear();
        allAlbumsRecyclerViewAdapter.notifyDataSetChanged();
        isFilterOn = true;
        isFirstLoad = true;
        this.genreCode = genreCode;
        this.countryCode = countryCode;
        this.currentGenreIndex = currentGenreIndex;
        this.currentCountryIndex = currentCountryIndex;

        // Starts the filtered list at pageNumber, the same page that loadData uses.
        String url  = albumsPageUrl + pageNumber+"&country="+this.countryCode+"&genre="+this.genreCode;

        if (connectivity.checkForInternetConnection(getContext())){
            albumsTask = new AlbumsTask(this).execute(url);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
