/*
 * Cells for a country's top albums; binding and the R.id.album tag come from
 * AllAlbumsRecyclerViewAdapter.
 */
package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Album;

public class CountryTopAlbumsRecyclerAdapter extends AllAlbumsRecyclerViewAdapter {

    public CountryTopAlbumsRecyclerAdapter(ArrayList<Album> albums, int layout) {
        super(albums, layout);
    }
}
