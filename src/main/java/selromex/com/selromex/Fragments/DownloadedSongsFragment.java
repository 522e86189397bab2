package selromex.com.selromex.Fragments;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.DownloadsDAO;
import selromex.com.selromex.Database.DownloadsTable;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.DownloadedSongsListViewAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class DownloadedSongsFragment extends Fragment {

    /**
     * Fragment listing downloaded songs, newest first. The host activity must implement
     * DownloadedSongsFragmentListener, because setDownloadedSongs casts to it without checking.
     */
    public DownloadedSongsFragment() {
        // Required empty public constructor
    }

    View view;
    ListView downloaded_songs_list_view;
    Context context;
    Activity activity;
    Handler handler;
    RelativeLayout page_loading_progress_bar;
    LinearLayout play_all_downloaded_songs;
    TextView fragment_downloaded_songs_info_text;

    /**
     * onCreateView can run again for the same instance. After the first run this flag makes it
     * return the view built then, without inflating again or reloading from the database.
     */
    Boolean loaded = false;

    DownloadedSongsListViewAdapter downloadedSongsListViewAdapter;

    ArrayList<Song> downloadedSongs = new ArrayList<>();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(!loaded) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_downloaded_songs, container, false);

            // The context saved in onAttach is cast here, so the fragment must be attached to an
            // Activity.
            activity = (Activity) context;
            // Created on the main thread, so the worker in downloadedSongsTask posts its result
            // back to the main thread.
            handler = new Handler();

            downloaded_songs_list_view = view.findViewById(R.id.downloaded_songs_list_view);
            page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
            play_all_downloaded_songs = view.findViewById(R.id.play_all_downloaded_songs);
            fragment_downloaded_songs_info_text = view.findViewById(R.id.fragment_downloaded_songs_info_text);
            loaded = true;

            // Runs after the views are looked up, because the result is written into them.
            downloadedSongsTask();

        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run on the main thread because it touches views. An empty list leaves the info text and
     * the play-all button as the layout sets them. One song hides the info text, and two or more
     * also show play-all. The progress bar is hidden in every case.
     */
    public void setDownloadedSongs(ArrayList<Song> songs){
        downloadedSongs = songs;
        downloadedSongsListViewAdapter = new DownloadedSongsListViewAdapter(context, downloadedSongs);
        downloaded_songs_list_view.setAdapter(downloadedSongsListViewAdapter);

        DownloadedSongsFragmentListener activity = (DownloadedSongsFragmentListener) getActivity();

        if (activity != null) {
            activity.bringBackData(downloadedSongs);
        }

        if(downloadedSongs.size() > 0){
            fragment_downloaded_songs_info_text.setVisibility(View.GONE);
        }
        if(downloadedSongs.size() > 1){
            play_all_downloaded_songs.setVisibility(View.VISIBLE);
        }

        page_loading_progress_bar.setVisibility(View.GONE);
    }

    /**
     * Valid only after setDownloadedSongs has created the adapter, and index must be in 0..size-1 or
     * ArrayList.remove throws. The info text and play-all visibility are not updated here.
     */
    public void removeSong(int index){
        downloadedSongs.remove(index);
        downloadedSongsListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment weakly, so a pending load does not keep it in memory. Each step returns
     * early once the fragment is gone or being removed.
     */
    public static class DownloadedSongsTask extends AsyncTask<String, String, String> {

        private WeakReference<DownloadedSongsFragment> fragmentReference;
        ArrayList<Song> _songs;

        // only retain a weak reference to the fragment
        public DownloadedSongsTask(DownloadedSongsFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(final String... strings) {

            DownloadedSongsFragment fragment = fragmentReference.get();

            if (fragment == null || fragment.isRemoving()) return null;

            // db-async db
            SelromexAppDatabase db = Room.databaseBuilder(fragment.context, SelromexAppDatabase.class, "db-selromex").build();
            DownloadsDAO DownlaodsDAOO = db.getDownloadsDAO();
            List<DownloadsTable> downloadsList = DownlaodsDAOO.getDownloadsNewToOld();
            db.close();
            _songs = new DatabaseHelper().downlaodsTableToSongs(downloadsList);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            DownloadedSongsFragment fragment = fragmentReference.get();

            if (fragment == null || fragment.isRemoving()) {
                return;
            }

            fragment.setDownloadedSongs(_songs);
        }
    }

    /**
     * Reads the downloads table newest first on a new thread, turns the rows into songs and hands
     * them to setDownloadedSongs through handler.
     */
    private void downloadedSongsTask(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Uses the same database name as DownloadedSongsTask, so both read the same Room
                // database. The context saved in onAttach is used, because getContext is null
                // once the fragment is detached.
                SelromexAppDatabase db = Room.databaseBuilder(context, SelromexAppDatabase.class, "db-selromex").build();
                DownloadsDAO DownlaodsDAOO = db.getDownloadsDAO();
                List<DownloadsTable> downloadsList = DownlaodsDAOO.getDownloadsNewToOld();
                db.close();
                ArrayList<Song> _songs = new DatabaseHelper().downlaodsTableToSongs(downloadsList);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setDownloadedSongs(_songs);
                    }
                });
            }
        };
        Thread mThread = new Thread(runnable);
        mThread.start();
    }

    /**
     * Receives the full list each time setDownloadedSongs runs.
     */
    public interface DownloadedSongsFragmentListener {
        void bringBackData(ArrayList<Song> songs);
    }
}
