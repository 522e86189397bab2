/*
 * Shows every country the API returns in a grid and lets the user mark favourites before moving on
 * to genre selection. onCreate builds the list URL and, when a connection is available, starts
 * CountriesTask. That task fetches the JSON off the main thread and fills the grid through a weak
 * reference to the activity. Each tap in onCountryPicked flips a view's tag state and keeps
 * selectedCountryCodes in step with what is shown. onSaveFavCountries sends the collected codes
 * with the stored user id, then opens the genre screen whether or not anything was picked or sent.
 */
package selromex.com.selromex;

import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Task.SaveFavCountriesTask;
import selromex.com.selromex.ViewAdapter.CountriesGridViewAdapter;
import selromex.com.selromex.helpers.Connectivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavCountriesActivity extends AppCompatActivity {

    Context context;
    GridView all_countries_gridView;

    String allCountriesUrl, save_fav_countries_url;

    /**
     * Codes in tap order; changed only by onCountryPicked and sent when saving.
     */
    ArrayList<String> selectedCountryCodes = new ArrayList<>();

    Connectivity connectivity = new Connectivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_countries);

        context = this;

        all_countries_gridView = findViewById(R.id.all_countries_grid_view);


        allCountriesUrl = getResources().getString(R.string.android_base_Api_Url)+ "?method=get&action=countries";
        save_fav_countries_url = getResources().getString(R.string.save_fav_countries_url);

        // With no connection no task runs and the grid is left empty.
        if (connectivity.checkForInternetConnection(context)) {
            CountriesTask countriesTask = new CountriesTask(this);
            countriesTask.execute(allCountriesUrl);
        }
    }


    public void onSaveFavCountries(View view) {

        // An empty selection skips the request, yet the user still moves on below.
        if (selectedCountryCodes.size() > 0) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId", "");

            if (connectivity.checkForInternetConnection(context)) {
                SaveFavCountriesTask saveFavCountriesTask = new SaveFavCountriesTask(userId, selectedCountryCodes);
                saveFavCountriesTask.execute(save_fav_countries_url);
            }

        }


        //go to next activity(fav genres)
        Intent intent = new Intent(getApplicationContext(), FavGenresActivity.class );
        // Clearing the task leaves the genre screen alone on the back stack, so Back cannot return
        // here. The save task keeps running and is not awaited.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    public void onCountryPicked(View view) {
        Country country = (Country)view.getTag();

        String countryState = view.getTag(R.id.select_state).toString();
        LinearLayout selectedLayout = view.findViewById(R.id.country_selected);

        // The select_state tag is each view's toggle, and "select" means unpicked. Tapping the
        // same country twice adds its code and then removes it, leaving the list as before.
        if (countryState.equals("select")) {
            view.setTag(R.id.select_state, "selected");
            selectedLayout.setVisibility(View.VISIBLE);
            selectedCountryCodes.add(country.getCode());
        } else {
            view.setTag(R.id.select_state, "select");
            selectedLayout.setVisibility(View.GONE);
            selectedCountryCodes.remove(country.getCode());
        }

        Log.d("countryState", selectedCountryCodes.toString());
        Log.d("countryState", new JSONArray(selectedCountryCodes).toString());
    }


    /**
     * Static with a weak activity reference, so a pending request does not keep the screen alive;
     * the result is applied only to a live activity that is not finishing.
     */
    public static class CountriesTask extends AsyncTask<String,String,String> {

        private WeakReference<FavCountriesActivity> activityReference;
        JSONParser jsonParser;
        JSONObject postResponseObj;

        public CountriesTask(FavCountriesActivity context){
            activityReference = new WeakReference<>(context);
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... arg) {
            String uri = arg[0];
            jsonParser = new JSONParser();
            try {
                // A failure leaves the field null; setCountries then throws on its first length()
                // call and only logs it.
                postResponseObj = jsonParser.makeHttpRequest(uri, "GET");
            }catch(Exception e){
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            FavCountriesActivity activity = activityReference.get();
            if (activity == null  || activity.isFinishing()) {
                return;
            }else {
                setCountries(postResponseObj,activity);
            }
        }

        public void setCountries(JSONObject postResponseObj, FavCountriesActivity activity) {

            ArrayList<Country> countries = new ArrayList<>();

            try {
                // Entries are read under keys "0" to length()-1, so two entries mean keys "0" and
                // "1". A missing key or field throws, and because the adapter is set after the
                // loop, no country is shown at all.
                for (int i = 0; i < postResponseObj.length(); i++) {

                    String countryName = postResponseObj.getJSONObject("" + i).getString("countryName");
                    String countryCode = postResponseObj.getJSONObject("" + i).getString("countryCode");
                    String countryThumbnail = postResponseObj.getJSONObject("" + i).getString("countryThumbnail");
                    String people = postResponseObj.getJSONObject(""+i).getString("people");
                    countries.add(new Country(countryName, countryCode, countryThumbnail, people));
                }

                //set adapter
                activity.all_countries_gridView.setAdapter(new CountriesGridViewAdapter(activity.context, countries));

            }catch (Exception e){
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }
    }
}
