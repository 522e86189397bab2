/*
 * The constructor reads the user id from the app's SharedPreferences with the caller's Context and
 * builds the POST body; doInBackground sends it to the URL passed first to execute() and keeps the
 * reply in postResponseObj.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Removes one song from the user's playlist on the server. The screen drops the row itself.
 */
public class RemovePlaylistSongTask extends AsyncTask<String, String, String> {

    HashMap<String, String> params = new HashMap<>();
    JSONObject postResponseObj;
    JSONParser jsonParser;

    public RemovePlaylistSongTask(Context context, String playlistId, String songId){

        SharedPreferences pref = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        // Empty when no user id has been saved; the request is still built and sent.
        String userId = pref.getString("userId","");

        params.put("requestFrom", "android");
        params.put("action", "removePlaylistSong");
        params.put("playlist", playlistId);
        params.put("song", songId);
        params.put("userId", userId);

    }

    @Override
    protected String doInBackground(String... args) {
        String url = args[0];
        jsonParser = new JSONParser();
        try {

            jsonParser.setParams(params);
            postResponseObj = jsonParser.makeHttpRequest(url,"POST");

        } catch (Exception e) {
            // Failures are only logged; the task returns null either way.
            e.printStackTrace();
        }
        return null;
    }

}
