package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.R;

/**
 * Genre picker of FavGenresActivity: cell onGenrePicked reads the plain Genre tag and toggles
 * R.id.select_state and the genre_selected overlay on the cell itself, so cells start as
 * "select" and are never reused for another genre.
 */
public class GenresGridViewAdapter extends ListRowAdapter<Genre> {

    public GenresGridViewAdapter(Context context, ArrayList<Genre> genres) {
        super(context, genres, R.layout.genres_grid_item_layout);
    }

    @Override
    boolean reuseRows() {
        return false;
    }

    @Override
    void bind(View row, int position, Genre genre) {
        cover(row, genre.getThumbnail());
        text(row, R.id.item_title, genre.getName());
        row.setTag(genre);
        row.setTag(R.id.select_state, "select");
    }
}
