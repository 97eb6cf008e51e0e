/*
 * Robolectric tests of the footprint list, the detail screen, its share flow and the photo group
 * binding. Records are seeded off the main thread in one of two ways: through RepositoryProvider's
 * check-in repository, which also posts them to the back end, or into LocalCheckInRepository alone
 * with a chosen sync status. Each test starts from an emptied repository and stops whatever
 * TestBackend it started. Tests that never start a back end check the fallback to local records
 * and its toast. Screens load asynchronously, so each test polls with TestBackend.await and then
 * lays the RecyclerView out by hand before reading rows.
 */
package com.zenleno.study.ui.footprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenleno.study.R;
import com.zenleno.study.TestBackend;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.data.repository.LocalCheckInRepository;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.viewer.ImageViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FootprintTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the L suffix keeps products such
     * as 5 * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Read once when the class loads, so every seeded time and every expected date label in a run
     * comes from the same instant.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final String ROUTE = "北京中轴线古建研学";

    private Application app;
    /**
     * Stays null in the offline tests, and the share test sets it back to null after stopping it,
     * so tearDown must check for null.
     */
    private TestBackend backend;

    @Before
    public void clearLocalRecords() {
        app = RuntimeEnvironment.getApplication();
        // Emptying the repository first keeps records from earlier tests out of the item counts
        // and the row order the tests assert.
        assertTrue(offMain(() -> RepositoryProvider.checkInRepository(app).deleteAll()).isSuccess());
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void listShowsPendingLocalRecordFirstThenServerRecordsByDate() {
        backend = new TestBackend().start();
        saveRemote("太和殿很壮观", NOW - DAY);
        saveRemote("永定门城楼", NOW - 5 * DAY);
        saveLocal("还没上传", NOW - 3 * DAY, CheckInRecordEntity.SYNC_PENDING);

        RecyclerView list = openList();
        // Three items means both the server answer and the local pending record have been merged
        // into the adapter.
        TestBackend.await("footprints", () -> list.getAdapter().getItemCount() == 3);
        layout(list);

        assertRow(list, 0, "还没上传", NOW - 3 * DAY);
        assertRow(list, 1, "太和殿很壮观", NOW - DAY);
        assertRow(list, 2, "永定门城楼", NOW - 5 * DAY);
        assertEquals(ROUTE, text(row(list, 1), R.id.tv_footprint_title));
        assertEquals("打卡地点：故宫太和殿", text(row(list, 1), R.id.tv_footprint_spot));
        // The server record carries two photo paths, so the two-photo layout shows; the local
        // record has none and its layout is GONE.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.layout_images_double).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.layout_images_double).getVisibility());
        // No toast may appear, because the fallback toast only shows when the back end cannot be
        // reached.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailShowsRecordAndPhotosAndOpensViewerAtTappedPhoto() {
        backend = new TestBackend().start();
        saveRemote("太和殿很壮观", NOW - DAY);
        FootprintDetailActivity detail = openDetailFromList();
        assertEquals(ROUTE, text(detail, R.id.tv_footprint_detail_title));
        assertEquals("太和殿很壮观", text(detail, R.id.tv_footprint_detail_desc));
        assertEquals("打卡地点：故宫太和殿", text(detail, R.id.tv_footprint_detail_spot));
        assertEquals(dateLabel(NOW - DAY), text(detail, R.id.tv_footprint_detail_date));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_images_double).getVisibility());
        // Tapping the second photo of the pair must open the viewer at index 1 of 2, as checked
        // below.
        detail.findViewById(R.id.iv_image_double_2).performClick();

        Intent viewerIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, viewerIntent)
                .setup().get();
        ViewPager2 pager = viewer.findViewById(R.id.vp_viewer);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("故宫太和殿", text(viewer, R.id.tv_viewer_title));
        viewer.findViewById(R.id.tv_viewer_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void sharePostsTheRecordAndStartsTheChooserOrShowsTheFailure() throws Exception {
        backend = new TestBackend().start();
        saveRemote("红墙黄瓦", NOW - DAY);
        FootprintDetailActivity detail = openDetailFromList();

        // Option 1 shares the record's own note and spot; option 0 yields a page built around the
        // route name instead.
        String page = share(detail, 1);
        assertTrue(page, page.contains("红墙黄瓦") && page.contains("故宫太和殿"));
        String aiPage = share(detail, 0);
        assertTrue(aiPage, aiPage.contains("沿着「" + ROUTE + "」一路走来"));

        // With the back end gone the share request must fail: the button is enabled again with its
        // label restored, a network-failure toast shows, and no chooser is started.
        backend.stop();
        backend = null;
        chooseShare(detail, 1);
        TextView button = detail.findViewById(R.id.btn_footprint_share);
        TestBackend.await("share failure", button::isEnabled);
        assertEquals("分享足迹", button.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("网络连接失败"));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void threePhotosShowInTheGridWhereTheGroupHasNoTripleLayout() {
        // Removing the three-photo layout from the inflated group forces bindImageGroup onto the
        // grid for three paths; the fourth cell must be INVISIBLE, and a tap on the third reports
        // index 2, zero-based.
        View group = LayoutInflater.from(app).inflate(R.layout.layout_footprint_image_group, null, false);
        View triple = group.findViewById(R.id.layout_images_three);
        ((ViewGroup) triple.getParent()).removeView(triple);
        int[] clicked = {-1};
        FootprintUiHelper.bindImageGroup(group, Arrays.asList("a.jpg", "b.jpg", "c.jpg"), index -> clicked[0] = index);
        assertEquals(View.VISIBLE, group.findViewById(R.id.layout_images_grid).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.iv_image_grid_3).getVisibility());
        assertEquals(View.INVISIBLE, group.findViewById(R.id.iv_image_grid_4).getVisibility());
        group.findViewById(R.id.iv_image_grid_3).performClick();
        assertEquals(2, clicked[0]);
    }

    /**
     * No back end is started here, so the list loads, fails, and falls back to local records of
     * both sync statuses, newest first.
     */
    @Test
    public void backendDownFallsBackToLocalRecordsAndSaysSo() {
        saveLocal("旧的本地记录", NOW - 3 * DAY, CheckInRecordEntity.SYNC_SUCCESS);
        saveLocal("新的本地记录", NOW - DAY, CheckInRecordEntity.SYNC_PENDING);

        RecyclerView list = openList();
        TestBackend.await("fallback toast", () -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("网络异常，当前显示本地缓存。") && toast.contains("网络连接失败"));
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(list, 0, "新的本地记录", NOW - DAY);
        assertRow(list, 1, "旧的本地记录", NOW - 3 * DAY);
    }

    @Test
    public void backendDownWithNoLocalRecordsShowsTheEmptyText() {
        // Offline with an empty repository: the empty text replaces the list.
        RecyclerView list = openList();
        TestBackend.await("fallback toast", () -> ShadowToast.getTextOfLatestToast() != null);
        View root = list.getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_my_footprint_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Shares through the dialog's option and returns the shared page as the server serves it. */
    private String share(FootprintDetailActivity detail, int option) throws Exception {
        // Sharing waits on a server round trip, so the chooser is polled for; its send intent
        // holds the subject on the first text line and the share URL on the second.
        chooseShare(detail, option);
        TestBackend.await("chooser", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享足迹到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String[] lines = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals(send.getStringExtra(Intent.EXTRA_SUBJECT), lines[0]);
        assertTrue(lines[1], lines[1].startsWith("http://127.0.0.1:" + TestBackend.port() + "/share/"));
        // The returned page is read over plain HTTP from the local back end and decoded as UTF-8.
        try (InputStream in = new URL(lines[1]).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void chooseShare(FootprintDetailActivity detail, int option) {
        detail.findViewById(R.id.btn_footprint_share).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checking the label of item 1 on every call pins the option order the option indexes rely
        // on; the click passes a null view and uses the index as both position and id.
        assertEquals("使用我写的感想", options.getAdapter().getItem(1).toString());
        options.performItemClick(null, option, option);
    }

    private RecyclerView openList() {
        // setup() runs the activity through create, start and resume, which starts the load the
        // callers then wait on.
        MyFootprintActivity activity = Robolectric.buildActivity(MyFootprintActivity.class).setup().get();
        assertEquals("我的足迹", text(activity, R.id.tv_title));
        return activity.findViewById(R.id.rv_my_footprint);
    }

    /** Opens the list, waits for its one record and taps it. */
    private FootprintDetailActivity openDetailFromList() {
        RecyclerView list = openList();
        TestBackend.await("footprints", () -> list.getAdapter().getItemCount() == 1);
        layout(list);
        row(list, 0).performClick();
        // The row's click is read from the application's shadow and replayed to build the detail
        // screen from that same intent.
        return Robolectric.buildActivity(FootprintDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** A check-in at 故宫太和殿 sent to the back end through the app's repository, with two photos. */
    private void saveRemote(String note, long time) {
        CheckInRecordEntity record = record(note, time);
        // Spot 4 with its coordinates and two photo paths under /app-assets gives the server
        // record a spot name and two photos for the screens to show.
        record.spotId = 4;
        record.latitude = 39.9163;
        record.longitude = 116.3972;
        record.photoPathsJson = "[\"/app-assets/images/spot/4/taihedian_1.jpg\","
                + "\"/app-assets/images/spot/4/taihedian_2.jpg\"]";
        DataResult<Long> result = offMain(() -> RepositoryProvider.checkInRepository(app).insert(record));
        // The repository's error, when there is one, becomes the assertion message.
        assertTrue(String.valueOf(result.getError()), result.isSuccess());
    }

    private void saveLocal(String note, long time, int syncStatus) {
        CheckInRecordEntity record = record(note, time);
        record.syncStatus = syncStatus;
        DataResult<Long> result = offMain(() -> new LocalCheckInRepository(app).insert(record));
        // The local insert only needs to return a row id, so a non-null result is checked instead
        // of isSuccess.
        assertNotNull(String.valueOf(result.getError()), result.getData());
    }

    private static CheckInRecordEntity record(String note, long time) {
        CheckInRecordEntity record = new CheckInRecordEntity();
        record.routeName = ROUTE;
        record.spotName = "故宫太和殿";
        record.note = note;
        record.checkInTime = time;
        record.createdAt = time;
        // The client id comes from the time, so two seeded records in one test need different
        // times to differ.
        record.clientRecordId = "local-" + time;
        return record;
    }

    /** Room refuses queries on the main thread, so records are seeded the way the app does: off it. */
    private static <T> T offMain(Callable<T> work) {
        try {
            // Blocks until the work finishes on its own single-thread executor; any exception,
            // including one thrown by the work, fails the test as an AssertionError.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    private static void layout(RecyclerView list) {
        // A 1080 × 20000 exact size is tall enough to bind every seeded row, so
        // findViewHolderForAdapterPosition finds a holder for each position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    private static View row(RecyclerView list, int position) {
        // The holder is null, and this throws, when the list has not been laid out first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(RecyclerView list, int position, String note, long time) {
        assertEquals(note, text(row(list, position), R.id.tv_footprint_desc));
        assertEquals(dateLabel(time), text(row(list, position), R.id.tv_footprint_date));
    }

    private static String dateLabel(long time) {
        // Matches the screens' label pattern: four-digit year, two-digit month and day, in the
        // default locale.
        return new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(new Date(time));
    }

    private static String text(Object root, int id) {
        // Accepts either a row view or an activity as the place to look up the TextView.
        View view = root instanceof View ? ((View) root).findViewById(id)
                : ((android.app.Activity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
