package selromex.com.selromex.ViewAdapter;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import selromex.com.selromex.Model.Album;

/** Home's album cells; the Fragment is not needed (the cells' onClick resolves in MainActivity). */
public class TopAlbumsRecyclerAdapter extends AllAlbumsRecyclerViewAdapter {

    public TopAlbumsRecyclerAdapter(ArrayList<Album> albums, int layout, Fragment fragment) {
        super(albums, layout);
    }
}
