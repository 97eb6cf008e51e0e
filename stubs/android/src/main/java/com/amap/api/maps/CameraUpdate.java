/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.CameraUpdate): a target and a zoom level made by
 * CameraUpdateFactory and applied by AMap.moveCamera or AMap.animateCamera.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    LatLng getTarget() {
        return target;
    }

    float getZoom() {
        return zoom;
    }
}
