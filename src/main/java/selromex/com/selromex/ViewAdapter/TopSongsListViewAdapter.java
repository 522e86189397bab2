package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/**
 * Top songs on the home tab: row onSongPlay, more onPlaylistSongPopUp. A long press goes to the
 * fragment's Activity (MainActivity), which implements TopSongsListener.
 */
public class TopSongsListViewAdapter extends SongListRowAdapter {

    public interface TopSongsListener {
        boolean onItemLongClicked(View v);
    }

    public TopSongsListViewAdapter(Context context, ArrayList<Song> songs, final Fragment fragment) {
        super(context, songs, R.layout.top_songs_list_item_layout);
        longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return ((TopSongsListener) fragment.getActivity()).onItemLongClicked(v);
            }
        };
    }
}
