// Stand-in for the ad service's MobileAds (no ad network here).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        // Only stores the id.
        appId = applicationId;
    }
}
