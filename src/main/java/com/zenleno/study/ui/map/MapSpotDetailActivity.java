/*
 * Shows the details of one map spot: its name, route, address, estimated distance and drive time,
 * and up to two images. Every value arrives through intent extras written by start, and each
 * missing text falls back to a string resource. The navigation button opens a route-planning URI
 * in a specific map app and falls back to a web navigation page when that app cannot be started.
 */
package com.zenleno.study.ui.map;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapSpotDetailActivity extends BaseActivity {
    private static final String EXTRA_SPOT_ID = "extra_spot_id";
    private static final String EXTRA_NAME = "extra_name";
    private static final String EXTRA_ROUTE_NAME = "extra_route_name";
    private static final String EXTRA_ADDRESS = "extra_address";
    private static final String EXTRA_DISTANCE = "extra_distance";
    private static final String EXTRA_LAT = "extra_lat";
    private static final String EXTRA_LON = "extra_lon";
    private static final String EXTRA_IMAGES = "extra_images";

    /**
     * A null spot does nothing. Images are copied into an ArrayList because that is the type the
     * string-list extra needs, and they are left out when null.
     */
    public static void start(Context context, SpotListResponse.SpotItem spot, float distanceMeters) {
        if (spot == null) {
            return;
        }
        Intent intent = new Intent(context, MapSpotDetailActivity.class);
        intent.putExtra(EXTRA_SPOT_ID, spot.id);
        intent.putExtra(EXTRA_NAME, spot.name);
        intent.putExtra(EXTRA_ROUTE_NAME, spot.routeName);
        intent.putExtra(EXTRA_ADDRESS, spot.address);
        // A negative distance shows as unknown in formatDistance.
        intent.putExtra(EXTRA_DISTANCE, distanceMeters);
        intent.putExtra(EXTRA_LAT, spot.latitude);
        intent.putExtra(EXTRA_LON, spot.longitude);
        if (spot.images != null) {
            intent.putStringArrayListExtra(EXTRA_IMAGES, new ArrayList<>(spot.images));
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_spot_detail);
        initView();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .init();
    }

    private void initView() {
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String routeName = getIntent().getStringExtra(EXTRA_ROUTE_NAME);
        String address = getIntent().getStringExtra(EXTRA_ADDRESS);
        // The -1 default makes a missing distance read as unknown and as a 1-minute drive.
        float distanceMeters = getIntent().getFloatExtra(EXTRA_DISTANCE, -1);
        // Missing coordinates default to 0,0, which openNavigation treats as having no location.
        double latitude = getIntent().getDoubleExtra(EXTRA_LAT, 0);
        double longitude = getIntent().getDoubleExtra(EXTRA_LON, 0);
        ArrayList<String> images = getIntent().getStringArrayListExtra(EXTRA_IMAGES);

        View statusBarSpacer = findViewById(R.id.view_map_detail_status_spacer);
        // Sets the spacer height to the status-bar top inset. The layout params are changed in
        // place, so requestLayout is what applies the new height.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarSpacer, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = statusBarHeight;
            v.requestLayout();
            return insets;
        });
        // Asks for an inset dispatch so the listener runs even if insets were dispatched before it
        // was set.
        ViewCompat.requestApplyInsets(statusBarSpacer);
        findViewById(R.id.iv_map_detail_back).setOnClickListener(v -> finish());

        TextView titleView = findViewById(R.id.tv_map_detail_title);
        TextView nameView = findViewById(R.id.tv_map_detail_name);
        // Despite its id, this view shows the route label.
        TextView routeView = findViewById(R.id.tv_map_detail_date);
        TextView introTitleView = findViewById(R.id.tv_map_detail_intro_title);
        TextView introBodyView = findViewById(R.id.tv_map_detail_intro_body);
        TextView addressView = findViewById(R.id.tv_map_detail_address);
        TextView distanceView = findViewById(R.id.tv_map_detail_distance);
        TextView navigationButton = findViewById(R.id.btn_map_detail_navigation);
        ImageView imageView1 = findViewById(R.id.iv_map_detail_image_1);
        ImageView imageView2 = findViewById(R.id.iv_map_detail_image_2);

        // A null or empty extra falls back to a resource string.
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.spot_detail_default_name);
        }
        if (TextUtils.isEmpty(routeName)) {
            routeName = getString(R.string.no_data);
        }
        if (TextUtils.isEmpty(address)) {
            address = getString(R.string.map_unknown_address);
        }
        String distanceText = formatDistance(distanceMeters);
        int duration = estimateDriveMinutes(distanceMeters);
        // Only the title view is null-checked; the other views must be in the layout.
        if (titleView != null) {
            titleView.setText(name);
        }
        nameView.setText(name);
        routeView.setText(getString(R.string.spot_route_label, routeName));
        introTitleView.setText(getString(R.string.map_detail_intro_tab));
        addressView.setText(getString(R.string.spot_address_label, address));
        distanceView.setText(getString(R.string.map_distance_drive, distanceText, duration));
        introBodyView.setText(getString(R.string.map_detail_intro_body_format, routeName, name, address, distanceText));
        // A final copy, because name is reassigned above and the lambda needs an effectively final
        // value.
        String spotName = name;
        navigationButton.setOnClickListener(v -> openNavigation(latitude, longitude, spotName));

        // The first two image URLs fill the two slots, and each slot falls back to its own
        // drawable.
        bindImage(imageView1, images, 0, R.drawable.home_hot_1);
        bindImage(imageView2, images, 1, R.drawable.home_hot_2);
    }

    private String formatDistance(float distanceMeters) {
        // Example: -1 gives the unknown text, 820.4 gives "820m" and 1534 gives "1.5km". The
        // default locale may use a comma as the decimal separator.
        if (distanceMeters < 0) {
            return getString(R.string.map_distance_unknown);
        }
        if (distanceMeters >= 1000) {
            return String.format(Locale.getDefault(), "%.1fkm", distanceMeters / 1000f);
        }
        return String.format(Locale.getDefault(), "%.0fm", distanceMeters);
    }

    // Rough estimate assuming about 450 meters per minute of driving
    private int estimateDriveMinutes(float distanceMeters) {
        // Zero and negative distances, including the -1 unknown value, give 1 minute. For example,
        // 2000 m is 4.44, which rounds to 4, and 100 m is 0.22, which rounds to 0 and is then
        // raised to 1.
        if (distanceMeters <= 0) {
            return 1;
        }
        return Math.max(1, Math.round(distanceMeters / 450f));
    }

    private void openNavigation(double latitude, double longitude, String name) {
        // 0,0 counts as no coordinates, so the button does nothing.
        if (latitude == 0 && longitude == 0) {
            return;
        }
        String spotName = TextUtils.isEmpty(name) ? getString(R.string.navigation) : name;
        try {
            // The destination name is URI-encoded so that spaces and non-ASCII characters survive
            // in the query string.
            Uri uri = Uri.parse("amapuri://route/plan/?dlat=" + latitude
                    + "&dlon=" + longitude
                    + "&dname=" + Uri.encode(spotName)
                    + "&dev=0&t=0");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Restricting the intent to one package makes startActivity throw when that app is not
            // installed, which is what reaches the catch.
            intent.setPackage("com.autonavi.minimap");
            startActivity(intent);
        } catch (Exception ignored) {
            // Map app not available, fall back to the web navigation page
            Uri fallbackUri = Uri.parse("https://uri.amap.com/navigation?to=" + longitude + "," + latitude + "," + Uri.encode(spotName));
            // The web URL lists longitude before latitude, the reverse of the app URI's dlat and
            // dlon order.
            startActivity(new Intent(Intent.ACTION_VIEW, fallbackUri));
        }
    }

    private void bindImage(ImageView imageView, List<String> images, int index, int fallbackResId) {
        if (imageView == null) {
            return;
        }
        // An index outside the list, or a null list, passes a null URL so the fallback resource is
        // used.
        String imageUrl = images != null && index >= 0 && index < images.size() ? images.get(index) : null;
        ImageSourceUtil.setImage(imageView, imageUrl, fallbackResId);
    }
}
