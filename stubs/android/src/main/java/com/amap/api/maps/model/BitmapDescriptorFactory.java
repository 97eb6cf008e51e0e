/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.model.BitmapDescriptorFactory). Only fromBitmap,
 * the one factory the app calls, is here. The descriptor keeps the bitmap itself (no copy), so a
 * bitmap the caller recycles later is recycled in the descriptor too, as with a real marker icon.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Returns null for a null bitmap, so a marker built from it simply has no icon.
     */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return new BitmapDescriptor(bitmap);
    }
}
