package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;

/** Song cells of RecentlyAddedActivity: the Song as the plain tag; the XML wires onSongPicked. */
public class AllRecentlyAddedRecyclerViewAdapter extends RecyclerRowAdapter<Song> {

    public AllRecentlyAddedRecyclerViewAdapter(ArrayList<Song> songs, int layout) {
        super(songs, layout);
    }

    @Override
    void bind(Holder holder, Song song, int position) {
        holder.show(song.getCover(), song.getTitle(), song.getArtist());
        holder.itemView.setTag(song);
    }
}
