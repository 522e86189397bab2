/*
 * Sends an add-song-to-playlist request on a background thread and then records the playlist in
 * the local Room database. The constructor builds the POST parameters from the playlist, the song
 * id and the userId read from SharedPreferences. doInBackground takes the URL as its first
 * argument, posts, and then inserts the row. The Context is held weakly, and both the constructor
 * and the insert return early once it has been collected.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.UserPlaylistsDAO;
import selromex.com.selromex.Database.UserPlaylistsTable;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Playlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.room.Room;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class AddSongToPlaylistTask extends AsyncTask<String, String, String> {

    HashMap<String, String> params = new HashMap<>();
    JSONObject postResponseObj;
    JSONParser jsonParser;

    Playlist playlist;
    private WeakReference<Context> contextReference;

    public AddSongToPlaylistTask(Context context, Playlist playlist, String songId){
        //Get a weak reference to the context, so we don't create a memory leak
        contextReference = new WeakReference<>(context);
        Context contextNullaiter = contextReference.get();

        if(contextNullaiter == null){
            return;
        }
        this.playlist = playlist;

        SharedPreferences pref = contextNullaiter.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        String userId = pref.getString("userId","");

        params.put("requestFrom", "android");
        params.put("action", "addSongToPlaylist");
        params.put("playlist", this.playlist.getId());
        params.put("song", songId);
        params.put("userId", userId);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... args) {
        // execute must pass the request URL as the first argument; with no arguments this index
        // throws before the try.
        String url = args[0];
        jsonParser = new JSONParser();
        try {

            jsonParser.setParams(params);
            postResponseObj = jsonParser.makeHttpRequest(url,"POST");

            // Runs only if makeHttpRequest returned without throwing, and the row is inserted
            // whatever the response holds.
            this.addNewPlaylistTodatabase();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final String result) {

    }

    /**
     * Builds a fresh Room handle on the db-selromex file, inserts one row copying the playlist's
     * id, title, cover and song count, and closes the handle. It runs on the worker thread because
     * Room rejects queries on the main thread by default.
     */
    public void addNewPlaylistTodatabase(){


        Context contextNullaiter = contextReference.get();

        if(contextNullaiter == null){
            return;
        }

        SelromexAppDatabase db = Room.databaseBuilder(contextNullaiter,
                SelromexAppDatabase.class, "db-selromex").build();

        UserPlaylistsDAO userPlaylistsDAO = db.getUserPlaylistsDAO();

        UserPlaylistsTable newPlaylist = new UserPlaylistsTable();

        newPlaylist.setPlaylistId(playlist.getId());
        newPlaylist.setPlaylistName(playlist.getTitle());
        newPlaylist.setPlaylistCover(playlist.getCover());
        newPlaylist.setPlaylistSongCount(playlist.getSongCount());

        userPlaylistsDAO.insert(newPlaylist);

        db.close();

    }



}
