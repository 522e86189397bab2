/*
 * Removes one downloaded song from the device and reports the removal to the server. The
 * constructor builds the POST parameters from the song id and the stored user id. onPreExecute
 * shows a toast. doInBackground deletes the song's stored row and its audio and cover files, then
 * posts to a song-specific API URL from resources.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.DownloadsDAO;
import selromex.com.selromex.Database.DownloadsTable;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import androidx.room.Room;

import com.facebook.FacebookSdk;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class RemoveUserDownloadedSongTask extends AsyncTask<String,String,String> {

    private JSONParser jsonParser;
    Song song;
    HashMap<String, String> params = new HashMap<String, String>();
    private JSONObject postResponseObj;


    public   RemoveUserDownloadedSongTask(Song song){

        SharedPreferences sharedPref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        // When no userId is stored the value defaults to empty, and the request still goes out.
        String userId=sharedPref.getString("userId","");

        this.song=song;

        params.put("requestFrom", "android");
        params.put("action", "removeUserDownloadedSong");
        // The song id is sent under the key "song", not "songId".
        params.put("song", song.getId());
        params.put("userId", userId);

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toast myToast = Toast.makeText(FacebookSdk.getApplicationContext(),song.getTitle()+" removed from downloads",Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER,0,0);
        myToast.show();

    }

    @Override
    protected String doInBackground(String... args) {





        // Unlike the album and playlist tasks, this one posts to its own URL resource rather than
        // the shared base API URL.
        String url = FacebookSdk.getApplicationContext().getResources().getString(R.string.remove_user_downloaded_song_ApiUrl);

        //remove download from local storage
        removeSongFromLocalDownload();


        jsonParser = new JSONParser();

        try {
            // post the removal to the API

            jsonParser.setParams(params);

            // The response is kept but not read in onPostExecute; any exception is printed and the
            // task ends quietly.
            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String file_url) {

    }

    /**
     * The stored row is read before deleteDownloadBySongId, because it carries the paths used at
     * download time. The song object's own paths are deleted after the database is closed.
     * File.delete simply returns false for a file that is already gone.
     */
    private void removeSongFromLocalDownload() {
        //remove song from downloads
       SelromexAppDatabase selromexAppDatabase=Room.databaseBuilder(FacebookSdk.getApplicationContext(),
                SelromexAppDatabase.class,"db-selromex")
                .build();
        DownloadsDAO downloadsDAO=selromexAppDatabase.getDownloadsDAO();
        // The song page and Now Playing pass the song with the server's urls: the stored row names the files.
        for (DownloadsTable row : downloadsDAO.getDownloadBySongId(song.getId())) {
            new File(row.getUrl()).delete();
            new File(row.getCover()).delete();
        }
        downloadsDAO.deleteDownloadBySongId(song.getId());
        // A new database instance is built on each call, so it is closed here.
        selromexAppDatabase.close();

        File songToDeleteFileUrl=new File(song.getUrl());
        File songToDeleteCoverFileUrl=new File(song.getCover());
        //remove the song and downloaded cover from phone memory
        songToDeleteFileUrl.delete();
        songToDeleteCoverFileUrl.delete();

        //remove the song from the downloads
        Download songDownload=new Download();
        songDownload.removeSongFromDownload(song.getId());

    }



}
