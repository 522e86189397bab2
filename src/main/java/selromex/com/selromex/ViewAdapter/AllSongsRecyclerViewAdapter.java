/*
 * Song cells that inherit binding from SongsRecyclerRowAdapter and only decide where a long press
 * goes.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

/** The long press goes to the fragment's Activity (MainActivity), which implements the listener. */
public class AllSongsRecyclerViewAdapter extends SongsRecyclerRowAdapter {

    public interface AllSongsSongsListener {
        boolean onItemLongClicked(View v);
    }

    private final Fragment fragment;

    public AllSongsRecyclerViewAdapter(ArrayList<Song> songs, int layout, Fragment fragment) {
        super(songs, layout);
        this.fragment = fragment;
    }

    @Override
    boolean longClicked(View view) {
        // Resolved at press time; throws if the Activity does not implement AllSongsSongsListener
        // or the fragment is no longer attached.
        return ((AllSongsSongsListener) fragment.getActivity()).onItemLongClicked(view);
    }
}
