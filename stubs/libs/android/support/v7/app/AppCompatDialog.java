// Stand-in for the old support-library class RatingDialog 1.0.8 is compiled against; hands on to AndroidX.
package android.support.v7.app;

import android.content.Context;

public class AppCompatDialog extends androidx.appcompat.app.AppCompatDialog {
    public AppCompatDialog(Context context) {
        super(context);
    }
}
