/*
 * Deletes a playlist on the server and then from the local Room database. The constructor builds
 * the delete request from the playlist id and the userId stored in SharedPreferences.
 * doInBackground posts it to the URL passed as the first argument and then removes the matching
 * local rows. The Context is held weakly, and both the constructor and the local delete return
 * early once it is gone.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.UserPlaylistsDAO;
import selromex.com.selromex.Model.JSONParser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.room.Room;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class DeletePlaylistTask extends AsyncTask<String, String, String> {

    HashMap<String, String> params = new HashMap<>();
    JSONObject postResponseObj;
    JSONParser jsonParser;

    String playlistId;
    private WeakReference<Context> contextReference;

    public DeletePlaylistTask(Context context,String playlistId){
        //Get a weak reference to the context, so we don't create a memory leak
        contextReference = new WeakReference<>(context);
        Context contextNullaiter = contextReference.get();

        if(contextNullaiter == null){
            return;
        }

        this.playlistId = playlistId;

        SharedPreferences pref = contextNullaiter.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        String userId = pref.getString("userId","");
        params.put("requestFrom", "android");
        params.put("action", "deletePlaylist");
        params.put("playlist", this.playlistId);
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
            // Local rows are removed whenever the post returns, whatever the reply holds. If
            // makeHttpRequest throws, the local playlist stays.
            this.deletePlaylist();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final String result) {

    }

    /**
     * Opens its own Room handle, deletes by playlist id and closes the handle. It is called on the
     * worker thread because Room refuses main-thread queries by default.
     */
    public void deletePlaylist(){

        Context contextNullaiter = contextReference.get();

        if(contextNullaiter == null){
            return;
        }

        SelromexAppDatabase db = Room.databaseBuilder(contextNullaiter,
                SelromexAppDatabase.class, "db-selromex").build();

        UserPlaylistsDAO userPlaylistsDAO = db.getUserPlaylistsDAO();


        userPlaylistsDAO.deletePlaylistByPlaylistId(this.playlistId);

        db.close();

    }



}
