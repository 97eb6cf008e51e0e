/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.model.CameraPosition): where the stand-in map's
 * camera points after the last moveCamera or animateCamera, read through
 * AMap.getCameraPosition(). Tilt and bearing are not modelled.
 */
package com.amap.api.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
