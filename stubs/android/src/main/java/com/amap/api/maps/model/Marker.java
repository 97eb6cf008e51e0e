/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.model.Marker). A marker made by
 * AMap.addMarker keeps its options' position, title, icon, anchor and z-index, and the
 * alpha and object set on it; remove() takes it off its map. Nothing is drawn: a test reads
 * the markers through AMap.getMapScreenMarkers() and fires a tap with AMap.performMarkerClick.
 * Markers compare by identity, so they work as map keys the way the app uses them.
 */
package com.amap.api.maps.model;

import java.util.function.Consumer;

public final class Marker {

    private final Consumer<Marker> onRemove;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private float zIndex;
    private float alpha = 1f;
    private Object object;
    private boolean removed;

    /**
     * Called by AMap.addMarker, which passes the action that takes the marker off the map; the
     * app never builds a marker itself.
     */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.onRemove = onRemove;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.zIndex = options.getZIndex();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * A fresh options object with the marker's current position, title, icon, anchor and
     * z-index. The icon is the descriptor the marker was created with.
     */
    public MarkerOptions getOptions() {
        return new MarkerOptions()
                .position(position)
                .title(title)
                .icon(icon)
                .anchor(anchorU, anchorV)
                .zIndex(zIndex);
    }

    /**
     * Takes the marker off its map; calling it again does nothing.
     */
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        if (onRemove != null) {
            onRemove.accept(this);
        }
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + "}";
    }
}
