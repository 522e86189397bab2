/*
 * Loads every country from the API and shows them in a two-column grid. Each onCreateView creates
 * a fresh list and adapter and, when online, starts CountriesTask. The task holds the fragment
 * only weakly and fetches the whole response off the main thread. Back on the main thread, it
 * turns the entries keyed "0", "1" and so on into Country objects, appends them to the list the
 * adapter reads and hides the progress bar. Offline, no task starts and the progress bar stays
 * visible.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.AllCountriesRecyclerViewAdapter;
import selromex.com.selromex.helpers.Connectivity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class CountriesFragment extends Fragment {
    RecyclerView all_countries_recycler_view;
    AllCountriesRecyclerViewAdapter allCountriesRecyclerViewAdapter;
    RelativeLayout page_loading_progress_bar;
    ArrayList<Country> countries;
    Map<String, GridView> gridViewMap;
    String allCountriesUrl = "";
    int pageNumber = 1;
    Connectivity connectivity = new Connectivity();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new list per view creation, so recreating the view refetches into an empty list rather
        // than duplicating entries.
        countries = new ArrayList<>();
        // No page parameter is sent, so all countries come back in one response.
        allCountriesUrl = getResources().getString(R.string.android_base_Api_Url)+"?method=get&action=countries";

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_countries, container, false);
        page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
        all_countries_recycler_view = view.findViewById(R.id.all_countries_recycler_view);

        GridLayoutManager manager = new GridLayoutManager(getContext(),2);
        all_countries_recycler_view.setLayoutManager(manager);
        all_countries_recycler_view.setHasFixedSize(true);

        allCountriesRecyclerViewAdapter = new AllCountriesRecyclerViewAdapter(countries,R.layout.all_countries_recycler_grid_item_layout);
        all_countries_recycler_view.setAdapter(allCountriesRecyclerViewAdapter);
        // No retry happens here when offline; only a new onCreateView tries again.
        if(connectivity.checkForInternetConnection(getContext())) {
            //load countries
            new CountriesTask(this).execute(allCountriesUrl);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* Get Countries From The Server */
    public static class CountriesTask extends AsyncTask<String, String, String> {
        JSONParser jsonParser;
        JSONObject postResponseObj;
        private WeakReference<CountriesFragment> fragmentReference;

        public CountriesTask(CountriesFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String apiUrl = args[0];
            // Instantiate Our JSON parser class
            jsonParser = new JSONParser();
            try {
                // The whole response is used as the country map, so its top-level keys must be the
                // indexes. On failure the field stays null and setCountries throws inside its own
                // try, which hides the progress bar and shows a toast.
                postResponseObj = jsonParser.makeHttpRequest(apiUrl, "GET");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always null; the data is passed through the postResponseObj field.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            CountriesFragment fragment = fragmentReference.get();
            // If the fragment has been collected or is being removed, the response is dropped.
            if (fragment == null || fragment.isRemoving()) return;
            setCountries(postResponseObj,fragment);

        }

        /*Get Countries From The Given  Json Object*/
        public void setCountries(JSONObject countriesJson, CountriesFragment countriesFragment){
            try {
                // length() counts every top-level key. With keys "0", "1" and "status", length is
                // 3, and index "2" is missing, so the third lookup throws after two countries have
                // been added.
                for(int i=0;i<countriesJson.length();i++) {
                    String countryName = countriesJson.getJSONObject(""+i).getString("countryName");
                    String countryCode = countriesJson.getJSONObject(""+i).getString("countryCode");
                    String countryThumbnail = countriesJson.getJSONObject(""+i).getString("countryThumbnail");
                    String people = countriesJson.getJSONObject(""+i).getString("people");

                    Country country = new Country(countryName,countryCode,countryThumbnail,people);

                    countriesFragment.countries.add(country);
                }

                // After a failure part-way, the catch shows the countries parsed so far and tells
                // the user the page failed.
                countriesFragment.allCountriesRecyclerViewAdapter.notifyDataSetChanged();
                countriesFragment.page_loading_progress_bar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error",""+e);
                countriesFragment.allCountriesRecyclerViewAdapter.notifyDataSetChanged();
                countriesFragment.page_loading_progress_bar.setVisibility(View.GONE);
                // The toast borrows the progress bar's context because this fragment keeps no
                // context field of its own.
                Toast.makeText(countriesFragment.page_loading_progress_bar.getContext(), "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
