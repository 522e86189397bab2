package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/**
 * Downloaded songs (DownloadsActivity, Downloads2Activity): row onSongPlay, more
 * onDownloadedSongPopUp. The plain tag is the position too (onSongRemove, onSongPicked).
 */
public class DownloadedSongsListViewAdapter extends SongListRowAdapter {

    public DownloadedSongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.downloaded_songs_list_item_layout);
    }

    @Override
    void tag(View view, int position, Song song) {
        super.tag(view, position, song);
        view.setTag(position);
    }
}
