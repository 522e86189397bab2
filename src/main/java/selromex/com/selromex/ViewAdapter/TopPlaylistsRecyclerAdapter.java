package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.R;

/**
 * Public playlist cells: the Playlist as the plain tag and FALSE under R.id.userPlaylist
 * (onPlaylistPicked unboxes it); the XML wires onPlaylistPicked.
 */
public class TopPlaylistsRecyclerAdapter extends RecyclerRowAdapter<Playlist> {

    public TopPlaylistsRecyclerAdapter(ArrayList<Playlist> playlists, int layout) {
        super(playlists, layout);
    }

    @Override
    void bind(Holder holder, Playlist playlist, int position) {
        holder.show(playlist.getCover(), playlist.getTitle(), null);
        holder.itemView.setTag(playlist);
        holder.itemView.setTag(R.id.userPlaylist, Boolean.FALSE);
    }
}
