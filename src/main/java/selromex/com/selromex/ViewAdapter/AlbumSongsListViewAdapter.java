package selromex.com.selromex.ViewAdapter;

import android.content.Context;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Album tracks of AlbumActivity, numbered: row onSongPlay, more onAlbumSongPopUp. */
public class AlbumSongsListViewAdapter extends SongListRowAdapter {

    public AlbumSongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.album_songs_list_item_layout);
    }

    /** True for a downloaded album: the song covers are local file paths. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
