/*
 * Runs entirely in doInBackground: ensures the device id exists, copies the stored ids and the
 * login flag from SharedPreferences into a POST body, and sends it to web_ajax_api_url; the reply
 * stays in postResponseObj.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.FacebookSdk;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Tells the server about this device: on a fresh install it first gives the device its id
 * (User.generateUUID), then reports the user id, that id and the Firebase token. No UI.
 */
public class KnowUserTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    HashMap<String, String> params = new HashMap<String, String>();
    JSONObject postResponseObj;

    public KnowUserTask(){

    }

    @Override
    protected String doInBackground(String... fregs) {
        // Must come before the preferences are read, so a fresh install reports its new id as
        // tokenId rather than an empty one.
        new User().generateUUID();

        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        params.put("requestFrom", "android");
        params.put("action", "knowUser");
        // Missing keys fall back to empty strings, so the request is still sent with empty values.
        params.put("userId", sharedPref.getString("userId",""));
        params.put("tokenId", sharedPref.getString("uniqueID",""));
        params.put("firebaseInstanceToken", sharedPref.getString("firebaseInstanceToken",""));
        // Concatenation turns the boolean into the text "true" or "false".
        params.put("isUserLoggedin", "" + sharedPref.getBoolean("isUserLoggedin",false));

        jsonParser = new JSONParser();

        try {
            jsonParser.setParams(params);

            postResponseObj = jsonParser.makeHttpRequest(context.getResources().getString(R.string.web_ajax_api_url), "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
