/*
 * Keeps the song results in its own list, which the list adapter wraps, and shows the
 * empty-results text only once a search has come back empty. updateView changes the list and sets
 * searched, and showSongs applies both to the views. onCreateView also calls showSongs, so results
 * delivered before the view exists appear when it is built.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.SearchResultSongsListViewAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The Songs tab of the search results. updateView can come before the view exists: the list is
 * kept and shown when it is created. Rows call SearchActivity.onSongPlay and onSearchSongPopUp.
 */
public class SearchResultSongsFragment extends Fragment {
    ListView search_result_songs_list_view;
    TextView search_result_songs_empty_text;
    SearchResultSongsListViewAdapter searchResultSongsListViewAdapter;
    ArrayList<Song> songs = new ArrayList<>();
    /**
     * Stays false until the first updateView, so an empty list before any search shows no
     * empty-results text.
     */
    boolean searched = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result_songs, container, false);
        search_result_songs_list_view = view.findViewById(R.id.search_result_songs_list_view);
        search_result_songs_empty_text = view.findViewById(R.id.search_result_songs_empty_text);
        searchResultSongsListViewAdapter = new SearchResultSongsListViewAdapter(getContext(), songs);
        search_result_songs_list_view.setAdapter(searchResultSongsListViewAdapter);
        showSongs();
        return view;
    }

    /** Replaces the shown results with these. */
    public void updateView(ArrayList<Song> resultSongs) {
        songs.clear();
        songs.addAll(resultSongs);
        searched = true;
        showSongs();
    }

    void showSongs() {
        // Before onCreateView the adapter is null, so only the data is stored. For example,
        // updateView with an empty list before creation sets searched, and creation then shows the
        // empty text.
        if (searchResultSongsListViewAdapter == null) return;
        searchResultSongsListViewAdapter.notifyDataSetChanged();
        search_result_songs_empty_text.setVisibility(searched && songs.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
