/*
 * Shows one artist's playlists in a two-column grid, fetched from the API in the background.
 * setArtistId has to be called before the view is created, because onCreateView builds the request
 * URL from artistId. onCreateView inflates the layout, wires the adapter to the shared playlists
 * list and, when online, starts ArtistPlaylistsTask. The task holds the fragment only weakly and
 * fetches the "artistsPlaylists" object off the main thread. On the main thread it then appends
 * Playlist entries to that list and hides the progress bar. The loaded flag keeps the first view
 * and list for later onCreateView calls.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.ArtistPlaylistsRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class ArtistPlaylistsFragment extends Fragment{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Becomes true only once a request has actually been started; from then on onCreateView hands
     * back the kept view.
     */
    Boolean loaded = false;
    View view;
    Context context;
    Activity activity;
    RecyclerView artist_playlist_recycler_view;
    RelativeLayout page_loading_progress_bar;
    ArtistPlaylistsRecyclerViewAdapter artistPlaylistsRecyclerViewAdapter;

    String artistPlaylistsUrl="";
    String artistId = "";
    /**
     * Shared between the adapter, which displays it, and the task, which appends to it; nothing
     * here clears it, so it only grows.
     */
    ArrayList<Playlist> playlists = new ArrayList<>();
    TextView artist_playlists_text;
    Connectivity connectivity = new Connectivity();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is stored in onAttach, which runs before onCreateView; the cast throws
        // ClassCastException if the host context is not an Activity.
        activity = (Activity) context;
        // Rebuilt on every onCreateView, even when the kept view is returned. With artistId "42"
        // it ends in "?method=get&action=artistPlaylists&id=42".
        artistPlaylistsUrl = getString(R.string.android_base_Api_Url)+"?method=get&action=artistPlaylists&id="+artistId;

        // After the request is sent, the same view and list are returned without refetching, so
        // playlists are never appended twice.
        if(!loaded) {
            view = inflater.inflate(R.layout.fragment_artist_playlists, container, false);
            artist_playlist_recycler_view = view.findViewById(R.id.artist_playlist_recycler_view);
            page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
            artist_playlists_text = view.findViewById(R.id.artist_playlists_text);

            artistPlaylistsRecyclerViewAdapter = new ArtistPlaylistsRecyclerViewAdapter(playlists,R.layout.artist_playlists_grid_item_layout);
            // Two columns per row.
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
            artist_playlist_recycler_view.setLayoutManager(manager);
            artist_playlist_recycler_view.setHasFixedSize(true);
            artist_playlist_recycler_view.setAdapter(artistPlaylistsRecyclerViewAdapter);

            // When offline, no task starts and the progress bar stays visible. loaded stays
            // false, so a later view creation retries.
            if(connectivity.checkForInternetConnection(getContext())) {
                //load playlists
                new ArtistPlaylistsTask(this).execute(artistPlaylistsUrl);
                loaded = true;
            }
        }
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /*set artistId*/
    public void setArtistId(String artistId){
        // Only takes effect if called before the request starts; once loaded is true a new id
        // neither rebuilds the list nor refetches.
        this.artistId = artistId;
    }


    /* Get artistPlaylists From The Server */
    public static class ArtistPlaylistsTask extends AsyncTask<String, String, String> {
        JSONParser jsonParser;
        JSONObject artistsPlaylistsJSonObj;
        /**
         * A weak reference, so a running task does not keep a destroyed fragment alive; each
         * callback that needs the fragment checks for null first.
         */
        private WeakReference<ArtistPlaylistsFragment> fragmentReference;
        public ArtistPlaylistsTask(ArtistPlaylistsFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            // Only the first argument is used.
            String apiUrl = args[0];
            // Instantiate Our JSON parser class
            jsonParser = new JSONParser();
            try {
                // On any failure the stack trace is printed and the field stays null. The parse
                // then throws inside its own try, which hides the progress bar and tells the user.
                artistsPlaylistsJSonObj = jsonParser.makeHttpRequest(apiUrl, "GET").getJSONObject("artistsPlaylists");

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always null; the parsed object reaches onPostExecute through the
            // artistsPlaylistsJSonObj field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            ArtistPlaylistsFragment fragment = fragmentReference.get();
            // If the fragment has been collected or is being removed, the fetched data is dropped
            // and no view is touched.
            if (fragment == null || fragment.isRemoving()) return;

            setArtistPlaylists(artistsPlaylistsJSonObj,fragment);
        }

        /*Get artistPlaylists From The Given  Json Object*/
        public void setArtistPlaylists(JSONObject playlistsJson, ArtistPlaylistsFragment playlistsFragment){
            try {
                // Entries are keyed by the strings "0", "1", and so on. A missing key throws; the
                // catch shows the earlier playlists.
                for(int i=0;i<playlistsJson.length();i++) {
                    // Each field looks entry i up again; a missing field inside an entry throws
                    // just like a missing entry.
                    String playlistId = playlistsJson.getJSONObject(""+i).getString("playlistId");
                    String playlistName = playlistsJson.getJSONObject(""+i).getString("playlistName");
                    String playlistThumbnail = playlistsJson.getJSONObject(""+i).getString("playlistThumbnail");
                    String playlistSongCount = playlistsJson.getJSONObject(""+i).getString("playlistSongCount");

                    Playlist playlist = new Playlist(playlistId,playlistName,playlistThumbnail,playlistSongCount);

                    playlistsFragment.playlists.add(playlist);
                }
                playlistsFragment.artistPlaylistsRecyclerViewAdapter.notifyDataSetChanged();
                playlistsFragment.page_loading_progress_bar.setVisibility(View.GONE);
                // With no playlists the artist_playlists_text view keeps its layout visibility.
                if(playlistsFragment.playlists.size()>0){
                    playlistsFragment.artist_playlists_text.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the text view is left as it was, the list shows whatever was
                // appended, and a toast is shown.
                playlistsFragment.artistPlaylistsRecyclerViewAdapter.notifyDataSetChanged();
                playlistsFragment.page_loading_progress_bar.setVisibility(View.GONE);
                Toast.makeText(playlistsFragment.context, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
