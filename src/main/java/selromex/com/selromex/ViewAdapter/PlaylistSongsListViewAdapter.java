package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/**
 * Playlist songs of PlaylistActivity and NewReleasesRecentlyAddedLikedSongsActivity: row
 * onSongPlay, more onPlaylistSongPopUp. The plain tag is the position too (onSongRemove).
 */
public class PlaylistSongsListViewAdapter extends SongListRowAdapter {

    public PlaylistSongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.playlist_songs_list_item_layout);
    }

    /** True for a downloaded playlist: the song covers are local file paths. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    @Override
    void tag(View view, int position, Song song) {
        super.tag(view, position, song);
        view.setTag(position);
    }
}
