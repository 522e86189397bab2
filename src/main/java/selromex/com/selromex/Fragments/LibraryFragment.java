package selromex.com.selromex.Fragments;

import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.R;
import selromex.com.selromex.helpers.ImageLoader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The Library tab: rows wired in the layout to MainActivity (following artists, my albums, liked
 * songs, downloads, history, and log in / sign up while logged out), then the user's own
 * playlists, re-read from the local table on each resume. Its rows open PlaylistActivity as a user
 * playlist, the one way to get its edit and delete actions.
 */
public class LibraryFragment extends Fragment {
    View library_login_row;
    LinearLayout user_playlists_container;
    TextView user_playlists_empty_text;
    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        library_login_row = view.findViewById(R.id.library_login_row);
        user_playlists_container = view.findViewById(R.id.user_playlists_container);
        user_playlists_empty_text = view.findViewById(R.id.user_playlists_empty_text);
        handler = new Handler();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        library_login_row.setVisibility(new User().isUserLoggedIn() ? View.GONE : View.VISIBLE);
        loadUserPlaylists();
    }

    /**
     * Room refuses the main thread: the table is read on a worker and the rows are built back on
     * the main thread.
     */
    void loadUserPlaylists() {
        final Context appContext = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SelromexAppDatabase db = Room.databaseBuilder(appContext, SelromexAppDatabase.class, "db-selromex").build();
                final ArrayList<Playlist> playlists = new DatabaseHelper().userPlaylistsTableToPlaylists(db.getUserPlaylistsDAO().getAllUserPlaylists());
                db.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setUserPlaylists(playlists);
                    }
                });
            }
        }).start();
    }

    /**
     * Rows are inflated with the container's (Activity) Context so their onPlaylistPicked resolves
     * in MainActivity, which reads the Playlist tag and the Boolean under R.id.userPlaylist.
     */
    void setUserPlaylists(ArrayList<Playlist> playlists) {
        user_playlists_container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(user_playlists_container.getContext());
        for (Playlist playlist : playlists) {
            View row = inflater.inflate(R.layout.library_playlist_item_layout, user_playlists_container, false);
            ((TextView) row.findViewById(R.id.item_title)).setText(playlist.getTitle());
            Picasso.get()
                    .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(playlist.getCover(), 500)))
                    .placeholder(R.drawable.bg_gray)
                    .error(R.drawable.bg_gray)
                    .into((ImageView) row.findViewById(R.id.item_cover));
            row.setTag(playlist);
            row.setTag(R.id.userPlaylist, Boolean.TRUE);
            user_playlists_container.addView(row);
        }
        user_playlists_empty_text.setVisibility(playlists.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
