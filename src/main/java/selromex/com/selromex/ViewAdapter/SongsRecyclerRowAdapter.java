package selromex.com.selromex.ViewAdapter;

import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/**
 * Song cells of the Home, Country and Genre screens and the Songs tab: the Song under R.id.song
 * and its position under R.id.playlist_index on the cell and its "more" button (the XML wires
 * onSongPlay and onPlaylistSongPopUp); a long press goes to the host's listener.
 */
abstract class SongsRecyclerRowAdapter extends RecyclerRowAdapter<Song> {

    SongsRecyclerRowAdapter(ArrayList<Song> songs, int layout) {
        super(songs, layout);
    }

    abstract boolean longClicked(View view);

    @Override
    void bind(Holder holder, Song song, int position) {
        holder.show(song.getCover(), song.getTitle(), song.getArtist());
        for (View view : new View[]{holder.itemView, holder.more}) {
            view.setTag(R.id.song, song);
            view.setTag(R.id.playlist_index, position);
        }
        holder.itemView.setOnLongClickListener(this::longClicked);
    }
}
