/*
 * Genre new-release song cells: binding is inherited, and each long press goes to the listener
 * passed to the constructor.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

public class GenreNewReleasesRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface GenreNewReleasesSongsListener {
        boolean onItemLongClicked(View v);
    }

    private final GenreNewReleasesSongsListener listener;

    public GenreNewReleasesRecyclerAdapter(ArrayList<Song> songs, int layout, GenreNewReleasesSongsListener listener) {
        super(songs, layout);
        this.listener = listener;
    }

    @Override
    boolean longClicked(View view) {
        // True from the listener consumes the press; false leaves it unhandled.
        return listener.onItemLongClicked(view);
    }
}
