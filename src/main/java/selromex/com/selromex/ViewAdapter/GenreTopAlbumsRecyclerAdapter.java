/*
 * Cells for a genre's top albums, bound exactly like AllAlbumsRecyclerViewAdapter cells.
 */
package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Album;

public class GenreTopAlbumsRecyclerAdapter extends AllAlbumsRecyclerViewAdapter {

    public GenreTopAlbumsRecyclerAdapter(ArrayList<Album> albums, int layout) {
        super(albums, layout);
    }
}
