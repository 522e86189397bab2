/*
 * Country top-song rows pick the top_songs layout and replace the inherited longClick with one
 * that forwards to the caller's listener.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Top songs of CountryActivity: row onSongPlay, more onPlaylistSongPopUp, long press to the listener. */
public class CountryTopSongsListViewAdapter extends SongListRowAdapter {

    public interface CountryTopSongsListener {
        boolean onItemLongClicked(View v);
    }

    public CountryTopSongsListViewAdapter(Context context, ArrayList<Song> songs, final CountryTopSongsListener listener) {
        super(context, songs, R.layout.top_songs_list_item_layout);
        longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener's answer is returned as is, so true consumes the long press and
                // false leaves it unhandled.
                return listener.onItemLongClicked(v);
            }
        };
    }
}
