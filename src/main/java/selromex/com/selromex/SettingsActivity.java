/*
 * Settings screen that reads the login flag and user id from the "SelromexSharedPreferences" store
 * to label the account button and reveal a sync button, and opens several web pages through
 * ACTION_VIEW intents whose URLs come from string resources. Account management takes two steps:
 * onManageAccount starts GenerateUserTokenTask, which posts the user id and unique id to the web
 * API in the background. When the response is non-null, the task calls back into
 * loadManageAccountPage, which opens the account page with those same ids in its query string. The
 * task holds the activity only through a weak reference, and its progress dialog is dismissed
 * either by the task or by onDestroy.
 */
package selromex.com.selromex;

import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.Task.SyncMyDownloadsTask;
import selromex.com.selromex.helpers.Connectivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Application-wide preferences, read once in onCreate; isUserLoggedin below is a snapshot from
     * that moment and does not follow later login changes until the activity is recreated.
     */
    SharedPreferences sharedPref;
    Button login_signup_logout_button;
    Boolean isUserLoggedin = false;
    Context context;
    /**
     * Kept so onDestroy can reach the running task's progress dialog; it stays null until
     * onManageAccount runs and is replaced on every tap.
     */
    GenerateUserTokenTask generateUserTokenTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the window and to the views
        // inflated by setContentView.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Stored so the static nested task can build its ProgressDialog from activity.context.
        context = this;

        // enable up/ back arrow to go to mainActivity
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView app_version = findViewById(R.id.app_version);
        login_signup_logout_button = findViewById(R.id.login_signup_logout_button);
        Button syncMyDownlaodsButton = findViewById(R.id.syncMyDownlaodsButton);

        String versionName = "5.5.2";
        app_version.setText(versionName);

        // SignupActivity's tasks write isUserLoggedin, userId and userProfileName into this same
        // file, so the file name and keys must stay in step across both classes.
        sharedPref = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
        // Missing keys default to false and an empty string, so a fresh install keeps the layout's
        // button label and leaves the sync button hidden.
        isUserLoggedin = sharedPref.getBoolean("isUserLoggedin", false);
        String userId = sharedPref.getString("userId", "");

        if (isUserLoggedin) {
            login_signup_logout_button.setText("Log out");
        }

        // the sync button is only shown to this one account
        if (userId.equals("10393cba6e")) {
            syncMyDownlaodsButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        // A token request still running must not leave its dialog on this closed screen.
        if (generateUserTokenTask != null && generateUserTokenTask.pDialog != null) {
            generateUserTokenTask.pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    // enable user to go back on toolbar back arrow click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // android.R.id.home is the up arrow enabled in onCreate; finish() returns to whatever
            // activity is beneath rather than starting a new one.
            case android.R.id.home:
                finish();
                return true;
        }
        return (super.onOptionsItemSelected(item));
    }

    public void onSyncMyDownlaods(View view) {
        // Reads the preferences again instead of using the field; an empty userId still builds a
        // URL ending in "userId=".
        SharedPreferences sharedPref = getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
        String userId = sharedPref.getString("userId", "");
        String url = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=userDownloadedSongs&userId=" + userId;
        // When this check returns false, neither the task nor the toast runs.
        if (new Connectivity().checkForInternetConnection(getApplicationContext())) {
            // The toast only reports that the task started; its outcome is not observed here.
            new SyncMyDownloadsTask().execute(url);
            Toast toast = Toast.makeText(getApplicationContext(), " Syncing Downloads Started", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void onDmca(View view) {
        // launch dmca page via url
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getResources().getString(R.string.dmca_url)));
        startActivity(browserIntent);
    }

    public void onTerms(View view) {
        // launch terms page via url
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getResources().getString(R.string.terms_url)));
        startActivity(browserIntent);
    }

    public void contactUs(View view) {
        // launch contact page via url
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getResources().getString(R.string.contact_us_url)));
        startActivity(browserIntent);
    }

    public void onFaq(View view) {
        // launch help page via url
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getResources().getString(R.string.need_help_url)));
        startActivity(browserIntent);
    }

    public void onAboutAfrochart(View view) {
        // launch about page via url
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getResources().getString(R.string.about_url)));
        startActivity(browserIntent);

    }

    public void onManageAccount(View view) {
        // prompt the user to login if not loggedIn
        User objUser = new User();
        // This check asks User, not the isUserLoggedin field captured in onCreate.
        if (objUser.isUserLoggedIn()) {
            // A fresh task is needed on every tap, because an AsyncTask instance can be executed
            // only once.
            generateUserTokenTask = new GenerateUserTokenTask(this);
            generateUserTokenTask.execute();
        } else {
            NotLoggedInDialogFragment loginDialogFragment = new NotLoggedInDialogFragment();
            loginDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void loadManageAccountPage() {
        User objUser = new User();
        // Called from GenerateUserTokenTask.onPostExecute; the ids are read again here from the
        // same source the task posted, rather than being passed along.
        String userId = objUser.getUserId();
        String authCookie = objUser.getUniqueId();

        // add user token and user id to link
        String urlWithToken = getResources().getString(R.string.manage_account_url) + "?device=android_app&userId=" + userId + "&token=" + authCookie;

        // launch manage account page via url
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(urlWithToken));
        startActivity(browserIntent);
    }

    public void onLoginSignupLogout(View view) {
        // The Facebook current token is cleared on every press, both when logging out and when
        // going to the login screen.
        AccessToken.getCurrentAccessToken();
        AccessToken.setCurrentAccessToken(null);
        // The branch uses the snapshot taken in onCreate.
        if (isUserLoggedin) {
            User objUser = new User();
            objUser.logout();
            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the whole back stack, this screen
            // included, so Back from MainActivity cannot return to the settings page.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else {
            // trigger login/signup modal
            Intent loginSignupIntent = new Intent(SettingsActivity.this, LoginSignUpActivity.class);
            startActivity(loginSignupIntent);
        }
    }

    /**
     * Declared static and holding the activity weakly, so a pending request does not keep a closed
     * activity in memory; each step returns early if the activity is gone or finishing.
     */
    public static class GenerateUserTokenTask extends AsyncTask<String, String, String> {
        private WeakReference<SettingsActivity> activityReference;
        HashMap<String, String> params = new HashMap<>();
        String loginSignUpType = "";
        JSONObject postResponseObj;
        JSONParser jsonParser;
        /**
         * Created on the UI thread in onPreExecute; dismissed by onPostExecute, by the cancel
         * check, or by the activity's onDestroy.
         */
        ProgressDialog pDialog;

        public GenerateUserTokenTask(SettingsActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            pDialog = new ProgressDialog(activity.context);
            pDialog.setMessage("loading...");
            pDialog.setIndeterminate(false);
            // Being cancelable lets Back close the dialog, but the request keeps running.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // The urls argument is ignored; the endpoint comes from resources further down.
            SettingsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return "";
            }

            User objUser = new User();
            String userId = objUser.getUserId();
            String tokenId = objUser.getUniqueId();

            // Sent as POST fields; tokenId is the same unique id that loadManageAccountPage later
            // puts in the token query parameter.
            params.put("requestFrom", "android");
            params.put("action", "updateUserApiLoginToken");
            params.put("userId", userId);
            params.put("tokenId", tokenId);

            // Make the url to the api
            String url = activity.getResources().getString(R.string.web_ajax_api_url);
            jsonParser = new JSONParser();
            try {

                jsonParser.setParams(params);
                // A failed request leaves postResponseObj null, and onPostExecute then opens no
                // page.
                postResponseObj = jsonParser.makeHttpRequest(url, "POST");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // onPostExecute does not run for a cancelled AsyncTask, so the dialog is closed here
            // instead.
            if (isCancelled()) {
                pDialog.dismiss();
            }

            // The return value is unused; onPostExecute reads postResponseObj instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            SettingsActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // The page is opened before the dialog is dismissed, and only when the token was stored.
            if (postResponseObj != null) {
                // Any non-null JSON counts as success; its content is not inspected.
                activity.loadManageAccountPage();
            } else {
                Toast.makeText(activity.getApplicationContext(), "Cannot load page", Toast.LENGTH_SHORT).show();
            }
            pDialog.dismiss();
        }
    }
}
