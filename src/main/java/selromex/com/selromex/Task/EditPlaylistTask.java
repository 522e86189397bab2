/*
 * Sends a change of a playlist's name and privacy to the server, then renames the matching rows in
 * the local Room table. The constructor builds all request parameters once, from its arguments and
 * the stored userId. doInBackground posts them to the url passed as its first argument, then calls
 * renameLocalPlaylist on the same background thread.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.UserPlaylistsDAO;
import selromex.com.selromex.Database.UserPlaylistsTable;
import selromex.com.selromex.Model.JSONParser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.room.Room;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Renames the user's playlist and sets its privacy ("1" public, "0" private) on the server, then
 * renames its local row, if there is one, so the library shows the new name.
 */
public class EditPlaylistTask extends AsyncTask<String, String, String> {

    /**
     * Filled once in the constructor, so each task instance sends one fixed request.
     */
    HashMap<String, String> params = new HashMap<>();
    JSONObject postResponseObj;
    JSONParser jsonParser;

    String playlistId;
    String newPlaylistName;
    private Context context;

    public EditPlaylistTask(Context context, String playlistId, String newPlaylistName, String playlistPrivacy){
        this.context = context.getApplicationContext();
        this.playlistId = playlistId;
        this.newPlaylistName = newPlaylistName;

        SharedPreferences pref = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        // Falls back to an empty userId when none is stored.
        String userId = pref.getString("userId","");

        params.put("requestFrom", "android");
        params.put("action", "editPlaylist");
        params.put("playlist", playlistId);
        params.put("newPlaylistName", newPlaylistName);
        params.put("playlistPrivacy", playlistPrivacy);
        params.put("userId", userId);

    }

    @Override
    protected String doInBackground(String... args) {
        // Callers must pass the endpoint as the first execute argument.
        String url = args[0];
        jsonParser = new JSONParser();
        try {

            jsonParser.setParams(params);
            postResponseObj = jsonParser.makeHttpRequest(url,"POST");

            // The local rename runs whenever makeHttpRequest returns without throwing.
            renameLocalPlaylist();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Room rejects the main thread, so this runs from doInBackground.
    private void renameLocalPlaylist(){
        SelromexAppDatabase db = Room.databaseBuilder(context,
                SelromexAppDatabase.class, "db-selromex").build();

        UserPlaylistsDAO userPlaylistsDAO = db.getUserPlaylistsDAO();

        // Scans every stored playlist and writes back each row whose playlistId matches, with only
        // its name changed.
        for(UserPlaylistsTable row : userPlaylistsDAO.getAllUserPlaylists()){
            if(row.getPlaylistId().equals(playlistId)){
                row.setPlaylistName(newPlaylistName);
                userPlaylistsDAO.insert(row);
            }
        }

        db.close();
    }

}
