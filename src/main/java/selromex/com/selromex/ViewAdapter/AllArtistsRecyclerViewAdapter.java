package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Artist;

/** Artist cells: the Artist as the plain tag; the XML wires onArtistPicked. */
public class AllArtistsRecyclerViewAdapter extends RecyclerRowAdapter<Artist> {

    public AllArtistsRecyclerViewAdapter(ArrayList<Artist> artists, int layout) {
        super(artists, layout);
    }

    @Override
    void bind(Holder holder, Artist artist, int position) {
        holder.show(artist.getCover(), artist.getTitle(), null);
        holder.itemView.setTag(artist);
    }
}
