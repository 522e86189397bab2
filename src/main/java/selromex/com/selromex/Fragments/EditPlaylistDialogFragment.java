/*
 * Shows an edit dialog for one playlist, with its title in a text field and its privacy setting in
 * a spinner. The playlist comes from the fragment arguments in onAttach and fills both controls in
 * onCreateDialog. The spinner listener keeps the chosen privacy code in privacyOptionSelected.
 * Save passes the typed name and that code to editPlaylist, which starts EditPlaylistTask only
 * when a connection is found.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Playlist;
import selromex.com.selromex.R;
import selromex.com.selromex.Task.EditPlaylistTask;
import selromex.com.selromex.helpers.Connectivity;
import selromex.com.selromex.helpers.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;

public class EditPlaylistDialogFragment extends DialogFragment {


    Playlist playlist;
    /**
     * Starts as "1" and is replaced with the numeric code from playlistAvailabilityToNumber each
     * time the spinner reports a selection.
     */
    String privacyOptionSelected = "1";
    TextView create_playlist_name;

    Utilities utilities = new Utilities();
    Connectivity conn = new Connectivity();

    public EditPlaylistDialogFragment newInstance()
    {
        return new EditPlaylistDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The arguments must hold a Parcelable under "playlist", because onCreateDialog and
        // editPlaylist read its title, availability and id without checking for null.
        playlist = getArguments().getParcelable("playlist");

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
        View titleDialogView = inflater.inflate(R.layout.create_playlist_dialog_layout, null);
        create_playlist_name = titleDialogView.findViewById(R.id.create_playlist_name);
        create_playlist_name.setText(playlist.getTitle());

        Spinner create_playlist_privacy_selection = titleDialogView.findViewById(R.id.create_playlist_privacy_selection);
        // The application context from FacebookSdk is used for the adapter, not the activity.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(FacebookSdk.getApplicationContext(), R.array.privacy_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        create_playlist_privacy_selection.setAdapter(adapter);

        // The availability code is turned into its label, and the spinner starts on it only if
        // that label appears in R.array.privacy_options.
        String availabilityText = utilities.playlistAvailabilityToText(playlist.getAvailability());
        create_playlist_privacy_selection.setSelection(adapter.getPosition(availabilityText));

        create_playlist_privacy_selection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                String selectedText = (String) parent.getItemAtPosition(pos);

                // The label chosen in the spinner is turned back into the code that Save sends.
                privacyOptionSelected = utilities.playlistAvailabilityToNumber(selectedText);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle("Edit playlist")
                .setView(titleDialogView)
                // Add action buttons
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String name = create_playlist_name.getText().toString();
                        // An empty name sends nothing, but the AlertDialog still closes because a
                        // button was pressed.
                        if(!name.isEmpty()) {

                            editPlaylist(name, privacyOptionSelected);
                        }
                    }
                });


        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With no connection nothing is sent and no message is shown. Otherwise the task gets the
     * playlist id, the new title and the availability code, and runs against the URL from the
     * edit_playlist_song_url string.
     */
    public void editPlaylist(String newPlaylistTitle, String playlistAvailability){

        String songUrl = getResources().getString(R.string.edit_playlist_song_url);

        if(conn.checkForInternetConnection(FacebookSdk.getApplicationContext())){

            new EditPlaylistTask(FacebookSdk.getApplicationContext(), playlist.getId(), newPlaylistTitle, playlistAvailability).execute(songUrl);

            // The toast appears as soon as the task starts, not when it finishes, and it shows the
            // playlist's old title.
            Toast toast = Toast.makeText(FacebookSdk.getApplicationContext(), playlist.getTitle()+" Edited ", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }



    }
}
