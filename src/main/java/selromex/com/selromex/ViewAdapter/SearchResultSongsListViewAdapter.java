/*
 * Binds search result rows with SongListRowAdapter's binding and tags unchanged. Only the row
 * layout differs, and offline stays false, so covers load remotely.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Song results in SearchActivity: row onSongPlay, more onSearchSongPopUp. */
public class SearchResultSongsListViewAdapter extends SongListRowAdapter {

    public SearchResultSongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.search_result_songs_list_item_layout);
    }
}
