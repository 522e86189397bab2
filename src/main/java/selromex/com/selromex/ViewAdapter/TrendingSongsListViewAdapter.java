/*
 * Trending song rows reuse SongListRowAdapter's binding and tagging unchanged. Only the layout
 * differs, and no long-click listener is set here.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Trending songs of TrendingSongsActivity: row onSongPlay, more onTrendingSongPopUp. */
public class TrendingSongsListViewAdapter extends SongListRowAdapter {

    public TrendingSongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.trending_songs_list_item_layout);
    }
}
