/*
 * Shows study spots on a map screen: the spot list is fetched on a single background thread, each
 * spot is drawn as a labelled bitmap marker, and a user marker and fence circle sit at the located
 * position or at a fixed fallback coordinate. Each location request asks for permission, starts a
 * one-shot location client and posts a timeout runnable, and both the fix path and the fallback
 * path run the same redraw sequence: display list, spot markers, user marker, fence circle,
 * camera. Tapping a marker opens a card whose actions open an external map app through a geo URI,
 * open the detail screen, or start check-in. Check-in starts only when the user is inside the
 * spot's fence radius; otherwise a dialog is shown. The shared fields (userLatLng, selectedSpot,
 * the marker-to-spot map and the camera flags) connect these paths, and onDestroyView drops every
 * map object because a re-created view gets a new map.
 */
package com.zenleno.study.ui.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.TextViewCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseFragment;
import com.zenleno.study.data.config.AppEnvironment;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.repository.SpotRepository;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.checkin.CheckInActivity;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.ui.spot.SpotDetailActivity;
import com.zenleno.study.util.DataResultUi;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as the map's marker-click and map-click listener in initMap, so marker taps and
 * empty-map taps both arrive here.
 */
public class MapFragment extends BaseFragment implements AMap.OnMarkerClickListener, AMap.OnMapClickListener {

    /**
     * After startLocation the fallback runnable is posted with this delay, and onLocationChanged
     * cancels it, so a fix that has not arrived within 3.5 s is replaced by applyFallbackLocation.
     */
    private static final long LOCATION_TIMEOUT_MS = 3500L;
    private static final float DEFAULT_MAP_ZOOM = 14.8f;
    /**
     * Position used when permission is denied, location fails or times out and no earlier position
     * exists, and always by applyDesignBaseline.
     */
    private static final double FALLBACK_LATITUDE = 39.9087;
    private static final double FALLBACK_LONGITUDE = 116.3975;
    /**
     * Used whenever a spot's fenceRadius is zero or negative, both for the range check and for the
     * circle radius.
     */
    private static final int DEFAULT_FENCE_RADIUS_METERS = 2200;
    /**
     * Camera target and zoom used whenever the camera is not being moved to the user.
     */
    private static final double DESIGN_OVERVIEW_LATITUDE = 39.9158;
    private static final double DESIGN_OVERVIEW_LONGITUDE = 116.3952;
    private static final float DESIGN_OVERVIEW_ZOOM = 14.35f;

    /**
     * allSpots holds the non-null items of the last successful load; displaySpots is rebuilt as a
     * full copy of it before markers are drawn.
     */
    private final List<SpotListResponse.SpotItem> allSpots = new ArrayList<>();
    private final List<SpotListResponse.SpotItem> displaySpots = new ArrayList<>();
    /**
     * Filled by renderMarkers and emptied by clearSpotMarkers; the user marker is never put here,
     * so onMarkerClick can tell spot markers from it.
     */
    private final Map<Marker, SpotListResponse.SpotItem> markerSpotMap = new HashMap<>();
    /**
     * Kept as a single instance so removeCallbacks can cancel exactly the runnable that
     * postDelayed queued.
     */
    private final Runnable locationFallbackRunnable = this::applyFallbackLocation;
    /**
     * One thread runs the loads in order; it is shut down in onDestroy rather than onDestroyView,
     * so it outlives view re-creation.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private MapView mapView;
    private AMap aMap;
    private AMapLocationClient locationClient;

    private View statusSpacer;
    private ImageView ivCenter;
    private MaterialCardView cardSpot;
    private TextView tvSpotName;
    private TextView tvSpotAddress;
    private TextView tvSpotDistance;
    private TextView btnNavigation;
    private TextView btnViewDetail;
    private TextView btnLeaveFootprint;
    private ImageView ivSpotImage1;
    private ImageView ivSpotImage2;

    private LatLng userLatLng;
    private Marker userLocationMarker;
    private Circle userFenceCircle;
    private Bitmap userMarkerBitmap;
    private SpotListResponse.SpotItem selectedSpot;
    /**
     * shouldMoveCameraToUser is copied from the request in locateUserOnce, and cameraMovedToUser
     * limits each animated request to one camera jump to the user; applyDesignBaseline clears
     * both.
     */
    private boolean shouldMoveCameraToUser;
    /**
     * Set on the first call and never cleared in this class, so only that call queues the
     * automatic location request.
     */
    private boolean hasRequestedInitialLocation;
    private boolean cameraMovedToUser;
    /**
     * True from the start of a load until showSpotData or the detached branch clears it;
     * loadSpotData drops calls made while it is set.
     */
    private boolean loadingSpots;
    private Dialog outOfRangeDialog;
    /**
     * Base URL the shown data was loaded from; onResume reloads when the current URL differs or
     * nothing has been loaded yet.
     */
    private String lastLoadedBaseUrl;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The privacy calls are made before the MapView is created below; any exception they throw
        // is swallowed, so the view is still returned.
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        try {
            MapsInitializer.updatePrivacyShow(requireContext().getApplicationContext(), true, true);
            MapsInitializer.updatePrivacyAgree(requireContext().getApplicationContext(), true);
        } catch (Exception ignored) {
        }
        mapView = root.findViewById(R.id.map_view);
        // The MapView needs the fragment's lifecycle forwarded to it, starting here with the saved
        // state; the overrides below forward resume, pause, save, low memory and destroy.
        mapView.onCreate(savedInstanceState);
        return root;
    }

    @Override
    protected void initView(@NonNull View root) {
        statusSpacer = root.findViewById(R.id.view_map_status_spacer);
        ivCenter = root.findViewById(R.id.iv_map_center);
        cardSpot = root.findViewById(R.id.card_map_spot);
        tvSpotName = root.findViewById(R.id.tv_map_spot_name);
        tvSpotAddress = root.findViewById(R.id.tv_map_spot_address);
        tvSpotDistance = root.findViewById(R.id.tv_map_spot_distance);
        btnNavigation = root.findViewById(R.id.btn_map_navigation);
        btnViewDetail = root.findViewById(R.id.btn_map_view_detail);
        btnLeaveFootprint = root.findViewById(R.id.btn_map_leave_footprint);
        ivSpotImage1 = root.findViewById(R.id.iv_map_spot_image_1);
        ivSpotImage2 = root.findViewById(R.id.iv_map_spot_image_2);

        // Sizes the spacer to the status bar's top inset so the map overlay starts below it; the
        // insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(statusSpacer, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = top;
            v.setLayoutParams(params);
            return insets;
        });
        // Asks for a fresh inset pass so the listener also runs when insets were dispatched before
        // it was set.
        ViewCompat.requestApplyInsets(statusSpacer);

        // The centre button repeats the permission request and asks for an animated move to the
        // user.
        ivCenter.setOnClickListener(v -> requestLocationPermissionAndLocate(true));
        btnNavigation.setOnClickListener(v -> handleNavigation());
        btnViewDetail.setOnClickListener(v -> handleViewDetail());
        btnLeaveFootprint.setOnClickListener(v -> handleLeaveFootprint());

        // The map is set up after the views are bound so that aMap exists before initData starts
        // drawing.
        initMap();
    }

    @Override
    protected void initData() {
        // The load is asynchronous, so the baseline first draws with whatever spots are already
        // held, and the initial location request is queued after it.
        loadSpotData();
        applyDesignBaseline();
        requestInitialLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Reloads after the configured API base URL changes, or when no load has finished yet; the
        // loadingSpots guard drops this call while a load is still running.
        if (isAdded()) {
            String apiBaseUrl = AppEnvironment.getApiBaseUrl(requireContext());
            if (lastLoadedBaseUrl == null || !apiBaseUrl.equals(lastLoadedBaseUrl)) {
                loadSpotData();
            }
        }
    }

    @Override
    public void onPause() {
        // Forwarded before super, the reverse of onResume.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending timeout before the map is destroyed; applyFallbackLocation would
        // also return early once aMap is null.
        if (mapView != null) {
            mapView.removeCallbacks(locationFallbackRunnable);
        }
        destroyLocationClient();
        dismissOutOfRangeDialog();
        if (userLocationMarker != null) {
            userLocationMarker.remove();
            userLocationMarker = null;
        }
        // Recycled only after its marker is removed; updateUserLocationMarker builds a new bitmap
        // when it finds this one null or recycled.
        if (userMarkerBitmap != null && !userMarkerBitmap.isRecycled()) {
            userMarkerBitmap.recycle();
            userMarkerBitmap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        // A re-created view gets a new map, on which the fence and markers are drawn anew.
        userFenceCircle = null;
        // The markers belonged to the destroyed map, so the entries are dropped without calling
        // remove.
        markerSpotMap.clear();
        aMap = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Interrupts a load that is still running; the task's isAdded check discards its result if
        // it still returns.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returns false for markers that are not in the map, such as the user marker, so the SDK's
        // default handling runs; returning true consumes the tap.
        SpotListResponse.SpotItem spot = markerSpotMap.get(marker);
        if (spot == null) {
            return false;
        }
        showSpotCard(spot);
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Hides the card but keeps selectedSpot, so the selected marker style stays, and location
        // updates do not reopen the card because they only refresh it while it is visible.
        cardSpot.setVisibility(View.GONE);
    }

    private void initMap() {
        if (mapView == null) {
            return;
        }
        // If getMap returns null, aMap stays null and every drawing method returns early.
        aMap = mapView.getMap();
        if (aMap == null) {
            return;
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);
    }

    private void loadSpotData() {
        if (!isAdded() || loadingSpots) {
            return;
        }
        loadingSpots = true;
        // The URL and repository are read on the main thread while the fragment is attached; the
        // URL travels with the result so lastLoadedBaseUrl records the URL the data came from.
        String apiBaseUrl = AppEnvironment.getApiBaseUrl(requireContext());
        SpotRepository spotRepository = RepositoryProvider.spotRepository(requireContext());
        ioExecutor.execute(() -> {
            // Blocking call, run on the executor thread.
            DataResult<SpotListResponse> result = spotRepository.getSpotList();
            // When the fragment has gone, the flag is cleared here because showSpotData will not
            // run.
            if (!isAdded() || getActivity() == null) {
                loadingSpots = false;
                return;
            }
            getActivity().runOnUiThread(() -> showSpotData(result, apiBaseUrl));
        });
    }

    private void showSpotData(DataResult<SpotListResponse> result, String apiBaseUrl) {
        // Cleared first so that none of the early returns below can leave loads blocked.
        loadingSpots = false;
        // The fragment can be detached between the check above and this posted call.
        if (!isAdded()) {
            return;
        }
        // Recorded even when the load fails, so onResume does not retry the same URL; only a URL
        // change or the centre flow triggers another load.
        lastLoadedBaseUrl = apiBaseUrl;
        SpotListResponse response = result == null ? null : result.getData();
        // Cleared before the checks so that a failed or empty load also removes the old markers
        // through renderMarkers.
        allSpots.clear();
        displaySpots.clear();
        if (response == null || response.data == null) {
            renderMarkers();
            Toast.makeText(requireContext(), DataResultUi.errorMessage(result, getString(R.string.map_load_failed)), Toast.LENGTH_LONG).show();
            return;
        }
        if (response.data.isEmpty()) {
            renderMarkers();
            Toast.makeText(requireContext(), DataResultUi.errorMessage(result, getString(R.string.map_load_failed)), Toast.LENGTH_LONG).show();
            return;
        }
        // Fallback data is still shown, along with a notice.
        if (result.isFallback()) {
            Toast.makeText(requireContext(), DataResultUi.fallbackMessage(result), Toast.LENGTH_LONG).show();
        }
        for (SpotListResponse.SpotItem spot : response.data) {
            if (spot != null) {
                allSpots.add(spot);
            }
        }
        displaySpots.addAll(allSpots);
        // A surviving selection keeps its selected style because isSelectedSpot compares ids, not
        // object identity.
        renderMarkers();
    }

    private void requestLocationPermissionAndLocate(boolean shouldAnimateToUser) {
        // Requests fine and coarse location together; if either is denied, a tip is shown and the
        // fallback position is used, otherwise a single fix is requested.
        XXPermissions.with(this)
                .permission(PermissionLists.getAccessFineLocationPermission())
                .permission(PermissionLists.getAccessCoarseLocationPermission())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(List<IPermission> grantedList, List<IPermission> deniedList) {
                        if (!deniedList.isEmpty()) {
                            showToast(R.string.map_location_permission_tip);
                            applyFallbackLocation();
                            return;
                        }
                        locateUserOnce(shouldAnimateToUser);
                    }
                });
    }

    private void requestInitialLocation() {
        // The request is posted to the map view's queue, and the posted code rechecks attachment
        // because the view can be destroyed before it runs.
        if (hasRequestedInitialLocation || mapView == null) {
            return;
        }
        hasRequestedInitialLocation = true;
        mapView.post(() -> {
            if (!isAdded() || mapView == null) {
                return;
            }
            requestLocationPermissionAndLocate(true);
        });
    }

    private void locateUserOnce(boolean shouldAnimateToUser) {
        try {
            // Privacy calls come before the client is built, and any old client is destroyed
            // first, so only one client exists at a time.
            AMapLocationClient.updatePrivacyShow(requireContext().getApplicationContext(), true, true);
            AMapLocationClient.updatePrivacyAgree(requireContext().getApplicationContext(), true);
            destroyLocationClient();
            locationClient = new AMapLocationClient(requireContext().getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            // High accuracy, one fix only, preferring the latest fix, with no address lookup.
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(false);
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(this::onLocationChanged);
            locationClient.startLocation();
            if (mapView != null) {
                // Removing before posting restarts the timeout instead of stacking it: taps at 0 s
                // and 2 s give a single fallback at 5.5 s if no fix arrives.
                mapView.removeCallbacks(locationFallbackRunnable);
                mapView.postDelayed(locationFallbackRunnable, LOCATION_TIMEOUT_MS);
            }
            shouldMoveCameraToUser = shouldAnimateToUser;
            // Only animated requests re-arm the one-time camera jump; with false,
            // shouldMoveCameraToUser is false and the overview is used.
            if (shouldAnimateToUser) {
                cameraMovedToUser = false;
            }
        } catch (Exception e) {
            applyFallbackLocation();
        }
    }

    /**
     * A fix or an error ends the wait, so the timeout is cancelled first; a null location or a
     * non-zero error code goes to the fallback, which keeps an earlier position when one exists.
     */
    private void onLocationChanged(AMapLocation location) {
        if (mapView != null) {
            mapView.removeCallbacks(locationFallbackRunnable);
        }
        if (location == null || location.getErrorCode() != 0) {
            applyFallbackLocation();
            return;
        }
        // Stored before the map check so that later distance and range checks can use it even
        // without a map.
        userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (aMap == null) {
            return;
        }
        rebuildDisplaySpots();
        renderMarkers();
        updateUserLocationMarker();
        updateUserFenceCircle();
        // Only the first fix of an animated request moves to the user; any other fix puts the
        // camera back on the overview.
        if (shouldMoveCameraToUser && !cameraMovedToUser) {
            cameraMovedToUser = true;
            shouldMoveCameraToUser = false;
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, DEFAULT_MAP_ZOOM));
        } else {
            moveCameraToDesignOverview(false);
        }
        // Refreshes the distance and the footprint button style of an open card for the new
        // position.
        if (selectedSpot != null && cardSpot.getVisibility() == View.VISIBLE) {
            showSpotCard(selectedSpot);
        }
    }

    /**
     * Same redraw as a real fix, but the camera moves instantly; the fixed coordinate is used only
     * when no position is known, so a timeout after an earlier fix keeps that fix.
     */
    private void applyFallbackLocation() {
        if (!isAdded() || aMap == null) {
            return;
        }
        if (userLatLng == null) {
            userLatLng = new LatLng(FALLBACK_LATITUDE, FALLBACK_LONGITUDE);
        }
        rebuildDisplaySpots();
        renderMarkers();
        updateUserLocationMarker();
        updateUserFenceCircle();
        boolean shouldMove = shouldMoveCameraToUser && !cameraMovedToUser;
        if (shouldMove) {
            cameraMovedToUser = true;
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, DEFAULT_MAP_ZOOM));
            shouldMoveCameraToUser = false;
        } else {
            moveCameraToDesignOverview(false);
        }
        if (selectedSpot != null && cardSpot.getVisibility() == View.VISIBLE) {
            showSpotCard(selectedSpot);
        }
    }

    /**
     * No filtering is applied; displaySpots becomes a full copy of allSpots.
     */
    private void rebuildDisplaySpots() {
        displaySpots.clear();
        displaySpots.addAll(allSpots);
    }

    private void moveCameraToDesignOverview(boolean animate) {
        if (aMap == null) {
            return;
        }
        LatLng target = new LatLng(DESIGN_OVERVIEW_LATITUDE, DESIGN_OVERVIEW_LONGITUDE);
        if (animate) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, DESIGN_OVERVIEW_ZOOM));
            return;
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, DESIGN_OVERVIEW_ZOOM));
    }

    /**
     * Each call removes every spot marker and rebuilds every bitmap, so a selection change costs
     * one inflate per spot.
     */
    private void renderMarkers() {
        if (aMap == null) {
            return;
        }
        clearSpotMarkers();
        if (displaySpots.isEmpty()) {
            return;
        }
        for (SpotListResponse.SpotItem spot : displaySpots) {
            if (spot == null) {
                continue;
            }
            boolean selected = isSelectedSpot(spot);
            // The anchor is the bottom centre, so the bottom edge of the bubble bitmap sits on the
            // spot's coordinate.
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(spot.latitude, spot.longitude))
                    .anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(spot.name, selected)));
            Marker marker = aMap.addMarker(options);
            if (marker != null) {
                if (selected) {
                    // Draws the selected spot above the other spot markers but below the user
                    // marker, which uses 30.
                    marker.setZIndex(20f);
                }
                markerSpotMap.put(marker, spot);
            }
        }
        // Leaves every spot marker fully opaque.
        resetMarkerAlpha();
    }

    private void clearSpotMarkers() {
        for (Marker marker : markerSpotMap.keySet()) {
            if (marker != null) {
                marker.remove();
            }
        }
        markerSpotMap.clear();
    }

    /**
     * Inflates without a parent and measures with UNSPECIFIED so the bitmap wraps the label; a
     * null or empty name gives an empty label.
     */
    private Bitmap createMarkerBitmap(String name, boolean selected) {
        View markerView = LayoutInflater.from(requireContext()).inflate(R.layout.item_map_marker, null, false);
        View bubble = markerView.findViewById(R.id.layout_marker_bubble);
        ImageView tail = markerView.findViewById(R.id.iv_marker_tail);
        TextView tvName = markerView.findViewById(R.id.tv_marker_name);
        if (selected) {
            bubble.setBackgroundResource(R.drawable.bg_map_marker_label_selected);
            tail.setImageResource(R.drawable.bg_map_marker_tail_selected);
            tvName.setTextColor(ContextCompat.getColor(requireContext(), R.color.map_marker_text_selected));
        } else {
            bubble.setBackgroundResource(R.drawable.bg_map_marker_label);
            tail.setImageResource(R.drawable.bg_map_marker_tail);
            tvName.setTextColor(ContextCompat.getColor(requireContext(), R.color.map_marker_text));
        }
        tvName.setText(TextUtils.isEmpty(name) ? "" : name);
        markerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        markerView.draw(canvas);
        return bitmap;
    }

    private boolean isSelectedSpot(SpotListResponse.SpotItem spot) {
        // Compares ids so that a selection survives a reload that creates new item objects.
        return selectedSpot != null && spot != null && selectedSpot.id == spot.id;
    }

    /**
     * Stores the selection, fills the card, then resizes the fence to the spot's radius and
     * redraws the markers so the selected style moves to this spot.
     */
    private void showSpotCard(SpotListResponse.SpotItem spot) {
        if (spot == null) {
            return;
        }
        selectedSpot = spot;
        cardSpot.setVisibility(View.VISIBLE);
        tvSpotName.setText(spot.name);
        String address = TextUtils.isEmpty(spot.address) ? getString(R.string.map_unknown_address) : spot.address;
        tvSpotAddress.setText(address);
        bindSpotImage(ivSpotImage1, spot.images, 0, R.drawable.home_hot_1);
        bindSpotImage(ivSpotImage2, spot.images, 1, R.drawable.home_hot_2);
        float distanceMeters = distanceToUser(spot);
        // With 3000 m the text gets "3.0km" and round(3000/450) = 7 minutes; with no known
        // position it gets the unknown-distance text and 1 minute.
        tvSpotDistance.setText(getString(R.string.map_distance_drive, formatDistance(distanceMeters), estimateDriveMinutes(distanceMeters)));
        updateActionAvailability();
        updateUserFenceCircle();
        renderMarkers();
    }

    private void bindSpotImage(ImageView imageView, List<String> images, int index, int fallbackRes) {
        if (imageView == null) {
            return;
        }
        // A null list or an index out of range passes a null path, together with the drawable
        // resource given for that slot.
        String imagePath = images != null && index >= 0 && index < images.size() ? images.get(index) : null;
        ImageSourceUtil.setImage(imageView, imagePath, fallbackRes);
    }

    private void updateActionAvailability() {
        // The detail button is always enabled; only the footprint button's look depends on the
        // range check.
        btnViewDetail.setEnabled(true);
        btnViewDetail.setAlpha(1f);
        boolean inRange = false;
        if (selectedSpot != null) {
            float distance = distanceToUser(selectedSpot);
            inRange = isInRange(selectedSpot, distance);
        }
        applyLeaveFootprintStyle(inRange);
    }

    private void applyLeaveFootprintStyle(boolean inRange) {
        if (btnLeaveFootprint == null || getContext() == null) {
            return;
        }
        // The button stays enabled in both states and only its colours change;
        // handleLeaveFootprint repeats the range check on tap.
        btnLeaveFootprint.setEnabled(true);
        btnLeaveFootprint.setAlpha(1f);
        int textColor = ContextCompat.getColor(requireContext(), inRange ? R.color.white : R.color.map_button_disabled_text);
        // A MaterialButton takes colour through tint lists; a plain TextView gets a background
        // drawable and a compound drawable tint.
        if (btnLeaveFootprint instanceof MaterialButton) {
            MaterialButton button = (MaterialButton) btnLeaveFootprint;
            button.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), inRange ? R.color.primary : R.color.map_button_disabled_bg)));
            button.setTextColor(textColor);
            button.setIconTint(ColorStateList.valueOf(textColor));
            return;
        }
        btnLeaveFootprint.setBackgroundResource(inRange ? R.drawable.bg_map_button_primary : R.drawable.bg_map_button_disabled);
        btnLeaveFootprint.setTextColor(textColor);
        TextViewCompat.setCompoundDrawableTintList(btnLeaveFootprint, ColorStateList.valueOf(textColor));
    }

    private void resetMarkerAlpha() {
        for (Map.Entry<Marker, SpotListResponse.SpotItem> entry : markerSpotMap.entrySet()) {
            Marker marker = entry.getKey();
            SpotListResponse.SpotItem spot = entry.getValue();
            if (marker == null || spot == null) {
                continue;
            }
            marker.setAlpha(1f);
        }
    }

    /**
     * Returns -1 when there is no position, otherwise the straight-line distance in metres.
     */
    private float distanceToUser(SpotListResponse.SpotItem spot) {
        if (spot == null || userLatLng == null) {
            return -1f;
        }
        LatLng spotLatLng = new LatLng(spot.latitude, spot.longitude);
        return AMapUtils.calculateLineDistance(userLatLng, spotLatLng);
    }

    private boolean isInRange(SpotListResponse.SpotItem spot, float distanceMeters) {
        if (spot == null || distanceMeters < 0f) {
            return false;
        }
        // A radius of 0 becomes 2200, so 2100 m is in range and 2300 m is not; the -1 distance is
        // never in range.
        int fenceRadius = spot.fenceRadius > 0 ? spot.fenceRadius : DEFAULT_FENCE_RADIUS_METERS;
        return distanceMeters <= fenceRadius;
    }

    /**
     * 1234.5 m gives "1.2km", 850.4 m gives "850m", and a negative value gives the unknown text;
     * the default locale may print a comma as the decimal mark.
     */
    private String formatDistance(float distanceMeters) {
        if (distanceMeters < 0f) {
            return getString(R.string.map_distance_unknown);
        }
        if (distanceMeters >= 1000f) {
            return String.format(Locale.getDefault(), "%.1fkm", distanceMeters / 1000f);
        }
        return String.format(Locale.getDefault(), "%.0fm", distanceMeters);
    }

    private int estimateDriveMinutes(float distanceMeters) {
        // Assumes 450 m per minute: 100 m rounds to 0 and is raised to 1, and unknown (-1) or zero
        // also gives 1.
        if (distanceMeters <= 0f) {
            return 1;
        }
        int minutes = Math.round(distanceMeters / 450f);
        return Math.max(1, minutes);
    }

    private void updateUserFenceCircle() {
        // The circle is centred on the user, not on the spot, so it shows how far check-in can
        // reach; it is created once per map and then moved and resized.
        if (aMap == null || userLatLng == null) {
            return;
        }
        // Selected spot's positive radius, otherwise 2200 m.
        int radius = selectedSpot != null && selectedSpot.fenceRadius > 0 ? selectedSpot.fenceRadius : DEFAULT_FENCE_RADIUS_METERS;
        if (userFenceCircle == null) {
            userFenceCircle = aMap.addCircle(new CircleOptions()
                    .center(userLatLng)
                    .radius(radius)
                    .strokeWidth(2f)
                    .strokeColor(ContextCompat.getColor(requireContext(), R.color.map_fence_stroke))
                    .fillColor(ContextCompat.getColor(requireContext(), R.color.map_fence_fill)));
            return;
        }
        userFenceCircle.setCenter(userLatLng);
        userFenceCircle.setRadius(radius);
    }

    /**
     * Created once per map, then only moved; z-index 30 keeps it above selected spot markers at
     * 20.
     */
    private void updateUserLocationMarker() {
        if (aMap == null || userLatLng == null) {
            return;
        }
        if (userMarkerBitmap == null || userMarkerBitmap.isRecycled()) {
            userMarkerBitmap = createUserLocationBitmap();
        }
        if (userLocationMarker == null) {
            MarkerOptions options = new MarkerOptions()
                    .position(userLatLng)
                    .anchor(0.5f, 0.5f)
                    .zIndex(30f)
                    .icon(BitmapDescriptorFactory.fromBitmap(userMarkerBitmap));
            userLocationMarker = aMap.addMarker(options);
            return;
        }
        userLocationMarker.setPosition(userLatLng);
        userLocationMarker.setZIndex(30f);
    }

    private Bitmap createUserLocationBitmap() {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.item_map_user_location, null, false);
        // A positive dimension forces an exact square; otherwise the view wraps its content.
        int size = getResources().getDimensionPixelSize(R.dimen.map_user_location_size);
        if (size > 0) {
            int sizeSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
            view.measure(sizeSpec, sizeSpec);
            view.layout(0, 0, size, size);
        } else {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private void handleNavigation() {
        if (selectedSpot == null) {
            return;
        }
        showNavigationAppPanel(selectedSpot);
    }

    private void showNavigationAppPanel(SpotListResponse.SpotItem spot) {
        // Lists every installed activity that handles the geo intent and shows the choice even
        // when only one app is found.
        Intent baseIntent = createMapIntent(spot);
        PackageManager packageManager = requireContext().getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (apps == null || apps.isEmpty()) {
            showToast(R.string.map_navigation_no_app);
            return;
        }
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            CharSequence label = apps.get(i).loadLabel(packageManager);
            // Apps with an empty label get the generic navigation text.
            labels[i] = TextUtils.isEmpty(label) ? getString(R.string.navigation) : label;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.map_navigation_chooser_title)
                .setItems(labels, (dialog, which) -> openMapApp(baseIntent, apps.get(which)))
                .show();
    }

    private Intent createMapIntent(SpotListResponse.SpotItem spot) {
        // The address is preferred over the name, and the generic text is used only when both are
        // empty.
        String label = TextUtils.isEmpty(spot.name) ? getString(R.string.navigation) : spot.name;
        if (!TextUtils.isEmpty(spot.address)) {
            label = spot.address;
        }
        Uri uri;
        // A position of exactly 0,0 counts as no coordinates, leaving a label-only search;
        // otherwise, for example, 39.9, 116.4 with address A gives geo:39.9,116.4?q=A, with A
        // encoded.
        if (spot.latitude == 0d && spot.longitude == 0d) {
            uri = Uri.parse("geo:0,0?q=" + Uri.encode(label));
        } else {
            uri = Uri.parse("geo:" + spot.latitude + "," + spot.longitude + "?q=" + Uri.encode(label));
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private void openMapApp(Intent baseIntent, ResolveInfo resolveInfo) {
        if (baseIntent == null || resolveInfo == null || resolveInfo.activityInfo == null) {
            return;
        }
        // Works on a copy so that setting the package never changes the shared base intent.
        Intent intent = new Intent(baseIntent);
        intent.setPackage(resolveInfo.activityInfo.packageName);
        try {
            // A failed launch shows the same no-app notice.
            startActivity(intent);
        } catch (Exception ignored) {
            showToast(R.string.map_navigation_no_app);
        }
    }

    private void handleViewDetail() {
        if (selectedSpot == null) {
            return;
        }
        SpotDetailActivity.start(requireContext(), selectedSpot);
    }

    /**
     * The range is rechecked at tap time because the button stays enabled when out of range.
     */
    private void handleLeaveFootprint() {
        if (selectedSpot == null) {
            return;
        }
        float distance = distanceToUser(selectedSpot);
        if (!isInRange(selectedSpot, distance)) {
            showOutOfRangeDialog();
            return;
        }
        // Missing route and spot names are replaced with the no-data text before they are handed
        // to check-in.
        String typeText = resolveCheckInTypeLabel(selectedSpot.type);
        String routeName = TextUtils.isEmpty(selectedSpot.routeName) ? getString(R.string.no_data) : selectedSpot.routeName;
        String spotName = TextUtils.isEmpty(selectedSpot.name) ? getString(R.string.no_data) : selectedSpot.name;
        CheckInActivity.start(requireContext(), selectedSpot.id, selectedSpot.routeId, typeText, routeName, spotName);
    }

    /**
     * Empty input and museum map to the default type text, known keys map to fixed literals, and
     * any other value is returned unchanged.
     */
    private String resolveCheckInTypeLabel(String rawType) {
        if (TextUtils.isEmpty(rawType)) {
            return getString(R.string.checkin_default_type);
        }
        switch (rawType) {
            case "landmark":
                return "\u5730\u6807";
            case "historic":
            case "historic_bridge":
                return "\u53e4\u8ff9";
            case "museum":
                return getString(R.string.checkin_default_type);
            case "park":
                return "\u516c\u56ed";
            default:
                return rawType;
        }
    }

    /**
     * Returns quietly once detached instead of letting requireContext throw.
     */
    private void showToast(@StringRes int resId) {
        if (getContext() == null) {
            return;
        }
        Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets to the fixed baseline, then opens the card for the spot with id 1, or the nearest
     * spot when there is none.
     */
    public void openNearestSpotCardForTest() {
        applyDesignBaselineForTest();
        SpotListResponse.SpotItem spot = findPrimarySpotForTest();
        if (spot == null) {
            return;
        }
        showSpotCard(spot);
    }

    public void openNearestSpotDetailForTest() {
        openNearestSpotCardForTest();
        handleViewDetail();
    }

    /**
     * Opens the card for spot 3 when it is out of range, otherwise for the farthest spot.
     */
    public void openFarthestSpotCardForTest() {
        applyDesignBaselineForTest();
        SpotListResponse.SpotItem spot = findOutOfRangeSpotForTest();
        if (spot == null) {
            return;
        }
        showSpotCard(spot);
    }

    public void showOutOfRangeDialogForTest() {
        showOutOfRangeDialog();
    }

    public void applyDesignBaselineForTest() {
        applyDesignBaseline();
    }

    /**
     * Unconditionally puts the user at the fixed coordinate, clears the selection and both camera
     * flags, hides the card and redraws with the overview camera.
     */
    private void applyDesignBaseline() {
        if (!isAdded()) {
            return;
        }
        userLatLng = new LatLng(FALLBACK_LATITUDE, FALLBACK_LONGITUDE);
        shouldMoveCameraToUser = false;
        cameraMovedToUser = false;
        selectedSpot = null;
        if (cardSpot != null) {
            cardSpot.setVisibility(View.GONE);
        }
        rebuildDisplaySpots();
        renderMarkers();
        updateUserLocationMarker();
        updateUserFenceCircle();
        moveCameraToDesignOverview(false);
    }

    /**
     * The strict comparison keeps the first spot on ties; the first displayed spot is returned
     * when there is no position or no distance is valid.
     */
    private SpotListResponse.SpotItem findNearestSpot() {
        if (displaySpots.isEmpty()) {
            return null;
        }
        if (userLatLng == null) {
            return displaySpots.get(0);
        }
        SpotListResponse.SpotItem nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (SpotListResponse.SpotItem spot : displaySpots) {
            if (spot == null) {
                continue;
            }
            float distance = distanceToUser(spot);
            if (distance < 0f || distance >= nearestDistance) {
                continue;
            }
            nearest = spot;
            nearestDistance = distance;
        }
        if (nearest != null) {
            return nearest;
        }
        return displaySpots.get(0);
    }

    /**
     * Looks for id 1 first and falls back to the nearest spot.
     */
    private SpotListResponse.SpotItem findPrimarySpotForTest() {
        for (SpotListResponse.SpotItem spot : displaySpots) {
            if (spot != null && spot.id == 1) {
                return spot;
            }
        }
        return findNearestSpot();
    }

    /**
     * Spot 3 is returned only when it is out of range; otherwise the farthest spot is returned.
     */
    private SpotListResponse.SpotItem findOutOfRangeSpotForTest() {
        for (SpotListResponse.SpotItem spot : displaySpots) {
            if (spot == null || spot.id != 3) {
                continue;
            }
            if (!isInRange(spot, distanceToUser(spot))) {
                return spot;
            }
        }
        return findFarthestSpot();
    }

    /**
     * Starts at -1 so any valid distance wins, and the strict comparison keeps the first spot on
     * ties.
     */
    private SpotListResponse.SpotItem findFarthestSpot() {
        if (displaySpots.isEmpty()) {
            return null;
        }
        if (userLatLng == null) {
            return displaySpots.get(displaySpots.size() - 1);
        }
        SpotListResponse.SpotItem farthest = null;
        float farthestDistance = -1f;
        for (SpotListResponse.SpotItem spot : displaySpots) {
            if (spot == null) {
                continue;
            }
            float distance = distanceToUser(spot);
            if (distance > farthestDistance) {
                farthestDistance = distance;
                farthest = spot;
            }
        }
        if (farthest != null) {
            return farthest;
        }
        return displaySpots.get(displaySpots.size() - 1);
    }

    /**
     * Dismisses any previous dialog first, so at most one is showing.
     */
    private void showOutOfRangeDialog() {
        if (getContext() == null) {
            return;
        }
        dismissOutOfRangeDialog();
        outOfRangeDialog = new Dialog(requireContext());
        outOfRangeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        outOfRangeDialog.setCancelable(true);
        outOfRangeDialog.setCanceledOnTouchOutside(true);
        outOfRangeDialog.setContentView(R.layout.dialog_map_out_of_range);

        Window window = outOfRangeDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            int screenWidth = requireContext().getResources().getDisplayMetrics().widthPixels;
            // 80 % of the screen width, for example 864 px on a 1080 px screen.
            params.width = Math.round(screenWidth * 0.8f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.65f;
            params.horizontalMargin = 0f;
            window.setAttributes(params);
        }
        outOfRangeDialog.show();
    }

    /**
     * Also clears the reference when the dialog is not showing, so the next show starts fresh.
     */
    private void dismissOutOfRangeDialog() {
        if (outOfRangeDialog == null) {
            return;
        }
        if (outOfRangeDialog.isShowing()) {
            outOfRangeDialog.dismiss();
        }
        outOfRangeDialog = null;
    }

    /**
     * Exceptions from stopping are ignored so the field is cleared in every case.
     */
    private void destroyLocationClient() {
        if (locationClient == null) {
            return;
        }
        try {
            locationClient.stopLocation();
            locationClient.onDestroy();
        } catch (Exception ignored) {
        }
        locationClient = null;
    }
}
