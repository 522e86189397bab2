/*
 * Inflates the not-logged-in layout and wires its two buttons: the login button opens
 * LoginSignUpActivity and closes this dialog, and the cancel button only closes it.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.LoginSignUpActivity;
import selromex.com.selromex.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Asks a guest to log in before using a feature that needs an account.
 */
public class NotLoggedInDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_not_logged_in, container, false);
        // The activity is started before dismiss, while the fragment is still attached, because
        // getActivity supplies the Intent's context.
        view.findViewById(R.id.not_logged_in_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoginSignUpActivity.class));
                dismiss();
            }
        });

        // Cancel only closes the dialog; nothing else runs.
        view.findViewById(R.id.not_logged_in_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Returned as the dialog's content; DialogFragment places it in its own window.
        return view;
    }
}
