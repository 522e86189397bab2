// The app's host here: Robolectric plays the Android device. boot() does what a device does when the
// app starts: the stand-in server is up, the content providers the manifest declares are created, the
// storage permissions are granted as a user tapping Allow would, and the media player gets a decoder
// for the stand-in's audio. start() then launches MainActivity as the launcher does and prints what its
// screen shows. Run it with: mvn -B -ntp test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package selromex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import selromex.com.selromex.MainActivity;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.R;
import selromex.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static MusicPlayerService boot() throws Exception {
        StubServer.start(18080);
        Application app = ApplicationProvider.getApplicationContext();
        // A device starts each app in a new process: the libraries' static state starts anew.
        Field sdkInitialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
        sdkInitialized.setAccessible(true);
        sdkInitialized.set(null, false);
        FirebaseApp.clearInstancesForTest();
        // No Google Play services here: binding its advertising-id service fails as on such a device
        // (Robolectric would accept it, and the Facebook SDK would wait forever on an AsyncTask thread).
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The system creates the player service once and hands its binder to every screen that binds it.
        MusicPlayerService player = Robolectric.setupService(MusicPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), player.onBind(null));
        return player;
    }

    /** Runs what other threads post to the main looper until done, for at most 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void start() throws Exception {
        boot();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        View home = activity.findViewById(R.id.swipeRefreshContainer);
        waitFor(() -> activity.findViewById(R.id.page_loading_progress_bar).getVisibility() == View.GONE);
        StringBuilder screen = new StringBuilder("Toolbar: " + activity.getSupportActionBar().getTitle() + "\nTabs:");
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) screen.append(" ").append(tabs.getTabAt(i).getText());
        screen.append("\nHome:");
        texts(home, screen);
        screen.append("\nFooter: ").append(((TextView) activity.findViewById(R.id.footer_player_song_name)).getText());
        System.out.println(screen);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
