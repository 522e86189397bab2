package selromex.com.selromex.ViewAdapter;

import java.util.ArrayList;

import selromex.com.selromex.Model.Genre;

/** Genre cells (Home and the Genres tab): the Genre as the plain tag; the XML wires onGenrePicked. */
public class TopGenresRecyclerAdapter extends RecyclerRowAdapter<Genre> {

    public TopGenresRecyclerAdapter(ArrayList<Genre> genres, int layout) {
        super(genres, layout);
    }

    @Override
    void bind(Holder holder, Genre genre, int position) {
        holder.show(genre.getThumbnail(), genre.getName(), null);
        holder.itemView.setTag(genre);
    }
}
