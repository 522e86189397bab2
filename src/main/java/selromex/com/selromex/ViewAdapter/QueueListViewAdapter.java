package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/**
 * Queued songs of QueueActivity: row onSongPlay, more onQueuedSongPopUp. QueueActivity reads the
 * position from the plain tag and the song from R.id.song.
 */
public class QueueListViewAdapter extends SongListRowAdapter {

    public QueueListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.queue_list_item_layout);
    }

    @Override
    void tag(View view, int position, Song song) {
        view.setTag(R.id.song, song);
        view.setTag(position);
    }
}
