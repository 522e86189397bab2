/*
 * Loads the downloaded playlists from Room on a background thread each time the view is created
 * and shows them in a two-column grid. The worker builds its own database, reads the rows newest
 * first, converts them with DatabaseHelper and closes the database, then posts the list to a
 * main-thread Handler. setPlaylists refills the adapter's list in place, toggles the empty text
 * and hides the progress bar.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.ArtistPlaylistsRecyclerViewAdapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import java.util.ArrayList;

/**
 * The Playlists tab of DownloadsActivity: downloaded playlists, newest first, in a two-column
 * grid. Cells call DownloadsActivity.onPlaylistPicked.
 */
public class DownloadedPlaylistsFragment extends Fragment {
    RecyclerView downloaded_playlists_recycler_view;
    TextView downloaded_playlists_info_text;
    RelativeLayout page_loading_progress_bar;
    ArtistPlaylistsRecyclerViewAdapter artistPlaylistsRecyclerViewAdapter;
    /**
     * The list handed to the adapter; setPlaylists clears and refills this same object so that
     * notifyDataSetChanged shows the new rows.
     */
    ArrayList<Playlist> playlists = new ArrayList<>();
    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloaded_playlists, container, false);
        downloaded_playlists_recycler_view = view.findViewById(R.id.downloaded_playlists_recycler_view);
        downloaded_playlists_info_text = view.findViewById(R.id.downloaded_playlists_info_text);
        page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
        // Two spans: playlists fill the grid two per row, left to right.
        downloaded_playlists_recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Takes the shared playlists list and the grid cell layout used for each item.
        artistPlaylistsRecyclerViewAdapter = new ArtistPlaylistsRecyclerViewAdapter(playlists, R.layout.artist_playlists_grid_item_layout);
        downloaded_playlists_recycler_view.setAdapter(artistPlaylistsRecyclerViewAdapter);
        // Created on the main thread, so the worker's posted update runs on the main thread.
        handler = new Handler();
        downloadedPlaylistsTask();
        return view;
    }

    /** Reads the playlist downloads on a worker (Room refuses the main thread). */
    void downloadedPlaylistsTask() {
        // Read before the thread starts, so the worker does not depend on the fragment still being
        // attached.
        final Context appContext = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SelromexAppDatabase db = Room.databaseBuilder(appContext, SelromexAppDatabase.class, "db-selromex").build();
                // Rows arrive newest first and keep that order; each song count stays a string.
                final ArrayList<Playlist> downloadedPlaylists = new DatabaseHelper().playlistDownloadsTableToPlaylists(db.getPlaylistDownloadsDAO().getDownloadsNewToOld());
                db.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPlaylists(downloadedPlaylists);
                    }
                });
            }
        }).start();
    }

    void setPlaylists(ArrayList<Playlist> downloadedPlaylists) {
        playlists.clear();
        playlists.addAll(downloadedPlaylists);
        artistPlaylistsRecyclerViewAdapter.notifyDataSetChanged();
        // An empty result shows the info text; one or more playlists hide it.
        downloaded_playlists_info_text.setVisibility(playlists.isEmpty() ? View.VISIBLE : View.GONE);
        // The progress bar is hidden whether or not any playlists were found.
        page_loading_progress_bar.setVisibility(View.GONE);
    }
}
