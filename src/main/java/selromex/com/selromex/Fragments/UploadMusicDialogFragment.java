/*
 * Inflates the upload-music notice and makes its close button dismiss it; nothing else happens
 * here.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Tells that music is uploaded on the website; the app has no upload.
 */
public class UploadMusicDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; DialogFragment puts the returned view in its window.
        View view = inflater.inflate(R.layout.dialog_upload_music, container, false);
        // The button's only action is dismiss, which removes this dialog fragment.
        view.findViewById(R.id.upload_music_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
