package selromex.com.selromex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry screen for a logged-out user: choose log in or sign up. Both success paths restart
 * MainActivity in a new task, which also removes this screen.
 */
public class LoginSignUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
    }

    public void onLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onSignUp(View view) {
        startActivity(new Intent(this, SignupActivity.class));
    }

    public void onClose(View view) {
        finish();
    }
}
