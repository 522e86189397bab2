/*
 * Trending song cells bound by SongsRecyclerRowAdapter; the only added behaviour is forwarding
 * each long press to the host Activity.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

/** The long press goes to the fragment's Activity (MainActivity), which implements the listener. */
public class TrendingSongsRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface TrendingSongsListener {
        boolean onItemLongClicked(View v);
    }

    private final Fragment fragment;

    public TrendingSongsRecyclerAdapter(ArrayList<Song> songs, int layout, Fragment fragment) {
        super(songs, layout);
        this.fragment = fragment;
    }

    @Override
    boolean longClicked(View view) {
        // The Activity is looked up at press time. The fragment must be attached and its Activity
        // must implement TrendingSongsListener, or the cast fails; the boolean returned marks the
        // press consumed.
        return ((TrendingSongsListener) fragment.getActivity()).onItemLongClicked(view);
    }
}
