/*
 * Creates a playlist on the server and then adds one song to it by chaining an
 * AddSongToPlaylistTask. The constructor builds the create request from the name, the privacy
 * setting and the stored userId. doInBackground posts it to the URL given as the first argument
 * and keeps the JSON reply. onPostExecute, on the UI thread, reads the new playlistId from that
 * reply and starts the second task with the add-song URL from resources.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class CreatePlaylistAndAddSongToPlaylistTask extends AsyncTask<String, String, String> {

    HashMap<String, String> params = new HashMap<>();
    JSONObject postResponseObj;
    JSONParser jsonParser;
    String playlistName;
    Song song;

    private WeakReference<Context> contextReference;

    public CreatePlaylistAndAddSongToPlaylistTask(Context context,String playlistName, Song song, String playlistPrivacy){
        //Get a weak reference to the context, so we don't create a memory leak
        contextReference = new WeakReference<>(context);
        Context contextNullaiter = contextReference.get();

        if(contextNullaiter == null){
            return;
        }
        this.song = song;
        this.playlistName = playlistName;

        SharedPreferences pref = contextNullaiter.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        String userId = pref.getString("userId","");


        params.put("requestFrom", "android");
        params.put("action", "createNewPlaylist");
        params.put("newPlaylistName", playlistName );
        params.put("playlistPrivacy", playlistPrivacy);
        params.put("userId", userId);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... args) {
        String url = args[0];
        jsonParser = new JSONParser();
        try {

            jsonParser.setParams(params);
            postResponseObj = jsonParser.makeHttpRequest(url,"POST");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final String result) {
        Context contextNullaiter = contextReference.get();

        if(contextNullaiter == null){
            return;
        }
        Resources resources = contextNullaiter.getResources();
        String add_song_to_playlist_url = resources.getString(R.string.add_song_to_playlist_url);

        try {

            // If the request threw, postResponseObj is still null, and a reply without playlistId
            // throws JSONException. Either way the catch below swallows the error and no song is
            // added.
            String playlistId = postResponseObj.getString("playlistId");

            // Passes the server's id, the chosen name, the song's cover and a count of "0" in the
            // Playlist that AddSongToPlaylistTask later copies into the local row.
            Playlist playlist = new Playlist(playlistId,playlistName, song.getCover(), "0" );

            new AddSongToPlaylistTask(contextNullaiter, playlist, song.getId()).execute(add_song_to_playlist_url);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }



}
