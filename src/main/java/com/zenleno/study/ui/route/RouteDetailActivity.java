/*
 * Loads a route's detail on a background thread, then fills a fixed layout with it: a swipeable
 * cover pager with dot indicators, a row of spot tabs, one card per stage, and the route's content
 * blocks. showRoute drives all binding on the main thread. It takes colours from the
 * RouteVisualTheme picked by route id, so the page background, title, tabs and stage cards share
 * one palette. Each bind method clears its container before adding views. The page callback and
 * bindCovers both restyle the dots through updateCoverIndicator.
 */
package com.zenleno.study.ui.route;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.knowledge.AncientKnowledgeActivity;
import com.zenleno.study.ui.route.model.RouteDetailResponse;
import com.zenleno.study.ui.spot.SpotDetailActivity;
import com.zenleno.study.util.DataResultUi;
import com.zenleno.study.util.ImageSourceUtil;
import com.zenleno.study.util.RouteVisualTheme;
import com.zenleno.study.widget.DetailBlockRenderer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 路线详情页
 * 展示路线封面、景点标签、各阶段卡片和路线介绍内容
 */
public class RouteDetailActivity extends BaseActivity {

    private static final String EXTRA_ROUTE_ID = "extra_route_id";
    /**
     * Design width of a stage card page in design pixels: 39 + 626 + 39, the card's content area
     * with its side margins. The cards scale from it to the real width.
     */
    private static final float STAGE_DESIGN_WIDTH = 704f;
    /**
     * The label of the extra knowledge tab. It is fixed here, not taken from the route data.
     */
    private static final String ANCIENT_KNOWLEDGE_TAB = "古籍知识";

    private ViewPager2 vpCover;
    private LinearLayout llCoverIndicator;
    /**
     * Created once in onCreate and refilled by bindCovers through submitList.
     */
    private RouteCoverAdapter coverAdapter;
    /**
     * A single thread, so route loads run one after another.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    public static void start(Context context, int routeId) {
        Intent intent = new Intent(context, RouteDetailActivity.class);
        intent.putExtra(EXTRA_ROUTE_ID, routeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);
        initCommonTitleBar(R.string.detail_title, true, false);
        vpCover = findViewById(R.id.vp_route_cover);
        llCoverIndicator = findViewById(R.id.ll_route_cover_indicator);
        coverAdapter = new RouteCoverAdapter();
        vpCover.setAdapter(coverAdapter);
        // Keeps the dots in step as the user swipes between covers.
        vpCover.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateCoverIndicator(position);
            }
        });
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running load and drops queued ones. A result that was already posted is
        // discarded by the finishing check in showRoute.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void loadData() {
        // A missing id falls back to 1, as the home header entry opens route 1.
        int routeId = getIntent().getIntExtra(EXTRA_ROUTE_ID, 1);
        ioExecutor.execute(() -> {
            DataResult<RouteDetailResponse> result =
                    RepositoryProvider.routeRepository(this).getRouteDetail(routeId);
            // View binding must happen on the main thread, so the result is posted back.
            runOnUiThread(() -> showRoute(result));
        });
    }

    private void showRoute(DataResult<RouteDetailResponse> result) {
        // A result that arrives after the activity starts finishing is dropped, with no views
        // touched.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        RouteDetailResponse response = result == null ? null : result.getData();
        // Covers a null result, a result without data, and a response whose data field is null.
        // The message comes from DataResultUi, with data_load_failed as the default.
        if (response == null || response.data == null) {
            Toast.makeText(this, DataResultUi.errorMessage(result, getString(R.string.data_load_failed)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Fallback data is still shown, with a toast saying so.
        if (result.isFallback()) {
            Toast.makeText(this, DataResultUi.fallbackMessage(result), Toast.LENGTH_LONG).show();
        }
        RouteDetailResponse.RouteDetail route = response.data;
        // The theme depends only on the route id.
        RouteVisualTheme theme = RouteVisualTheme.forRoute(route.id);
        findViewById(R.id.sv_route_detail).setBackgroundColor(theme.pageBackgroundColor);
        TextView tvName = findViewById(R.id.tv_route_name);
        tvName.setText(TextUtils.isEmpty(route.name) ? getString(R.string.no_data) : route.name);
        tvName.setTextColor(theme.titleColor);
        ImageSourceUtil.setImage(findViewById(R.id.iv_header_bg), route.headerBackground, R.drawable.home_hot_1);
        bindCovers(route.coverImages);
        bindSpotTabs(route, theme);
        bindStages(route.stages, theme);
        // The first cover, or an empty string when there are no covers, goes to the block renderer
        // along with the content blocks.
        String coverImageUrl = route.coverImages == null || route.coverImages.isEmpty()
                ? "" : route.coverImages.get(0);
        new DetailBlockRenderer(this, route.id)
                .renderInto(findViewById(R.id.ll_route_intro_blocks), route.contentBlocks, coverImageUrl);
    }

    private void bindCovers(List<String> coverImages) {
        // A null list counts as zero covers and hides the whole cover area.
        int count = coverImages == null ? 0 : coverImages.size();
        findViewById(R.id.layout_route_cover_container).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        coverAdapter.submitList(coverImages);
        // Old dots are removed first, so binding again does not stack a second set.
        llCoverIndicator.removeAllViews();
        // A single cover needs no dots.
        if (count <= 1) {
            return;
        }
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            // Every dot starts at the inactive width; updateCoverIndicator then widens the current
            // one.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.home_indicator_inactive_width),
                    getResources().getDimensionPixelSize(R.dimen.home_indicator_height));
            // A gap is added before every dot except the first, so n dots get n - 1 gaps; three
            // covers give two.
            if (i > 0) {
                params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.home_indicator_gap));
            }
            llCoverIndicator.addView(dot, params);
        }
        // Marks the pager's current page right away instead of waiting for the next swipe.
        updateCoverIndicator(vpCover.getCurrentItem());
    }

    private void updateCoverIndicator(int position) {
        for (int i = 0; i < llCoverIndicator.getChildCount(); i++) {
            View dot = llCoverIndicator.getChildAt(i);
            // Exactly one dot is active when position is within range. A position past the last
            // dot leaves all of them inactive.
            boolean active = i == position;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dot.getLayoutParams();
            // The width is reset on every dot, so the previously active dot shrinks back.
            params.width = getResources().getDimensionPixelSize(active
                    ? R.dimen.home_indicator_active_width
                    : R.dimen.home_indicator_inactive_width);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(active
                    ? R.drawable.bg_home_indicator_active
                    : R.drawable.bg_home_indicator_inactive);
        }
    }

    /**
     * One tab per spot, each opening that spot; a route with ancient knowledge gets one more tab
     * at the end that opens the knowledge screen.
     */
    private void bindSpotTabs(RouteDetailResponse.RouteDetail route, RouteVisualTheme theme) {
        LinearLayout tabs = findViewById(R.id.ll_route_spot_tabs);
        // Old tabs are cleared so that binding again does not duplicate them.
        tabs.removeAllViews();
        if (route.spots != null) {
            for (RouteDetailResponse.SpotTab spot : route.spots) {
                if (spot == null) {
                    continue;
                }
                // Each listener captures its own spot's id.
                addTab(tabs, spot.name, theme.primaryColor, false,
                        v -> SpotDetailActivity.start(this, spot.id));
            }
        }
        if (route.hasAncientKnowledge) {
            addTab(tabs, ANCIENT_KNOWLEDGE_TAB, theme.buttonColor, true,
                    v -> AncientKnowledgeActivity.start(this, route.id));
        }
        // The row is hidden when neither the spots nor the knowledge flag produced a tab.
        tabs.setVisibility(tabs.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private void addTab(LinearLayout tabs, String label, int color, boolean filled, View.OnClickListener listener) {
        TextView tab = new TextView(this);
        tab.setText(TextUtils.isEmpty(label) ? getString(R.string.no_data) : label);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(14);
        tab.setPadding(dp(14), dp(6), dp(14), dp(6));
        // Spot tabs are outlined in the theme colour; the knowledge tab is filled with white text.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(16));
        // Keeps the stroke at least 1px, because dp(1) rounds to 0 at a density below 0.5 (for
        // example 0.4 + 0.5 = 0.9, which truncates to 0).
        background.setStroke(Math.max(1, dp(1)), color);
        background.setColor(filled ? color : 0xFFFFFFFF);
        tab.setBackground(background);
        tab.setTextColor(filled ? 0xFFFFFFFF : color);
        tab.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The child count is read before this tab is added, so only tabs after the first get the
        // 8dp start gap.
        if (tabs.getChildCount() > 0) {
            params.setMarginStart(dp(8));
        }
        tabs.addView(tab, params);
    }

    /**
     * Each stage is a card scaled from the design width to the screen width; a card whose stage
     * names a spot opens that spot.
     */
    private void bindStages(List<RouteDetailResponse.Stage> stages, RouteVisualTheme theme) {
        LinearLayout container = findViewById(R.id.ll_route_stages);
        // Old cards are cleared before the new stages are added.
        container.removeAllViews();
        if (stages == null) {
            return;
        }
        // For example, a 1080px-wide screen gives 1080 / 704 ≈ 1.534, so the 626-unit card content
        // area becomes about 960px.
        float pageScale = getResources().getDisplayMetrics().widthPixels / STAGE_DESIGN_WIDTH;
        for (int i = 0; i < stages.size(); i++) {
            RouteDetailResponse.Stage stage = stages.get(i);
            // Null stages are also passed to a card. The loop index i is given alongside each
            // stage.
            RouteStageCardView card = new RouteStageCardView(this, i, stage, pageScale, theme);
            // Only stages that exist and have a positive spotId become clickable; a spotId of 0 or
            // below gets no listener.
            if (stage != null && stage.spotId > 0) {
                card.setOnClickListener(v -> SpotDetailActivity.start(this, stage.spotId));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each card, the first included, sits 12dp below whatever precedes it.
            params.topMargin = dp(12);
            container.addView(card, params);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel: 14dp at density 2.75 gives 38.5 +
        // 0.5 = 39.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
