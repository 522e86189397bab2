/*
 * Binds one Album per cell through the shared Holder: cover, album name and artist name.
 */
package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.R;

/** Album cells: the Album under R.id.album; the XML wires onAlbumPicked. */
public class AllAlbumsRecyclerViewAdapter extends RecyclerRowAdapter<Album> {

    public AllAlbumsRecyclerViewAdapter(ArrayList<Album> albums, int layout) {
        super(albums, layout);
    }

    @Override
    void bind(Holder holder, Album album, int position) {
        holder.show(album.getCover(), album.getAlbumName(), album.getArtistName());
        // A keyed tag, so handlers must read it with getTag(R.id.album), not getTag().
        holder.itemView.setTag(R.id.album, album);
    }
}
