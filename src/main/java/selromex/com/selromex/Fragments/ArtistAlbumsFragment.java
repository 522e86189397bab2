/*
 * Shows one artist's albums in a two-column grid, loaded once per fragment instance from the app's
 * API. setArtistId must be called before the view is created, because onCreateView builds the
 * request URL from artistId. The first onCreateView that finds a connection inflates the layout,
 * starts an ArtistAlbumsTask and sets loaded; later calls return the same cached view. The task
 * fetches JSON off the UI thread, then fills the shared albums list and hides the spinner; it also
 * hides artist_albums_text when at least one album arrived.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Album;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.ArtistAlbumsRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class ArtistAlbumsFragment extends Fragment {
    Context context;
    View view;
    Activity activity;

    RecyclerView artist_album_recycler_view;
    ArtistAlbumsRecyclerViewAdapter artistAlbumsRecyclerViewAdapter;

    RelativeLayout page_loading_progress_bar;
    TextView artist_albums_text;

    Connectivity connectivity = new Connectivity();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set once the request is sent. Later onCreateView calls then return the cached view; until
     * then (offline) each call inflates the view and tries again.
     */
    Boolean loaded = false;

    String artistAlbumsUrl = "";
    String artistId = "";


    /**
     * Created with the fragment and kept across views, so the adapter made in onCreateView always
     * fills from this one list.
     */
    ArrayList<Album> albums = new ArrayList<Album>();

    public ArtistAlbumsFragment() {

    }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The attached Context must be an Activity; otherwise this cast throws ClassCastException.
        activity = (Activity)context;

        // Rebuilt on every call, but used only on the call that sends the request.
        artistAlbumsUrl = this.getString(R.string.android_base_Api_Url)+"?method=get&action=artistAlbums&id="+artistId;
        // Once loaded is true, the view from the earlier call is returned unchanged, whatever
        // container is passed.
        if (!loaded){
            view = inflater.inflate(R.layout.fragment_artist_albums, container, false);
            artist_album_recycler_view = view.findViewById(R.id.artist_albums_recycler_view);
            page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
            artist_albums_text = view.findViewById(R.id.artist_albums_text);

            artistAlbumsRecyclerViewAdapter = new ArtistAlbumsRecyclerViewAdapter(albums,R.layout.artist_albums_grid_item_layout);
            GridLayoutManager manager = new GridLayoutManager(getActivity(),2);

            artist_album_recycler_view.setLayoutManager(manager);
            artist_album_recycler_view.setHasFixedSize(true);

            artist_album_recycler_view.setAdapter(artistAlbumsRecyclerViewAdapter);

            // loaded is set only when the request is sent, so an offline instance tries again on
            // its next view.
            if (connectivity.checkForInternetConnection(getContext())){
                new ArtistAlbumsTask(this).execute(artistAlbumsUrl);
                loaded = true;
            }
        }
        return view;
    }





    /**
     * Static with a WeakReference, so a running request does not keep the fragment alive.
     */
    public static class ArtistAlbumsTask extends AsyncTask<String,String,String> {
        private WeakReference<ArtistAlbumsFragment> fragmentReference;

        JSONParser jsonParser;
        JSONObject artistsAlbumsJSonObj;

        public ArtistAlbumsTask(ArtistAlbumsFragment fragment){
            this.fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            jsonParser = new JSONParser();

            try {
                // On failure the field stays null. setArtistAlbums then throws inside its try, which
                // hides the spinner and tells the user.
                JSONObject json = jsonParser.makeHttpRequest(url, "GET");
                artistsAlbumsJSonObj = json.getJSONObject("artistAlbums");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always null; onPostExecute reads the parsed object from the artistsAlbumsJSonObj
            // field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            ArtistAlbumsFragment fragment = fragmentReference.get();
            // Nothing is drawn once the fragment is collected or being removed, so its spinner
            // stays as it was.
            if (fragment != null && !fragment.isRemoving()) {
                setArtistAlbums(artistsAlbumsJSonObj,fragment);
            }
        }

        public void setArtistAlbums(JSONObject artistAlbumsObj, ArtistAlbumsFragment fragment) {

            try {
                String albumId;
                String albumName;
                String albumCover;
                String artistName;
                String albumAvailability;

                // Expects keys "0", "1", ... in order. A missing key throws; the catch shows the
                // albums added so far, hides the spinner and tells the user.
                for (int i = 0; i< artistAlbumsObj.length(); i++){
                    albumId = artistAlbumsObj.getJSONObject(""+i).getString("albumId");
                    albumName = artistAlbumsObj.getJSONObject(""+i).getString("albumName");
                    albumCover = artistAlbumsObj.getJSONObject(""+i).getString("albumCover");
                    artistName = artistAlbumsObj.getJSONObject(""+i).getString("artistName");
                    albumAvailability = artistAlbumsObj.getJSONObject(""+i).getString("albumAvailability");
                    Utilities utilities= new Utilities();

                    // i is the album's position in the response and is passed as the Album's first
                    // argument.
                    Album album = new Album(i,albumId,albumName,artistName,albumCover,utilities.isFreeDownloadTextToBool(albumAvailability));
                    fragment.albums.add(album);
                }

                fragment.artistAlbumsRecyclerViewAdapter.notifyDataSetChanged();
                fragment.page_loading_progress_bar.setVisibility(View.GONE);
                // artist_albums_text is hidden only when at least one album was added; with an
                // empty response it stays visible.
                if (fragment.albums.size()>0){
                    fragment.artist_albums_text.setVisibility(View.GONE);
                }

            }catch( Exception e){
                e.printStackTrace();
                Log.d("error",""+e);
                fragment.artistAlbumsRecyclerViewAdapter.notifyDataSetChanged();
                fragment.page_loading_progress_bar.setVisibility(View.GONE);
                Toast.makeText(fragment.context, "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must be called before the first onCreateView that reaches the network. Once loaded is true,
     * a new id is never requested.
     */
    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }
}
