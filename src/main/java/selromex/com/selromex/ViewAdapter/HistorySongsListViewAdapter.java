/*
 * Play-history rows only choose their layout; all binding and tagging is inherited from
 * SongListRowAdapter.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Play history of HistoryActivity: row onSongPlay, more onHistorySongPopUp. */
public class HistorySongsListViewAdapter extends SongListRowAdapter {

    public HistorySongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.history_songs_list_item_layout);
    }
}
