/*
 * Drives the map tab of MainActivity, with the device position fed through system properties and
 * location permission either granted or denied. Each test sets the position, opens the tab and
 * waits for spot markers. It then picks a marker with performMarkerClick and checks the card, the
 * activity started, a toast or the out-of-range dialog. Spot and user markers are told apart
 * purely by z-index against USER_MARKER_Z, and spotMarker finds a spot by its exact coordinates.
 * tearDown clears the position properties, since system properties last for the whole JVM.
 */
package com.zenleno.study.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.hjq.permissions.StandInPermissionFragment;
import com.zenleno.study.R;
import com.zenleno.study.TestBackend;
import com.zenleno.study.ui.checkin.CheckInActivity;
import com.zenleno.study.ui.main.MainActivity;
import com.zenleno.study.ui.spot.SpotDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The map tab inside MainActivity, against the back-end stand-in's spots.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    // From the back end's spot list: ten spots; 正阳门 has a 200 m check-in range.
    private static final int SPOT_COUNT = 10;
    /**
     * The spot's id, name and exact coordinates. spotMarker matches markers on these coordinates
     * with LatLng equality, so they must equal the back end's values exactly.
     */
    private static final int SPOT_ID = 2;
    private static final String SPOT_NAME = "正阳门";
    private static final String SPOT_ADDRESS = "北京市东城区前门大街北端";
    private static final double SPOT_LAT = 39.8993;
    private static final double SPOT_LON = 116.3977;
    /** The user marker sits over every spot marker. */
    private static final float USER_MARKER_Z = 30f;

    private final TestBackend backend = new TestBackend();
    /**
     * activity and map are set by openMapTab, so every helper that reads them must run after it.
     */
    private MainActivity activity;
    private AMap map;

    @Before
    public void setUp() {
        backend.start();
    }

    @After
    public void tearDown() {
        System.clearProperty(AMapLocationClient.PROPERTY_LATITUDE);
        System.clearProperty(AMapLocationClient.PROPERTY_LONGITUDE);
        backend.stop();
    }

    @Test
    public void showsOneMarkerPerSpotAndPickingOneShowsItsCard() {
        grantLocation();
        // About 1.1 km north of the spot.
        locateAt(SPOT_LAT + 0.01, SPOT_LON);
        openMapTab();
        List<Marker> markers = spotMarkers();
        assertEquals(SPOT_COUNT, markers.size());

        assertTrue(map.performMarkerClick(spotMarker(SPOT_LAT, SPOT_LON)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_map_spot).getVisibility());
        assertEquals(SPOT_NAME, text(R.id.tv_map_spot_name));
        assertEquals(SPOT_ADDRESS, text(R.id.tv_map_spot_address));
        // 0.01° of latitude is about 1112 m, which reads as 1.1 km. At the 450 m a minute used in
        // the detail screen's test, 1112 / 450 ≈ 2.47 rounds to 2 minutes.
        assertEquals("1.1km · 驾车约2分钟", text(R.id.tv_map_spot_distance));
        // The picked spot is redrawn above the others; the markers are still one per spot.
        assertEquals(SPOT_COUNT, spotMarkers().size());
        // 20 is below USER_MARKER_Z, so the raised spot marker still counts among the spot
        // markers.
        assertEquals(20f, spotMarker(SPOT_LAT, SPOT_LON).getZIndex(), 0f);

        // No map app installed: navigating says so.
        activity.findViewById(R.id.btn_map_navigation).performClick();
        assertEquals("未找到可用的地图应用", ShadowToast.getTextOfLatestToast());

        // A tap on the map itself, even at the spot's own coordinates, closes the card instead of
        // picking the marker.
        map.performMapClick(new LatLng(SPOT_LAT, SPOT_LON));
        assertEquals(View.GONE, activity.findViewById(R.id.card_map_spot).getVisibility());
    }

    @Test
    public void leaveFootprintInRangeOpensCheckInAndOutOfRangeShowsTheDialog() {
        grantLocation();
        // About 111 m from the spot: in range.
        locateAt(SPOT_LAT + 0.001, SPOT_LON);
        openMapTab();
        // 0.001° is about 111 m, inside the spot's 200 m range. The footprint button therefore
        // starts CheckInActivity with the spot's id and name, and no dialog shows.
        map.performMarkerClick(spotMarker(SPOT_LAT, SPOT_LON));
        activity.findViewById(R.id.btn_map_leave_footprint).performClick();
        Intent checkIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
        assertEquals(SPOT_ID, checkIn.getIntExtra("extra_spot_id", 0));
        assertEquals(SPOT_NAME, checkIn.getStringExtra("extra_spot_name"));
        assertNull(outOfRangeDialog());

        // The user moves 50 km away and re-centres: the open card follows, and the same spot is
        // now out of range.
        locateAt(SPOT_LAT + 0.45, SPOT_LON);
        // Re-centring takes a new reading of the position. Idling the main looper lets the card's
        // distance update before it is read.
        activity.findViewById(R.id.iv_map_center).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 0.45° × about 111.2 km per degree ≈ 50.0 km, far outside the 200 m range.
        assertTrue(text(R.id.tv_map_spot_distance).startsWith("50.0km"));
        activity.findViewById(R.id.btn_map_leave_footprint).performClick();
        // No started activity together with a showing dialog proves the out-of-range path was
        // taken.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(outOfRangeDialog().isShowing());
    }

    @Test
    public void viewDetailOpensTheSpotScreen() {
        grantLocation();
        // The position sits on the spot itself; only the detail button and the intent it starts
        // matter here.
        locateAt(SPOT_LAT, SPOT_LON);
        openMapTab();
        map.performMarkerClick(spotMarker(SPOT_LAT, SPOT_LON));
        activity.findViewById(R.id.btn_map_view_detail).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(SPOT_ID, detail.getIntExtra("extra_spot_id", 0));
    }

    @Test
    public void deniedPermissionFallsBackToTheDefaultPosition() {
        // Location is not granted in this test, so opening the tab makes the map ask for it.
        locateAt(SPOT_LAT, SPOT_LON);
        openMapTab();
        // The user denies the request the map made.
        android.app.Fragment request = activity.getFragmentManager().findFragmentByTag(StandInPermissionFragment.TAG);
        assertNotNull(request);
        // Answers with both permissions denied under the same REQUEST_CODE, as the system would
        // after a refusal.
        request.onRequestPermissionsResult(StandInPermissionFragment.REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("未获得定位权限，已使用默认位置", ShadowToast.getTextOfLatestToast());
        // The user marker stays at the default position, not at the location the device knows.
        assertEquals(new LatLng(39.9087, 116.3975), userMarker().getPosition());
    }

    /**
     * Grants both location permissions on the application before the activity starts, so the map
     * has no need to ask.
     */
    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Stores the coordinates as strings for the location client to read. Calling this again before
     * a re-centre moves the user.
     */
    private static void locateAt(double latitude, double longitude) {
        System.setProperty(AMapLocationClient.PROPERTY_LATITUDE, String.valueOf(latitude));
        System.setProperty(AMapLocationClient.PROPERTY_LONGITUDE, String.valueOf(longitude));
    }

    /**
     * Idling after the tab click lets the map view exist before its AMap is read. The method then
     * waits until at least one spot marker is drawn.
     */
    private void openMapTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_footprint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        map = ((MapView) activity.findViewById(R.id.map_view)).getMap();
        TestBackend.await("spot markers", () -> !spotMarkers().isEmpty());
    }

    private List<Marker> spotMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getZIndex() < USER_MARKER_Z) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * Returns the first marker at or above USER_MARKER_Z, or null when no user marker is drawn.
     */
    private Marker userMarker() {
        for (Marker marker : map.getMapScreenMarkers()) {
            if (marker.getZIndex() >= USER_MARKER_Z) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Throwing an AssertionError instead of returning null makes a missing marker fail with its
     * position in the message.
     */
    private Marker spotMarker(double latitude, double longitude) {
        LatLng position = new LatLng(latitude, longitude);
        for (Marker marker : spotMarkers()) {
            if (position.equals(marker.getPosition())) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + position);
    }

    /** The shown dialog that says the spot is out of range, or null. */
    private static Dialog outOfRangeDialog() {
        // getShownDialogs also keeps dialogs that were later dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && containsText(dialog.getWindow().getDecorView(), "暂时无法打卡")) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Searches a view tree depth-first for a TextView whose whole text equals the given string.
     * contentEquals is an exact match, not a substring test.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
