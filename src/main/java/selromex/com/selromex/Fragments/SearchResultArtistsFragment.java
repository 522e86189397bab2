package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Artist;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.AllArtistsRecyclerViewAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The Artists tab of the search results, a two-column grid whose cells call
 * SearchActivity.onArtistPicked. updateView can come before the view exists: the list is kept
 * and shown when it is created.
 */
public class SearchResultArtistsFragment extends Fragment {
    RecyclerView search_result_artists_recycler_view;
    AllArtistsRecyclerViewAdapter allArtistsRecyclerViewAdapter;
    ArrayList<Artist> artists = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result_artists, container, false);
        search_result_artists_recycler_view = view.findViewById(R.id.search_result_artists_recycler_view);
        search_result_artists_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2));
        allArtistsRecyclerViewAdapter = new AllArtistsRecyclerViewAdapter(artists, R.layout.all_artists_grid_item_layout);
        search_result_artists_recycler_view.setAdapter(allArtistsRecyclerViewAdapter);
        return view;
    }

    /** Replaces the shown results with these. */
    public void updateView(ArrayList<Artist> resultArtists) {
        artists.clear();
        artists.addAll(resultArtists);
        if (allArtistsRecyclerViewAdapter != null) {
            allArtistsRecyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
