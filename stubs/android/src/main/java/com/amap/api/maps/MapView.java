/*
 * Stand-in for AMap's map SDK (com.amap.api.maps.MapView), whose real view renders the map with
 * native code. This one is a plain, empty FrameLayout that can be inflated from a layout. It
 * takes the lifecycle calls the host forwards (onCreate, onResume, onPause, onSaveInstanceState,
 * onLowMemory, onDestroy) and hands out one stand-in AMap through getMap(). onDestroy empties
 * that map (markers, circles, listeners). No tiles, markers or gestures are drawn or handled.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final AMap map = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * The stand-in map has no state worth saving, so the bundle is left as it is.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        map.destroy();
    }
}
