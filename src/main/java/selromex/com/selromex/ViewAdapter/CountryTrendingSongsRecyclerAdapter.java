/*
 * Country trending song cells; the only behaviour added over SongsRecyclerRowAdapter is sending
 * long presses to the given listener.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

public class CountryTrendingSongsRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface CountryTrendingSongsListener {
        boolean onItemLongClicked(View v);
    }

    private final CountryTrendingSongsListener listener;

    public CountryTrendingSongsRecyclerAdapter(ArrayList<Song> songs, int layout, CountryTrendingSongsListener listener) {
        super(songs, layout);
        this.listener = listener;
    }

    @Override
    boolean longClicked(View view) {
        // The listener's boolean decides whether the press is consumed.
        return listener.onItemLongClicked(view);
    }
}
