/*
 * Country new-release song cells; binding comes from SongsRecyclerRowAdapter and each long press
 * is handed to the listener given at construction.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

public class CountryNewReleasesRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface CountryNewReleasesSongsListener {
        boolean onItemLongClicked(View v);
    }

    private final CountryNewReleasesSongsListener listener;

    public CountryNewReleasesRecyclerAdapter(ArrayList<Song> songs, int layout, CountryNewReleasesSongsListener listener) {
        super(songs, layout);
        this.listener = listener;
    }

    @Override
    boolean longClicked(View view) {
        // Returning true consumes the press; false leaves it unhandled by the View.
        return listener.onItemLongClicked(view);
    }
}
