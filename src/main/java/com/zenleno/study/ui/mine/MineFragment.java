/*
 * Shows the personal tab: a user card filled from the profile repository and the login state, menu
 * rows that open other screens, and a one-way cache-cleared switch kept in shared preferences.
 * initView must run before rendering, because rendering reads the views it stores. The profile is
 * fetched on a single background thread and drawn back on the UI thread, with attachment checked
 * on both sides. Both the card and the cache row are redrawn on each resume.
 */
package com.zenleno.study.ui.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseFragment;
import com.zenleno.study.data.remote.AppLoginClient;
import com.zenleno.study.data.remote.AppLoginState;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.repository.UserRepository;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.about.AboutActivity;
import com.zenleno.study.ui.auth.LoginActivity;
import com.zenleno.study.ui.footprint.MyFootprintActivity;
import com.zenleno.study.ui.mine.model.UserProfileResponse;
import com.zenleno.study.ui.settings.SettingsActivity;
import com.zenleno.study.util.DataResultUi;
import com.zenleno.study.util.SPUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MineFragment extends BaseFragment {
    /**
     * Preference key for the flag; clearCache sets it to true and nothing here resets it, so the
     * row stays disabled on later visits.
     */
    private static final String SP_KEY_CACHE_CLEARED = "mine_cache_cleared";

    private TextView tvNickname;
    private TextView tvSignature;
    private ImageView ivAvatar;
    private View cacheMenu;
    private TextView tvCacheAction;
    /**
     * In-memory copy of the stored flag, reloaded by renderCacheState and used by clearCache to
     * ignore repeat taps.
     */
    private boolean cacheCleared;
    /**
     * One worker thread, so the profile loads queued by initData and onResume run one after
     * another.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    protected void initView(View view) {
        setupMenu(view, R.id.menu_profile, R.drawable.ic_profile, R.string.mine_profile, true);
        setupMenu(view, R.id.menu_footprint, R.drawable.ic_mine_footprint, R.string.mine_footprint, true);
        setupMenu(view, R.id.menu_settings, R.drawable.ic_settings, R.string.mine_settings, true);
        setupMenu(view, R.id.menu_about, R.drawable.ic_about, R.string.mine_about, true);

        // This row is built by hand instead of through setupMenu because it also shows an action
        // label and hides its arrow.
        cacheMenu = view.findViewById(R.id.menu_cache);
        ((ImageView) cacheMenu.findViewById(R.id.iv_menu_icon)).setImageResource(R.drawable.ic_cache);
        ((TextView) cacheMenu.findViewById(R.id.tv_menu_title)).setText(R.string.mine_cache);
        tvCacheAction = cacheMenu.findViewById(R.id.tv_menu_action);
        tvCacheAction.setVisibility(View.VISIBLE);
        tvCacheAction.setText(R.string.clear_cache);
        cacheMenu.findViewById(R.id.iv_menu_arrow).setVisibility(View.GONE);
        cacheMenu.setOnClickListener(v -> clearCache());

        tvNickname = view.findViewById(R.id.tv_nickname);
        tvSignature = view.findViewById(R.id.tv_signature);
        ivAvatar = view.findViewById(R.id.iv_avatar);
        // The card and the profile row share openAccount, which picks the profile or login screen
        // from the current login state.
        view.findViewById(R.id.card_user).setOnClickListener(v -> openAccount());
        view.findViewById(R.id.menu_profile).setOnClickListener(v -> openAccount());
        view.findViewById(R.id.menu_footprint).setOnClickListener(v -> MyFootprintActivity.start(requireContext()));
        view.findViewById(R.id.menu_settings).setOnClickListener(v -> SettingsActivity.start(requireContext()));
        view.findViewById(R.id.menu_about).setOnClickListener(v -> AboutActivity.start(requireContext()));
    }

    @Override
    protected void initData() {
        loadUserProfile();
        renderCacheState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initData already covers the first display; this repeat runs on every return so changes
        // made while another screen was open show up. The getView check skips the call when no
        // view exists yet.
        if (getView() != null) {
            loadUserProfile();
            renderCacheState();
        }
    }

    @Override
    public void onDestroy() {
        // Interrupts a running load and drops queued ones; the isAdded checks inside the task keep
        // a late result away from the views.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void setupMenu(View root, int menuId, int iconRes, int titleRes, boolean hasArrow) {
        View menuView = root.findViewById(menuId);
        ((ImageView) menuView.findViewById(R.id.iv_menu_icon)).setImageResource(iconRes);
        ((TextView) menuView.findViewById(R.id.tv_menu_title)).setText(titleRes);
        // All four calls in initView pass true, so this branch only matters for a row that should
        // hide its arrow.
        if (!hasArrow) {
            menuView.findViewById(R.id.iv_menu_arrow).setVisibility(View.GONE);
        }
    }

    private void loadUserProfile() {
        if (!isAdded()) {
            return;
        }
        // The repository is fetched here on the UI thread, because requireContext throws once the
        // fragment is detached, and that could happen before the task runs.
        UserRepository repository = RepositoryProvider.userRepository(requireContext());
        ioExecutor.execute(() -> {
            DataResult<UserProfileResponse> result = repository.getProfile();
            UserProfileResponse response = result.getData();
            // Checked before posting, so no UI work is queued for a fragment that has already left
            // its activity.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                // The fragment can be detached again before this posted call runs.
                if (!isAdded()) {
                    return;
                }
                renderUserProfile(response == null ? null : response.data);
                // The card is already drawn from whatever data came back; a fallback result gets
                // its own message, and any other failure uses profile_load_failed as the default
                // text.
                if (!result.isSuccess()) {
                    String message = result.isFallback()
                            ? DataResultUi.fallbackMessage(result)
                            : DataResultUi.errorMessage(result, getString(R.string.profile_load_failed));
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void renderUserProfile(UserProfileResponse.UserProfileData data) {
        if (!isAdded()) {
            return;
        }
        AppLoginState loginState = AppLoginClient.state(requireContext());
        // Logged-out users see the login prompt and the default avatar, whatever the repository
        // returned.
        if (!loginState.authenticated) {
            tvNickname.setText(R.string.mine_login_entry);
            tvSignature.setText(R.string.mine_login_hint);
            ivAvatar.setImageResource(R.drawable.img_default_avatar);
            return;
        }
        // TextUtils.isEmpty treats null and zero-length alike, so a blank profile nickname falls
        // back to the login-state name and a blank bio falls back to the default signature.
        String nickname = data == null || TextUtils.isEmpty(data.nickname) ? loginState.nickname : data.nickname;
        String signature = data == null || TextUtils.isEmpty(data.bio)
                ? getString(R.string.default_signature)
                : data.bio;
        String avatarUrl = data == null ? "" : data.avatarUrl;
        tvNickname.setText(nickname);
        tvSignature.setText(signature);
        // A missing avatar link skips Glide entirely; otherwise Glide, tied to this fragment's
        // lifecycle, shows the default image while loading and on error.
        if (TextUtils.isEmpty(avatarUrl)) {
            ivAvatar.setImageResource(R.drawable.img_default_avatar);
            return;
        }
        Glide.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.img_default_avatar)
                .error(R.drawable.img_default_avatar)
                .into(ivAvatar);
    }

    private void openAccount() {
        // Login state is read on every tap, so a login or logout since the last render is
        // respected.
        if (AppLoginClient.state(requireContext()).authenticated) {
            ProfileActivity.start(requireContext());
            return;
        }
        LoginActivity.start(requireContext());
    }

    // Only records the cleared flag; the cache entry is then shown as disabled.
    private void clearCache() {
        // The getContext check keeps the preference write from throwing when detached;
        // cacheCleared stops a second tap from writing again.
        if (getContext() == null || cacheCleared) {
            return;
        }
        cacheCleared = true;
        // Stored so that renderCacheState, which reloads the flag on every resume, keeps the
        // disabled look after the fragment is rebuilt.
        SPUtil.putBoolean(requireContext(), SP_KEY_CACHE_CLEARED, true);
        renderCacheState();
    }

    private void renderCacheState() {
        // Skips calls made while detached or before initView has found the cache row.
        if (getContext() == null || cacheMenu == null || tvCacheAction == null) {
            return;
        }
        cacheCleared = SPUtil.getBoolean(requireContext(), SP_KEY_CACHE_CLEARED, false);
        tvCacheAction.setText(R.string.clear_cache);
        // When cleared, the row gets the disabled colour at 0.55 alpha and is neither enabled nor
        // clickable, so taps stop reaching clearCache; otherwise it gets the secondary colour at
        // full opacity.
        tvCacheAction.setTextColor(getResources().getColor(
                cacheCleared ? R.color.text_mine_action_disabled : R.color.text_mine_secondary));
        tvCacheAction.setAlpha(cacheCleared ? 0.55f : 1f);
        cacheMenu.setEnabled(!cacheCleared);
        cacheMenu.setClickable(!cacheCleared);
    }
}
