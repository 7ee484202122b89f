// Stand-in for Google Mobile Ads' MobileAds: initialize does nothing, as no ad service exists here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
