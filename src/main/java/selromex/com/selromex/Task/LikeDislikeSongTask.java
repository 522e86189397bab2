package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Likes or dislikes a song. The server toggles the given type and clears the other one.
 */
public class LikeDislikeSongTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    HashMap<String, String> params = new HashMap<String, String>();
    JSONObject postResponseObj;


    public LikeDislikeSongTask(String userId, String songId, String type){

        params.put("requestFrom","android");
        params.put("userId",userId);
        params.put("songId",songId);
        // "like" or "dislike"; sending the type the user already set undoes it.
        params.put("type",type);
        params.put("action", "likeDislikeSong");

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
