/*
 * New-release song cells inheriting all binding from SongsRecyclerRowAdapter; only the destination
 * of a long press is decided here.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

/** The long press goes to the fragment's Activity (MainActivity), which implements the listener. */
public class NewReleasesRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface NewReleasesSongsListener {
        boolean onItemLongClicked(View v);
    }

    private final Fragment fragment;

    public NewReleasesRecyclerAdapter(ArrayList<Song> songs, int layout, Fragment fragment) {
        super(songs, layout);
        this.fragment = fragment;
    }

    @Override
    boolean longClicked(View view) {
        // Looked up on each press; throws if the fragment is detached or its Activity does not
        // implement NewReleasesSongsListener.
        return ((NewReleasesSongsListener) fragment.getActivity()).onItemLongClicked(view);
    }
}
