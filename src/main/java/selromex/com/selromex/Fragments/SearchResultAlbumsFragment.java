package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.AllAlbumsRecyclerViewAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The Albums tab of the search results, a two-column grid whose cells call
 * SearchActivity.onAlbumPicked. updateView can come before the view exists: the list is kept and shown
 * when it is created.
 */
public class SearchResultAlbumsFragment extends Fragment {
    RecyclerView search_result_albums_recycler_view;
    AllAlbumsRecyclerViewAdapter allAlbumsRecyclerViewAdapter;
    ArrayList<Album> albums = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result_albums, container, false);
        search_result_albums_recycler_view = view.findViewById(R.id.search_result_albums_recycler_view);
        search_result_albums_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2));
        allAlbumsRecyclerViewAdapter = new AllAlbumsRecyclerViewAdapter(albums, R.layout.all_albums_grid_item_layout);
        search_result_albums_recycler_view.setAdapter(allAlbumsRecyclerViewAdapter);
        return view;
    }

    /** Replaces the shown results with these. */
    public void updateView(ArrayList<Album> resultAlbums) {
        albums.clear();
        albums.addAll(resultAlbums);
        if (allAlbumsRecyclerViewAdapter != null) {
            allAlbumsRecyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
