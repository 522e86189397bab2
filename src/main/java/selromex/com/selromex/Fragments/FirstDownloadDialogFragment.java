/*
 * Dialog whose content is inflated from dialog_first_download and closed by its OK button.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Shown once, on the first download: where downloaded music is kept.
 */
public class FirstDownloadDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned from onCreateView becomes the dialog's content.
        View view = inflater.inflate(R.layout.dialog_first_download, container, false);
        view.findViewById(R.id.first_download_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss only closes the dialog; nothing else happens on OK.
                dismiss();
            }
        });
        return view;
    }
}
