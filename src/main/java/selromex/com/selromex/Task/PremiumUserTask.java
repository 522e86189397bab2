package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.R;

import android.os.AsyncTask;

import com.facebook.FacebookSdk;

import org.json.JSONObject;

/**
 * Reads the user's plan from the server and stores it with User.setPremiumUser, which decides
 * whether the user is premium. A user without a plan gets empty dates, so stays not premium. No UI.
 */
public class PremiumUserTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;

    public PremiumUserTask(){

    }

    @Override
    protected String doInBackground(String... fregs) {
        User user = new User();
        String userId = user.getUserId();

        // logout keeps the userId: a plan is fetched and stored only while that user is logged in.
        if(userId.isEmpty() || !user.isUserLoggedIn()){
            return null;
        }

        String url = FacebookSdk.getApplicationContext().getResources().getString(R.string.android_base_Api_Url)
                + "?method=get&action=premiumUser&userId=" + userId;

        jsonParser = new JSONParser();

        try {
            JSONObject plan = jsonParser.makeHttpRequest(url, "GET");

            user.setPremiumUser(plan.getString("plan_period_start"), plan.getString("plan_period_end"));

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
