/*
 * Liked-song rows only supply their row layout; everything else is inherited from
 * SongListRowAdapter unchanged.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Liked songs of LikedSongsActivity: row onSongPlay, more onLikedSongsSongPopUp. */
public class LikedSongsSongsListViewAdapter extends SongListRowAdapter {

    public LikedSongsSongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.liked_songs_list_item_layout);
    }
}
