/*
 * Genre trending song cells; long presses are forwarded to the listener given at construction,
 * everything else is inherited.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

public class GenreTrendingSongsRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface GenreTrendingSongsListener {
        boolean onItemLongClicked(View v);
    }

    private final GenreTrendingSongsListener listener;

    public GenreTrendingSongsRecyclerAdapter(ArrayList<Song> songs, int layout, GenreTrendingSongsListener listener) {
        super(songs, layout);
        this.listener = listener;
    }

    @Override
    boolean longClicked(View view) {
        // Whatever the listener returns tells the View whether the press was consumed.
        return listener.onItemLongClicked(view);
    }
}
