/*
 * Shows a dialog with genre and country spinners that it fills from a server response, and reports
 * the chosen codes to the host activity. onCreateDialog inflates the spinners and starts
 * GenresCountriesTask when a connection is found. The task downloads the JSON in the background
 * and then fills each spinner with "All" followed by the names. It also moves each spinner back to
 * the index stored through setLastSelectedGenreAndCountry. The spinner listeners track the index
 * and code chosen, and Ok commits them and passes them, with dialogParent, to
 * NoticeDialogListener.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Country;
import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;
import selromex.com.selromex.helpers.Connectivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FilterDialogFragment extends DialogFragment {

    /**
     * Position i in each list matches spinner position i + 1, because position 0 of the spinner is
     * the added "All" entry.
     */
    ArrayList<Genre> genresArrayList;
    ArrayList<Country> countriesArrayList;

    List<String> genresStringArray;
    List<String> countriesStringArray;

    /**
     * These stay "all" when the "All" entry is chosen or when no spinner ever reports a selection.
     */
    String genreCode = "all";
    String countryCode = "all";

    Spinner genres_selection_spinner;
    Spinner countries_selection_spinner;

    Song song;
    /**
     * The current indexes restore the spinner positions when the lists load, and Ok overwrites
     * them. The selected indexes follow every spinner change.
     */
    int currentGenreIndex = 0;
    int currentCountryIndex = 0;
    int selectedGenreIndex = 0;
    int selectedCountryIndex = 0;
    /**
     * Passed back unchanged so the host can tell which caller opened the dialog.
     */
    String dialogParent = "";
    Connectivity conn = new Connectivity();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleDialogView = inflater.inflate(R.layout.dialog_filter_layout, null);
        genres_selection_spinner = titleDialogView.findViewById(R.id.genres_selection);
        countries_selection_spinner = titleDialogView.findViewById(R.id.countries_selection);

        String getGenresAndCountriesUrl = getResources().getString(R.string.android_base_Api_Url) + "?method=get&action=genresAndCountries";

        // With no connection the spinners stay empty. Ok then reports "all", "all" and indexes 0,
        // 0, because the selected indexes still hold their defaults.
        if (conn.checkForInternetConnection(getActivity())) {

            new GenresCountriesTask(this).execute(getGenresAndCountriesUrl);

        }


        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(titleDialogView)
                // Add action buttons
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only Ok copies the pending choice, so Cancel leaves the committed
                        // indexes as they were.
                        currentGenreIndex = selectedGenreIndex;
                        currentCountryIndex = selectedCountryIndex;

                        // The host activity must implement NoticeDialogListener, because this cast
                        // is not checked.
                        NoticeDialogListener activity = (NoticeDialogListener) getActivity();

                        activity.onDialogPositiveClick(dialogParent, genreCode, countryCode, currentGenreIndex, currentCountryIndex);
                    }
                });

        genres_selection_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                selectedGenreIndex = pos;

                String selectedGenreText = (String) parent.getItemAtPosition(pos);

                genreCode = "all";

                if (!selectedGenreText.equals("All")) {
                    // The pos - 1 skips the "All" entry. For example, pos 3 gives
                    // genresArrayList.get(2), which was built from the JSON key "2".
                    Genre genre = genresArrayList.get(pos - 1);
                    genreCode = genre.getCode();

                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        countries_selection_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                selectedCountryIndex = pos;

                String selectedCountryText = (String) parent.getItemAtPosition(pos);

                countryCode = "all";
                if (!selectedCountryText.equals("All")) {

                    // Uses the same pos - 1 offset as the genre spinner, because "All" also sits
                    // at position 0 here.
                    Country country = countriesArrayList.get(pos - 1);
                    countryCode = country.getCode();
                }


            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Call this before the server response arrives, because setGenres and setCountries read these
     * indexes to restore the spinner positions.
     */
    public void setLastSelectedGenreAndCountry(String dialogParent, int currentGenreIndex, int currentCountryIndex) {
        this.currentGenreIndex = currentGenreIndex;
        this.currentCountryIndex = currentCountryIndex;
        this.dialogParent = dialogParent;
    }

    public interface NoticeDialogListener {
        /**
         * Receives the dialogParent tag, both codes and the committed spinner indexes.
         */
        public void onDialogPositiveClick(String dialog, String genreCode, String countryCode, int currentGenreIndex, int currentCountryIndex);

        public void onDialogNegativeClick(DialogFragment dialog);

    }

    /**
     * Fetches the genre and country objects off the main thread and fills the fragment's spinners
     * in onPostExecute. A weak reference is held, so a fragment that is gone is skipped.
     */
    public static class GenresCountriesTask extends AsyncTask<String, String, String> {

        private WeakReference<FilterDialogFragment> fragmentReference;
        JSONParser jsonParser;

        JSONObject genresObj;
        JSONObject countriesObj;

        // only retain a weak reference to the fragment
        public GenresCountriesTask(FilterDialogFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(final String... strings) {

            // perform the user query in the background
            String url = strings[0];
            jsonParser = new JSONParser();
            JSONObject genresAndCountries = null;
            try {

                // If the request or either key fails, the exception is printed and the failed
                // object and any object after it stay null.
                genresAndCountries = jsonParser.makeHttpRequest(url, "GET");

                genresObj = genresAndCountries.getJSONObject("genres");

                countriesObj = genresAndCountries.getJSONObject("countries");

            } catch (Exception je) {
                je.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            FilterDialogFragment fragment = fragmentReference.get();
            // get a reference to the fragment if it is still there
            if (fragment == null || fragment.isRemoving()) return;

            // A null object makes length() throw inside the try of that setter, which is caught.
            // The spinner then keeps no adapter, but the lists hold only "All".
            setGenres(genresObj, fragment);
            setCountries(countriesObj, fragment);
        }

        public void setGenres(JSONObject genres, FilterDialogFragment genresAndCountriesFragment) {

            genresAndCountriesFragment.genresArrayList = new ArrayList<Genre>();
            genresAndCountriesFragment.genresStringArray = new ArrayList<String>();

            genresAndCountriesFragment.genresStringArray.add("All");

            try {

                // The objects are keyed by the strings "0", "1" and so on, not by array position.
                // A length of 3 reads the keys "0", "1" and "2", and a missing key throws, which
                // stops the loop before the adapter is set.
                for (int i = 0; i < genres.length(); i++) {

                    String genreName = genres.getJSONObject(i + "").getString("genreName");
                    String genreCode = genres.getJSONObject(i + "").getString("genreCode");
                    String genreThumbnail = genres.getJSONObject(i + "").getString("genreThumbnail");

                    genresAndCountriesFragment.genresStringArray.add(genreName);

                    Genre eachGenre = new Genre(genreName, genreCode, genreThumbnail);

                    genresAndCountriesFragment.genresArrayList.add(eachGenre);

                }

                // The adapter is built only after the loop succeeds, so a partly failed response
                // leaves the spinner unchanged.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(genresAndCountriesFragment.getActivity(), android.R.layout.simple_spinner_item, genresAndCountriesFragment.genresStringArray);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                genresAndCountriesFragment.genres_selection_spinner.setAdapter(dataAdapter);

                // Restores the genre index that setLastSelectedGenreAndCountry stored before the
                // load.
                genresAndCountriesFragment.genres_selection_spinner.setSelection(genresAndCountriesFragment.currentGenreIndex);

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", "" + e);
            }

        }

        public void setCountries(JSONObject countries, FilterDialogFragment genresAndCountriesFragment) {

            genresAndCountriesFragment.countriesArrayList = new ArrayList<Country>();
            genresAndCountriesFragment.countriesStringArray = new ArrayList<String>();

            genresAndCountriesFragment.countriesStringArray.add("All");

            try {

                for (int i = 0; i < countries.length(); i++) {

                    String countryName = countries.getJSONObject(i + "").getString("countryName");
                    String countryCode = countries.getJSONObject(i + "").getString("countryCode");
                    String countryThumbnail = countries.getJSONObject(i + "").getString("countryThumbnail");
                    // Country entries carry an extra "people" field that genres do not have.
                    String countryPeople = countries.getJSONObject(i + "").getString("people");

                    genresAndCountriesFragment.countriesStringArray.add(countryName);

                    Country eachCountry = new Country(countryName, countryCode, countryThumbnail, countryPeople);

                    genresAndCountriesFragment.countriesArrayList.add(eachCountry);

                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(genresAndCountriesFragment.getActivity(), android.R.layout.simple_spinner_item, genresAndCountriesFragment.countriesStringArray);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                genresAndCountriesFragment.countries_selection_spinner.setAdapter(dataAdapter);

                // Restores the country index that setLastSelectedGenreAndCountry stored before the
                // load.
                genresAndCountriesFragment.countries_selection_spinner.setSelection(genresAndCountriesFragment.currentCountryIndex);

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", "" + e);
            }

        }
    }
}
