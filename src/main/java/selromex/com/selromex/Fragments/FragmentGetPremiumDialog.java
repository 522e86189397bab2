/*
 * Shows a premium offer dialog with a close button and a get-premium button. The views are found
 * in onCreateView and their click listeners are set in onViewCreated. Get-premium opens the
 * purchase screen for a logged-in user and the login and sign-up screen otherwise.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.LoginSignUpActivity;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.PremiumPurchaseActivity;
import selromex.com.selromex.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

public class FragmentGetPremiumDialog extends DialogFragment {

    ImageButton premiumDialogCloseBtn;
    Button getPremiumBtn;

    Context context;


    /**
     * The dialog takes no arguments, so this just returns a new instance.
     */
    public static FragmentGetPremiumDialog newInstance() {

        return new FragmentGetPremiumDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for the Intents built in the click listener.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_get_premium_dialog,
                container);
        premiumDialogCloseBtn = view.findViewById(R.id.premiumDialogCloseBtn);
        getPremiumBtn = view.findViewById(R.id.getPremiumBtn);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        premiumDialogCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog is the only action of the close button.
                getDialog().dismiss();
            }
        });

        getPremiumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Login state is checked on each click, so a user who logs in and returns goes to
                // the purchase screen.
                User user = new User();
                if(user.isUserLoggedIn()){
                    Intent i = new Intent(context, PremiumPurchaseActivity.class);
                    // The dialog is not dismissed here, so it is still showing when the user comes
                    // back.
                    startActivity(i);
                }else {
                    Intent i = new Intent(context, LoginSignUpActivity.class);
                    startActivity(i);
                }
            }
        });
    }
}
