/*
 * Cells for an artist's playlists; everything is inherited unchanged from
 * TopPlaylistsRecyclerAdapter.
 */
package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Playlist;

public class ArtistPlaylistsRecyclerViewAdapter extends TopPlaylistsRecyclerAdapter {

    public ArtistPlaylistsRecyclerViewAdapter(ArrayList<Playlist> playlists, int layout) {
        super(playlists, layout);
    }
}
