/*
 * Checks the main screen's four tabs in a Robolectric activity, against a local back end that each
 * test starts before it runs and stops after. One test walks the tabs and then recreates the
 * activity from saved state. Another checks that the announcement dialog appears once. Two more
 * stop the back end, or hold its port silent, so that tab loads fail while the activity is
 * destroyed or the tab fragments are detached. assertShown is the shared check after each step.
 */
package com.zenleno.study.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import com.zenleno.study.R;
import com.zenleno.study.TestBackend;
import com.zenleno.study.ui.home.HomeFragment;
import com.zenleno.study.ui.map.MapFragment;
import com.zenleno.study.ui.mine.MineFragment;
import com.zenleno.study.ui.news.NewsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own back end, started
     * and stopped by setUp and tearDown.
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
    public void tabsSwitchFragmentsAndRecreationKeepsTheCurrentTab() {
        // setup() drives the activity through create, start and resume, so the home tab is already
        // in place when it is first checked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertShown(activity, HomeFragment.class, R.id.tab_home);

        // The two arrays run in step: clicking tabs[i] must show fragments[i]. Home and mine come
        // round a second time, so an already-added fragment must be shown again. The walk ends on
        // mine, the tab the restored activity must reopen.
        int[] tabs = {R.id.tab_news, R.id.tab_footprint, R.id.tab_mine, R.id.tab_home, R.id.tab_mine};
        Class<?>[] fragments = {NewsFragment.class, MapFragment.class, MineFragment.class, HomeFragment.class, MineFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertShown(activity, fragments[i], tabs[i]);
        }

        // Lets the tabs' first loads answer before the activity goes away.
        TestBackend.settle(1000);
        Bundle state = new Bundle();
        // Saving state before the teardown calls mirrors a system recreation. The bundle then
        // seeds a brand new activity instead of the old instance being reused.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertShown(restored, MineFragment.class, R.id.tab_mine);
    }

    @Test
    public void announcementShowsOncePerVersion() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The announcement only appears after a back-end answer, so the test waits until an
        // AlertDialog is the latest dialog before casting it.
        TestBackend.await("announcement", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await("dismissed", () -> !dialog.isShowing());
        // reset() clears Robolectric's dialog record, so the null check below sees only dialogs
        // raised by the second activity.
        ShadowDialog.reset();

        // A fresh start with the same announcement version shows nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the second start time to fetch the announcement before asserting that no dialog
        // appeared.
        TestBackend.settle(1500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closingWhileTheTabsAnswerCrashesNothing() throws Exception {
        // With no back end every load fails at once, and each failure would raise a toast.
        backend.stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening news, footprint and mine starts their loads. executePendingTransactions makes
        // sure each of those tab fragments exists before the sleep.
        for (int tab : new int[]{R.id.tab_news, R.id.tab_footprint, R.id.tab_mine}) {
            controller.get().findViewById(tab).performClick();
        }
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // The answers are posted while the main thread is busy; the activity goes before they run.
        Thread.sleep(1000);
        controller.pause().stop().destroy();
        // Idling after destroy runs the failure callbacks queued during the sleep. The test passes
        // only if none of them throws against the destroyed activity or its fragments.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsDetachedWhileLoadingLoadAgainWhenAttached() throws Exception {
        backend.stop();
        MainActivity activity;
        FragmentManager fragments;
        // A plain ServerSocket bound to the back end's port lets connections open but never
        // replies. Closing it at the end of the try block makes the pending requests fail.
        try (ServerSocket silent = new ServerSocket(TestBackend.port())) {
            // Requests are taken but never answered, so the tabs' loads are still running when
            // the tabs are detached.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.tab_news).performClick();
            activity.findViewById(R.id.tab_footprint).performClick();
            fragments = activity.getSupportFragmentManager();
            fragments.executePendingTransactions();
            // Home was added at start, and news and map by the clicks. Mine was never opened, so
            // only these three tags exist. commitNow detaches each one at once.
            for (String tag : new String[]{"home", "news", "map"}) {
                fragments.beginTransaction().detach(fragments.findFragmentByTag(tag)).commitNow();
            }
        }
        // The loads fail while their tabs are detached.
        TestBackend.settle(1000);
        // The back end runs again before the tabs reattach, so the loads started on reattach can
        // succeed.
        backend.start();
        for (String tag : new String[]{"home", "news", "map"}) {
            fragments.beginTransaction().attach(fragments.findFragmentByTag(tag)).commitNow();
        }
        // The map is read from the view created on reattach, because detaching destroys a
        // fragment's old view.
        AMap map = ((MapView) fragments.findFragmentByTag("map").requireView().findViewById(R.id.map_view)).getMap();
        // Both lists must hold items and the map must show more than the user's single marker
        // before the circle count is checked.
        TestBackend.await("tabs loaded again", () -> itemCount(fragments, "home", R.id.rv_home_hot) > 0
                && itemCount(fragments, "news", R.id.rv_news) > 0
                // Spot markers beside the user's own.
                && map.getMapScreenMarkers().size() > 1);
        // The check-in fence is drawn on the new view's map.
        assertEquals(1, map.getCircles().size());
    }

    /**
     * Returns the adapter size of a list inside a tab fragment. requireView throws if that
     * fragment has no view at the time.
     */
    private static int itemCount(FragmentManager fragments, String tag, int listId) {
        RecyclerView list = fragments.findFragmentByTag(tag).requireView().findViewById(listId);
        return list.getAdapter().getItemCount();
    }

    /**
     * Passes when exactly one app fragment is visible, it has the expected class, only the
     * matching tab is selected, and the activity is not finishing.
     */
    private static void assertShown(MainActivity activity, Class<?> fragmentClass, int selectedTab) {
        // Runs any pending fragment transactions first, so the fragment list reflects the latest
        // click.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // ImmersionBar adds a fragment of its own; only the tab fragments count.
            if (fragment.getClass().getName().startsWith("com.zenleno") && !fragment.isHidden()) {
                assertNull("only one tab is shown", shown);
                shown = fragment;
            }
        }
        assertNotNull(shown);
        assertEquals(fragmentClass, shown.getClass());
        // Each of the four tabs must be selected exactly when it is the expected one, so a
        // selection left on the previous tab also fails.
        for (int tab : new int[]{R.id.tab_home, R.id.tab_news, R.id.tab_footprint, R.id.tab_mine}) {
            assertEquals(tab == selectedTab, activity.findViewById(tab).isSelected());
        }
        assertFalse(activity.isFinishing());
    }
}
