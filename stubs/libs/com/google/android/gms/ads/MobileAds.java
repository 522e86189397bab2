// Stand-in for Google Mobile Ads (play-services-ads, not served): no ad service is started.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
