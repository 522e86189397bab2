// Stand-in for Google sign-in (play-services-auth, not served): the sign-in Intent names Google's action;
// no sign-in service answers it here, the host hands the result back.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
