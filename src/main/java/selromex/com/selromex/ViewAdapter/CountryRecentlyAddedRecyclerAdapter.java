/*
 * Country recently-added song cells; only the long press is customised, forwarded to the listener
 * supplied by the caller.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

public class CountryRecentlyAddedRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface CountryRecentlyAddedSongsListener {
        boolean onItemLongClicked(View v);
    }

    /**
     * Never replaced after construction; a null listener makes each long press throw.
     */
    private final CountryRecentlyAddedSongsListener listener;

    public CountryRecentlyAddedRecyclerAdapter(ArrayList<Song> songs, int layout, CountryRecentlyAddedSongsListener listener) {
        super(songs, layout);
        this.listener = listener;
    }

    @Override
    boolean longClicked(View view) {
        return listener.onItemLongClicked(view);
    }
}
