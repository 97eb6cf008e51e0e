/*
 * Settings screen that shows two stored toggles, a logout action and a dialog for editing the API
 * base address. Each switch reads its start state through SPUtil and writes back on every change,
 * and tapping the row toggles the switch so the same listener does the saving. Logout runs on one
 * background thread and reports back on the UI thread. The address dialog stores or clears an
 * override through AppEnvironment and then shows whatever AppEnvironment returns.
 */
package com.zenleno.study.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.config.AppEnvironment;
import com.zenleno.study.data.remote.AppLoginClient;
import com.zenleno.study.util.SPUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设置页
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Preference keys shared by the read in initView and the write in each switch listener;
     * renaming one loses the stored value.
     */
    private static final String SP_KEY_SETTINGS_NOTIFICATION = "settings_notification";
    private static final String SP_KEY_SETTINGS_VIBRATION = "settings_vibration";

    /**
     * One thread, so logout requests run one at a time off the UI thread; it is shut down in
     * onDestroy.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * 启动页面
     *
     * @param context 启动上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * 创建页面并初始化视图
     *
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initView();
    }

    /**
     * 初始化沉浸式状态栏
     */
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();
    }

    /**
     * 初始化页面视图
     */
    private void initView() {
        initCommonTitleBar(R.string.settings_title, true, true);

        SwitchCompat notificationSwitch = findViewById(R.id.switch_notification);
        SwitchCompat vibrationSwitch = findViewById(R.id.switch_vibration);
        TextView apiBaseUrlView = findViewById(R.id.tv_settings_api_base_url);
        View logoutRow = findViewById(R.id.row_settings_logout);
        // The logout row shows only while the login state reports authenticated, and this is
        // checked once when the page is built.
        logoutRow.setVisibility(AppLoginClient.state(this).authenticated ? View.VISIBLE : View.GONE);
        logoutRow.setOnClickListener(v -> confirmLogout());
        // The base address row stays hidden, though its value text is still filled below.
        findViewById(R.id.row_settings_api_base_url).setVisibility(View.GONE);
        // Checked state is set before the listeners are attached, so loading the stored values
        // (notification defaults to on, vibration to off) does not write them back.
        notificationSwitch.setChecked(SPUtil.getBoolean(this, SP_KEY_SETTINGS_NOTIFICATION, true));
        vibrationSwitch.setChecked(SPUtil.getBoolean(this, SP_KEY_SETTINGS_VIBRATION, false));
        apiBaseUrlView.setText(AppEnvironment.getApiBaseUrl(this));

        // Tapping the whole row toggles the switch, which fires its change listener and saves the
        // new value.
        findViewById(R.id.row_settings_notification).setOnClickListener(v -> notificationSwitch.toggle());
        findViewById(R.id.row_settings_vibration).setOnClickListener(v -> vibrationSwitch.toggle());

        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                SPUtil.putBoolean(this, SP_KEY_SETTINGS_NOTIFICATION, isChecked));
        vibrationSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                SPUtil.putBoolean(this, SP_KEY_SETTINGS_VIBRATION, isChecked));
    }

    private void onApiBaseUrlRowClicked(TextView valueView, View v) {
        showApiBaseUrlDialog(valueView);
    }

    /**
     * 释放页面资源
     */
    @Override
    protected void onDestroy() {
        // shutdownNow drops queued tasks and interrupts a running logout call before the page is
        // torn down.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_logout)
                .setMessage(R.string.settings_logout_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    View logoutRow = findViewById(R.id.row_settings_logout);
                    // Disabling the row blocks repeated taps while the request runs; only the
                    // failure branch turns it back on, since success closes the page.
                    logoutRow.setEnabled(false);
                    ioExecutor.execute(() -> {
                        // logout runs on the executor thread, and its result goes back through
                        // runOnUiThread because the toast and view changes must happen on the main
                        // thread.
                        AppLoginClient.LoginResult result = new AppLoginClient(this).logout();
                        runOnUiThread(() -> {
                            if (result.success) {
                                Toast.makeText(this, R.string.settings_logout_success, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                logoutRow.setEnabled(true);
                                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                            }
                        });
                    });
                })
                .show();
    }

    private void showApiBaseUrlDialog(TextView valueView) {
        EditText input = new EditText(this);
        input.setSingleLine(false);
        input.setMinLines(2);
        input.setText(AppEnvironment.getApiBaseUrl(this));
        input.setSelection(input.getText().length());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_api_base_url)
                .setMessage(R.string.settings_api_base_url_hint)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.settings_api_base_url_reset, (d, which) -> {
                    // Reset clears the stored override and shows whatever AppEnvironment returns
                    // afterwards.
                    AppEnvironment.clearApiBaseUrl(this);
                    valueView.setText(AppEnvironment.getApiBaseUrl(this));
                    Toast.makeText(this, R.string.settings_api_base_url_reset_done, Toast.LENGTH_SHORT).show();
                })
                .setPositiveButton(R.string.save, null)
                .create();

        dialog.show();
        // Buttons exist only after show, and setting the listener on the button itself keeps the
        // dialog from closing on its own, so it is dismissed explicitly after saving.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = input.getText() == null ? "" : input.getText().toString().trim();
            // Empty or whitespace-only input clears the override instead of saving a blank
            // address, e.g. three spaces trim to an empty string and take this branch.
            if (value.isEmpty()) {
                AppEnvironment.clearApiBaseUrl(this);
            } else {
                AppEnvironment.setApiBaseUrl(this, value);
            }
            valueView.setText(AppEnvironment.getApiBaseUrl(this));
            Toast.makeText(this, R.string.settings_api_base_url_saved, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
    }
}
