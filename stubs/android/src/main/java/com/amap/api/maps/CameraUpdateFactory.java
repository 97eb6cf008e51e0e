/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.CameraUpdateFactory). Only newLatLngZoom, the
 * one factory the app calls, is here.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
