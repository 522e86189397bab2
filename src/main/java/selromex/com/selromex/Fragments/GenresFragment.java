/*
 * Fetches the genre list from the server on an AsyncTask and shows it in a two-column grid.
 * onCreateView gives the adapter a new empty list and, when online, starts GenresTask. The task
 * runs the HTTP request in the background, then on the main thread fills that list from the JSON,
 * notifies the adapter and hides the progress bar.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.TopGenresRecyclerAdapter;
import selromex.com.selromex.helpers.Connectivity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows all genres in a two-column grid, fetched in one request each time the view is created.
 * Cells open the genre through MainActivity.onGenrePicked.
 */
public class GenresFragment extends Fragment {
    RecyclerView all_genres_recycler_view;
    TopGenresRecyclerAdapter topGenresRecyclerAdapter;
    RelativeLayout page_loading_progress_bar;
    /**
     * Replaced with a new empty list on each onCreateView; the adapter and GenresTask both work on
     * this object.
     */
    ArrayList<Genre> genres;
    Connectivity connectivity = new Connectivity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        genres = new ArrayList<>();
        // Base API URL from the resources plus fixed query parameters.
        String allGenresUrl = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=genres";

        View view = inflater.inflate(R.layout.fragment_genres, container, false);
        page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
        all_genres_recycler_view = view.findViewById(R.id.all_genres_recycler_view);

        all_genres_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // changes in the items do not force it to re-measure itself.
        all_genres_recycler_view.setHasFixedSize(true);

        topGenresRecyclerAdapter = new TopGenresRecyclerAdapter(genres, R.layout.all_genres_grid_item_layout);
        all_genres_recycler_view.setAdapter(topGenresRecyclerAdapter);
        // When offline, no task starts and the progress bar stays visible.
        if (connectivity.checkForInternetConnection(getContext())) {
            new GenresTask(this).execute(allGenresUrl);
        }

        return view;
    }

    /* Get Genres From The Server: a top-level object keyed "0", "1", ... */
    public static class GenresTask extends AsyncTask<String, String, String> {
        JSONObject postResponseObj;
        /**
         * Weak, so a running request does not keep a destroyed fragment alive.
         */
        private WeakReference<GenresFragment> fragmentReference;

        public GenresTask(GenresFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // The result is kept in this field; on any exception it stays null, and
                // doInBackground returns null in every case.
                postResponseObj = new JSONParser().makeHttpRequest(args[0], "GET");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            GenresFragment fragment = fragmentReference.get();
            // Skips the update when the fragment has been collected or is being removed.
            if (fragment == null || fragment.isRemoving()) return;
            setGenres(postResponseObj, fragment);
        }

        public void setGenres(JSONObject genresJson, GenresFragment genresFragment) {
            try {
                // Keys "0" to length minus one are read in order; an object with three entries
                // gives "0", "1" and "2".
                for (int i = 0; i < genresJson.length(); i++) {
                    JSONObject genre = genresJson.getJSONObject("" + i);
                    genresFragment.genres.add(new Genre(genre.getString("genreName"), genre.getString("genreCode"), genre.getString("genreThumbnail")));
                }
                genresFragment.topGenresRecyclerAdapter.notifyDataSetChanged();
                genresFragment.page_loading_progress_bar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", "" + e);
            }
        }
    }
}
