package com.zenleno.study.ui.spot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.checkin.CheckInActivity;
import com.zenleno.study.ui.map.model.SpotListResponse;
import com.zenleno.study.ui.spot.model.SpotDetailResponse;
import com.zenleno.study.util.DataResultUi;
import com.zenleno.study.util.ImageSourceUtil;
import com.zenleno.study.util.RouteVisualTheme;
import com.zenleno.study.widget.DetailBlockRenderer;
import com.zenleno.study.widget.SpotTitleInfoCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 景点详情页
 * 展示景点详情、标签、图片和文本内容
 */
public class SpotDetailActivity extends BaseActivity {
    /**
     * Fixed title card background used for every spot on route 2, in place of the spot's own
     * value.
     */
    private static final String RED_HISTORY_TITLE_BACKGROUND =
            "images/route/2/red_history_spot_title_card_bg.png";
    private static final int RED_HISTORY_ROUTE_ID = 2;
    /**
     * Only the SpotItem overload of start fills all of these; the id-only overload passes just the
     * spot id, so a fallback detail then uses its default strings.
     */
    private static final String EXTRA_SPOT_ID = "extra_spot_id";
    private static final String EXTRA_SPOT_NAME = "extra_spot_name";
    private static final String EXTRA_SPOT_ADDRESS = "extra_spot_address";
    private static final String EXTRA_SPOT_LAT = "extra_spot_lat";
    private static final String EXTRA_SPOT_LON = "extra_spot_lon";
    private static final String EXTRA_ROUTE_ID = "extra_route_id";
    private static final String EXTRA_ROUTE_NAME = "extra_route_name";
    private static final String EXTRA_CHECK_IN_TYPE = "extra_check_in_type";
    /**
     * Set in bindData and read by the floating check-in button; zero or null until data is bound.
     */
    private int currentSpotId;
    private int currentRouteId;
    private String spotName;
    private String spotAddress;
    private String routeName;
    private String checkInType;
    private double spotLat;
    private double spotLon;
    private TextView btnSpotCheckInFloat;
    /**
     * Single worker thread for the detail request; shutdownNow in onDestroy interrupts it.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * 启动景点详情页
     *
     * @param context 启动上下文
     * @param spotId 景点 id
     */
    public static void start(Context context, int spotId) {
        Intent intent = new Intent(context, SpotDetailActivity.class);
        intent.putExtra(EXTRA_SPOT_ID, spotId);
        context.startActivity(intent);
    }

    public static void start(Context context, SpotListResponse.SpotItem spot) {
        // A null spot starts nothing.
        if (spot == null) {
            return;
        }
        Intent intent = new Intent(context, SpotDetailActivity.class);
        intent.putExtra(EXTRA_SPOT_ID, spot.id);
        intent.putExtra(EXTRA_SPOT_NAME, spot.name);
        intent.putExtra(EXTRA_SPOT_ADDRESS, spot.address);
        intent.putExtra(EXTRA_SPOT_LAT, spot.latitude);
        intent.putExtra(EXTRA_SPOT_LON, spot.longitude);
        intent.putExtra(EXTRA_ROUTE_ID, spot.routeId);
        intent.putExtra(EXTRA_ROUTE_NAME, spot.routeName);
        // The raw type is turned into a display label before launch, e.g. "park" and
        // "royal_garden" give the same garden label and an unknown type gives the generic spot
        // label.
        intent.putExtra(EXTRA_CHECK_IN_TYPE, resolveCheckInTypeLabel(spot.type));
        context.startActivity(intent);
    }

    /**
     * 创建页面并加载景点详情
     *
     * @param savedInstanceState 页面恢复状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_detail);
        initStatusBar();
        loadData();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .init();
    }

    @Override
    protected void onDestroy() {
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * 初始化状态栏高度、悬浮打卡按钮边距和返回按钮
     */
    private void initStatusBar() {
        View spacer = findViewById(R.id.view_spot_status_spacer);
        // Each time insets arrive, the spacer height becomes the status bar top inset and the
        // button margin is recomputed from the navigation bar bottom inset; insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(spacer, (v, insets) -> {
            int statusHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = statusHeight;
            v.requestLayout();
            int navigationHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            updateFloatingCheckInBottomMargin(navigationHeight);
            return insets;
        });
        // Requests an insets pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(spacer);
        findViewById(R.id.iv_spot_back).setOnClickListener(v -> finish());
    }

    /**
     * 加载页面数据并刷新页面
     */
    private void loadData() {
        // Without the extra, the id defaults to 1.
        int spotId = getIntent().getIntExtra(EXTRA_SPOT_ID, 1);
        ioExecutor.execute(() -> {
            DataResult<?> spotResult =
                    RepositoryProvider.spotRepository(this).getSpotDetail(spotId);
            // The payload is cast to SpotDetailResponse; a null payload or null data falls through
            // to the fallback detail instead of leaving the page empty.
            SpotDetailResponse response = (SpotDetailResponse) spotResult.getData();
            SpotDetailResponse.SpotDetail detail = response != null && response.data != null
                    ? response.data
                    : createFallbackSpotDetail(spotId);
            // Binding runs before the warning so the page is filled even when the toast reports a
            // failure or fallback.
            runOnUiThread(() -> {
                bindData(detail);
                showDataWarning(spotResult);
            });
        });
    }

    private void showDataWarning(DataResult<?> result) {
        // Only non-success results produce a toast: fallback results use the fallback message,
        // others the error message with the generic load failure text as default.
        if (result != null && !result.isSuccess()) {
            Toast.makeText(this,
                    result.isFallback() ? DataResultUi.fallbackMessage(result) : DataResultUi.errorMessage(result, getString(R.string.data_load_failed)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private SpotDetailResponse.SpotDetail createFallbackSpotDetail(int spotId) {
        Intent intent = getIntent();
        String name = intent.getStringExtra(EXTRA_SPOT_NAME);
        String address = intent.getStringExtra(EXTRA_SPOT_ADDRESS);
        String routeName = intent.getStringExtra(EXTRA_ROUTE_NAME);
        String type = intent.getStringExtra(EXTRA_CHECK_IN_TYPE);
        SpotDetailResponse.SpotDetail detail = new SpotDetailResponse.SpotDetail();
        detail.id = spotId;
        // Each missing extra is replaced by a resource string; coordinates default to 0, 0 and the
        // route id to 0.
        detail.name = TextUtils.isEmpty(name) ? getString(R.string.spot_detail_default_name) : name;
        detail.subtitle = getString(R.string.no_data);
        detail.tags = new ArrayList<>();
        detail.address = TextUtils.isEmpty(address) ? getString(R.string.map_unknown_address) : address;
        detail.latitude = intent.getDoubleExtra(EXTRA_SPOT_LAT, 0);
        detail.longitude = intent.getDoubleExtra(EXTRA_SPOT_LON, 0);
        detail.routeId = intent.getIntExtra(EXTRA_ROUTE_ID, 0);
        detail.routeName = TextUtils.isEmpty(routeName) ? getString(R.string.no_data) : routeName;
        detail.checkInType = TextUtils.isEmpty(type) ? getString(R.string.checkin_default_type) : type;
        detail.titleBackground = "";
        detail.contentBlocks = new ArrayList<>();
        // A single text block with the no-data text, so the renderer still has something to show.
        SpotDetailResponse.ContentBlock empty = new SpotDetailResponse.ContentBlock();
        empty.type = "text";
        empty.content = getString(R.string.no_data);
        detail.contentBlocks.add(empty);
        return detail;
    }

    private static String resolveCheckInTypeLabel(String type) {
        // An empty or null type gives an empty label, which the fallback detail then swaps for the
        // default check-in type.
        if (TextUtils.isEmpty(type)) {
            return "";
        }
        switch (type) {
            case "museum":
                return "博物馆";
            case "royal_garden":
                return "园林坛庙";
            case "landmark":
                return "地标建筑";
            case "historic_residence":
                return "历史民居";
            case "historic_bridge":
                return "桥梁建筑";
            case "great_wall":
                return "长城遗产";
            case "park":
                return "园林坛庙";
            default:
                return "景点";
        }
    }

    /**
     * 绑定景点详情数据
     *
     * @param data 景点详情数据
     */
    private void bindData(SpotDetailResponse.SpotDetail data) {
        // These fields feed the check-in button's click handler; a missing address falls back to
        // the spot name.
        spotLat = data.latitude;
        spotLon = data.longitude;
        currentSpotId = data.id;
        spotName = TextUtils.isEmpty(data.name) ? getString(R.string.spot_detail_default_name) : data.name;
        spotAddress = TextUtils.isEmpty(data.address) ? spotName : data.address;
        routeName = TextUtils.isEmpty(data.routeName) ? getString(R.string.no_data) : data.routeName;
        checkInType = resolveCheckInType(data, spotName);
        currentRouteId = data.routeId;
        TextView titleBar = findViewById(R.id.tv_spot_title_bar);
        SpotTitleInfoCardView spotInfoCard = findViewById(R.id.card_spot_main);
        titleBar.setText(spotName);
        spotInfoCard.setRouteId(data.routeId);
        spotInfoCard.bind(spotName, data.pinyin, data.subtitle, data.tags, resolveTitleBackground(data));
        ImageView headerBg = findViewById(R.id.iv_spot_header_bg);
        // Stays empty when no image block has a URL; the loop stops at the first match, e.g.
        // blocks [text, image with empty url, image "a.png"] give "a.png".
        String coverImage = "";
        if (data.contentBlocks != null) {
            // 第一张图片同时用作头部背景和封面
            for (SpotDetailResponse.ContentBlock block : data.contentBlocks) {
                if ("image".equals(block.type) && !TextUtils.isEmpty(block.url)) {
                    coverImage = block.url;
                    ImageSourceUtil.setImage(headerBg, block.url, R.drawable.home_hot_1);
                    break;
                }
            }
        }
        buildContentBlocks(data.routeId, data.contentBlocks, coverImage);
        bindFloatingCheckInButton();
    }

    private String resolveTitleBackground(SpotDetailResponse.SpotDetail data) {
        // Route 2 always uses the fixed background; other routes use the detail's own value, and a
        // null detail gives an empty string.
        if (data != null && data.routeId == RED_HISTORY_ROUTE_ID) {
            return RED_HISTORY_TITLE_BACKGROUND;
        }
        return data == null ? "" : data.titleBackground;
    }

    /**
     * 使用内容块渲染器将景点内容渲染到页面
     *
     * @param blocks 景点内容块
     */
    private void buildContentBlocks(int routeId, List<SpotDetailResponse.ContentBlock> blocks, String coverImageUrl) {
        LinearLayout content = findViewById(R.id.ll_spot_content);
        new DetailBlockRenderer(this, routeId).renderInto(content, blocks, coverImageUrl);
    }

    private void bindFloatingCheckInButton() {
        btnSpotCheckInFloat = findViewById(R.id.btn_spot_checkin_float);
        // The button becomes visible only once data is bound, takes its fill from the route's
        // theme, and is brought to the front so it sits above its sibling views.
        btnSpotCheckInFloat.setVisibility(View.VISIBLE);
        RouteVisualTheme theme = RouteVisualTheme.forRoute(currentRouteId);
        btnSpotCheckInFloat.setBackground(createFloatingButtonBackground(theme.buttonColor));
        btnSpotCheckInFloat.setOnClickListener(v -> CheckInActivity.start(
                this, currentSpotId, currentRouteId, checkInType, routeName, spotName));
        btnSpotCheckInFloat.bringToFront();
    }

    /**
     * Rounded pill with the route color as fill, a 1 dp border in a fixed color and a 22 dp corner
     * radius; at density 3 that is a 3 px border and a 66 px radius.
     */
    private android.graphics.drawable.GradientDrawable createFloatingButtonBackground(int color) {
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
        background.setColor(color);
        background.setStroke(dp(1), 0xFF7A3F16);
        background.setCornerRadius(dp(22));
        return background;
    }

    private String resolveCheckInType(SpotDetailResponse.SpotDetail data, String safeName) {
        // A type from the server wins; otherwise keywords are searched in the name followed
        // directly by the comma-joined tags, and the first matching group in this order decides.
        if (data != null && !TextUtils.isEmpty(data.checkInType)) {
            return data.checkInType;
        }
        StringBuilder builder = new StringBuilder(safeName == null ? "" : safeName);
        if (data != null && data.tags != null) {
            builder.append(TextUtils.join(",", data.tags));
        }
        String text = builder.toString();
        if (containsAny(text, "博物馆", "展馆", "纪念馆")) {
            return "博物馆";
        }
        if (containsAny(text, "故宫", "宫殿", "皇城", "皇家")) {
            return "皇家建筑";
        }
        // Order matters: text containing both 门 and 园 returns 城门建筑, because this test runs before
        // the garden one.
        if (containsAny(text, "城门", "箭楼", "门")) {
            return "城门建筑";
        }
        if (containsAny(text, "桥")) {
            return "桥梁建筑";
        }
        if (containsAny(text, "长城", "关", "烽燧", "敌楼")) {
            return "长城遗产";
        }
        if (containsAny(text, "红色", "革命", "旧址", "故居")) {
            return "红色旧址";
        }
        if (containsAny(text, "园", "景山", "坛")) {
            return "园林坛庙";
        }
        // An empty name with no tags also ends here, since containsAny rejects empty text.
        return getString(R.string.checkin_default_type);
    }

    private boolean containsAny(String source, String... keywords) {
        // Empty source never matches, and empty keywords are skipped so they cannot match every
        // string.
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        for (String keyword : keywords) {
            if (!TextUtils.isEmpty(keyword) && source.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private void updateFloatingCheckInBottomMargin(int navigationHeight) {
        // The insets listener can run before bindData, so the button is looked up here when it is
        // not yet cached.
        if (btnSpotCheckInFloat == null) {
            btnSpotCheckInFloat = findViewById(R.id.btn_spot_checkin_float);
        }
        ViewGroup.LayoutParams rawParams = btnSpotCheckInFloat.getLayoutParams();
        // The margin is applied only when the button sits in a FrameLayout; otherwise nothing
        // changes.
        if (!(rawParams instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
        // Adds 72 dp of clearance above the navigation bar, e.g. a 48 px bar at density 2 gives 48
        // + 144 = 192 px.
        params.bottomMargin = navigationHeight + dp(72);
        btnSpotCheckInFloat.setLayoutParams(params);
    }

    private void openNavigation() {
        // 0, 0 is treated as no location, which is what the fallback detail stores when the extras
        // lack coordinates.
        if (spotLat == 0 && spotLon == 0) {
            return;
        }
        String name = TextUtils.isEmpty(spotName) ? getString(R.string.navigation) : spotName;
        try {
            // First tries a map app's route planning URI limited to that app's package; if
            // starting it throws, the web navigation link opens instead, and that link takes
            // longitude before latitude.
            Uri uri = Uri.parse("amapuri://route/plan/?dlat="
                    + spotLat + "&dlon=" + spotLon + "&dname=" + Uri.encode(name) + "&dev=0&t=0");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.autonavi.minimap");
            startActivity(intent);
        } catch (Exception e) {
            Uri uri = Uri.parse("https://uri.amap.com/navigation?to="
                    + spotLon + "," + spotLat + "," + Uri.encode(name));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * 将 dp 转换成 px
     *
     * @param value dp 数值
     * @return 对应像素值
     */
    private int dp(int value) {
        // Adding 0.5 before the int cast rounds to nearest, e.g. 1 dp at density 2.75 gives (int)
        // 3.25 = 3.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
