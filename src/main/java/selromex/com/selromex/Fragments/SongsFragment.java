/*
 * Shows a two-column grid of songs fetched page by page from the API, with pull-to-refresh,
 * endless scrolling and a genre and country filter. A refresh (loadData) or a filter choice
 * (updateView) clears the list and fetches the first page, and the scroll listener calls
 * loadNextDataFromApi to append later pages. Each request runs in a SongsTask, which reads the
 * "all_songs" object on a background thread and, back on the main thread, appends songs to the
 * songs list the adapter shows. All of these share that list, the songsTask reference and the load
 * and filter flags. onCreateView must run first, since it builds the views and songsPageUrl that
 * every load uses.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Interfaces.EndlessRecyclerViewScrollListener;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.AllSongsRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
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

public class SongsFragment extends Fragment {

    /**
     * Set in onAttach; used as the Toast context and cast to Activity to reach the fragment
     * manager for the filter dialog.
     */
    Context context;
    RecyclerView all_songs_recycler_view;
    LinearLayout filter_holder_layout;
    /**
     * The one list the adapter reads; loads clear it or append to it in place and then notify the
     * adapter, so it must not be swapped for a new list.
     */
    ArrayList<Song> songs;
    /**
     * Every request URL is this plus a page number, followed by the filter parameters when
     * isFilterOn is true.
     */
    String songsPageUrl = "";
    AllSongsRecyclerViewAdapter allSongsRecyclerViewAdapter;
    SwipeRefreshLayout swipeRefreshContainer;
    RelativeLayout page_loading_progress_bar;
    LinearLayout load_more_progress_layout;
    /**
     * Page used for fresh loads; nothing here changes it from 1, while later pages take the scroll
     * listener's counter.
     */
    int pageNumber = 1;
    /**
     * While true, a request also shows the full-page progress bar; the first finished request sets
     * it false and updateView sets it true again.
     */
    boolean isFirstLoad = true;
    boolean isFilterOn = false;
    /**
     * Sent as the genre and country parameters only once isFilterOn is true.
     */
    String genreCode = "all";
    String countryCode = "all";
    /**
     * Positions last picked in the filter dialog, handed back to it so it opens with the same
     * choice.
     */
    int currentGenreIndex = 0;
    int currentCountryIndex = 0;
    /**
     * The last request started. A refresh or filter cancels it, so an older page is not added to
     * the new list.
     */
    AsyncTask<String, String, String> songsTask;

    Connectivity mConnectivity = new Connectivity();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the Toast in setAllSongs and the Activity cast in the filter click handler.
        this.context = context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs, container, false);

        swipeRefreshContainer = view.findViewById(R.id.swipeRefreshContainer);
        page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
        load_more_progress_layout = view.findViewById(R.id.load_more_progress_layout);
        all_songs_recycler_view = view.findViewById(R.id.all_songs_recycler_view);
        filter_holder_layout = view.findViewById(R.id.filter_holder_layout);

        songs = new ArrayList<Song>();
        allSongsRecyclerViewAdapter = new AllSongsRecyclerViewAdapter(songs, R.layout.all_songs_grid_item_layout, SongsFragment.this);
        // With two columns the scroll listener's threshold of 6 becomes 12 items: with 20 songs
        // loaded, the next page is requested once the last visible position reaches 9.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);

        all_songs_recycler_view.setLayoutManager(gridLayoutManager);
        all_songs_recycler_view.setHasFixedSize(true);
        all_songs_recycler_view.setAdapter(allSongsRecyclerViewAdapter);

        // The page number goes last, so filter parameters are appended after it.
        songsPageUrl = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=songs&page=";

        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        swipeRefreshContainer.setColorSchemeResources(android.R.color.holo_red_light);

        // The filter bar is handed to the listener, which hides it while scrolling down and shows
        // it on any other scroll.
        all_songs_recycler_view.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager, filter_holder_layout) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                loadNextDataFromApi(page);
            }
        });


        filter_holder_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
                filterDialogFragment.setLastSelectedGenreAndCountry("SongsFragment", currentGenreIndex, currentCountryIndex);
                filterDialogFragment.show(((Activity)context).getFragmentManager(), "filter_dialog");

            }
        });

        // Runs after songsPageUrl and the views are set, which loadData and SongsTask both need.
        loadData();

        return view;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    public void loadData(){

        // Offline, only the refresh spinner is stopped and the list keeps what it shows.
        if(mConnectivity.checkForInternetConnection(getContext())){

            String urlString = songsPageUrl + pageNumber;

            if (isFilterOn){
                urlString = songsPageUrl + pageNumber + "&country=" + countryCode + "&genre=" + genreCode;
            }

            // Clearing before the request makes the results replace the old list instead of being
            // appended to it. A request still running is cancelled first.
            if (songsTask != null) songsTask.cancel(true);
            // Clearing drops the item count, which the scroll listener takes on its next scroll as
            // a reset to page 1, so the next appended page is 2 again.
            songs.clear();
            allSongsRecyclerViewAdapter.notifyDataSetChanged();

            // The task holds only a weak reference to this fragment, so a request that finishes
            // after the fragment is gone changes nothing.
            songsTask = new SongsTask(SongsFragment.this).execute(urlString);

        }else {
            swipeRefreshContainer.setRefreshing(false);
        }

    }


    /**
     * Called by the scroll listener with its page counter, 2 after the first page, then 3; results
     * are appended to the list, not replacing it.
     */
    public void loadNextDataFromApi(int offset) {
        // Send an API request to retrieve the given page of data

        if(mConnectivity.checkForInternetConnection(getContext())){

            String urlString;

            if (isFilterOn){
                urlString = songsPageUrl + offset + "&country=" + countryCode + "&genre=" + genreCode;
            }else {
                urlString = songsPageUrl + offset;
            }

            // A running request is not cancelled here; only the reference moves, so a later
            // refresh cancels just this newest task.
            songsTask = new SongsTask(SongsFragment.this).execute(urlString);

        }

    }


    /**
     * Static with a weak reference, so a request that outlives the fragment does not keep it in
     * memory.
     */
    public static class SongsTask extends AsyncTask<String, String, String> {

        JSONParser jsonParser;
        JSONObject all_songs_artistsJSonObj;

        private WeakReference<SongsFragment> fragmentReference;

        // only retain a weak reference to the fragment
        public SongsTask(SongsFragment fragment) {

            fragmentReference = new WeakReference<>(fragment);

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SongsFragment fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) return;
            // Only the first load of a list shows the full-page bar; the small load-more bar shows
            // for every request.
            if(fragment.isFirstLoad)
                fragment.page_loading_progress_bar.setVisibility(View.VISIBLE);
            fragment.load_more_progress_layout.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {

            String urlString = params[0]; // URL to call

            jsonParser = new JSONParser();

            try{
                // Runs off the main thread; any exception is only printed.
                JSONObject jsonObject = jsonParser.makeHttpRequest(urlString, "GET");

                // If anything fails, this field stays null and setAllSongs adds nothing and says so.
                all_songs_artistsJSonObj = jsonObject.getJSONObject("all_songs");

            }catch (Exception e){
                e.printStackTrace();
            }

            // The parsed object reaches onPostExecute through the all_songs_artistsJSonObj field,
            // not through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            SongsFragment fragment = fragmentReference.get();
            // A task cancelled by a refresh or filter gets onCancelled instead of this method, so
            // its page is never added.
            if (fragment == null || fragment.isRemoving()) return;

            // Cleared here so later pages show only the small bar.
            fragment.isFirstLoad = false;

            setAllSongs(all_songs_artistsJSonObj, fragment);

            fragment.page_loading_progress_bar.setVisibility(View.GONE);
            fragment.load_more_progress_layout.setVisibility(View.GONE);
            fragment.swipeRefreshContainer.setRefreshing(false);

        }

        /**
         * Reads entries keyed "0", "1" and so on up to the object's length and appends each as a
         * Song; a null object throws at once, which the catch turns into the "Cannot load page"
         * toast.
         */
        public void setAllSongs(JSONObject jsonObject, SongsFragment fragment){

            Utilities utilities = new Utilities();
            String songId, songName, songCover, songAudioFileUrl, artistNames, songAvailability;

            JSONObject artists;

            try {

                // The first missing key or wrong type ends the loop. Songs already added stay in
                // the list and are shown.
                for (int i = 0; i < jsonObject.length(); i++){

                    // The same entry is looked up again for each field; any missing key throws and
                    // ends the loop.
                    songId = jsonObject.getJSONObject("" + i).getString("songId");
                    songName = jsonObject.getJSONObject("" + i).getString("songName");
                    songCover = jsonObject.getJSONObject("" + i).getString("songCover");
                    songAudioFileUrl = jsonObject.getJSONObject("" + i).getString("songAudioFileUrl");
                    songAvailability = jsonObject.getJSONObject("" + i).getString("songAvailability");

                    artists = jsonObject.getJSONObject("" + i).getJSONObject("artists");

                    // Two or more artists become "first ft second" with later names after commas:
                    // A, B, C give "A ft B, C", and A, B give "A ft B".
                    if (artists.length() > 1){

                        artistNames = "";
                        for (int j = 0; j < artists.length(); j++){


                            artistNames = artistNames + artists.getJSONObject("" +j).getString("artistName");

                            if (j == 0){
                                artistNames = artistNames + " ft ";
                            }

                            if (j >= 1 && j != artists.length() - 1){
                                artistNames = artistNames + ", ";
                            }

                        }
                    }else {
                        // An empty artists object also lands here and throws, ending the loop.
                        artistNames = artists.getJSONObject("0").getString("artistName");
                    }

                    // The id passed is i, the position within this page, so it restarts at 0 on
                    // every page.
                    Song song = new Song(i, songId, songName, artistNames, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool(songAvailability));

                    fragment.songs.add(song);

                }

                fragment.allSongsRecyclerViewAdapter.notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
                Log.d("error", "" + e);
                // Still notifies, so songs added before the failure are shown.
                fragment.allSongsRecyclerViewAdapter.notifyDataSetChanged();
                Toast.makeText(fragment.context, "Cannot load page", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Applies a filter choice. It cancels a running request, clears the list and fetches the first
     * page with the filter. Nothing here sets isFilterOn back to false. When offline, the list is
     * cleared but nothing is fetched.
     */
    public void updateView(String genreCode, String countryCode, int currentGenreIndex, int currentCountryIndex){

        if (songsTask != null) songsTask.cancel(true);
        songs.clear();
        allSongsRecyclerViewAdapter.notifyDataSetChanged();
        isFilterOn = true;
        // Set so the request below shows the full-page progress bar for the new filtered list.
        isFirstLoad = true;

        this.genreCode = genreCode;
        this.countryCode = countryCode;

        this.currentGenreIndex = currentGenreIndex;
        this.currentCountryIndex = currentCountryIndex;

        // Fetches page pageNumber as loadData does; later pages come from loadNextDataFromApi with
        // the same filter.
        String songsUrl = songsPageUrl + pageNumber + "&country=" + this.countryCode + "&genre=" + this.genreCode;

        if(mConnectivity.checkForInternetConnection(getContext())){
            songsTask = new SongsFragment.SongsTask(SongsFragment.this).execute(songsUrl);
        }
    }

}
