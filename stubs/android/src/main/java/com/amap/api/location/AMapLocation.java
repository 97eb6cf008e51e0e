/*
 * Stand-in for AMap's location SDK (com.amap.api.location.AMapLocation): a platform Location
 * (so getLatitude, getLongitude, getAccuracy and the rest come from android.location.Location)
 * with an error code and an error text. Error code 0 means a good fix; any other code means the
 * fix failed. It carries no address, city or other reverse-geocoded data.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    /**
     * The error code of a good fix.
     */
    public static final int LOCATION_SUCCESS = 0;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + errorCode + ", errorInfo=" + errorInfo
                + ", latitude=" + getLatitude() + ", longitude=" + getLongitude() + "}";
    }
}
