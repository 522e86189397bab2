/*
 * Genre top-song rows share the top_songs layout with CountryTopSongsListViewAdapter and swap the
 * inherited longClick for one calling the caller's listener.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Top songs of GenreActivity: row onSongPlay, more onPlaylistSongPopUp, long press to the listener. */
public class GenreTopSongsListViewAdapter extends SongListRowAdapter {

    public interface GenreTopSongsListener {
        boolean onItemLongClicked(View v);
    }

    public GenreTopSongsListViewAdapter(Context context, ArrayList<Song> songs, final GenreTopSongsListener listener) {
        super(context, songs, R.layout.top_songs_list_item_layout);
        // The listener is captured from the final parameter, so the adapter keeps a reference to
        // it for its whole life.
        longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onItemLongClicked(v);
            }
        };
    }
}
