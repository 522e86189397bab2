/*
 * Sign-up screen with three routes: an email form, Facebook login and Google sign-in. Each route
 * ends in a UserSignupTask that posts fields to a server URL taken from string resources. The
 * constructor chosen sets loginSignUpType and the request params, and onPostExecute dispatches on
 * that type to a handler that reads message, userId and userProfileNameCalled from the JSON
 * response. On success the handlers write isUserLoggedin, userId and userProfileName to
 * "SelromexSharedPreferences" and open MainActivity for an existing account or
 * FavCountriesActivity for a new one, clearing the back stack. Facebook results reach their
 * callback through callbackManager, and Google results arrive in onActivityResult under
 * RC_SIGN_IN.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    public LinearLayout loginErrorMessageLinearLayout;
    public RadioGroup userGenderRadioGroup;
    public RadioButton userGenderMaleRadioBtn;
    /**
     * Set on each email attempt to the checked gender button, or to null when none is checked.
     */
    public RadioButton userGenderRadioButton;
    public EditText userNameEmailTextEdit;
    public EditText userPasswordTextEdit;
    public EditText userDisplayNameTextEdit;
    public EditText userBirthDateTextEdit;

    /**
     * Must be given every onActivityResult call so the Facebook SDK can deliver its result to the
     * callback registered in onCreate.
     */
    CallbackManager callbackManager;
    ProgressBar loginInSignUpProgressIndicator;
    /**
     * Lets the anonymous Facebook callback pass the activity to UserSignupTask, since "this"
     * inside the callback refers to the callback itself.
     */
    SignupActivity thisActivity;

    Utilities utilities = new Utilities();
    Connectivity connectivity = new Connectivity();

    /**
     * Both startActivityForResult and onActivityResult read this field, so changing its value
     * keeps the two in step.
     */
    public int RC_SIGN_IN = 6; // request code for the Google sign-in result
    GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        thisActivity = this;

        userNameEmailTextEdit = findViewById(R.id.userNameEmail);
        userPasswordTextEdit = findViewById(R.id.userPassword);
        userDisplayNameTextEdit = findViewById(R.id.userDisplayName);
        userBirthDateTextEdit = findViewById(R.id.userBirthDate);
        userGenderRadioGroup = findViewById(R.id.userGenderGroup);
        userGenderMaleRadioBtn = findViewById(R.id.userGenderMaleRadioBtn);

        loginInSignUpProgressIndicator = findViewById(R.id.loginInSignUpProgressIndicator);

        // Set the permissions requested by the Facebook login button.
        LoginButton loginButton = findViewById(R.id.login_button);
        loginButton.setPermissions(Arrays.asList("public_profile,email"));

        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton; onSuccess runs once
        // callbackManager forwards the login activity's result.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // get the access token
                        String accessToken = loginResult.getAccessToken().getToken();

                        // When offline no task starts; onCancel and onError below are empty, so
                        // those outcomes leave the screen unchanged.
                        if (connectivity.checkForInternetConnection(getApplicationContext())) {
                            String apiUrl = getResources().getString(R.string.login_signup_by_facebook_url);
                            new UserSignupTask(thisActivity, accessToken).execute(apiUrl);
                        }

                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });


        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

// Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        // The Google button is wired here in code, while the other handlers take a View argument.
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUpViaGoogle(view);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook's manager gets the result first, whatever the request code, before the Google
        // check below.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // handle signIn result
            try {
                // getResult throws ApiException when sign-in did not succeed, for example when the
                // user backs out; the exception is only logged.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    // The ID token requested through requestIdToken is what the server receives,
                    // sent under the accessToken key.
                    String accessToken = account.getIdToken();
                    String apiUrl = getResources().getString(R.string.login_signup_by_google_url);
                    // The boolean argument only selects the Google constructor; its value is never
                    // read.
                    new UserSignupTask(thisActivity, accessToken, true).execute(apiUrl);
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Log.w("loginSignup", "signInResult:failed code=" + e.getStatusCode());
            }
        }

    }


    public void signUpViaGoogle(View view) {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Validation runs in a fixed order: gender, password, email, birth date. If both password and
     * birth date fail, both fields show errors and birth date receives focus.
     */
    public void signUpViaEmail(View view) {

        View focusView = null;
        boolean cancel = false;

        // Reset errors.
        userNameEmailTextEdit.setError(null);
        // The display name is neither validated nor has its error cleared; an empty name is sent
        // as is.
        userPasswordTextEdit.setError(null);
        userBirthDateTextEdit.setError(null);

        // Store values at the time of the signup attempt.
        String userNameEmail = userNameEmailTextEdit.getText().toString();
        String userPassword = userPasswordTextEdit.getText().toString();
        String userDisplayName = userDisplayNameTextEdit.getText().toString();
        String userBirthDate = userBirthDateTextEdit.getText().toString();
        int selectedId = userGenderRadioGroup.getCheckedRadioButtonId();
        // With nothing checked, getCheckedRadioButtonId returns -1 and findViewById(-1) returns
        // null, which selects the else branch.
        userGenderRadioButton = findViewById(selectedId);
        String userGender = "";

        if (userGenderRadioButton != null) {
            // a gender has been checked, so take its text
            userGenderMaleRadioBtn.setError(null);
            userGender = userGenderRadioButton.getText().toString();
        } else {
            // The error icon goes on the male button, since a RadioGroup has no setError, while
            // focus goes to the group.
            userGenderMaleRadioBtn.setError(getString(R.string.error_field_required));
            focusView = userGenderRadioGroup;
            cancel = true;
        }


        // The validity rules live in Utilities; only their boolean results are used here.
        if (!utilities.isPasswordValid(userPassword)) {
            userPasswordTextEdit.setError(getString(R.string.error_invalid_password));
            focusView = userPasswordTextEdit;
            cancel = true;
        }

        // Check for a valid email address.
        if (!utilities.isEmailValid(userNameEmail)) {
            userNameEmailTextEdit.setError(getString(R.string.error_invalid_email));
            focusView = userNameEmailTextEdit;
            cancel = true;
        }

        // Check for a valid birth date.
        if (!utilities.isBirthDateValid(userBirthDate)) {
            userBirthDateTextEdit.setError(getString(R.string.error_invalid_birth_date));
            focusView = userBirthDateTextEdit;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt to sign up and focus the last form field with
            // an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user signup attempt.
            if (connectivity.checkForInternetConnection(getApplicationContext())) {
                String apiUrl = getResources().getString(R.string.signup_by_email_url);
                new UserSignupTask(thisActivity, userNameEmail, userPassword, userDisplayName, userBirthDate, userGender).execute(apiUrl);
            }
        }
    }


    public void onBack(View view) {
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    /**
     * One instance serves one request. Each of the three constructors fills params with its own
     * action and fields and adds requestFrom=android.
     */
    public static class UserSignupTask extends AsyncTask<String, String, String> {

        HashMap<String, String> params = new HashMap<>();
        /**
         * Selects the handler in onPostExecute, so each value must match the strings compared
         * there.
         */
        String loginSignUpType = "";
        JSONObject postResponseObj;
        JSONParser jsonParser;
        private WeakReference<SignupActivity> activityReference;

        public UserSignupTask(SignupActivity context, String accessToken) {
            this.loginSignUpType = "facebook";
            params.put("requestFrom", "android");
            params.put("action", "loginOrsignUpWithFB");
            params.put("accessToken", accessToken);
            activityReference = new WeakReference<>(context);
        }

        public UserSignupTask(SignupActivity context, String userNameEmail, String userPassword, String userDisplayName, String userBirthDate, String userGender) {
            this.loginSignUpType = "emailSignup";
            params.put("requestFrom", "android");
            params.put("action", "signUp");
            params.put("userNameEmail", userNameEmail);
            params.put("userPassword", userPassword);
            params.put("userProfileName", userDisplayName);
            params.put("userDateOfBirth", userBirthDate);
            params.put("userGender", userGender);
            activityReference = new WeakReference<>(context);

        }

        public UserSignupTask(SignupActivity context, String accessToken, boolean isGoogleSignup) {
            this.loginSignUpType = "google";
            params.put("requestFrom", "android");
            params.put("action", "loginOrsignUpWithGoogle");
            params.put("accessToken", accessToken);
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SignupActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            // The progress bar is shown before the request and hidden again in onPostExecute,
            // provided the activity still exists then.
            activity.loginInSignUpProgressIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used.
            String url = urls[0];
            jsonParser = new JSONParser();
            try {

                jsonParser.setParams(params);
                // If the request throws, postResponseObj stays null, and onPostExecute shows a
                // failure toast and keeps the user on the form.
                postResponseObj = jsonParser.makeHttpRequest(url, "POST");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            SignupActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            User objUser = new User();
            // This runs before the response is checked, so failed attempts call it too.
            objUser.setGetPremiumAlertExpiryDate();


            // A null response means the request threw or returned nothing; the type-specific
            // handlers below are then skipped.
            if (postResponseObj == null) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), "Sign up failed. Please Try again.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (loginSignUpType.equals("emailSignup")) {
                singUpUserViaEmail(postResponseObj, activity);
            } else if (loginSignUpType.equals("facebook")) {
                signUpUserViaFacebook(postResponseObj, activity);
            } else if (loginSignUpType.equals("google")) {
                signUpUserViaGoogle(postResponseObj, activity);
            }

            // Hidden after whichever handler ran. When a handler started a new activity with
            // CLEAR_TASK, this screen is finishing anyway.
            activity.loginInSignUpProgressIndicator.setVisibility(View.GONE);
            // This runs after every completed attempt, failures included, in addition to the run
            // started by the Facebook and Google login branches.
            new PremiumUserTask().execute();

        }

        /**
         * For email sign-up the server's "message" is a boolean, while the social handlers read it
         * as a string.
         */
        protected void singUpUserViaEmail(JSONObject postObj, SignupActivity activity) {

            SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            try {

                // If any key is missing or has the wrong type, the getter throws JSONException
                // before any preference is written; the catch only logs it, so the user stays on
                // the form with no toast.
                boolean message = postObj.getBoolean("message");
                String userId = postObj.getString("userId");
                String userProfileName = postObj.getString("userProfileNameCalled");

                // According to the toast, false means the email already has an account; nothing is
                // stored in that case.
                if (message) {
                    editor.putBoolean("isUserLoggedin", message);
                    editor.putString("userId", userId);
                    editor.putString("userProfileName", userProfileName);
                    editor.apply();
                    // KnowUserTask is started after apply(), so the new userId is already in the
                    // in-memory preferences.
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, FavCountriesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "This email already has an account with us. Please Login instead.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        protected void signUpUserViaFacebook(JSONObject postResult, SignupActivity activity) {

            SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            try {
                String postResultMessage = postResult.getString("message");
                String userId = postResult.getString("userId");
                String userProfileName = postResult.getString("userProfileNameCalled");
                // FBLOGIN also starts PremiumUserTask and goes to MainActivity; FBSIGNUP goes to
                // FavCountriesActivity; any other value only shows a toast.
                if (postResultMessage.equals("FBLOGIN")) {
                    // log the user in and go to the main view
                    editor.putBoolean("isUserLoggedin", true);
                    editor.putString("userId", userId);
                    editor.putString("userProfileName", userProfileName);
                    editor.apply();
                    new PremiumUserTask().execute();
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                } else if (postResultMessage.equals("FBSIGNUP")) {
                    editor.putBoolean("isUserLoggedin", true);
                    editor.putString("userId", userId);
                    editor.putString("userProfileName", userProfileName);
                    editor.apply();
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, FavCountriesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "Sign up with Facebook failed. Please Try again.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        protected void signUpUserViaGoogle(JSONObject postResult, SignupActivity activity) {

            SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            try {
                String postResultMessage = postResult.getString("message");
                String userId = postResult.getString("userId");
                String userProfileName = postResult.getString("userProfileNameCalled");
                // Mirrors the Facebook handler: GOOGLELOGIN goes to MainActivity with
                // PremiumUserTask, GOOGLESIGNUP goes to FavCountriesActivity, and anything else
                // shows a toast.
                if (postResultMessage.equals("GOOGLELOGIN")) {
                    // log the user in and go to the main view
                    editor.putBoolean("isUserLoggedin", true);
                    editor.putString("userId", userId);
                    editor.putString("userProfileName", userProfileName);
                    editor.apply();
                    new PremiumUserTask().execute();
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                } else if (postResultMessage.equals("GOOGLESIGNUP")) {
                    editor.putBoolean("isUserLoggedin", true);
                    editor.putString("userId", userId);
                    editor.putString("userProfileName", userProfileName);
                    editor.apply();
                    new KnowUserTask().execute();
                    Intent intent = new Intent(activity, FavCountriesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "Signup in with Google failed. Please Try again.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
