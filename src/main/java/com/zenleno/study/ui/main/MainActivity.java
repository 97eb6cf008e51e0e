/*
 * Hosts four bottom tabs, each backed by a fragment that is created once and then only hidden or
 * shown, so switching tabs keeps each fragment alive. TAB_SPECS ties every tab's click view, icon,
 * label and drawables to a tag. switchFragment, updateTabSelection and applyStatusBarStyle run
 * together on each tab change. The selected tag survives recreation through the saved-state
 * bundle. The news tab is preloaded shortly after home appears. On a fresh start a background
 * thread fetches the app configuration and shows a one-time announcement dialog whose acknowledged
 * version is stored in shared preferences.
 */
package com.zenleno.study.ui.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.remote.AppLoginClient;
import com.zenleno.study.ui.home.HomeFragment;
import com.zenleno.study.ui.map.MapFragment;
import com.zenleno.study.ui.mine.MineFragment;
import com.zenleno.study.ui.news.NewsFragment;

public class MainActivity extends BaseActivity {
    /**
     * Bundle key for the selected tab tag, written in onSaveInstanceState and read back in
     * initView.
     */
    private static final String STATE_CURRENT_TAB = "state_current_tab";
    private static final String TAG_HOME = "home";
    private static final String TAG_NEWS = "news";
    private static final String TAG_MAP = "map";
    private static final String TAG_MINE = "mine";
    private static final String APP_CONFIG_PREFERENCES = "app_config_preferences";
    /**
     * Stores the highest announcement version the user confirmed; a missing value reads as 0, so
     * any positive version shows.
     */
    private static final String LAST_ANNOUNCEMENT_VERSION = "last_announcement_version";
    private static final float UNSELECTED_TEXT_ALPHA = 0.84f;
    private static final float UNSELECTED_ICON_ALPHA = 0.72f;
    /**
     * The fragment currently shown; null until the first switchFragment call adds one.
     */
    private Fragment currentFragment;
    private String currentTag = TAG_HOME;
    /**
     * Runs the delayed news preload on the UI thread; onDestroy clears everything posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One entry per tab, and every tab loop follows this order; news and map use the same drawable
     * when normal and selected, so only alpha and text colour mark their selection.
     */
    private static final TabSpec[] TAB_SPECS = new TabSpec[]{
            new TabSpec(R.id.tab_home, TAG_HOME, R.id.tab_home_icon, R.id.tab_home_text, R.drawable.ic_tab_home, R.drawable.ic_tab_home_selected),
            new TabSpec(R.id.tab_news, TAG_NEWS, R.id.tab_news_icon, R.id.tab_news_text, R.drawable.ic_tab_news, R.drawable.ic_tab_news),
            new TabSpec(R.id.tab_footprint, TAG_MAP, R.id.tab_footprint_icon, R.id.tab_footprint_text, R.drawable.ic_tab_footprint, R.drawable.ic_tab_footprint),
            new TabSpec(R.id.tab_mine, TAG_MINE, R.id.tab_mine_icon, R.id.tab_mine_text, R.drawable.ic_tab_mine, R.drawable.ic_tab_mine_selected)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView(savedInstanceState);
        // The announcement check runs only on a fresh launch, not when the activity is recreated.
        if (savedInstanceState == null) {
            loadAppAnnouncement();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TAB, currentTag);
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();
    }

    private void initView(Bundle savedInstanceState) {
        View navSpacer = findViewById(R.id.nav_bar_spacer);
        // Sizes the spacer to the bottom navigation-bar inset so the tab bar is not drawn under
        // the system navigation.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.tab_bar_wrapper), (view, insets) -> {
            int navHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            ViewGroup.LayoutParams params = navSpacer.getLayoutParams();
            params.height = navHeight;
            navSpacer.setLayoutParams(params);
            return insets;
        });

        // One shared listener finds the clicked view's TabSpec by id and switches to its tag.
        View.OnClickListener tabClickListener = v -> {
            int viewId = v.getId();
            for (TabSpec tabSpec : TAB_SPECS) {
                if (viewId == tabSpec.tabId) {
                    switchFragment(tabSpec.tag);
                    break;
                }
            }
        };
        for (TabSpec tabSpec : TAB_SPECS) {
            findViewById(tabSpec.tabId).setOnClickListener(tabClickListener);
        }

        // A restored tag is normalized, so a missing or unknown value opens home.
        String targetTag = savedInstanceState == null ? TAG_HOME : savedInstanceState.getString(STATE_CURRENT_TAB, TAG_HOME);
        switchFragment(normalizeTabTag(targetTag));
        // Warm up the news tab shortly after the home tab is shown
        if (TAG_HOME.equals(currentTag)) {
            // The 650 ms delay lets home display first; preloadFragment rechecks state when it
            // runs, so nothing is added if news was opened meanwhile.
            mainHandler.postDelayed(() -> preloadFragment(TAG_NEWS), 650);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending preload so it cannot run after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void switchFragment(String tag) {
        // Reselecting the visible tab only refreshes the tab visuals. On the first call currentTag
        // is already home but currentFragment is null, so this branch is skipped and the home
        // fragment still gets added.
        if (tag.equals(currentTag) && currentFragment != null) {
            updateTabSelection(tag);
            applyStatusBarStyle(tag);
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        // Finding by tag reuses fragments restored by the FragmentManager after recreation, or
        // added by preloadFragment, instead of adding a second copy.
        Fragment targetFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (targetFragment == null) {
            targetFragment = createFragment(tag);
            ft.add(R.id.fl_container, targetFragment, tag);
        } else {
            ft.show(targetFragment);
        }
        // The fields are updated before the commit runs, so later calls already see the new tab.
        currentFragment = targetFragment;
        currentTag = tag;
        // commit throws once state has been saved, so that case commits allowing state loss
        // instead.
        if (getSupportFragmentManager().isStateSaved()) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
        updateTabSelection(tag);
        applyStatusBarStyle(tag);
    }

    /**
     * Each lookup is null-checked, so a layout without some tab views is still tolerated.
     */
    private void updateTabSelection(String selectedTag) {
        for (TabSpec tabSpec : TAB_SPECS) {
            boolean selected = tabSpec.tag.equals(selectedTag);
            View tabView = findViewById(tabSpec.tabId);
            ImageView iconView = findViewById(tabSpec.iconId);
            TextView textView = findViewById(tabSpec.textId);
            if (tabView != null) {
                tabView.setSelected(selected);
            }
            if (iconView != null) {
                iconView.setImageResource(selected ? tabSpec.iconSelectedRes : tabSpec.iconNormalRes);
                iconView.setAlpha(selected ? 1f : UNSELECTED_ICON_ALPHA);
            }
            if (textView != null) {
                textView.setTextColor(ContextCompat.getColor(this, selected ? R.color.text_white : R.color.bg_tab));
                textView.setAlpha(selected ? 1f : UNSELECTED_TEXT_ALPHA);
            }
        }
    }

    private void applyStatusBarStyle(String tag) {
        // Dark status-bar text is used only on home and news; map and mine get light text.
        boolean darkFont = TAG_HOME.equals(tag) || TAG_NEWS.equals(tag);
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(darkFont)
                .init();
    }

    private Fragment createFragment(String tag) {
        switch (tag) {
            case TAG_NEWS:
                return new NewsFragment();
            case TAG_MAP:
                return new MapFragment();
            case TAG_MINE:
                return new MineFragment();
            case TAG_HOME:
            // Any unrecognized tag falls through to a new HomeFragment.
            default:
                return new HomeFragment();
        }
    }

    /**
     * Returns the matching TAB_SPECS tag, or home otherwise: "map" stays "map", while "x" or null
     * becomes "home".
     */
    private String normalizeTabTag(String tag) {
        for (TabSpec tabSpec : TAB_SPECS) {
            if (tabSpec.tag.equals(tag)) {
                return tabSpec.tag;
            }
        }
        return TAG_HOME;
    }

    private void preloadFragment(String tag) {
        // Skips when finishing, when state is already saved, when the tag is already showing, or
        // when the fragment already exists.
        if (isFinishing() || getSupportFragmentManager().isStateSaved() || tag.equals(currentTag) || getSupportFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        Fragment fragment = createFragment(tag);
        // Adding and hiding in one transaction creates the fragment without displaying it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_container, fragment, tag)
                .hide(fragment)
                .commitAllowingStateLoss();
    }

    private void loadAppAnnouncement() {
        // getAppConfiguration runs on a named background thread rather than the UI thread.
        new Thread(() -> {
            AppLoginClient.AppConfigurationResult result = new AppLoginClient(this).getAppConfiguration();
            // The announcement is shown only on success, when it is enabled, when the version is
            // positive, and when both title and message are non-blank.
            if (!result.success || !result.announcementEnabled || result.version <= 0
                    || result.announcementTitle.trim().isEmpty()
                    || result.announcementMessage.trim().isEmpty()) {
                return;
            }
            // Only show announcements newer than the last acknowledged one
            int lastVersion = getSharedPreferences(APP_CONFIG_PREFERENCES, MODE_PRIVATE)
                    .getInt(LAST_ANNOUNCEMENT_VERSION, 0);
            // For example, with 3 stored, a version of 3 is skipped and a version of 4 is shown.
            if (lastVersion >= result.version) {
                return;
            }
            // The dialog has to be built on the UI thread.
            runOnUiThread(() -> showAnnouncement(result));
        }, "app-config").start();
    }

    private void showAnnouncement(AppLoginClient.AppConfigurationResult result) {
        // The activity may have closed while the background thread was running.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(result.announcementTitle)
                .setMessage(result.announcementMessage)
                .setPositiveButton(R.string.common_got_it, (dialog, which) ->
                        getSharedPreferences(APP_CONFIG_PREFERENCES, MODE_PRIVATE)
                                .edit()
                                .putInt(LAST_ANNOUNCEMENT_VERSION, result.version)
                                .apply())
                .show();
    }

    /**
     * Immutable mapping from one tab to its view ids and its normal and selected icon drawables.
     */
    private static final class TabSpec {
        private final int tabId;
        private final String tag;
        private final int iconId;
        private final int textId;
        private final int iconNormalRes;
        private final int iconSelectedRes;

        private TabSpec(int tabId, String tag, int iconId, int textId, int iconNormalRes, int iconSelectedRes) {
            this.tabId = tabId;
            this.tag = tag;
            this.iconId = iconId;
            this.textId = textId;
            this.iconNormalRes = iconNormalRes;
            this.iconSelectedRes = iconSelectedRes;
        }
    }
}
