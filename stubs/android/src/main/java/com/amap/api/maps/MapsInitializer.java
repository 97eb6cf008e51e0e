/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.MapsInitializer). The real SDK wants the privacy
 * consent calls before a MapView is made; this stand-in only records them and never refuses to
 * make a map.
 */
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {

    private static volatile boolean privacyContains;
    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;

    private MapsInitializer() {
    }

    /**
     * Records that the privacy policy mentions the SDK (isContains) and was shown (isShow).
     */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    /**
     * Records whether the user agreed to the privacy policy.
     */
    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
