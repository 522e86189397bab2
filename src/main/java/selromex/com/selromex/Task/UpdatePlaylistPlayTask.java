/*
 * Posts one playlist listen for a user to the API URL passed as the first execute argument. The
 * user and playlist ids are set in the constructor, and onPostExecute does nothing with the
 * response.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdatePlaylistPlayTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    String loginSignUpType ="";
    HashMap<String, String> params = new HashMap<String, String>();
    JSONObject postResponseObj;


    public UpdatePlaylistPlayTask(String userId, String playlistId){

        params.put("requestFrom","android");
        params.put("userId",userId);
        params.put("playlistId",playlistId);
        params.put("action", "addPlaylistListen");

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... fregs) {
        // This line is outside the try, so calling execute with no arguments throws.
        String url=fregs[0];

        jsonParser = new JSONParser();


        try {
            // post the playlist listen to the API

            jsonParser.setParams(params);

            // A failure is printed by the catch and otherwise ignored, since onPostExecute has no
            // body.
            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String file_url) {

    }



}
