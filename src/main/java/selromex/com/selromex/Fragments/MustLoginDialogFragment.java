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
 * The wall shown once a guest has used the free listens. The host makes it not cancelable and
 * shows a new one on each resume, so it stays until a login restarts MainActivity.
 */
public class MustLoginDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_must_login, container, false);
        view.findViewById(R.id.must_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoginSignUpActivity.class));
                dismiss();
            }
        });
        return view;
    }
}
