/*
 * Posts the user's chosen genres to the API URL given as the first execute argument. The codes are
 * packed into one JSON array string, and a failed save is reported with a toast.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;

import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveFavGenresTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    HashMap<String, String> params = new HashMap<String, String>();
    private JSONObject postResponseObj;


    public   SaveFavGenresTask(String userId, ArrayList<String> genreCodes){

        params.put("requestFrom","android");
        params.put("action", "saveGenres");
        params.put("userId",userId);
        // A list holding "a" and "b" is sent as the text ["a","b"] under the single key
        // genreCodes.
        params.put("genreCodes",new JSONArray(genreCodes).toString());

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

            }

    @Override
    protected String doInBackground(String... fregs) {
        // This line is outside the try, so calling execute without a URL throws.
        String url=fregs[0];

        jsonParser = new JSONParser();

        try {
            // post the selected genres to the API

            jsonParser.setParams(params);

            // A throw here leaves the field null, so onPostExecute shows the failure toast.
            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String file_url) {
        // The request failed, so the picks were not saved.
        if (postResponseObj == null) {
            Toast.makeText(FacebookSdk.getApplicationContext(), "Saving favourite genres failed.", Toast.LENGTH_LONG).show();
        }
    }



}
