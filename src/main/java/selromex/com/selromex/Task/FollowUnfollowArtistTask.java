/*
 * Sends one artist follow toggle in the background: the constructor fills the form fields, and
 * doInBackground posts them to the URL given as execute()'s first argument, keeping the reply only
 * in postResponseObj.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Follows the artist, or unfollows when already followed: the server toggles, so both send the same request.
 */
public class FollowUnfollowArtistTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    HashMap<String, String> params = new HashMap<String, String>();
    JSONObject postResponseObj;


    public FollowUnfollowArtistTask(String userId, String artistId){

        params.put("requestFrom","android");
        params.put("userId",userId);
        params.put("artistId",artistId);
        params.put("action", "followUnfollowArtist");

    }

    @Override
    protected String doInBackground(String... fregs) {
        // Calling execute() with no URL throws here, outside the try.
        String url=fregs[0];

        jsonParser = new JSONParser();

        try {
            jsonParser.setParams(params);

            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            // A failed request is only logged; the task still returns null.
            e.printStackTrace();
        }
        return null;
    }

}
