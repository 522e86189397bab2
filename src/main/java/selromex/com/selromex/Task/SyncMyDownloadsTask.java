/*
 * Fetches the user's downloaded songs from the API URL given as the first execute argument and
 * starts a fresh download for each one. doInBackground reads the "user_downloaded_songs" object,
 * and processDownloadedSongs turns each entry into a Song and launches a separate DownloadSongTask
 * for it.
 */
package selromex.com.selromex.Task;

import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.helpers.Utilities;

import android.os.AsyncTask;

import com.facebook.FacebookSdk;

import java.util.ArrayList;

import org.json.JSONObject;

public class SyncMyDownloadsTask extends AsyncTask<String,String,String> {

    JSONParser jsonParser;
    JSONObject user_downloaded_songsJSonObj;


    public SyncMyDownloadsTask(){


    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

            }

    @Override
    protected String doInBackground(String... fregs) {
        // Calling execute with no arguments throws here, outside the try.
        String url=fregs[0];

        jsonParser = new JSONParser();

        try {
            // fetch the user's downloaded songs from the API


            user_downloaded_songsJSonObj = (jsonParser.makeHttpRequest(url, "GET")).getJSONObject("user_downloaded_songs");

            // A null response or a missing "user_downloaded_songs" key throws on the line above;
            // the exception is caught below and no song is processed.
            processDownloadedSongs(user_downloaded_songsJSonObj);

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String file_url) {

    }

    public void processDownloadedSongs(JSONObject downloads){
        Utilities utilities=new Utilities();

        ArrayList<Song> DownloadedSongs=new ArrayList<Song>();

            // Entries are keyed "0", "1", and so on rather than held in an array. An index that
            // throws (a missing key, a missing field, no artists) is skipped and the loop goes on
            // up to downloads.length().
            for (int i = 0; i < downloads.length(); i++) {
            try {


                String songId = downloads.getJSONObject("" + i).getString("songId");

                String songName = downloads.getJSONObject("" + i).getString("songName");

                String songCover = downloads.getJSONObject("" + i).getString("songCover");

                String songAvailability = downloads.getJSONObject("" + i).getString("songAvailability");


                String songAudioFileUrl = downloads.getJSONObject("" + i).getString("songAudioFileUrl");

                JSONObject songArtistsObj = downloads.getJSONObject("" + i).getJSONObject("artists");


                String songArtists = "";
                // Several artists are joined with " ft " after the first and ", " between the
                // rest. For artists A, B and C the text becomes "A ft ", then "A ft B, ", then "A
                // ft B, C"; for A and B it becomes "A ft B".
                if (songArtistsObj.length() > 1) {
                    for (int ii = 0; ii < songArtistsObj.length(); ii++) {
                        songArtists += songArtistsObj.getJSONObject("" + ii).getString("artistName");

                        if (ii == 0) {
                            songArtists += " ft ";
                        }

                        if (ii >= 1 && ii != (songArtistsObj.length() - 1)) {
                            songArtists += ", ";
                        }

                    }

                } else {
                    // A single artist is used as is. An empty artists object throws here and skips
                    // the song.
                    songArtists = songArtistsObj.getJSONObject("0").getString("artistName");

                }


                Song downloadedSong = new Song(songId, songName, songArtists, songAudioFileUrl, songCover, utilities.isFreeDownloadTextToBool(songAvailability));

                // A separate task is started for each song, and all of them get the false flag.
                DownloadSongTask downloadSongTask = new DownloadSongTask(FacebookSdk.getApplicationContext(), downloadedSong, false);
                downloadSongTask.execute("");

            } catch (Exception e) {
                e.printStackTrace();
            }
            }

    }



}
