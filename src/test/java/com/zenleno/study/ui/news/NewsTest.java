/*
 * Drives the news tab and the news detail screen under Robolectric against a TestBackend, and
 * checks what they show against expected data read from the study-data.json test resource. The
 * open helpers build MainActivity and switch to the news tab, and they set the shared activity
 * field, so newsTab and positionOf only work after one of them has run. Detail checks flatten the
 * visible TextViews of every detail row into one ordered list of strings. Fixture reuses the
 * detail model's fields and adds the list-only fields isTop and h5Path, so one Gson pass over the
 * "news" array gives both.
 */
package com.zenleno.study.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenleno.study.BuildConfig;
import com.zenleno.study.R;
import com.zenleno.study.TestBackend;
import com.zenleno.study.ui.main.MainActivity;
import com.zenleno.study.ui.news.model.NewsDetailResponse;
import com.zenleno.study.ui.web.WebPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own backend,
     * started in setUp and stopped in tearDown.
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
    public void newsTabShowsTheBackEndListFirstItemOnTop() {
        List<Fixture> news = fixture();
        RecyclerView list = openNewsTab();

        // An item count equal to the fixture size means every entry of the "news" array is listed,
        // not just a first page of them.
        assertEquals(news.size(), list.getAdapter().getItemCount());
        assertEquals(View.GONE, newsTab().findViewById(R.id.tv_news_empty).getVisibility());
        // The pinned item comes first, at the top left of the grid.
        Fixture top = news.stream().filter(item -> item.isTop).findFirst().get();
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(top.title, text(first, R.id.tv_news_title));
        assertEquals(top.publishDate, text(first, R.id.tv_news_date));
        // Comparing the row's top and left with the list padding proves the row is laid out in the
        // first cell, not merely bound at adapter position 0.
        assertEquals(list.getPaddingTop(), first.getTop());
        assertEquals(list.getPaddingLeft(), first.getLeft());
    }

    @Test
    public void textNewsOpensItsDetailWithItsBlocks() {
        // Picks the first fixture entry whose contentType is not H5.
        Fixture item = firstItem(false);
        RecyclerView list = openNewsTab();
        // The position is found by adapter item id, so the adapter must report the news id as the
        // item id. Scrolling and then idling the main looper lays the row out, so the view holder
        // lookup below does not return null.
        int position = positionOf(item.id);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only records the intent under Robolectric. The detail screen is then built
        // from that same intent, so it gets whatever extras the list put there.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());

        NewsDetailActivity screen = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        List<String> shown = detailTexts(screen);
        // The header takes the first text block as its summary and the first image as its picture;
        // the other blocks follow in order, images with their captions.
        List<String> expected = new ArrayList<>();
        expected.add(item.title);
        expected.add(item.publishDate);
        boolean summaryTaken = false;
        boolean imageTaken = false;
        for (NewsDetailResponse.ContentBlock block : item.contentBlocks) {
            if ("text".equals(block.type)) {
                if (!summaryTaken) {
                    // Index 2 puts the summary right after title and date even when captions of
                    // earlier images were already appended. For example, image A, image B with
                    // caption "c", then text "s" gives title, date, s, c.
                    expected.add(2, block.content);
                    summaryTaken = true;
                } else {
                    expected.add(block.content);
                }
            } else if ("image".equals(block.type)) {
                // The first image's caption is never expected because that image goes into the
                // header; later images count only with a non-empty caption. For example, image A,
                // text S, image B with caption "c", text T gives title, date, S, c, T.
                if (imageTaken && block.caption != null && !block.caption.isEmpty()) {
                    expected.add(block.caption);
                }
                imageTaken = true;
            }
        }
        // Without any text block the expected list would be only title and date, and the check
        // would not cover the summary rule.
        assertTrue("detail has text blocks", summaryTaken);
        assertEquals(expected, shown);
    }

    @Test
    public void h5NewsOpensTheWebPageScreenOnItsUrl() {
        Fixture item = firstItem(true);
        // The detail screen is opened directly with the H5 item's id. It must fetch the item,
        // start WebPageActivity and finish itself, so the wait is on isFinishing, not on any
        // content.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra(NewsDetailActivity.EXTRA_NEWS_ID, item.id);
        NewsDetailActivity screen = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        TestBackend.await("web page start", screen::isFinishing);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());

        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        assertEquals(item.title, text(page.getWindow().getDecorView(), R.id.tv_title));
        WebView webView = page.findViewById(R.id.web_page_view);
        // The origin is everything before the first "/api/" in the base URL, so scheme, host and
        // port remain. The base URL must contain "/api/", or substring gets -1 and throws. No
        // separator is added before h5Path.
        String origin = BuildConfig.API_BASE_URL.substring(0, BuildConfig.API_BASE_URL.indexOf("/api/"));
        assertEquals(origin + item.h5Path, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedLoadsSayTheyFailed() {
        // An unknown news id: the server answers 404, the detail says so and shows its placeholder.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra(NewsDetailActivity.EXTRA_NEWS_ID, 987654);
        // The first and last visible texts are compared with fixed placeholder strings, so the
        // header and the empty row must still render after the failed load.
        NewsDetailActivity screen = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        TestBackend.await("detail failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("服务请求失败（HTTP 404）"));
        List<String> shown = detailTexts(screen);
        assertEquals("资讯详情", shown.get(0));
        assertEquals("暂无内容", shown.get(shown.size() - 1));

        // No server: the news tab shows the network failure and its empty view.
        backend.stop();
        // Clears the earlier 404 toast, so the wait below can only end on a toast from the list
        // load.
        ShadowToast.reset();
        // The waiting variant would never return here, because the list never fills without a
        // server.
        openNewsTabWithoutWaiting();
        TestBackend.await("list failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("网络连接失败"));
        assertEquals(View.VISIBLE, newsTab().findViewById(R.id.tv_news_empty).getVisibility());
        assertEquals(View.GONE, newsTab().findViewById(R.id.rv_news).getVisibility());
    }

    /**
     * Set by openNewsTabWithoutWaiting and read by newsTab, positionOf and the click test's
     * started-intent check.
     */
    private MainActivity activity;

    private void openNewsTabWithoutWaiting() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.tab_news).performClick();
        // Runs the tab's fragment transaction at once, so the "news" fragment and its view exist
        // when this returns.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private RecyclerView openNewsTab() {
        openNewsTabWithoutWaiting();
        RecyclerView list = newsTab().findViewById(R.id.rv_news);
        // Also waiting for a holder at position 0 means the first row is laid out, not only
        // counted by the adapter.
        TestBackend.await("news list", () -> list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private View newsTab() {
        // findFragmentByTag returns null if no fragment has the tag "news", and requireView throws
        // if the fragment has no view yet.
        return activity.getSupportFragmentManager().findFragmentByTag("news").requireView();
    }

    private int positionOf(int newsId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) newsTab().findViewById(R.id.rv_news)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == newsId) {
                return i;
            }
        }
        throw new AssertionError("news " + newsId + " not listed");
    }

    /** The texts the detail list shows, in order, once its content has loaded. */
    private static List<String> detailTexts(NewsDetailActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rv_news_detail);
        // Waits until the last row has a view holder. The loop below still asserts that every row
        // has one.
        TestBackend.await("detail", () -> list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            assertNotNull("row " + i + " laid out", holder);
            collect(holder.itemView, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // INVISIBLE and GONE views are skipped together with their whole subtree, so hidden
        // placeholders never show up in the list.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView subclass such as Button is also taken as text.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static Fixture firstItem(boolean h5) {
        for (Fixture item : fixture()) {
            // "H5".equalsIgnoreCase(null) is false, so an item with no contentType counts as text
            // news.
            if (h5 == "H5".equalsIgnoreCase(item.contentType)) {
                return item;
            }
        }
        throw new AssertionError("the back end has no " + (h5 ? "H5" : "text") + " news");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A news item of the back end's data, as the expected answer. */
    private static class Fixture extends NewsDetailResponse.NewsDetailData {
        /**
         * Gson fills these from the JSON keys of the same names, just as it fills the inherited
         * fields.
         */
        boolean isTop;
        String h5Path;
    }

    private static List<Fixture> fixture() {
        try (InputStreamReader reader = new InputStreamReader(
                NewsTest.class.getClassLoader().getResourceAsStream("study-data.json"), StandardCharsets.UTF_8)) {
            JsonArray news = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("news");
            // The anonymous TypeToken subclass keeps the generic type List<Fixture>, so Gson
            // builds Fixture elements instead of maps.
            return new Gson().fromJson(news, new TypeToken<List<Fixture>>() { }.getType());
        } catch (java.io.IOException exception) {
            throw new AssertionError(exception);
        }
    }
}
