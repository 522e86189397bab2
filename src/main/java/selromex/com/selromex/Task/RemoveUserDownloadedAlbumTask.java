/*
 * Removes one downloaded album from the device and reports the removal to the server. The
 * constructor builds the POST parameters from the album id and the stored user id. onPreExecute
 * shows a toast on the main thread. doInBackground then clears the local rows and files through
 * removeAlbumFromLocalDownload, and after that posts the parameters to the API URL held in
 * resources. The album and its song list are kept in fields because the background step still
 * needs them after construction.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.AlbumDownloadSongsDAO;
import selromex.com.selromex.Database.AlbumDownloadSongsTable;
import selromex.com.selromex.Database.AlbumDownloadsDAO;
import selromex.com.selromex.Model.Album;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class RemoveUserDownloadedAlbumTask extends AsyncTask<String,String,String> {

    private JSONParser jsonParser;
    Album album;
    /**
     * Songs as the caller passed them; their paths are deleted after the paths from the stored
     * rows, so a file named by either source is removed.
     */
    ArrayList<Song> albumSongs;
    HashMap<String, String> params = new HashMap<String, String>();
    private JSONObject postResponseObj;


    public   RemoveUserDownloadedAlbumTask(Album album, ArrayList<Song> albumSongs){

        SharedPreferences sharedPref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        // When no userId is stored the value defaults to empty, and the request is still built and
        // sent with it.
        String userId=sharedPref.getString("userId","");

        this.album=album;
        this.albumSongs=albumSongs;

        params.put("requestFrom", "android");
        params.put("action", "removeUserDownloadedAlbum");
        params.put("albumId", album.getId());
        params.put("userId", userId);

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The toast is shown before the background work starts, so it appears even if local
        // removal or the request later fails.
        Toast myToast = Toast.makeText(FacebookSdk.getApplicationContext(),album.getAlbumName()+" removed from downloads",Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER,0,0);
        myToast.show();

    }

    @Override
    protected String doInBackground(String... args) {





        String url = FacebookSdk.getApplicationContext().getResources().getString(R.string.ajax_base_Api_Url);

        //remove download from local storage
        removeAlbumFromLocalDownload();


        // Local removal above runs outside the try, so an exception there ends the task before
        // this request is sent.
        jsonParser = new JSONParser();

        try {
            // post the removal to the API

            jsonParser.setParams(params);

            // The response is stored in a field, but onPostExecute does nothing with it; a failed
            // request is only printed by the catch.
            postResponseObj = jsonParser.makeHttpRequest(url, "POST");

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String file_url) {

    }

    /**
     * Order matters here. The stored song rows are read before they are deleted, because they are
     * the only local record of where the files were written. Then the song rows and the album row
     * are removed, the database is closed, and only after that are the caller's song paths
     * deleted.
     */
    private void removeAlbumFromLocalDownload() {
        //remove downloads from album downloads
       SelromexAppDatabase selromexAppDatabase=Room.databaseBuilder(FacebookSdk.getApplicationContext(),
                SelromexAppDatabase.class,"db-selromex")
                .build();
        AlbumDownloadsDAO albumDownloadsDAO=selromexAppDatabase.getAlbumDownloadsDAO();
        AlbumDownloadSongsDAO albumDownloadSongsDAO=selromexAppDatabase.getAlbumDownloadSongsDAO();
        // Removed in the session that downloaded it, the page passes the server's songs: the stored rows name the files.
        for (AlbumDownloadSongsTable row : albumDownloadSongsDAO.getSongsByAlbumId(album.getId())) {
            // File.delete returns false rather than throwing when a file is already gone, so
            // deleting the same path again below does no harm.
            new File(row.getUrl()).delete();
            new File(row.getCover()).delete();
        }
        //delete album songs from album download songs table
        albumDownloadSongsDAO.deleteSongsByAlbumId(album.getId());
        //delete album from album download table
        albumDownloadsDAO.deleteDownloadByAlbumId(album.getId());
        // Each call builds a new database instance, so it is closed here once the table work is
        // done.
        selromexAppDatabase.close();


        //remove all album songs and downloaded covers from phone memory
        for(int i=0; i<albumSongs.size(); i++) {
           File songToDeleteFileUrl= new File(albumSongs.get(i).getUrl());
           File songToDeleteCoverFileUrl = new File(albumSongs.get(i).getCover());
            songToDeleteFileUrl.delete();
            songToDeleteCoverFileUrl.delete();

        }
        //remove the album from the downloads
        Download albumDownloadsDownload=new Download();
        albumDownloadsDownload.removeAlbumFromDownload(album.getId());

    }



}
