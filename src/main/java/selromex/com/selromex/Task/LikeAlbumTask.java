package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Adds the album to the user's favourites, or removes it when it is there already: the server toggles, so liking and unliking send the same request.
 */
public class LikeAlbumTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    HashMap<String, String> params = new HashMap<String, String>();
    JSONObject postResponseObj;


    public LikeAlbumTask(String userId, String albumId){

        params.put("requestFrom","android");
        params.put("userId",userId);
        params.put("albumId",albumId);
        params.put("action", "likeAlbum");

    }

    @Override
    protected String doInBackground(String... fregs) {
        // The URL must be the first execute() argument.
        String url=fregs[0];

        jsonParser = new JSONParser();

        try {
            jsonParser.setParams(params);

            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
