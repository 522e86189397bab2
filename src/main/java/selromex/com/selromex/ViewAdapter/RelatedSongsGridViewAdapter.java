/*
 * Fills each related-songs grid cell with cover, title and artist, and tags the cell with its Song
 * so the click handler can read it back.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Related songs grid of SongActivity: cell onSongPicked reads the plain Song tag. */
public class RelatedSongsGridViewAdapter extends ListRowAdapter<Song> {

    public RelatedSongsGridViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.related_songs_grid_item_layout);
    }

    @Override
    void bind(View row, int position, Song song) {
        cover(row, song.getCover());
        text(row, R.id.item_title, song.getTitle());
        text(row, R.id.item_subtitle, song.getArtist());
        // A recycled cell's earlier Song is overwritten here, so the tag always matches the row
        // shown.
        row.setTag(song);
    }
}
