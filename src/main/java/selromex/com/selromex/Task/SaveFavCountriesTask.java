/*
 * Posts the user's chosen countries to the API URL passed as the first execute argument. The codes
 * travel as one JSON array string, and a toast reports a failed save.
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

public class SaveFavCountriesTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    String loginSignUpType ="";
    HashMap<String, String> params = new HashMap<String, String>();
    private JSONObject postResponseObj;


    public   SaveFavCountriesTask(String userId, ArrayList<String> countryCodes){

        params.put("requestFrom","android");
        params.put("action", "saveCountries");
        params.put("userId",userId);
        // Builds a JSON array string from the list, so codes "US" and "FR" are sent as ["US","FR"]
        // in a single parameter.
        params.put("countryCodes",new JSONArray(countryCodes).toString());

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

            }

    @Override
    protected String doInBackground(String... fregs) {
        // Calling execute with no arguments throws here, before the try.
        String url=fregs[0];

        jsonParser = new JSONParser();

        try {
            // post the selected countries to the API

            jsonParser.setParams(params);

            // The field stays null both when this throws and when the call returns null, and
            // either case reaches the toast.
            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String file_url) {
        // The request failed, so the picks were not saved.
        if (postResponseObj == null) {
            Toast.makeText(FacebookSdk.getApplicationContext(), "Saving favourite countries failed.", Toast.LENGTH_LONG).show();
        }
    }



}
