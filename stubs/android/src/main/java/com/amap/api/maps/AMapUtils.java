/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.AMapUtils). calculateLineDistance really
 * computes the distance: the great-circle (haversine) distance on a sphere of the Earth's mean
 * radius, in metres. It does not model the ellipsoid, so it can differ from an ellipsoidal
 * distance by up to about 0.5%.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class AMapUtils {

    /**
     * Mean radius of the Earth in metres (IUGG).
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private AMapUtils() {
    }

    /**
     * Great-circle distance between the two points in metres. Throws IllegalArgumentException
     * when either point is null.
     */
    public static float calculateLineDistance(LatLng from, LatLng to) {
        if (from == null || to == null) {
            throw new IllegalArgumentException("calculateLineDistance needs two points");
        }
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double sinLat = Math.sin(dLat / 2d);
        double sinLng = Math.sin(dLng / 2d);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        // Rounding can push h a hair past 1 for antipodal points.
        h = Math.min(1d, h);
        return (float) (2d * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(h)));
    }
}
