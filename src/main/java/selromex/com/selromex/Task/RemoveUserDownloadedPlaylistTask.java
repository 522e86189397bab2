/*
 * Removes one downloaded playlist from the device and reports the removal to the server. The
 * constructor turns the playlist id and the user id from shared preferences into POST parameters.
 * onPreExecute shows a toast. The background step first deletes the stored song rows, the playlist
 * row and the audio and cover files, and only then posts to the API URL from resources. The
 * playlist and its songs stay in fields so that the background step can read them after
 * construction.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.PlaylistDownloadSongsDAO;
import selromex.com.selromex.Database.PlaylistDownloadSongsTable;
import selromex.com.selromex.Database.PlaylistDownloadsDAO;
import selromex.com.selromex.Model.Download;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Playlist;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class RemoveUserDownloadedPlaylistTask extends AsyncTask<String,String,String> {

    private JSONParser jsonParser;
    Playlist playlist;
    /**
     * Songs supplied by the caller; their url and cover paths are deleted in addition to the paths
     * held in the stored rows.
     */
    ArrayList<Song> playlistSongs;
    HashMap<String, String> params = new HashMap<String, String>();
    private JSONObject postResponseObj;


    public   RemoveUserDownloadedPlaylistTask(Playlist playlist, ArrayList<Song> playlistSongs){

        SharedPreferences sharedPref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        // A missing userId defaults to empty, and the POST is still sent with it.
        String userId=sharedPref.getString("userId","");

        this.playlist=playlist;
        this.playlistSongs=playlistSongs;

        params.put("requestFrom", "android");
        params.put("action", "removeUserDownloadedPlaylist");
        params.put("playlistId", playlist.getId());
        params.put("userId", userId);

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The toast appears before any removal has run, even if the later steps fail.
        Toast myToast = Toast.makeText(FacebookSdk.getApplicationContext(),playlist.getTitle()+" removed from downloads",Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER,0,0);
        myToast.show();

    }

    @Override
    protected String doInBackground(String... args) {





        String url = FacebookSdk.getApplicationContext().getResources().getString(R.string.ajax_base_Api_Url);

        //remove download from local storage
        removePlaylistFromLocalDownload();


        // removePlaylistFromLocalDownload runs outside the try, so if it throws, this request is
        // never made.
        jsonParser = new JSONParser();

        try {
            // post the removal to the API

            jsonParser.setParams(params);

            // The result lands in a field that onPostExecute ignores; an exception is only printed
            // below.
            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String file_url) {

    }

    /**
     * The stored rows must be queried before deletePlaylistByPlaylistId and
     * deleteSongsByPlaylistId run, because they hold the file paths written on download. Once the
     * tables are cleared and the database is closed, the paths from the passed song list are
     * deleted as well.
     */
    private void removePlaylistFromLocalDownload() {
        //remove downloads from playlist downloads
        SelromexAppDatabase selromexAppDatabase=Room.databaseBuilder(FacebookSdk.getApplicationContext(),
                SelromexAppDatabase.class,"db-selromex")
                .build();
        PlaylistDownloadsDAO playlistDownloadsDAO=selromexAppDatabase.getPlaylistDownloadsDAO();
        PlaylistDownloadSongsDAO playlistDownloadSongsDAO=selromexAppDatabase.getPlaylistDownloadSongsDAO();
        // Removed in the session that downloaded it, the page passes the server's songs: the stored rows name the files.
        for (PlaylistDownloadSongsTable row : playlistDownloadSongsDAO.getSongsByPlaylistId(playlist.getId())) {
            // A missing file makes File.delete return false without throwing, so a path that is
            // deleted twice is harmless.
            new File(row.getUrl()).delete();
            new File(row.getCover()).delete();
        }
        //delete playlist songs from playlist download songs table
        playlistDownloadSongsDAO.deleteSongsByPlaylistId(playlist.getId());
        //delete playlist from playlist download table
        playlistDownloadsDAO.deletePlaylistByPlaylistId(playlist.getId());
        // The database is built anew on every call and closed here after the row deletions.
        selromexAppDatabase.close();


        //remove all playlist songs and downloaded covers from phone memory
        for(int i=0; i<playlistSongs.size(); i++) {
           File songToDeleteFileUrl= new File(playlistSongs.get(i).getUrl());
           File songToDeleteCoverFileUrl = new File(playlistSongs.get(i).getCover());
            songToDeleteFileUrl.delete();
            songToDeleteCoverFileUrl.delete();

        }
        //remove the playlist from the downloads
        Download playlistDownloadsDownload=new Download();
        playlistDownloadsDownload.removePlaylistFromDownload(playlist.getId());

    }



}
