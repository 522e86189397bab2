/*
 * Genre recently-added song cells that differ from SongsRecyclerRowAdapter only in forwarding long
 * presses to their listener.
 */
package selromex.com.selromex.ViewAdapter;

import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

public class GenreRecentlyAddedRecyclerAdapter extends SongsRecyclerRowAdapter {

    public interface GenreRecentlyAddedSongsListener {
        boolean onItemLongClicked(View v);
    }

    /**
     * Fixed at construction; a null listener throws on the first long press.
     */
    private final GenreRecentlyAddedSongsListener listener;

    public GenreRecentlyAddedRecyclerAdapter(ArrayList<Song> songs, int layout, GenreRecentlyAddedSongsListener listener) {
        super(songs, layout);
        this.listener = listener;
    }

    @Override
    boolean longClicked(View view) {
        return listener.onItemLongClicked(view);
    }
}
