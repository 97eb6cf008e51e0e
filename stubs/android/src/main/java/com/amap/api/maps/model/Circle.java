/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.model.Circle). A circle made by AMap.addCircle
 * keeps its options' centre, radius (metres), stroke and fill; setCenter and setRadius change
 * them and remove() takes it off its map. Nothing is drawn: a test reads the circles through
 * AMap.getCircles().
 */
package com.amap.api.maps.model;

import java.util.function.Consumer;

public final class Circle {

    private final Consumer<Circle> onRemove;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private LatLng center;
    private double radius;
    private boolean removed;

    /**
     * Called by AMap.addCircle, which passes the action that takes the circle off the map; the
     * app never builds a circle itself.
     */
    public Circle(CircleOptions options, Consumer<Circle> onRemove) {
        this.onRemove = onRemove;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Takes the circle off its map; calling it again does nothing.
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
        return "Circle{" + center + ", radius=" + radius + "}";
    }
}
