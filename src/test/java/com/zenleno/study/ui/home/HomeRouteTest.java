/*
 * Robolectric tests of the home tab, the route and ancient-knowledge screens, the asset URL
 * helper, the AI app chooser and the draggable robot button. A TestBackend runs for each test; the
 * failure test stops it again before opening any screen. Expected values are read straight from
 * the back end by fetch, which opens its own session and parses the answer into the same response
 * models the app uses. Each screen is built with Robolectric and polled with TestBackend.await
 * until its data is bound, and then its text and the intents its clicks start are compared with
 * those values.
 */
package com.zenleno.study.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zenleno.study.BuildConfig;
import com.zenleno.study.R;
import com.zenleno.study.TestBackend;
import com.zenleno.study.ui.home.model.HomeResponse;
import com.zenleno.study.ui.knowledge.AncientKnowledgeActivity;
import com.zenleno.study.ui.knowledge.model.AncientKnowledgeResponse;
import com.zenleno.study.ui.main.MainActivity;
import com.zenleno.study.ui.route.RouteDetailActivity;
import com.zenleno.study.ui.route.model.RouteDetailResponse;
import com.zenleno.study.ui.spot.SpotDetailActivity;
import com.zenleno.study.util.ImageSourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeRouteTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own back end, started in
     * setUp and stopped in tearDown.
     */
    private final TestBackend backend = new TestBackend();

    @Before
    public void setUp() {
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void homeTabShowsTheBackEndItemsAndOpensTheirRoutes() throws Exception {
        HomeResponse.HomeData expected = fetch("home", HomeResponse.class).data;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = activity.getSupportFragmentManager().findFragmentByTag("home").requireView();
        RecyclerView hot = home.findViewById(R.id.rv_home_hot);
        RecyclerView recommend = home.findViewById(R.id.rv_home_recommend);
        // Both lists must have bound their first holder before rows are read or clicked.
        TestBackend.await("home data", () -> hot.getAdapter().getItemCount() > 0
                && recommend.findViewHolderForAdapterPosition(0) != null
                && hot.findViewHolderForAdapterPosition(0) != null);

        assertEquals(expected.banner.title, text(home, R.id.tv_home_header_title));
        assertEquals(expected.carousel.size(),
                ((ViewPager2) home.findViewById(R.id.vp_home_carousel)).getAdapter().getItemCount());
        assertEquals(expected.carousel.size(),
                ((LinearLayout) home.findViewById(R.id.ll_home_indicator)).getChildCount());
        assertEquals(expected.hotRoutes.size(), hot.getAdapter().getItemCount());
        assertEquals(expected.recommendRoutes.size(), recommend.getAdapter().getItemCount());
        // Hot cards show the name first, recommended cards the title first.
        HomeResponse.RouteCardItem firstHot = expected.hotRoutes.get(0);
        // A null or empty name on a hot card falls back to its title; the recommended card does
        // the reverse.
        assertEquals(firstHot.name != null && !firstHot.name.isEmpty() ? firstHot.name : firstHot.title,
                text(hot.findViewHolderForAdapterPosition(0).itemView, R.id.tv_hot_title));
        HomeResponse.RouteCardItem firstRecommend = expected.recommendRoutes.get(0);
        assertEquals(firstRecommend.title != null && !firstRecommend.title.isEmpty() ? firstRecommend.title : firstRecommend.name,
                text(recommend.findViewHolderForAdapterPosition(0).itemView, R.id.tv_recommend_title));

        // getNextStartedActivity consumes each intent, so every click below is checked on its own.
        hot.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertRouteStarted(activity, firstHot.effectiveRouteId());
        recommend.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertRouteStarted(activity, firstRecommend.effectiveRouteId());
        // The header opens route 1 whatever the banner data says.
        home.findViewById(R.id.layout_home_header).performClick();
        assertRouteStarted(activity, 1);
        // Child 0 of the ViewPager2 is its inner RecyclerView, which holds the carousel page
        // holders.
        RecyclerView pages = (RecyclerView) ((ViewPager2) home.findViewById(R.id.vp_home_carousel)).getChildAt(0);
        View firstPage = pages.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(expected.carousel.get(0).title, text(firstPage, R.id.tv_carousel_title));
        firstPage.performClick();
        assertRouteStarted(activity, expected.carousel.get(0).routeId);
    }

    @Test
    public void routeScreenShowsItsStagesAndTabsThatOpenSpotsAndKnowledge() throws Exception {
        // route(true) returns the first route with knowledge and at least one spot, so the tab
        // checks below have a spot to click.
        RouteDetailResponse.RouteDetail route = route(true);
        RouteDetailActivity screen = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent().putExtra("extra_route_id", route.id)).setup().get();
        LinearLayout stages = screen.findViewById(R.id.ll_route_stages);
        TestBackend.await("route stages", () -> stages.getChildCount() > 0);

        assertEquals(route.name, text(screen, R.id.tv_route_name));
        assertEquals(route.stages.size(), stages.getChildCount());
        // Stage rows are labelled from 1, so the first stage is route_stage_1.
        assertEquals("route_stage_1", stages.getChildAt(0).getContentDescription());
        assertTrue(texts(stages.getChildAt(0)).contains(route.stages.get(0).title));
        assertEquals(route.coverImages.size(), ((ViewPager2)
                screen.findViewById(R.id.vp_route_cover)).getAdapter().getItemCount());

        // One tab per spot, then the knowledge tab.
        LinearLayout tabs = screen.findViewById(R.id.ll_route_spot_tabs);
        assertEquals(route.spots.size() + 1, tabs.getChildCount());
        assertEquals(route.spots.get(0).name, ((TextView) tabs.getChildAt(0)).getText().toString());
        tabs.getChildAt(0).performClick();
        Intent spot = shadowOf(screen).getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), spot.getComponent().getClassName());
        assertEquals(route.spots.get(0).id, spot.getIntExtra("extra_spot_id", -1));
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        Intent knowledge = shadowOf(screen).getNextStartedActivity();
        assertEquals(AncientKnowledgeActivity.class.getName(), knowledge.getComponent().getClassName());
        assertEquals(route.id, knowledge.getIntExtra("extra_route_id", -1));

        // A route without ancient knowledge has its spot tabs alone.
        RouteDetailResponse.RouteDetail plain = route(false);
        RouteDetailActivity plainScreen = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent().putExtra("extra_route_id", plain.id)).setup().get();
        LinearLayout plainTabs = plainScreen.findViewById(R.id.ll_route_spot_tabs);
        // Waiting for any tab shows the plain route has loaded; it must hold exactly one tab per
        // spot.
        TestBackend.await("plain route", () -> plainTabs.getChildCount() > 0);
        assertEquals(plain.spots.size(), plainTabs.getChildCount());
    }

    @Test
    public void knowledgeScreenShowsTheTitleAndEverySection() throws Exception {
        int routeId = route(true).id;
        AncientKnowledgeResponse.AncientKnowledge expected =
                fetch("ancient-knowledge/" + routeId, AncientKnowledgeResponse.class).data;
        AncientKnowledgeActivity screen = Robolectric.buildActivity(AncientKnowledgeActivity.class,
                new Intent().putExtra("extra_route_id", routeId)).setup().get();
        ViewGroup content = screen.findViewById(R.id.layout_ancient_knowledge_content);
        // More than one child is taken as the sections having been added.
        TestBackend.await("knowledge sections", () -> content.getChildCount() > 1);

        assertEquals(expected.title, text(screen, R.id.tv_title));
        List<String> shown = texts(content);
        List<String> wanted = new ArrayList<>();
        // Builds the expected order per section: number, title, paragraphs, then image captions;
        // null or empty entries are dropped. Equality with the whole collected list means any
        // extra TextView in the content, even an empty one, fails the test.
        for (AncientKnowledgeResponse.Section section : expected.sections) {
            wanted.add(section.number);
            wanted.add(section.title);
            wanted.addAll(section.paragraphs);
            if (section.images != null) {
                for (AncientKnowledgeResponse.ImageItem image : section.images) {
                    wanted.add(image.caption);
                }
            }
        }
        wanted.removeIf(text -> text == null || text.isEmpty());
        assertEquals(wanted, shown);
    }

    @Test
    public void assetPathsWithOrWithoutTheirPrefixGiveOneAppAssetsUrl() {
        // Assumes API_BASE_URL points at the local back end's port; a bare relative path and one
        // already under /app-assets must give the same URL.
        String url = "http://127.0.0.1:" + TestBackend.port() + "/app-assets/images/home/banner.png";
        assertEquals(url, ImageSourceUtil.toAppAssetUrl(BuildConfig.API_BASE_URL, "images/home/banner.png"));
        assertEquals(url, ImageSourceUtil.toAppAssetUrl(BuildConfig.API_BASE_URL, "/app-assets/images/home/banner.png"));
    }

    @Test
    public void failedLoadsShowTheFailureMessage() {
        // With the back end stopped before any screen is built, every load below fails.
        backend.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitToastStartingWith("网络连接失败");

        // Clearing toasts lets the next wait see only the toast of the next screen.
        ShadowToast.reset();
        RouteDetailActivity route = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent().putExtra("extra_route_id", 1)).setup().get();
        awaitToastStartingWith("网络连接失败");
        // A failed route load must add no stage rows.
        assertEquals(0, ((ViewGroup) route.findViewById(R.id.ll_route_stages)).getChildCount());

        ShadowToast.reset();
        Robolectric.buildActivity(AncientKnowledgeActivity.class,
                new Intent().putExtra("extra_route_id", 1)).setup();
        awaitToastStartingWith("网络连接失败");
    }

    @Test
    public void aiButtonOffersBothAppsAndSaysWhenOneIsMissing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = activity.getSupportFragmentManager().findFragmentByTag("home").requireView();
        home.findViewById(R.id.iv_home_robot).performClick();

        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof BottomSheetDialog);
        assertEquals("豆包", text(chooser.findViewById(R.id.row_ai_option_doubao), R.id.tv_ai_option_label));
        assertEquals("元宝", text(chooser.findViewById(R.id.row_ai_option_yuanbao), R.id.tv_ai_option_label));
        // Picking an app closes the sheet and opens a confirm dialog naming it.
        chooser.findViewById(R.id.row_ai_option_yuanbao).performClick();
        assertFalse(chooser.isShowing());

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("即将打开“元宝”，是否继续？", ((TextView) confirm.findViewById(R.id.tv_ai_confirm_title)).getText().toString());
        confirm.findViewById(R.id.tv_ai_confirm_confirm).performClick();
        assertFalse(confirm.isShowing());
        // The app under test cannot find the chosen app installed, so confirming only shows the
        // install toast and starts no activity.
        assertEquals("未安装元宝，请先安装后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void draggedRobotKeepsItsPlaceInsideTheTabAndOnTheNextStart() {
        View robot = homeRobot();
        View parent = (View) robot.getParent();
        float startX = robot.getX();
        float startY = robot.getY();
        // Moves follow the finger exactly, within half a pixel.
        drag(robot, -60, -80);
        assertEquals(startX - 60, robot.getX(), 0.5f);
        assertEquals(startY - 80, robot.getY(), 0.5f);
        // A drag far past the edge stops at the top left corner; a move within the slop is a tap.
        drag(robot, -100_000, -100_000);
        assertEquals(0f, robot.getX(), 0f);
        assertEquals(0f, robot.getY(), 0f);
        // From the corner a drag of 60 × 80 lands at (60, 80); the following one-pixel move stays
        // under the touch slop, so it counts as a tap that opens the sheet and leaves the place
        // unchanged.
        drag(robot, 60, 80);
        drag(robot, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(parent.getWidth() > robot.getWidth());

        // A fresh MainActivity must restore the saved place, (60, 80), rather than the start
        // place.
        View restored = homeRobot();
        TestBackend.await("saved place restored", () -> restored.getX() == 60f);
        assertEquals(80f, restored.getY(), 0.5f);
    }

    private static View homeRobot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View robot = activity.getSupportFragmentManager().findFragmentByTag("home").requireView()
                .findViewById(R.id.iv_home_robot);
        TestBackend.await("robot laid out", () -> robot.getWidth() > 0);
        return robot;
    }

    private static void drag(View view, float dx, float dy) {
        // Sends down, one move and up at a single event time, starting at (500, 500); only the
        // offset between down and move matters.
        long now = android.os.SystemClock.uptimeMillis();
        float x = 500;
        float y = 500;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static void assertRouteStarted(Activity activity, int routeId) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(routeId, intent.getIntExtra("extra_route_id", -1));
    }

    private static void awaitToastStartingWith(String prefix) {
        TestBackend.await("failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    /** The first of the back end's routes whose hasAncientKnowledge is as asked. */
    private static RouteDetailResponse.RouteDetail route(boolean withKnowledge) throws Exception {
        // Tries route ids 1 to 10 in order and fails the test if none has the asked knowledge flag
        // and a spot.
        for (int id = 1; id <= 10; id++) {
            RouteDetailResponse.RouteDetail route = fetch("routes/" + id, RouteDetailResponse.class).data;
            if (route.hasAncientKnowledge == withKnowledge && !route.spots.isEmpty()) {
                return route;
            }
        }
        throw new AssertionError("the server has no such route");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Walks the tree depth-first in child order; every TextView counts, including empty ones, and
     * a TextView's own subtree is not walked.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Reads a path of the back end directly, with a session of its own, as the expected answer. */
    private static <T> T fetch(String path, Class<T> type) throws Exception {
        // Posts an empty JSON body with a test installation id to get a session, and takes
        // data.accessToken from the answer.
        HttpURLConnection session = (HttpURLConnection) new URL(BuildConfig.API_BASE_URL + "app-auth/session").openConnection();
        session.setRequestMethod("POST");
        session.setDoOutput(true);
        session.setRequestProperty("Content-Type", "application/json");
        session.setRequestProperty("X-Installation-ID", "home-route-test");
        session.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        String token;
        try (InputStreamReader reader = new InputStreamReader(session.getInputStream(), StandardCharsets.UTF_8)) {
            token = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("data").get("accessToken").getAsString();
        }
        // The path is then read with that token as a Bearer header and parsed with Gson into the
        // asked type.
        URLConnection call = new URL(BuildConfig.API_BASE_URL + path).openConnection();
        call.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStreamReader reader = new InputStreamReader(call.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }
}
