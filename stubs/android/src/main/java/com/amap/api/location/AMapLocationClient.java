/*
 * Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationClient). There is no
 * positioning here: each startLocation() reads the system properties study.location.latitude
 * and study.location.longitude (decimal degrees) and reports, posted to the main Looper, either
 * a good fix at that point (error code 0, provider "gps", accuracy 10 m) or, when either
 * property is missing or not a number, a failed fix with a non-zero error code and an error text,
 * so the caller's own failure path runs. Exactly one result is reported per startLocation,
 * whatever the options say; stopLocation() and onDestroy() drop a result not yet delivered. The
 * privacy calls are only recorded. Permissions are not checked.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class AMapLocationClient {

    /**
     * Decimal degrees of the fix to report; both must be set.
     */
    public static final String PROPERTY_LATITUDE = "study.location.latitude";
    public static final String PROPERTY_LONGITUDE = "study.location.longitude";

    /**
     * The stand-in's code for "no fix": any non-zero code is a failure to the caller.
     */
    private static final int ERROR_CODE_NO_FIX = 13;
    private static final float FIX_ACCURACY_METERS = 10f;

    private static volatile boolean privacyContains;
    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object token = new Object();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean destroyed;

    /**
     * The real constructor declares Exception (it refuses to run before privacy consent); this
     * one keeps the declaration so callers' catch blocks compile, and throws only for a null
     * context.
     */
    public AMapLocationClient(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the properties now and posts the result to the main Looper. Does nothing after
     * onDestroy.
     */
    public void startLocation() {
        if (destroyed) {
            return;
        }
        AMapLocation location = readLocation();
        mainHandler.postAtTime(() -> deliver(location), token, SystemClock.uptimeMillis());
    }

    /**
     * Drops a result that was started but not yet delivered.
     */
    public void stopLocation() {
        mainHandler.removeCallbacksAndMessages(token);
    }

    public void onDestroy() {
        stopLocation();
        destroyed = true;
        listener = null;
    }

    private void deliver(AMapLocation location) {
        AMapLocationListener current = listener;
        if (destroyed || current == null) {
            return;
        }
        current.onLocationChanged(location);
    }

    private static AMapLocation readLocation() {
        String latitudeText = System.getProperty(PROPERTY_LATITUDE);
        String longitudeText = System.getProperty(PROPERTY_LONGITUDE);
        AMapLocation location = new AMapLocation("gps");
        location.setTime(System.currentTimeMillis());
        if (latitudeText == null || longitudeText == null) {
            return failure(location, "no location: " + PROPERTY_LATITUDE + " and "
                    + PROPERTY_LONGITUDE + " are not both set");
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(latitudeText.trim());
            longitude = Double.parseDouble(longitudeText.trim());
        } catch (NumberFormatException e) {
            return failure(location, "no location: " + PROPERTY_LATITUDE + "=" + latitudeText
                    + ", " + PROPERTY_LONGITUDE + "=" + longitudeText + " is not a number pair");
        }
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(FIX_ACCURACY_METERS);
        return location;
    }

    private static AMapLocation failure(AMapLocation location, String info) {
        location.setErrorCode(ERROR_CODE_NO_FIX);
        location.setErrorInfo(info);
        return location;
    }
}
