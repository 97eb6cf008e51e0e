/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.AMap), whose real map renders with native code
 * that cannot run on the JVM. This map draws nothing. It keeps the markers and circles added to
 * it, the camera position of the last camera move, the UI settings and the two click listeners.
 * Camera moves, animated or not, take effect at once.
 *
 * For tests, beside the real API's getMapScreenMarkers() and getCameraPosition(), there are three
 * members the real SDK does not have: getCircles(), performMarkerClick(Marker) and
 * performMapClick(LatLng), which stand for a user's tap on a marker or on the map.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {

    /**
     * Called when the user taps a marker. Returning true says the tap was handled.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Called when the user taps the map away from any marker.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    /**
     * Arbitrary starting camera, used until the first move.
     */
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0d, 0d), 3f);
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    AMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    /**
     * Adds a marker with the options' position, title, icon, anchor and z-index. Later changes
     * to the options do not reach the marker.
     */
    public Marker addMarker(MarkerOptions options) {
        if (options == null) {
            return null;
        }
        Marker marker = new Marker(options, markers::remove);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        if (options == null) {
            return null;
        }
        Circle circle = new Circle(options, circles::remove);
        circles.add(circle);
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * Moves the camera at once; the stand-in has no animation.
     */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The markers on the map, in the order they were added, without the removed ones. The
     * stand-in has no screen bounds, so every marker counts as on screen. The list is a copy.
     */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Stand-in only: the circles on the map, in the order they were added, without the removed
     * ones. The list is a copy.
     */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /**
     * Stand-in only: a tap on the given marker. It calls the marker click listener with that
     * marker and returns the listener's answer; it returns false, calling nothing, when no
     * listener is set or the marker is not on this map (never added here, or removed).
     */
    public boolean performMarkerClick(Marker marker) {
        if (onMarkerClickListener == null || marker == null || !markers.contains(marker)) {
            return false;
        }
        return onMarkerClickListener.onMarkerClick(marker);
    }

    /**
     * Stand-in only: a tap on the map at the given point. It calls the map click listener, if
     * one is set, and returns whether one was.
     */
    public boolean performMapClick(LatLng latLng) {
        if (onMapClickListener == null) {
            return false;
        }
        onMapClickListener.onMapClick(latLng);
        return true;
    }

    /**
     * Called by MapView.onDestroy: the map drops its overlays and listeners.
     */
    void destroy() {
        markers.clear();
        circles.clear();
        onMarkerClickListener = null;
        onMapClickListener = null;
    }

    private void applyCamera(CameraUpdate update) {
        if (update == null) {
            return;
        }
        LatLng target = update.getTarget() != null ? update.getTarget() : cameraPosition.target;
        cameraPosition = new CameraPosition(target, update.getZoom());
    }
}
