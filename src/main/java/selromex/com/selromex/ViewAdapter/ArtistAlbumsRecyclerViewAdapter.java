/*
 * Cells for an artist's albums, bound and tagged exactly as in AllAlbumsRecyclerViewAdapter.
 */
package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Album;

public class ArtistAlbumsRecyclerViewAdapter extends AllAlbumsRecyclerViewAdapter {

    public ArtistAlbumsRecyclerViewAdapter(ArrayList<Album> albums, int layout) {
        super(albums, layout);
    }
}
