/*
 * Signs a user in by email and password, by a Facebook access token or by a Google ID token,
 * posting each to a server URL taken from string resources. Each path builds a UserLoginTask, and
 * the constructor overload chosen fixes both the request parameters and which response handler
 * runs. The task shows the progress bar and posts in the background. Back on the main thread it
 * stores userId, profile name and a logged-in flag in shared preferences, then clears the back
 * stack into the main screen, or into the favourite-countries screen after a social sign-up.
 * Facebook and Google results both come back through onActivityResult.
 */
package selromex.com.selromex;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.Task.KnowUserTask;
import selromex.com.selromex.Task.PremiumUserTask;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A login screen that offers login via email/password, Facebook or Google.
 */
public class LoginActivity extends AppCompatActivity {


    /**
     * Shown by UserLoginTask.onPreExecute and hidden in its onPostExecute; the task reaches this
     * and the other views through a weak reference, so they cannot be private to the activity.
     */
    ProgressBar loginInSignUpProgressIndicator;
    public LinearLayout loginErrorMessageLinearLayout;
    public Button logInSubmitButton;
    public EditText userNameEmailTextEdit;
    public EditText passwordTextEdit;
    Utilities utilities = new Utilities();
    Connectivity connectivity = new Connectivity();
    /**
     * Created in onCreate; onActivityResult passes it every result so the Facebook SDK can invoke
     * the callback registered below.
     */
    CallbackManager callbackManager;//facebook callback
    GoogleSignInClient mGoogleSignInClient;
    public SignInButton signInButton;
    /**
     * onActivityResult parses a Google account only when the returned request code equals this
     * value.
     */
    public int RC_SIGN_IN = 5;
    /**
     * Kept so the anonymous callbacks can hand the activity to UserLoginTask, since inside them
     * this refers to the callback object.
     */
    LoginActivity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so it applies when the layout
        // is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        thisActivity = this;

        logInSubmitButton = findViewById(R.id.logInSubmitButton);
        userNameEmailTextEdit = findViewById(R.id.userNameEmail);
        passwordTextEdit = findViewById(R.id.password);
        loginInSignUpProgressIndicator = findViewById(R.id.loginInSignUpProgressIndicator);

//        FACEBOOK
        LoginButton loginButton = findViewById(R.id.login_button);
        loginButton.setPermissions(Arrays.asList("public_profile,email"));
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        // Runs only after callbackManager has been fed the login result in onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // This token is sent to the server as the accessToken parameter, not checked on
                // the device.
                String facebookAccessToken = loginResult.getAccessToken().getToken();
                Boolean isInternetConnected = connectivity.checkForInternetConnection(getApplicationContext());
                // When the connectivity check returns false, nothing more happens in this
                // callback.
                if(isInternetConnected){
                    // The two-argument overload sets loginSignUpType to facebook, so onPostExecute
                    // later dispatches to loginUserViaFacebook.
                    new UserLoginTask(thisActivity,facebookAccessToken)
                            .execute(getResources().getString(R.string.login_signup_by_facebook_url));
                }
            }

            // Cancel and error are ignored; no task was started, so the progress bar was never
            // shown and needs no reset.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });
//        FACEBOOK STOP

        // Configure sign-in to request the user's ID token, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Clicks on the Google button are routed to loginViaGoogle, which starts the sign-in
        // intent.
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginViaGoogle(v);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before the request-code check so Facebook results reach its callback; a Google
        // result is handled by the branch below.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; the catch
                // below only logs its status code.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if(account != null){
                    // Present because requestIdToken was set in the options built in onCreate; it
                    // is posted under the same accessToken key the Facebook path uses.
                    String googleTokenId = account.getIdToken();
                    // The boolean argument only selects the google overload, and its value is
                    // never read. Unlike the other two paths, no connectivity check runs before
                    // this request.
                    new UserLoginTask(thisActivity,googleTokenId,true)
                            .execute(getResources().getString(R.string.login_signup_by_google_url));
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Log.w("loginSignup", "signInResult:failed code=" + e.getStatusCode());
            }
        }
    }


    /**
     * The picker result returns to onActivityResult tagged with RC_SIGN_IN.
     */
    public void loginViaGoogle(View view) {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);

    }

    /**
     * Validates both fields and shows an error on each bad one; the request starts only when both
     * pass and the connectivity check succeeds.
     */
    public void loginViaEmail(View view) {

        // Reset errors.
        userNameEmailTextEdit.setError(null);
        passwordTextEdit.setError(null);

        // Store values at the time of the login attempt.
        String userNameEmailText = userNameEmailTextEdit.getText().toString();
        String passwordText = passwordTextEdit.getText().toString();

        // cancel records any failed check, and focusView records the last field that failed.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (!utilities.isPasswordValid(passwordText)) {
            passwordTextEdit.setError(getString(R.string.error_invalid_password));
            focusView = passwordTextEdit;
            cancel = true;
        }

        // Check for a valid username/email address.
        if (TextUtils.isEmpty(userNameEmailText)) {
            userNameEmailTextEdit.setError(getString(R.string.error_field_required));
            focusView = userNameEmailTextEdit;
            cancel = true;
        } else if (!utilities.isEmailValid(userNameEmailText)) {
            userNameEmailTextEdit.setError(getString(R.string.error_invalid_email));
            focusView = userNameEmailTextEdit;
            cancel = true;
        }

        // cancel is set only together with focusView, so focusView is non-null inside this branch.
        if (cancel) {
            // There was an error; don't attempt check for internet but focus the first form field with an error.
            focusView.requestFocus();
        } else {
            Boolean isInternetConnected = connectivity.checkForInternetConnection(getApplicationContext());
            if(isInternetConnected){
                new UserLoginTask(thisActivity,userNameEmailText, passwordText)
                        .execute(getResources().getString(R.string.login_by_email_url));
            }

        }
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Static with a weak activity reference so a pending request does not keep a closed activity
     * alive. The String result is always null: doInBackground stores the response in
     * postResponseObj, and onPostExecute reads it on the main thread, where AsyncTask makes the
     * background write visible.
     */
    public static class UserLoginTask extends AsyncTask<String, String, String> {
        /**
         * Set by each constructor to emailLogin, facebook or google, and compared in onPostExecute
         * to pick the response handler.
         */
        String loginSignUpType = "";
        private WeakReference<LoginActivity> activityReference;

        JSONParser jsonParser;
        JSONObject postResponseObj;
        /**
         * Posted as the request body; every constructor puts requestFrom and action, plus its own
         * credential keys.
         */
        HashMap<String, String> params = new HashMap<String, String>();


        /**
         * Email login sends the typed username or email and the password as separate fields.
         */
        public UserLoginTask(LoginActivity context, String userNameEmail, String password){
            this.loginSignUpType = "emailLogin";
            params.put("requestFrom", "android");
            params.put("action", "logIn");
            params.put("userNameEmailLogin", userNameEmail);
            params.put("userPasswordLogin", password);
            this.activityReference = new WeakReference<>(context);

        }

        public UserLoginTask(LoginActivity context, String facebookAccessToken){
            this.loginSignUpType = "facebook";
            params.put("requestFrom", "android");
            params.put("action", "loginOrsignUpWithFB");
            params.put("accessToken", facebookAccessToken);
            activityReference = new WeakReference<>(context);

        }

        /**
         * Posts the ID token under accessToken with a distinct action value, so the server tells
         * Google from Facebook by action alone.
         */
        public UserLoginTask(LoginActivity context, String googleTknId, boolean googleLogin){
            this.loginSignUpType = "google";
            params.put("requestFrom", "android");
            params.put("action", "loginOrsignUpWithGoogle");
            params.put("accessToken", googleTknId);
            activityReference = new WeakReference<>(context);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoginActivity activity = activityReference.get();

            // Skips the UI update when the activity is gone or closing; the request itself still
            // runs.
            if (activity == null || activity.isFinishing()) return;
            activity.loginInSignUpProgressIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // The URL is the single argument passed to execute by the caller.
            String URL = args[0];
            jsonParser  = new JSONParser();
            try{
                // Any exception here is printed and swallowed, leaving postResponseObj null, which
                // onPostExecute reports as a failed login.
                jsonParser.setParams(params);
                // getting JSON Object
                postResponseObj = jsonParser.makeHttpRequest(URL,
                        "POST");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String success) {
            LoginActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) return;


            // Called before the outcome is checked, so it runs on failed and null responses too.
            new User().setGetPremiumAlertExpiryDate();

            // A null response gets the generic failure toast; otherwise loginSignUpType picks the
            // handler for the server reply.
            if(postResponseObj == null){
                Toast toast = Toast.makeText(activity.getApplicationContext(),
                        "Login failed. Please Try again.",
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }else if(loginSignUpType.equals("emailLogin")){
                loginUserViaEmail(postResponseObj,activity);
            }else if(loginSignUpType.equals("facebook")){
                loginUserViaFacebook(postResponseObj,activity);
            }
            else if(loginSignUpType.equals("google")){
                loginUserViaGoogle(postResponseObj,activity);
            }

            // Hidden after the handler returns, even when the handler has already started the next
            // screen.
            activity.loginInSignUpProgressIndicator.setVisibility(View.GONE);
            // Runs on every response, including failures and a missing response.
            new PremiumUserTask().execute();

        }

        /**
         * Expects message as a JSON boolean along with userId and userProfileNameCalled. All three
         * are read before the branch, so a reply missing any key throws, is caught, and shows no
         * toast. For example, {"message":false,"userId":"","userProfileNameCalled":""} reaches the
         * wrong-password toast.
         */
        protected void loginUserViaEmail(JSONObject postResponse, LoginActivity activity) {
            SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            try {
                boolean loginSuccess = postResponse.getBoolean("message");
                String userId        = postResponse.getString("userId");
                String userProfileName        = postResponse.getString("userProfileNameCalled");

                if(loginSuccess){ // if log in passed
                    // loginSuccess is true here, so this is the same as storing true.
                    editor.putBoolean("isUserLoggedin", loginSuccess);
                    editor.putString("userId",userId);
                    editor.putString("userProfileName",userProfileName);
                    // apply writes to disk asynchronously, but the new values are already visible
                    // to later reads of this preferences file, such as the tasks started next.
                    editor.apply();
                    new PremiumUserTask().execute();
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this login screen from the back stack, so
                    // pressing back from the main screen does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);

                }else{
                    Toast toast = Toast.makeText(activity.getApplicationContext(),
                            "Wrong email or password. Please Try again.",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Here message is a string. FBLOGIN means an existing account and opens the main screen;
         * FBSIGNUP means a new account and opens the favourite-countries screen; any other value
         * shows the failure toast.
         */
        protected void loginUserViaFacebook(JSONObject postResponse, LoginActivity activity) {
            SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            try {
                String message = postResponse.getString("message");
                String userId  = postResponse.getString("userId");
                String userProfileName = postResponse.getString("userProfileNameCalled");

                if(message.equals("FBLOGIN")){
                    editor.putBoolean("isUserLoggedin",true);
                    editor.putString("userId",userId);
                    editor.putString("userProfileName",userProfileName);
                    editor.apply();
                    new PremiumUserTask().execute();
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }else if(message.equals("FBSIGNUP")){
                    editor.putBoolean("isUserLoggedin",true);
                    editor.putString("userId",userId);
                    editor.putString("userProfileName",userProfileName);
                    editor.apply();
                    // The sign-up branch starts KnowUserTask but not the extra PremiumUserTask
                    // that the login branch starts.
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, FavCountriesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }else{
                    Toast toast = Toast.makeText(activity.getApplicationContext(),
                            "Log in with Facebook failed. Please Try again.",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }//loginUserViaFacebook

        /**
         * Same structure as the Facebook handler, keyed on GOOGLELOGIN and GOOGLESIGNUP.
         */
        protected void loginUserViaGoogle(JSONObject postResponse, LoginActivity activity) {

            SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            try {
                String message = postResponse.getString("message");
                String userId  = postResponse.getString("userId");
                String userProfileName = postResponse.getString("userProfileNameCalled");
                if(message.equals("GOOGLELOGIN")){
                    editor.putBoolean("isUserLoggedin",true);
                    editor.putString("userId",userId);
                    editor.putString("userProfileName",userProfileName);
                    editor.apply();
                    new PremiumUserTask().execute();
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);

                }else if(message.equals("GOOGLESIGNUP")){
                    editor.putBoolean("isUserLoggedin",true);
                    editor.putString("userId",userId);
                    editor.putString("userProfileName",userProfileName);
                    editor.apply();

                    Intent intent = new Intent(activity, FavCountriesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    // Started after startActivity here, whereas the other branches start their
                    // tasks before it.
                    new KnowUserTask().execute();

                }else{
                    Toast toast = Toast.makeText(activity.getApplicationContext(),
                            "Log in with Google failed. Please Try again.",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }//loginUserViaGoogle

    }

}
