// Small replacement for com.nabinbhandari.android:permissions (not served): what is granted goes to onGranted;
// the rest is asked of Android through the Activity's result registry, and the answer goes to the handler.
// It shows no rationale or settings dialogs (their titles are taken and not used).
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

public class Permissions {
    private static int requests;

    public static void check(final Context context, String[] permissions, String rationale, Options options,
                             final PermissionHandler handler) {
        final ArrayList<String> asked = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                asked.add(permission);
            }
        }
        if (asked.isEmpty()) {
            handler.onGranted();
            return;
        }
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> request = ((ComponentActivity) context).getActivityResultRegistry().register(
                "permissions#" + (requests++), new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    ArrayList<String> denied = new ArrayList<>();
                    for (String permission : asked) {
                        if (!Boolean.TRUE.equals(result.get(permission))) denied.add(permission);
                    }
                    if (denied.isEmpty()) handler.onGranted();
                    else handler.onDenied(context, denied);
                });
        launcher[0] = request;
        request.launch(asked.toArray(new String[0]));
    }

    public static class Options {
        public Options setSettingsDialogTitle(String title) {
            return this;
        }

        public Options setRationaleDialogTitle(String title) {
            return this;
        }
    }
}
