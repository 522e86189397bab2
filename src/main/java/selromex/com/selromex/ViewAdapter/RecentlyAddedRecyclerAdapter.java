/*
 * Song cells whose binding, tags and click wiring all come from SongsRecyclerRowAdapter; the only
 * added behaviour is forwarding each long press to the host Activity.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

/** The long press goes to the fragment's Activity (MainActivity), which implements the listener. */
public class RecentlyAddedRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface RecentlyAddedSongsListener {
        boolean onItemLongClicked(View v);
    }

    private final Fragment fragment;

    public RecentlyAddedRecyclerAdapter(ArrayList<Song> songs, int layout, Fragment fragment) {
        super(songs, layout);
        this.fragment = fragment;
    }

    @Override
    boolean longClicked(View view) {
        // The fragment must be attached and its Activity must implement
        // RecentlyAddedSongsListener, or the cast fails. The boolean returned marks the press as
        // consumed.
        return ((RecentlyAddedSongsListener) fragment.getActivity()).onItemLongClicked(view);
    }
}
