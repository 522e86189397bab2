// The app's host here: Robolectric plays the Android device. boot() does what a device does when the
// app starts: the stand-in server is up, Google Play services is there to hand out Firebase tokens, the
// content providers the manifest declares are created, the storage permissions are granted as a user
// tapping Allow would, and the media player gets a decoder for the stand-in's audio. start() then
// launches MainActivity as the launcher does and prints what its screen shows and the device report the
// stand-in server received. Run it with: mvn -B -ntp test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package selromex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.UUID;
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
        playServices(app);
        // Play services' advertising-id service is not played: binding it fails as on a device without it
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

    // Stands in for the part of Google Play services the Firebase SDK asks for a registration token: the
    // package com.google.android.gms holding the permission to send tokens, and its token request
    // receiver. play-services-cloud-messaging's Rpc asks Play services below version 12.0.0 on Android O+
    // by broadcast: action com.google.iid.TOKEN_REQUEST with the request id in "kid" ("|ID|n|") and a
    // Messenger in "google.messenger"; the answer is a REGISTRATION intent sent to that Messenger, its
    // registration_id "|ID|n|" + token. Each request gets a new random token. (Newer versions are asked
    // through a bound service held by a process-wide client, which would outlive each test's app.)
    private static void playServices(Application app) {
        String gms = "com.google.android.gms", tokenRequest = "com.google.iid.TOKEN_REQUEST";
        PackageInfo info = new PackageInfo();
        info.packageName = gms;
        info.versionCode = 11_900_000;
        info.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName receiver = new ComponentName(gms, gms + ".iid.InstanceIdReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(tokenRequest));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent request) {
                Message answer = Message.obtain();
                answer.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                        .putExtra("registration_id", request.getStringExtra("kid") + UUID.randomUUID());
                try {
                    ((Messenger) request.getParcelableExtra("google.messenger")).send(answer);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter(tokenRequest), Context.RECEIVER_EXPORTED);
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
        // The first start's device report (knowUser), as the stand-in server stored it.
        SharedPreferences prefs = activity.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        waitFor(() -> new JSONObject(StubServer.user(prefs.getString("uniqueID", "none"))).has("firebaseToken"));
        JSONObject report = new JSONObject(StubServer.user(prefs.getString("uniqueID", "")));
        screen.append("\nDevice report: tokenId ").append(report.get("tokenId")).append(", firebaseInstanceToken ").append(report.get("firebaseToken"));
        System.out.println(screen);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
