package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.FacebookSdk;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Records a finished album download on the server. DownloadAlbumTask starts it from its download
 * thread, so nothing here touches the UI.
 */
public class UpdateNumOfAlbumDownloadTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    HashMap<String, String> params = new HashMap<String, String>();
    JSONObject postResponseObj;

    public UpdateNumOfAlbumDownloadTask(){

    }

    @Override
    protected String doInBackground(String... fregs) {
        // The first execute() argument is the album id, not a URL.
        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        params.put("requestFrom", "android");
        params.put("action", "addUserDownloadedAlbum");
        params.put("albumId", fregs[0]);
        params.put("userId", sharedPref.getString("userId",""));

        jsonParser = new JSONParser();

        try {
            jsonParser.setParams(params);

            postResponseObj = jsonParser.makeHttpRequest(context.getResources().getString(R.string.ajax_base_Api_Url), "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
