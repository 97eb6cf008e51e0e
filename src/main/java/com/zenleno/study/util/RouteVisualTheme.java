/*
 * Per-route color palette. forRoute gives route ID RED_HISTORY_ROUTE_ID a red set and every other
 * ID a shared gold-brown set. Instances are immutable, and every color is an opaque ARGB int built
 * with Color.rgb. isRedHistory lets callers branch on the same ID check.
 */
package com.zenleno.study.util;

import android.graphics.Color;

public final class RouteVisualTheme {

    public static final int RED_HISTORY_ROUTE_ID = 2;

    public final int routeId;
    public final int pageBackgroundColor;
    public final int cardBackgroundColor;
    public final int cardStrokeColor;
    public final int primaryColor;
    public final int titleColor;
    public final int bodyColor;
    public final int numberColor;
    public final int buttonColor;

    private RouteVisualTheme(int routeId,
                             int pageBackgroundColor,
                             int cardBackgroundColor,
                             int cardStrokeColor,
                             int primaryColor,
                             int titleColor,
                             int bodyColor,
                             int numberColor,
                             int buttonColor) {
        this.routeId = routeId;
        this.pageBackgroundColor = pageBackgroundColor;
        this.cardBackgroundColor = cardBackgroundColor;
        this.cardStrokeColor = cardStrokeColor;
        this.primaryColor = primaryColor;
        this.titleColor = titleColor;
        this.bodyColor = bodyColor;
        this.numberColor = numberColor;
        this.buttonColor = buttonColor;
    }

    /**
     * Each call builds a new instance rather than returning a cached one. Unknown, zero or
     * negative IDs all get the default palette, with the given ID stored unchanged.
     */
    public static RouteVisualTheme forRoute(int routeId) {
        if (routeId == RED_HISTORY_ROUTE_ID) {
            return new RouteVisualTheme(routeId,
                    Color.rgb(255, 232, 216),
                    Color.rgb(255, 250, 247),
                    Color.rgb(238, 194, 184),
                    Color.rgb(176, 24, 24),
                    Color.rgb(138, 24, 17),
                    Color.rgb(56, 46, 38),
                    Color.rgb(199, 18, 24),
                    Color.rgb(183, 30, 25));
        }
        // In this palette the primary and title colors are the same, and the body color matches
        // the red palette's.
        return new RouteVisualTheme(routeId,
                Color.rgb(252, 247, 233),
                Color.rgb(255, 250, 241),
                Color.rgb(224, 189, 137),
                Color.rgb(128, 79, 24),
                Color.rgb(128, 79, 24),
                Color.rgb(56, 46, 38),
                Color.rgb(151, 110, 8),
                Color.rgb(184, 115, 30));
    }

    /**
     * Depends only on the stored ID, so it agrees with the palette forRoute chose for that ID.
     */
    public boolean isRedHistory() {
        return routeId == RED_HISTORY_ROUTE_ID;
    }
}
