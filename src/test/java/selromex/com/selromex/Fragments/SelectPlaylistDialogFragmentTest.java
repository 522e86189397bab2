/*
 * Drives SelectPlaylistDialogFragment end to end under Robolectric, with a StubServer on port
 * 18080 and a user marked as logged in through shared preferences. show() opens the dialog for one
 * song. The test first creates a playlist through the create dialog, checking both the local Room
 * table and the server's copy of the playlist. It then reopens the dialog for a second song and
 * picks that playlist from the list. The helpers read the same Room database file "db-selromex"
 * and query the server through JSONParser, and waitFor polls because the fragment's results come
 * back through the main looper.
 */
package selromex.com.selromex.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.room.Room;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Database.UserPlaylistsTable;
import selromex.com.selromex.Model.JSONParser;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;
import selromex.stubserver.StubServer;

/** Adding a song to a new and then to an existing playlist through the dialog, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelectPlaylistDialogFragmentTest {
    /**
     * The application context from Robolectric, used for preferences, the Room database and string
     * resources, so these are the same ones the fragment reaches through its activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        // The Song URLs that show() builds use this same port.
        StubServer.start(18080);
        // Logged in as LoginActivity stores it, with a user of the stand-in's catalogue.
        context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("isUserLoggedin", true).putString("userId", "5f2a9c01d4").commit();
        // setup() takes the bare Activity through create, start and resume, so its fragment
        // manager can host the dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each call makes a fresh fragment for one song and returns it only once it is attached, so a
     * test can open the dialog more than once.
     */
    private SelectPlaylistDialogFragment show(String songId) {
        // newInstance is called on a throwaway instance, and only its result is shown.
        SelectPlaylistDialogFragment dialog = new SelectPlaylistDialogFragment().newInstance();
        Bundle args = new Bundle();
        // The song goes under the "song" key as a Parcelable, and its media URLs follow its id:
        // "s01" gives ".../media/audio/s01.mp3" and ".../media/covers/s01.jpg".
        args.putParcelable("song", new Song(songId, "Song " + songId, "Artist", "http://localhost:18080/media/audio/" + songId + ".mp3",
                "http://localhost:18080/media/covers/" + songId + ".jpg", true));
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "add_to_playlist_dialog");
        // Without running the pending show transaction, getDialog() and its views could not be
        // used as soon as this method returns.
        activity.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    /**
     * Opens a new connection to the app's database file on each call and closes it after reading,
     * so each poll sees rows the app has written. allowMainThreadQueries is needed because the
     * test runs on Robolectric's main thread.
     */
    private List<UserPlaylistsTable> localPlaylists() {
        SelromexAppDatabase db = Room.databaseBuilder(context, SelromexAppDatabase.class, "db-selromex").allowMainThreadQueries().build();
        List<UserPlaylistsTable> rows = db.getUserPlaylistsDAO().getAllUserPlaylists();
        db.close();
        return rows;
    }

    /**
     * Each call is a real HTTP GET of the playlist. It returns only "playlist_songs", whose
     * entries are keyed by position.
     */
    private JSONObject playlistSongs(String id) throws Exception {
        return new JSONParser().makeHttpRequest(context.getString(R.string.android_base_Api_Url) + "?method=get&action=playlist&id=" + id, "GET")
                .getJSONObject("playlist_songs");
    }

    private static boolean hasSong(JSONObject songs, String songId) throws Exception {
        // Entries are keyed "0", "1", …, so index i is looked up as the string "" + i. With two
        // entries, i runs through 0 and 1, and length() gives the count of keys.
        for (int i = 0; i < songs.length(); i++) if (songs.getJSONObject("" + i).getString("songId").equals(songId)) return true;
        return false;
    }

    /** Waits (at most 20 s) for the tasks' threads, running what they post to the main looper. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Main-looper work runs before each check, so results posted by worker threads land before
        // the condition is judged. After a failed check the loop sleeps 50 ms, and fail() is
        // reached only once the 20000 ms deadline has passed.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
        }
        fail("timed out");
    }

    @Test
    public void songGoesIntoANewAndThenAnExistingPlaylist() throws Exception {
        SelectPlaylistDialogFragment first = show("s01");
        // The new-playlist button opens a further dialog, and idling lets it be shown before it is
        // fetched.
        first.getDialog().findViewById(R.id.select_playlist_new_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The latest AlertDialog shown is taken to be the create dialog opened by the tap above.
        AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.create_playlist_name)).setText("Road trip");
        ((Spinner) create.findViewById(R.id.create_playlist_privacy_selection)).setSelection(1); // Private
        // Submitting the create dialog runs asynchronously, so the test waits until exactly one
        // local row exists.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> localPlaylists().size() == 1);

        UserPlaylistsTable row = localPlaylists().get(0);
        String id = row.getPlaylistId();
        assertEquals("Road trip", row.getPlaylistName());
        // The create path has already put s01 into the new playlist on the server.
        assertTrue(hasSong(playlistSongs(id), "s01"));

        SelectPlaylistDialogFragment second = show("s02");
        // A second dialog for another song, whose list now offers the playlist just created.
        final ListView list = (ListView) second.getDialog().findViewById(R.id.select_playlist_list_view);
        // The list is filled asynchronously, so its single entry is awaited before it is read.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Road trip", list.getAdapter().getItem(0));
        // Clicking position 0 picks "Road trip"; the view is null and the row id is 0.
        list.performItemClick(null, 0, 0);
        waitFor(() -> hasSong(playlistSongs(id), "s02"));

        JSONObject songs = playlistSongs(id);
        // Exactly two entries, s01 from the create and s02 from this add.
        assertEquals(2, songs.length());
        assertTrue(hasSong(songs, "s01"));
        // The local row is stored again with the count raised by one (the create path stores "0").
        waitFor(() -> "1".equals(localPlaylists().get(0).getPlaylistSongCount()));
        // Still one local row with the same id, so the update replaced the row rather than adding
        // one.
        assertEquals(1, localPlaylists().size());
        assertEquals(id, localPlaylists().get(0).getPlaylistId());
    }
}
