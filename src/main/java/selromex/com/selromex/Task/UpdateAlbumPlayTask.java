/*
 * Posts one album listen for a user to the API URL passed as the first execute argument. The
 * parameters are fixed at construction, and onPostExecute does nothing with the response.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateAlbumPlayTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    String loginSignUpType ="";
    HashMap<String, String> params = new HashMap<String, String>();
    JSONObject postResponseObj;


    public UpdateAlbumPlayTask(String userId, String albumId){

        params.put("requestFrom","android");
        params.put("userId",userId);
        params.put("albumId",albumId);
        params.put("action", "addAlbumListen");

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... fregs) {
        // Calling execute without a URL throws here, before the try.
        String url=fregs[0];

        jsonParser = new JSONParser();


        try {
            // post the album listen to the API

            jsonParser.setParams(params);

            // The response is stored, and any exception is only printed, so a failed post leaves
            // no other trace.
            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String file_url) {

    }



}
