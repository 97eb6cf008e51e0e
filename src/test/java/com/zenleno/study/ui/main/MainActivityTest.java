package com.zenleno.study.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertShown(activity, HomeFragment.class, R.id.tab_home);

        int[] tabs = {R.id.tab_news, R.id.tab_footprint, R.id.tab_mine, R.id.tab_home, R.id.tab_mine};
        Class<?>[] fragments = {NewsFragment.class, MapFragment.class, MineFragment.class, HomeFragment.class, MineFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertShown(activity, fragments[i], tabs[i]);
        }

        // Lets the tabs' first loads answer before the activity goes away.
        TestBackend.settle(1000);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertShown(restored, MineFragment.class, R.id.tab_mine);
    }

    @Test
    public void announcementShowsOncePerVersion() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestBackend.await("announcement", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await("dismissed", () -> !dialog.isShowing());
        ShadowDialog.reset();

        // A fresh start with the same announcement version shows nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestBackend.settle(1500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void assertShown(MainActivity activity, Class<?> fragmentClass, int selectedTab) {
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
        for (int tab : new int[]{R.id.tab_home, R.id.tab_news, R.id.tab_footprint, R.id.tab_mine}) {
            assertEquals(tab == selectedTab, activity.findViewById(tab).isSelected());
        }
        assertFalse(activity.isFinishing());
    }
}
