/*
 * Shows a dialog listing the user's playlists by title, read from the local Room table, and adds
 * the passed song to the one tapped. The song is read from the arguments in onAttach.
 * onCreateDialog builds the list with an empty adapter and starts loadUserPlaylists, whose worker
 * hands the rows to setPlaylists on the main thread. Tapping a row runs addSongToPlaylist, and the
 * New button opens a second dialog that creates a playlist holding the song. Both paths end in a
 * network task and a toast.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Database.DatabaseHelper;
import selromex.com.selromex.Database.SelromexAppDatabase;
import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;
import selromex.com.selromex.Task.AddSongToPlaylistTask;
import selromex.com.selromex.Task.CreatePlaylistAndAddSongToPlaylistTask;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.room.Room;

import java.util.ArrayList;

/**
 * "Add to playlist": the user's playlists from the local table, plus "New playlist". The song must
 * be passed in the arguments under the key "song".
 */
public class SelectPlaylistDialogFragment extends DialogFragment {

    Song song;
    /**
     * Kept in the same order as the adapter's titles, so a row position indexes straight into it.
     */
    ArrayList<Playlist> playlists = new ArrayList<>();
    ArrayAdapter<String> playlistTitlesAdapter;
    TextView select_playlist_empty_text;
    Utilities utilities = new Utilities();

    /**
     * Returns a fresh instance with no arguments, so the caller must set "song" before the dialog
     * is attached.
     */
    public SelectPlaylistDialogFragment newInstance() {
        return new SelectPlaylistDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here, before onCreateDialog runs, so song is set by the time either button can be
        // pressed.
        song = getArguments().getParcelable("song");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_playlist, null);
        select_playlist_empty_text = view.findViewById(R.id.select_playlist_empty_text);
        ListView select_playlist_list_view = view.findViewById(R.id.select_playlist_list_view);
        // Starts empty; the titles arrive later from setPlaylists.
        playlistTitlesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        select_playlist_list_view.setAdapter(playlistTitlesAdapter);
        select_playlist_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                addSongToPlaylist(playlists.get(position));
            }
        });
        view.findViewById(R.id.select_playlist_new_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new dialog is built before dismiss, while getActivity still returns the
                // host.
                showCreatePlaylistDialog();
                dismiss();
            }
        });

        loadUserPlaylists();

        // Cancel has no listener: AlertDialog closes itself when it is tapped.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Add to playlist")
                .setView(view)
                .setNegativeButton("Cancel", null)
                .create();
    }

    /**
     * Room refuses the main thread: the table is read on a worker and the list is filled back on
     * the main thread.
     */
    void loadUserPlaylists() {
        final Context appContext = getActivity().getApplicationContext();
        // Created on the calling thread, which is the main one here, so posted runnables run there
        // and may touch the views.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Opened and closed on each load rather than held by the fragment.
                SelromexAppDatabase db = Room.databaseBuilder(appContext, SelromexAppDatabase.class, "db-selromex").build();
                // The DAO rows are turned into Playlist objects before the database is closed.
                final ArrayList<Playlist> userPlaylists = new DatabaseHelper().userPlaylistsTableToPlaylists(db.getUserPlaylistsDAO().getAllUserPlaylists());
                db.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPlaylists(userPlaylists);
                    }
                });
            }
        }).start();
    }

    void setPlaylists(ArrayList<Playlist> userPlaylists) {
        playlists.clear();
        playlists.addAll(userPlaylists);
        // Cleared first so a second load replaces the titles rather than appending to them; the
        // empty text shows when the table has no rows.
        playlistTitlesAdapter.clear();
        for (Playlist playlist : playlists) {
            playlistTitlesAdapter.add(playlist.getTitle());
        }
        select_playlist_empty_text.setVisibility(playlists.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The task stores the playlist it is given in the local table, so it gets the count the
     * playlist has once the song is in.
     */
    void addSongToPlaylist(Playlist picked) {
        Context appContext = getActivity().getApplicationContext();
        // Song counts are stored as strings: "3" becomes "4". A count that is not a decimal
        // integer makes parseInt throw.
        String songCount = String.valueOf(Integer.parseInt(picked.getSongCount()) + 1);
        Playlist playlist = new Playlist(picked.getId(), picked.getTitle(), picked.getCover(), songCount);
        // The task gets the application context, which outlives this dialog and its Activity.
        new AddSongToPlaylistTask(appContext, playlist, song.getId()).execute(getString(R.string.add_song_to_playlist_url));
        // The toast shows as soon as the task starts, not when it finishes.
        Toast.makeText(appContext, "Song added to " + picked.getTitle(), Toast.LENGTH_LONG).show();
        dismiss();
    }

    /**
     * A plain dialog owned by the Activity, so it outlives this fragment, which closes behind it.
     * An empty name does nothing.
     */
    void showCreatePlaylistDialog() {
        final Activity activity = getActivity();
        final Context appContext = activity.getApplicationContext();
        // Copied to a final local so the Create listener, which runs after this fragment has
        // closed, still has the song.
        final Song song = this.song;
        View view = activity.getLayoutInflater().inflate(R.layout.create_playlist_dialog_layout, null);
        final EditText create_playlist_name = view.findViewById(R.id.create_playlist_name);
        final Spinner create_playlist_privacy_selection = view.findViewById(R.id.create_playlist_privacy_selection);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.privacy_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        create_playlist_privacy_selection.setAdapter(adapter);

        // Built on the Activity rather than on this fragment and shown at once; each of its
        // buttons closes it when tapped.
        new AlertDialog.Builder(activity)
                .setTitle("New playlist")
                .setView(view)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = create_playlist_name.getText().toString();
                        // Only a zero-length name is skipped; a name made only of spaces is still
                        // sent.
                        if (!name.isEmpty()) {
                            // The spinner's shown text is converted by Utilities before it is
                            // sent.
                            String privacy = utilities.playlistAvailabilityToNumber(create_playlist_privacy_selection.getSelectedItem().toString());
                            new CreatePlaylistAndAddSongToPlaylistTask(appContext, name, song, privacy).execute(appContext.getString(R.string.create_playlist_url));
                            Toast.makeText(appContext, "Song added to " + name, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }
}
