package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/**
 * Song rows: cover, title, artist, an optional rank (position + 1) and a "more" button. The root
 * and the more button both carry R.id.song and R.id.playlist_index (the position in the host's
 * list), since hosts read one or the other from the root (onSongPlay) and from the popup anchor.
 * A long-click listener, where a subclass sets one, gets the root.
 */
class SongListRowAdapter extends ListRowAdapter<Song> {
    boolean offline = false;
    View.OnLongClickListener longClick;

    SongListRowAdapter(Context context, ArrayList<Song> songs, int rowLayout) {
        super(context, songs, rowLayout);
    }

    @Override
    void bind(View row, int position, Song song) {
        // Offline lists hold downloaded songs whose covers are local file paths.
        if (offline) {
            Picasso.get().load("file://" + song.getCover())
                    .placeholder(R.drawable.bg_gray)
                    .error(R.drawable.bg_gray)
                    .into((ImageView) row.findViewById(R.id.item_cover));
        } else {
            cover(row, song.getCover());
        }
        text(row, R.id.item_title, song.getTitle());
        text(row, R.id.item_subtitle, song.getArtist());
        text(row, R.id.item_rank, String.valueOf(position + 1));
        tag(row, position, song);
        tag(row.findViewById(R.id.item_more_button), position, song);
        if (longClick != null) {
            row.setOnLongClickListener(longClick);
        }
    }

    void tag(View view, int position, Song song) {
        view.setTag(R.id.song, song);
        view.setTag(R.id.playlist_index, position);
    }
}
