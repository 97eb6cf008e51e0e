/*
 * Home screen fragment that fetches the home feed on a single background thread and binds the
 * result on the UI thread to a header banner, a paged carousel with dot indicators, a horizontal
 * hot list and a two-column recommend grid. Each list item and the header open a route detail
 * screen. A draggable robot icon keeps its clamped position in preferences, and a tap on it opens
 * a bottom sheet of assistant apps, which are launched by package name or, failing that, by
 * matching launcher labels. The loading flag and the last loaded base URL decide when onResume
 * reloads.
 */
package com.zenleno.study.ui.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseFragment;
import com.zenleno.study.data.config.AppEnvironment;
import com.zenleno.study.data.repository.HomeRepository;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.home.adapter.HomeCarouselAdapter;
import com.zenleno.study.ui.home.adapter.HomeHotAdapter;
import com.zenleno.study.ui.home.adapter.HomeRecommendAdapter;
import com.zenleno.study.ui.home.model.HomeResponse;
import com.zenleno.study.ui.route.RouteDetailActivity;
import com.zenleno.study.util.DataResultUi;
import com.zenleno.study.util.ImageSourceUtil;
import com.zenleno.study.util.SPUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeFragment extends BaseFragment {

    /**
     * Preference keys for the robot's absolute X and Y in pixels, written after a drag and read
     * back once the view is laid out.
     */
    private static final String SP_KEY_HOME_ROBOT_X = "home_robot_x";
    private static final String SP_KEY_HOME_ROBOT_Y = "home_robot_y";

    private ImageView ivHomeBg;
    private TextView tvHeaderTitle;
    private TextView tvHeaderSubtitle;
    private TextView tvHeaderDesc;
    private ViewPager2 vpCarousel;
    private LinearLayout llIndicator;
    private RecyclerView rvHot;
    private RecyclerView rvRecommend;
    private ImageView ivHomeRobot;
    private View statusSpacer;

    private HomeCarouselAdapter carouselAdapter;
    private HomeHotAdapter hotAdapter;
    private HomeRecommendAdapter recommendAdapter;
    /**
     * One worker thread, so home requests run one at a time in submission order; it is shut down
     * in onDestroy.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set before a request is queued and cleared in showHome or when the fragment is gone on
     * return, so only one load is in flight at a time.
     */
    private boolean loadingHome;
    /**
     * Base URL that was current when the last shown result was requested; stays null until a
     * result has reached showHome.
     */
    private String lastLoadedBaseUrl;

    /**
     * Order matters: showAiAssistantChooser binds index 0 and 1 to fixed layout rows. Each entry
     * holds a display label, an icon, a confirm flag, package names tried in order, and
     * lowercase-compared keywords for the launcher-label fallback.
     */
    private static final AiAppTarget[] AI_TARGETS = new AiAppTarget[] {
            new AiAppTarget(
                    "豆包",
                    R.drawable.ic_ai_doubao,
                    true,
                    new String[] {"com.larus.nova", "com.deeporiginsg.ai.doubao"},
                    new String[] {"豆包", "doubao"}),
            new AiAppTarget(
                    "元宝",
                    R.drawable.ic_ai_yuanbao,
                    true,
                    new String[] {"com.tencent.hunyuan.app.chat"},
                    new String[] {"元宝", "yuanbao"})
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    protected void initView(@NonNull View root) {
        ivHomeBg = root.findViewById(R.id.iv_home_bg);
        tvHeaderTitle = root.findViewById(R.id.tv_home_header_title);
        tvHeaderSubtitle = root.findViewById(R.id.tv_home_header_subtitle);
        tvHeaderDesc = root.findViewById(R.id.tv_home_header_desc);
        vpCarousel = root.findViewById(R.id.vp_home_carousel);
        llIndicator = root.findViewById(R.id.ll_home_indicator);
        rvHot = root.findViewById(R.id.rv_home_hot);
        rvRecommend = root.findViewById(R.id.rv_home_recommend);
        statusSpacer = root.findViewById(R.id.view_home_status_spacer);

        // Size the spacer to the status bar height.
        ViewCompat.setOnApplyWindowInsetsListener(statusSpacer, (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = topInset;
            v.setLayoutParams(params);
            // The insets are returned unconsumed so other views in the hierarchy still receive
            // them.
            return insets;
        });

        carouselAdapter = new HomeCarouselAdapter();
        hotAdapter = new HomeHotAdapter();
        recommendAdapter = new HomeRecommendAdapter();

        // Carousel items pass their routeId field directly, while hot and recommend items go
        // through effectiveRouteId().
        carouselAdapter.setOnItemClickListener(item -> RouteDetailActivity.start(requireContext(), item.routeId));
        hotAdapter.setOnItemClickListener(item -> RouteDetailActivity.start(requireContext(), item.effectiveRouteId()));
        recommendAdapter.setOnItemClickListener(item -> RouteDetailActivity.start(requireContext(), item.effectiveRouteId()));
        root.findViewById(R.id.layout_home_header)
                .setOnClickListener(v -> RouteDetailActivity.start(requireContext(), 1));

        vpCarousel.setAdapter(carouselAdapter);
        // Keeps one page on each side of the current page built, so swiping to a neighbour does
        // not wait for it to bind.
        vpCarousel.setOffscreenPageLimit(1);
        vpCarousel.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Swipes only update the dots; the dots themselves are rebuilt in showHome when
                // data arrives.
                updateIndicator(position);
            }
        });

        rvHot.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        rvHot.setAdapter(hotAdapter);
        // Keeps up to eight off-screen item views bound, so scrolling back does not rebind them.
        rvHot.setItemViewCacheSize(8);
        rvHot.setNestedScrollingEnabled(false);

        GridLayoutManager recommendLayoutManager = new GridLayoutManager(requireContext(), 2);
        rvRecommend.setLayoutManager(recommendLayoutManager);
        rvRecommend.setAdapter(recommendAdapter);
        rvRecommend.setItemViewCacheSize(8);
        // The gap is split by GridSpaceItemDecoration so the space between the two columns equals
        // one gap.
        rvRecommend.addItemDecoration(new GridSpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.home_recommend_gap)));
        rvRecommend.setNestedScrollingEnabled(false);

        ivHomeRobot = root.findViewById(R.id.iv_home_robot);
        setupHomeRobotDrag(ivHomeRobot);
    }

    @Override
    protected void initData() {
        loadHome();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded()) {
            return;
        }
        // Reload when the API environment changed since the last load.
        String baseUrl = AppEnvironment.getApiBaseUrl(requireContext());
        // On the first resume after initData the URL is still null, but loadingHome is already
        // set, so loadHome returns early and no second request starts. Because showHome records
        // the URL even when the load fails, a failed load is retried here only after the
        // environment's URL changes.
        if (lastLoadedBaseUrl == null || !baseUrl.equals(lastLoadedBaseUrl)) {
            loadHome();
        }
    }

    @Override
    public void onDestroy() {
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Guards against overlapping loads, since initData and onResume can both call this. The flag
     * is cleared when the result arrives, whether or not it is shown.
     */
    private void loadHome() {
        if (!isAdded() || loadingHome) {
            return;
        }
        loadingHome = true;
        // The URL is captured before the request so the recorded value matches the environment the
        // data was fetched from, even if it changes mid-request.
        String baseUrl = AppEnvironment.getApiBaseUrl(requireContext());
        HomeRepository repository = RepositoryProvider.homeRepository(requireContext());
        ioExecutor.execute(() -> {
            DataResult<HomeResponse> result = repository.getHome();
            // When the fragment is already gone, the flag is reset here on the worker thread,
            // because showHome will never run to clear it.
            if (!isAdded() || getActivity() == null) {
                loadingHome = false;
                return;
            }
            getActivity().runOnUiThread(() -> showHome(result, baseUrl));
        });
    }

    private void showHome(DataResult<HomeResponse> result, String baseUrl) {
        // Cleared before the attached check so a load that ends after detachment does not block
        // later loads.
        loadingHome = false;
        // The fragment can be detached between the check above and this posted call.
        if (!isAdded()) {
            return;
        }
        lastLoadedBaseUrl = baseUrl;
        // Any of a null result, null data or null inner payload counts as a failure and shows an
        // error toast, leaving the previous content on screen.
        HomeResponse response = result == null ? null : result.getData();
        if (response == null || response.data == null) {
            Toast.makeText(requireContext(), DataResultUi.errorMessage(result, getString(R.string.home_load_failed)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Fallback data is still shown, with an extra toast built from the result explaining where
        // it came from.
        if (result.isFallback()) {
            Toast.makeText(requireContext(), DataResultUi.fallbackMessage(result), Toast.LENGTH_LONG).show();
        }
        bindBanner(response.data.banner);
        carouselAdapter.submitList(response.data.carousel);
        hotAdapter.submitList(response.data.hotRoutes);
        recommendAdapter.submitList(response.data.recommendRoutes);

        int carouselCount = response.data.carousel == null ? 0 : response.data.carousel.size();
        // Works out to GONE only when there are no slides; one or more slides leave the row
        // visible.
        llIndicator.setVisibility(carouselCount <= 1 ? (carouselCount == 0 ? View.GONE : View.VISIBLE) : View.VISIBLE);
        buildIndicator(carouselCount);
        // Each bind returns to the first slide without animation. updateIndicator is called
        // directly because onPageSelected may not fire when the pager is already at position 0.
        vpCarousel.setCurrentItem(0, false);
        updateIndicator(0);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupHomeRobotDrag(@Nullable ImageView robotView) {
        if (robotView == null) {
            return;
        }
        // Posted so the view and its parent have been measured; before layout both widths are 0,
        // the clamp range collapses to 0 and the robot would be pinned to the top-left corner.
        robotView.post(() -> restoreHomeRobotPosition(robotView));
        // Drag beyond the touch slop moves the robot; a plain tap is forwarded as a click.
        robotView.setOnTouchListener(new View.OnTouchListener() {
            // Movement below this distance counts as a tap. Example: with a slop of 8 px, a move
            // of 6 px right and 6 px down gives about 8.49 px, which starts the drag.
            private final int touchSlop = ViewConfiguration.get(robotView.getContext()).getScaledTouchSlop();
            private boolean dragging;
            private float downRawX;
            private float downRawY;
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewParent parent = v.getParent();
                if (parent == null) {
                    return false;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // Positions are taken from raw screen coordinates, so moving the view
                        // during the drag does not shift the reference point.
                        startX = v.getX();
                        startY = v.getY();
                        dragging = false;
                        // Stops ancestors such as a scrolling container from taking over the
                        // gesture while the finger is on the robot.
                        parent.requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - downRawX;
                        float deltaY = event.getRawY() - downRawY;
                        if (!dragging && Math.hypot(deltaX, deltaY) > touchSlop) {
                            dragging = true;
                        }
                        if (dragging) {
                            // Example: startX 100 and a 30 px move to the right target 130, which
                            // moveHomeRobot then clamps to the parent's bounds.
                            moveHomeRobot(v, startX + deltaX, startY + deltaY);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        parent.requestDisallowInterceptTouchEvent(false);
                        if (dragging) {
                            saveHomeRobotPosition(v);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                        dragging = false;
                        return true;
                    default:
                        return true;
                }
            }
        });
        robotView.setOnClickListener(v -> showAiAssistantChooser());
    }

    private void restoreHomeRobotPosition(@Nullable View robotView) {
        if (getContext() == null || robotView == null) {
            return;
        }
        // NaN is the default, so a missing or partly missing pair means no drag was ever saved and
        // the layout position is kept.
        float savedX = SPUtil.getFloat(requireContext(), SP_KEY_HOME_ROBOT_X, Float.NaN);
        float savedY = SPUtil.getFloat(requireContext(), SP_KEY_HOME_ROBOT_Y, Float.NaN);
        if (Float.isNaN(savedX) || Float.isNaN(savedY)) {
            return;
        }
        moveHomeRobot(robotView, savedX, savedY);
    }

    /**
     * Keeps the whole view inside its parent. Example: parent width 1080 and robot width 160 give
     * maxX 920, so a target of 1000 becomes 920 and -20 becomes 0. If the robot is wider than its
     * parent, max(0, ...) pins it to 0.
     */
    private void moveHomeRobot(@NonNull View robotView, float targetX, float targetY) {
        View parentView = (View) robotView.getParent();
        if (parentView == null) {
            return;
        }
        float maxX = Math.max(0f, parentView.getWidth() - robotView.getWidth());
        float maxY = Math.max(0f, parentView.getHeight() - robotView.getHeight());
        robotView.setX(clamp(targetX, 0f, maxX));
        robotView.setY(clamp(targetY, 0f, maxY));
    }

    private void saveHomeRobotPosition(@Nullable View robotView) {
        if (getContext() == null || robotView == null) {
            return;
        }
        SPUtil.putFloat(requireContext(), SP_KEY_HOME_ROBOT_X, robotView.getX());
        SPUtil.putFloat(requireContext(), SP_KEY_HOME_ROBOT_Y, robotView.getY());
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Empty title or subtitle fall back to the string resources, while the description is set as
     * given, even when it is null.
     */
    private void bindBanner(@Nullable HomeResponse.BannerData banner) {
        if (banner == null) {
            tvHeaderTitle.setText(R.string.home_title);
            tvHeaderSubtitle.setText(R.string.home_subtitle);
            return;
        }
        tvHeaderTitle.setText(TextUtils.isEmpty(banner.title) ? getString(R.string.home_title) : banner.title);
        tvHeaderSubtitle.setText(TextUtils.isEmpty(banner.subtitle) ? getString(R.string.home_subtitle) : banner.subtitle);
        tvHeaderDesc.setText(banner.description);
        ImageSourceUtil.setImage(ivHomeBg, banner.imageUrl, R.drawable.home_top_bg);
    }

    /**
     * All dots start inactive and narrow; updateIndicator widens the selected one. Example: three
     * slides give three dots, with the gap margin on the second and third only.
     */
    private void buildIndicator(int count) {
        llIndicator.removeAllViews();
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            View dot = new View(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.home_indicator_inactive_width),
                    getResources().getDimensionPixelSize(R.dimen.home_indicator_height));
            if (i > 0) {
                params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.home_indicator_gap));
            }
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.bg_home_indicator_inactive);
            llIndicator.addView(dot);
        }
    }

    /**
     * Resizes every dot on each call, so the previous active dot is reset. A position outside the
     * child count leaves all dots inactive.
     */
    private void updateIndicator(int position) {
        for (int i = 0; i < llIndicator.getChildCount(); i++) {
            View child = llIndicator.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            boolean active = i == position;
            params.width = getResources().getDimensionPixelSize(active
                    ? R.dimen.home_indicator_active_width
                    : R.dimen.home_indicator_inactive_width);
            child.setLayoutParams(params);
            child.setBackgroundResource(active
                    ? R.drawable.bg_home_indicator_active
                    : R.drawable.bg_home_indicator_inactive);
        }
    }

    /**
     * The two option rows are wired to AI_TARGETS by fixed index, so reordering that array swaps
     * which app each row launches.
     */
    private void showAiAssistantChooser() {
        if (getContext() == null) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View content = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_home_ai_chooser, null, false);
        bindAiOption(content.findViewById(R.id.row_ai_option_doubao), AI_TARGETS[0], dialog);
        bindAiOption(content.findViewById(R.id.row_ai_option_yuanbao), AI_TARGETS[1], dialog);
        content.findViewById(R.id.tv_ai_sheet_close).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(content);
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet == null) {
                return;
            }
            // The sheet's own background is cleared so only the inflated layout's background
            // shows.
            bottomSheet.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Opens fully expanded and, with collapse skipped, a downward drag hides the sheet
            // instead of stopping half open.
            behavior.setSkipCollapsed(true);
        });
        dialog.show();
    }

    private void bindAiOption(@Nullable View optionView,
                              @Nullable AiAppTarget target,
                              @Nullable BottomSheetDialog parentDialog) {
        if (optionView == null || target == null) {
            return;
        }
        ImageView iconView = optionView.findViewById(R.id.tv_ai_option_icon);
        TextView labelView = optionView.findViewById(R.id.tv_ai_option_label);
        iconView.setImageResource(target.iconRes);
        labelView.setText(target.label);
        // The chooser is closed first so it does not stay behind the confirm dialog or the
        // launched app.
        optionView.setOnClickListener(v -> {
            if (parentDialog != null) {
                parentDialog.dismiss();
            }
            // Both entries in AI_TARGETS set this flag, so every shown option goes through the
            // confirm dialog.
            if (target.requiresConfirm) {
                showAiConfirmDialog(target);
                return;
            }
            launchAiTarget(target);
        });
    }

    private void showAiConfirmDialog(@Nullable AiAppTarget target) {
        if (getContext() == null || target == null) {
            return;
        }
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        View root = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_home_ai_confirm, null, false);
        ((TextView) root.findViewById(R.id.tv_ai_confirm_title))
                .setText(getString(R.string.ai_confirm_open_format, target.label));
        root.findViewById(R.id.tv_ai_confirm_cancel).setOnClickListener(v -> dialog.dismiss());
        root.findViewById(R.id.tv_ai_confirm_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            launchAiTarget(target);
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.show();
    }

    private void launchAiTarget(@Nullable AiAppTarget target) {
        if (target == null || getContext() == null) {
            return;
        }
        Intent launchIntent = resolveLaunchIntent(target);
        if (launchIntent == null) {
            // Shown when neither a listed package nor a launcher label produced a launch intent.
            Toast.makeText(requireContext(), getString(R.string.ai_app_not_installed, target.label), Toast.LENGTH_SHORT).show();
            return;
        }
        // Starts the other app in its own task rather than on top of this app's back stack.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    @Nullable
    private Intent resolveLaunchIntent(@Nullable AiAppTarget target) {
        if (target == null || getContext() == null) {
            return null;
        }
        PackageManager pm = requireContext().getPackageManager();
        // Packages are tried in array order and the first one with a launch intent wins; empty
        // names are skipped.
        for (String packageName : target.candidatePackages) {
            if (TextUtils.isEmpty(packageName)) {
                continue;
            }
            Intent byPackage = pm.getLaunchIntentForPackage(packageName);
            if (byPackage != null) {
                return byPackage;
            }
        }

        // Fall back to matching launcher app labels against the target's keywords.
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo info : apps) {
            CharSequence labelSeq = info.loadLabel(pm);
            // The label is lowercased here, and matchesTarget lowercases each keyword, so the
            // comparison ignores case.
            String label = labelSeq == null ? "" : labelSeq.toString().toLowerCase();
            if (matchesTarget(label, target.labelKeywords) && info.activityInfo != null) {
                // The first launcher entry whose label matches is used; its package can still
                // yield no launch intent, in which case null is returned without checking later
                // entries.
                return pm.getLaunchIntentForPackage(info.activityInfo.packageName);
            }
        }
        return null;
    }

    /**
     * Substring match against an already lowercased label. Example: keywords {"", "Chat"} and
     * label "my chat app" skip the empty keyword, then match on "chat". An empty label or empty
     * keyword list never matches.
     */
    private boolean matchesTarget(@NonNull String label, @Nullable String[] keywords) {
        if (TextUtils.isEmpty(label) || keywords == null || keywords.length == 0) {
            return false;
        }
        for (String keyword : keywords) {
            if (TextUtils.isEmpty(keyword)) {
                continue;
            }
            if (label.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed description of one launchable assistant app; the arrays are kept as passed in and read
     * by resolveLaunchIntent and matchesTarget.
     */
    private static final class AiAppTarget {
        final String label;
        final int iconRes;
        final boolean requiresConfirm;
        final String[] candidatePackages;
        final String[] labelKeywords;

        AiAppTarget(@NonNull String label,
                    int iconRes,
                    boolean requiresConfirm,
                    @NonNull String[] candidatePackages,
                    @NonNull String[] labelKeywords) {
            this.label = label;
            this.iconRes = iconRes;
            this.requiresConfirm = requiresConfirm;
            this.candidatePackages = candidatePackages;
            this.labelKeywords = labelKeywords;
        }
    }

    /**
     * Spacing for the two-column recommend grid: no top gap on the first row, and half a gap on
     * each inner edge.
     */
    private static class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        GridSpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Assumes two columns, matching the GridLayoutManager span count set in initView.
            int column = position % 2;
            outRect.top = position < 2 ? 0 : spacing;
            outRect.bottom = 0;
            // Example with spacing 16: the left column gets 8 on its right and the right column 8
            // on its left, so columns are 16 apart, and items from position 2 on get 16 above
            // them.
            outRect.left = column == 0 ? 0 : spacing / 2;
            outRect.right = column == 0 ? spacing / 2 : 0;
        }
    }
}
