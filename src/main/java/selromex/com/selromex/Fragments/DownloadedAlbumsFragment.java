/*
 * Loads the downloaded albums from Room on a background thread each time the view is created and
 * shows them in a list. The worker builds and closes its own database, converts the rows with
 * DatabaseHelper, and posts the result to a main-thread Handler. setAlbums then refills the
 * adapter's list, shows the empty text when there are none, and hides the progress bar.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Album;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.UserAlbumsListViewAdapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;

import java.util.ArrayList;

/**
 * The Albums tab of DownloadsActivity: downloaded albums, newest first. Rows call
 * DownloadsActivity.onAlbumPicked.
 */
public class DownloadedAlbumsFragment extends Fragment {
    ListView downloaded_albums_list_view;
    TextView downloaded_albums_info_text;
    RelativeLayout page_loading_progress_bar;
    UserAlbumsListViewAdapter userAlbumsListViewAdapter;
    /**
     * The same list object that is given to the adapter; it is refilled in place and never
     * reassigned.
     */
    ArrayList<Album> albums = new ArrayList<>();
    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloaded_albums, container, false);
        downloaded_albums_list_view = view.findViewById(R.id.downloaded_albums_list_view);
        downloaded_albums_info_text = view.findViewById(R.id.downloaded_albums_info_text);
        page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
        userAlbumsListViewAdapter = new UserAlbumsListViewAdapter(getContext(), albums);
        downloaded_albums_list_view.setAdapter(userAlbumsListViewAdapter);
        // Created on the main thread in onCreateView, so its posts run there, where views can be
        // touched; it must exist before the worker starts.
        handler = new Handler();
        downloadedAlbumsTask();
        return view;
    }

    /** Reads the album downloads on a worker (Room refuses the main thread). */
    void downloadedAlbumsTask() {
        // Taken on the main thread before the worker starts, so the worker never calls getContext,
        // which returns null once the fragment is detached.
        final Context appContext = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh database is built for each read and closed right after the query.
                SelromexAppDatabase db = Room.databaseBuilder(appContext, SelromexAppDatabase.class, "db-selromex").build();
                final ArrayList<Album> downloadedAlbums = new DatabaseHelper().albumDownloadsTableToAlbums(db.getAlbumDownloadsDAO().getDownloadsNewToOld());
                db.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setAlbums(downloadedAlbums);
                    }
                });
            }
        }).start();
    }

    void setAlbums(ArrayList<Album> downloadedAlbums) {
        albums.clear();
        albums.addAll(downloadedAlbums);
        userAlbumsListViewAdapter.notifyDataSetChanged();
        // Zero albums shows the info text; any album hides it.
        downloaded_albums_info_text.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
        page_loading_progress_bar.setVisibility(View.GONE);
    }
}
