/*
 * Only picks the row layout for artist song rows; everything else is inherited from
 * SongListRowAdapter.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Songs tab of ArtistActivity: row onSongPlay, more onArtistSongPopUp. */
public class ArtistSongsListViewAdapter extends SongListRowAdapter {

    public ArtistSongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.artist_songs_list_item_layout);
    }
}
