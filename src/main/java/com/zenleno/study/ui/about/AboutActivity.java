/*
 * Shows the about screen: the app's version name under the common title bar, plus two rows that
 * open AgreementActivity on the user agreement or on the privacy policy.
 */
package com.zenleno.study.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.BuildConfig;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;

/**
 * 关于页：展示当前版本，并打开用户协议和隐私政策。
 */
public class AboutActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // initView must run after setContentView, because it looks up views from that layout.
        initView();
    }

    @Override
    protected void initImmersionBar() {
        // Replaces the base activity's bar styling with a transparent status bar and dark
        // status-bar icons.
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();
    }

    private void initView() {
        initCommonTitleBar(R.string.about_title, true, true);

        TextView tvVersion = findViewById(R.id.tv_about_version_value);
        // about_version_format takes the build's version name as its only argument.
        tvVersion.setText(getString(R.string.about_version_format, BuildConfig.VERSION_NAME));

        // Both rows open the same screen and differ only in the document constant they pass.
        findViewById(R.id.row_about_agreement).setOnClickListener(v ->
                AgreementActivity.start(this, AgreementActivity.DOC_AGREEMENT));
        findViewById(R.id.row_about_privacy).setOnClickListener(v ->
                AgreementActivity.start(this, AgreementActivity.DOC_PRIVACY));
    }
}
