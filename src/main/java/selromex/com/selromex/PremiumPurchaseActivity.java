/*
 * Shows a purchase page in a WebView and grants premium status when that page reports success.
 * onCreate sets up the WebView and starts GenerateUserTokenTask, which posts the user's id and
 * unique id to the API on a background thread and then calls loadPage on the UI thread.
 * MyWebViewClient hides the WebView while a page loads and reads the page after each load. If the
 * page contains "success" it sets isPremium, runs PremiumUserTask and shows the streaming button.
 * Back and close then reopen MainActivity in a fresh task.
 */
package selromex.com.selromex;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.Task.PremiumUserTask;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class PremiumPurchaseActivity extends AppCompatActivity {
    WebView webView;
    FrameLayout webViewProgressBar;
    Button startStreamingBtn;
    /**
     * Set only from the page-finished script callback. Read by onBackPressed and onClose to decide
     * whether to relaunch MainActivity.
     */
    Boolean isPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium_purchase);
        webViewProgressBar = findViewById(R.id.webViewProgressBar);
        webView = findViewById(R.id.premium_purchase_web_view);
        this.startStreamingBtn = findViewById(R.id.startStreamingBtn);

        // Must be set before loadPage runs, so that navigation stays in this WebView and the load
        // callbacks fire.
        webView.setWebViewClient(new MyWebViewClient());

        // enable javascript
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The page is not loaded here. onPostExecute calls loadPage, so the token update is
        // attempted before the URL carrying that token is opened.
        new GenerateUserTokenTask(this).execute();
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first. If premium, NEW_TASK|CLEAR_TASK then replaces the whole
        // back stack with MainActivity.
        super.onBackPressed();
        if(isPremium){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    public void loadPage(){
        User userSession = new User();
        // Carries the same getUserId and getUniqueId values that doInBackground posted as userId
        // and tokenId.
        final String URL = "https://www.shop.example/purchase.php?device=android_app&userId="+userSession.getUserId() +"&token="+ userSession.getUniqueId();

        webView.loadUrl(URL);
    }

    public static class GenerateUserTokenTask extends AsyncTask<String, String, String> {
        String loginSignUpType = "";
        JSONObject postResponseObj;
        HashMap<String, String> params = new HashMap<String, String>();
        JSONParser jsonParser;
        /**
         * A weak reference so that a pending task does not keep a finished activity in memory.
         */
        private WeakReference<PremiumPurchaseActivity> activityReference;

        // only retain a weak reference to the activity
        public GenerateUserTokenTask(PremiumPurchaseActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Update the user's API login token
         * */
        protected String doInBackground(String... args) {
            PremiumPurchaseActivity activity = activityReference.get();
            // The empty string is ignored. onPostExecute repeats the same check and returns before
            // touching the activity.
            if (activity == null || activity.isFinishing()) return "";

            User userSession = new User();

            final String userId = userSession.getUserId();
            final String uniqueId = userSession.getUniqueId();

            // Building Parameters
            params.put("requestFrom", "android");
            params.put("action", "updateUserApiLoginToken");
            params.put("userId", userId);
            params.put("tokenId", uniqueId);

            String registerApiUrl = activity.getResources().getString(R.string.web_ajax_api_url);

            jsonParser = new JSONParser();
            try {
                jsonParser.setParams(params);
                //Posting user data to script
                postResponseObj = jsonParser.makeHttpRequest(registerApiUrl, "POST");
            } catch (Exception e) {e.printStackTrace();}
            // onPostExecute ignores this value, and a caught request failure still leads to
            // loadPage.
            return null;
        }

        protected void onPostExecute(String filePath) {
            PremiumPurchaseActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            // Runs on the UI thread, where calling loadUrl on the WebView is allowed.
            activity.loadPage();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override   // Runs when the page has finished loading
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);

            // Evaluation is asynchronous. The script returns the first afr element's inner HTML
            // wrapped in html tags, and the callback only tests whether it contains "success".
            webView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('afr')[0].innerHTML+'</html>'); })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String html) {

                    // If purchase is successful
                    if(html.contains("success")){
                        // A flag for premium user
                        isPremium = true;

                        // Update premium status
                        new PremiumUserTask().execute();
                        // show the start streaming button
                        startStreamingBtn.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Runs right after the script is queued, before onReceiveValue, so the WebView is
            // shown regardless of the purchase result.
            setProgressBarVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hides the WebView while the new page loads.
            setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Also ends the loading state, so the WebView becomes visible again after a failed
            // load.
            Toast.makeText(getApplicationContext(), "Cannot load page", Toast.LENGTH_SHORT).show();
            setProgressBarVisibility(View.GONE);
        }
    }

    private void setProgressBarVisibility(int visibility){
        // If Loader Animation is found
        if(this.webViewProgressBar != null){
            if(visibility == View.GONE){
                this.webView.setVisibility(View.VISIBLE);
                this.webViewProgressBar.setVisibility(View.GONE);
            }else{
                this.webView.setVisibility(View.GONE);
                this.webViewProgressBar.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Clears the task so that back from MainActivity cannot return to the purchase page.
     */
    public void onStartStreaming(View view){

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    public void onClose(View view){
        // If User clicked the premium button after successful purchase
        // don't go back to the page but rather relaunch MainActivity
        if(isPremium){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else{
            // Calls the superclass handler directly, skipping this class's premium relaunch in
            // onBackPressed.
            super.onBackPressed();
        }
    }
}
