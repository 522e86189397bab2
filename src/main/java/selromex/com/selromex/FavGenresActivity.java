/*
 * Lets the user pick favourite genres from a grid loaded from the API, then moves on to the main
 * screen. onCreate builds the genre URL and starts GenresTask, which fetches the JSON in the
 * background and sets the grid adapter through a weak reference to the activity. onGenrePicked
 * flips each tapped view's select_state tag and adds or removes that genre's code in
 * selectedGenreCodes. onSaveFavGenres posts the codes with the stored user id when there are any
 * and a connection exists, and navigates either way.
 */
package selromex.com.selromex;

import selromex.com.selromex.Model.Genre;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Task.SaveFavGenresTask;
import selromex.com.selromex.ViewAdapter.GenresGridViewAdapter;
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

import org.json.JSONObject;

public class FavGenresActivity extends AppCompatActivity {

    Context context;
    GridView all_genres_gridView;

    String allGenresUrl, save_fav_genres_url;

    /**
     * Mirrors the picked views: a code is added on selection and removed on deselection, in tap
     * order.
     */
    ArrayList<String> selectedGenreCodes = new ArrayList<>();

    Connectivity connectivity = new Connectivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_genres);

        context = this;

        all_genres_gridView = findViewById(R.id.all_genres_grid_view);


        allGenresUrl = getResources().getString(R.string.android_base_Api_Url)+ "?method=get&action=genres";
        save_fav_genres_url = getResources().getString(R.string.save_fav_genres_url);

        // The list request starts without a connectivity check; a failed request leaves the grid
        // with no adapter.
        GenresTask genresTask = new GenresTask(this);
        genresTask.execute(allGenresUrl);
    }


    public void onSaveFavGenres(View view) {


        // With no genres picked the save is skipped, but the user still moves on.
        if (selectedGenreCodes.size() > 0) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId", "");
            if (connectivity.checkForInternetConnection(context)) new SaveFavGenresTask(userId, selectedGenreCodes).execute(save_fav_genres_url);
        }


        //go to next activity
        Intent intent = new Intent(getApplicationContext(), MainActivity.class );
        // Clearing the task makes MainActivity the only screen on the back stack, so Back cannot
        // return to this picker. The save task is not awaited.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    public void onGenrePicked(View view) {
        Genre genre = (Genre)view.getTag();

        String genreState = view.getTag(R.id.select_state).toString();
        LinearLayout selectedLayout = view.findViewById(R.id.genre_selected);

        // A view tagged "select" is currently unpicked. The tap marks it "selected", shows its
        // overlay and records the code, and a second tap undoes all three.
        if (genreState.equals("select")) {
            view.setTag(R.id.select_state, "selected");
            selectedLayout.setVisibility(View.VISIBLE);
            selectedGenreCodes.add(genre.getCode());
        } else {
            view.setTag(R.id.select_state, "select");
            selectedLayout.setVisibility(View.GONE);
            selectedGenreCodes.remove(genre.getCode());
        }
    }


    /**
     * Static with only a weak activity reference, so the activity can be collected while the
     * request runs; results for a gone or finishing activity are discarded.
     */
    public static class GenresTask extends AsyncTask<String,String,String> {

        private WeakReference<FavGenresActivity> activityReference;
        JSONParser jsonParser;
        JSONObject postResponseObj;

        public GenresTask(FavGenresActivity context){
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
                postResponseObj = jsonParser.makeHttpRequest(uri, "GET");
            }catch(Exception e){
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            FavGenresActivity activity = activityReference.get();
            if (activity == null  || activity.isFinishing()) {
                return;
            }else {
                setGenres(postResponseObj,activity);
            }
        }

        public void setGenres(JSONObject postResponseObj, FavGenresActivity activity) {

            ArrayList<Genre> genres = new ArrayList<>();

            try {
                // Reads entries under keys "0" through length()-1, so length 3 gives "0", "1",
                // "2". If the response is null or any entry is missing, the exception is logged
                // and no adapter is set, since that happens after the loop.
                for (int i = 0; i < postResponseObj.length(); i++) {

                    String genreName = postResponseObj.getJSONObject("" + i).getString("genreName");
                    String genreCode = postResponseObj.getJSONObject("" + i).getString("genreCode");
                    String genreThumbnail = postResponseObj.getJSONObject("" + i).getString("genreThumbnail");
                    genres.add(new Genre(genreName, genreCode, genreThumbnail));
                }

                //set adapter
                activity.all_genres_gridView.setAdapter(new GenresGridViewAdapter(activity.context, genres));

            }catch (Exception e){
                e.printStackTrace();
                Log.d("error", ""+e);
            }
        }
    }
}
