package selromex.com.selromex.Fragments;

import selromex.com.selromex.Interfaces.EndlessRecyclerViewScrollListener;
import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.AllArtistsRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * A paged, filterable grid of artists. Swipe-to-refresh reloads it, and scrolling to the end
 * appends the next page.
 */
public class ArtistsFragment extends Fragment {
    RecyclerView all_artists_recycler_view;
    AllArtistsRecyclerViewAdapter allArtistsRecyclerViewAdapter;
    Context context;
    RelativeLayout page_loading_progress_bar;
    LinearLayout load_more_progress_layout;
    LinearLayout filter_holder_layout;
    SwipeRefreshLayout swipeRefreshContainer;
    String artistsPageUrl = "";
    /**
     * Nothing here changes pageNumber, so loadData and updateView always request page 1. Later
     * pages come from the scroll listener's page argument.
     */
    int pageNumber = 1;
    ArrayList<Artist> artists = new ArrayList<>();
    Map<String, GridView> gridViewMap;
    Boolean isFilterOn = false;
    /**
     * The full-page progress bar shows only while this is true. It is set on a filter change and
     * cleared after any response.
     */
    Boolean isFirstLoad = true;
    ArtistsFragment thisFragment;
    String genreCode = "all";
    String countryCode = "all";
    int currentGenreIndex = 0;
    int currentCountryIndex = 0;
    /**
     * The last request started. A refresh or filter cancels it, so an older page is not added to
     * the new list.
     */
    AsyncTask<String, String, String> artistsTask;
    Connectivity connectivity = new Connectivity();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artists, container, false);
        thisFragment = this;

        swipeRefreshContainer = view.findViewById(R.id.swipeRefreshContainer);
        page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
        load_more_progress_layout = view.findViewById(R.id.load_more_progress_layout);
        all_artists_recycler_view = view.findViewById(R.id.all_artists_recycler_view);
        filter_holder_layout = view.findViewById(R.id.filter_holder_layout);

        allArtistsRecyclerViewAdapter = new AllArtistsRecyclerViewAdapter(artists,R.layout.all_artists_grid_item_layout);
        GridLayoutManager manager = new GridLayoutManager(getContext(),2);
        all_artists_recycler_view.setLayoutManager(manager);
        all_artists_recycler_view.setHasFixedSize(true);
        all_artists_recycler_view.setAdapter(allArtistsRecyclerViewAdapter);

        // The URL ends in "page=", so the number is appended directly. For example, page 3 with
        // both filters at "all" gives "...&page=3&country=all&genre=all".
        artistsPageUrl = getResources().getString(R.string.android_base_Api_Url)+"?method=get&action=artists&page=";

        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        swipeRefreshContainer.setColorSchemeResources(android.R.color.holo_red_light);

        all_artists_recycler_view.addOnScrollListener(new EndlessRecyclerViewScrollListener(manager,filter_holder_layout) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                loadNextDataFromApi(page);
            }
        });
        filter_holder_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        loadData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The current indexes are passed so the dialog can mark the last selection. This uses the
     * platform FragmentManager, so context must be an Activity.
     */
    private void showDialog(){
        FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
        filterDialogFragment.setLastSelectedGenreAndCountry("ArtistsFragment",currentGenreIndex,currentCountryIndex);
        FragmentManager fm = ((Activity)context).getFragmentManager();
        filterDialogFragment.show(fm,"filter_dialog");
    }

    /* Append the next page of artists Data to the grid view */
    public void loadNextDataFromApi(int offset) {
        // Send an API request to retrieve appropriate artists data using the offset value as a parameter.
        if (connectivity.checkForInternetConnection(getContext())) {
            if(isFilterOn){
                artistsTask = new ArtistsTask(this).execute(artistsPageUrl+offset+"&country="+countryCode+"&genre="+genreCode);
            }else {
                artistsTask = new ArtistsTask(this).execute(artistsPageUrl+offset);
            }
        }
    }

    /* Get artists from the api */
    public void loadData() {
        if(connectivity.checkForInternetConnection(getContext())) {
            String url = artistsPageUrl+pageNumber;
            if(isFilterOn){
                url = artistsPageUrl+pageNumber+"&country="+countryCode+"&genre="+genreCode;
            }
            // The list is cleared before the request so a refresh replaces the entries instead of
            // appending. A request still running is cancelled first.
            if (artistsTask != null) artistsTask.cancel(true);
            artists.clear();
            allArtistsRecyclerViewAdapter.notifyDataSetChanged();
            artistsTask = new ArtistsTask(this).execute(url);
        }else{
            // When offline, no task will stop the spinner, so it is stopped here.
            swipeRefreshContainer.setRefreshing(false);
        }
    }


    /* This function is called from the dialogFragment each time the user clicks on a certain filter item(genre or country) */
    public void updateView(String newGenre,String newCountry,int genreIndex,int countryIndex){
        // A filter change cancels a running request and starts over with an empty list and the
        // full-page progress bar. When offline, no request is sent and the list stays empty.
        if (artistsTask != null) artistsTask.cancel(true);
        artists.clear();
        allArtistsRecyclerViewAdapter.notifyDataSetChanged();
        isFilterOn = true;
        isFirstLoad = true;
        genreCode = newGenre;
        countryCode = newCountry;
        currentGenreIndex = genreIndex;
        currentCountryIndex = countryIndex;
        String url = artistsPageUrl+pageNumber+"&country="+countryCode+"&genre="+genreCode;
        if(connectivity.checkForInternetConnection(getContext())) {
            artistsTask = new ArtistsTask(thisFragment).execute(url);
        }
    }

    public static class ArtistsTask extends AsyncTask<String, String, String> {
        JSONParser jsonParser;
        JSONObject all_artists_JSonObj;
        private WeakReference<ArtistsFragment> fragmentReference;
        /**
         * The constructor is private, so only this fragment can start these tasks.
         */
        private ArtistsTask(ArtistsFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ArtistsFragment fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) return;
            if(fragment.isFirstLoad){
                fragment.page_loading_progress_bar.setVisibility(View.VISIBLE);
            }
            // The load-more bar is shown for every request, including the first.
            fragment.load_more_progress_layout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            String apiUrl = args[0];
            // Instantiate Our JSON parser class
            jsonParser = new JSONParser();
            try {
                // On failure the field stays null and the parse below throws inside its own try,
                // which hides the page progress bar and tells the user. onPostExecute hides
                // load-more and stops the refresh.
                all_artists_JSonObj = jsonParser.makeHttpRequest(apiUrl, "GET").getJSONObject("all_artists");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            ArtistsFragment fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) return;
            // The parse runs before isFirstLoad is cleared. It hides the full-page progress bar
            // whether or not it succeeds.
            setAllArtists(all_artists_JSonObj,fragment);
            fragment.isFirstLoad = false;
            fragment.load_more_progress_layout.setVisibility(View.GONE);
            fragment.swipeRefreshContainer.setRefreshing(false);
        }

        /*Get all artists from the given  Json Object*/
        private void setAllArtists(JSONObject artistsJson, ArtistsFragment artistsFragment){
            try {
                // Entries are keyed "0" to "n-1". A gap throws; the artists added so far are
                // shown.
                for(int i=0;i<artistsJson.length();i++) {
                    String artistId = artistsJson.getJSONObject(""+i).getString("artistId");
                    String artistName = artistsJson.getJSONObject(""+i).getString("artistName");
                    String artistCover = artistsJson.getJSONObject(""+i).getString("artistCover");
                    String artistDescription = artistsJson.getJSONObject(""+i).getString("artistDescription");


                    Artist artist = new Artist(artistId,artistName,artistCover,artistDescription);

                    artistsFragment.artists.add(artist);
                }
                artistsFragment.allArtistsRecyclerViewAdapter.notifyDataSetChanged();
                artistsFragment.page_loading_progress_bar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error",""+e);
                artistsFragment.allArtistsRecyclerViewAdapter.notifyDataSetChanged();
                artistsFragment.page_loading_progress_bar.setVisibility(View.GONE);
                Toast.makeText(artistsFragment.context, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
