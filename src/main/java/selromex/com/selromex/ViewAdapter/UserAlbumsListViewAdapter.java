/*
 * Binds each of the user's albums to a row showing its cover, album name and artist name, then
 * tags the row with the Album under a key for the pick handler.
 */
package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.R;

/** The user's albums (MyAlbumsActivity, downloaded albums): row onAlbumPicked reads R.id.album. */
public class UserAlbumsListViewAdapter extends ListRowAdapter<Album> {

    public UserAlbumsListViewAdapter(Context context, ArrayList<Album> albums) {
        super(context, albums, R.layout.user_albums_list_item_layout);
    }

    @Override
    void bind(View row, int position, Album album) {
        cover(row, album.getCover());
        text(row, R.id.item_title, album.getAlbumName());
        text(row, R.id.item_subtitle, album.getArtistName());
        // A keyed tag leaves the row's plain tag free.
        row.setTag(R.id.album, album);
    }
}
