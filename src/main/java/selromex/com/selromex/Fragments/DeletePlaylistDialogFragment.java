/*
 * Builds a confirm dialog titled with the playlist's name. On Delete it starts DeletePlaylistTask
 * with the playlist id and the delete URL resource, shows a toast and finishes the host activity.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.R;
import selromex.com.selromex.Task.DeletePlaylistTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Confirms deleting one of the user's playlists, then closes the playlist screen. The playlist
 * must be passed in the arguments under the key "playlist".
 */
public class DeletePlaylistDialogFragment extends DialogFragment {

    Playlist playlist;

    /**
     * Instance method that sets no arguments, so the caller must add the "playlist" Parcelable
     * before the dialog is shown, because onAttach reads it.
     */
    public DeletePlaylistDialogFragment newInstance() {
        return new DeletePlaylistDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateDialog, so playlist is set by the time the title is built.
        playlist = getArguments().getParcelable("playlist");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Delete " + playlist.getTitle() + "?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        // The application context lets the task keep a usable context after the
                        // activity finishes two lines below.
                        new DeletePlaylistTask(activity.getApplicationContext(), playlist.getId()).execute(getString(R.string.delete_playlist_url));
                        // The toast appears as soon as the task is started, before the server
                        // answers.
                        Toast.makeText(activity.getApplicationContext(), playlist.getTitle() + " deleted", Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                })
                .create();
    }
}
