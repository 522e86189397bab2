package selromex.com.selromex.ViewAdapter;

import android.content.Context;

import java.util.ArrayList;

import selromex.com.selromex.Model.Artist;

/** Rows inflate with the RecyclerView's own (Activity) Context, so the Context given is not kept. */
public class FollowingArtistsRecyclerViewAdapter extends AllArtistsRecyclerViewAdapter {

    public FollowingArtistsRecyclerViewAdapter(ArrayList<Artist> artists, int layout, Context context) {
        super(artists, layout);
    }
}
