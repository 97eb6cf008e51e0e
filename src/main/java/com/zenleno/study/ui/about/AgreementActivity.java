/*
 * Shows one of two static documents, the user agreement or the privacy policy. The choice comes
 * from a string extra that start puts into the launching intent. Any value other than DOC_PRIVACY,
 * including a missing extra, shows the agreement.
 */
package com.zenleno.study.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;

/**
 * 协议页：承载用户协议和隐私政策两类静态文档。
 */
public class AgreementActivity extends BaseActivity {

    public static final String DOC_AGREEMENT = "agreement";
    public static final String DOC_PRIVACY = "privacy";
    private static final String EXTRA_DOC_TYPE = "doc_type";

    /**
     * docType is expected to be DOC_AGREEMENT or DOC_PRIVACY. Other values fall back to the
     * agreement.
     */
    public static void start(Context context, String docType) {
        Intent intent = new Intent(context, AgreementActivity.class);
        intent.putExtra(EXTRA_DOC_TYPE, docType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up tv_agreement_content.
        setContentView(R.layout.activity_agreement);

        initView();
    }

    /**
     * 沉浸式状态栏：透明背景、深色字体。
     */
    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();
    }

    /**
     * 根据文档类型设置标题和正文。
     */
    private void initView() {
        String docType = getIntent().getStringExtra(EXTRA_DOC_TYPE);
        // Calling equals on the constant keeps a null extra from throwing and treats it as the
        // agreement.
        boolean privacy = DOC_PRIVACY.equals(docType);

        int titleRes = privacy ? R.string.privacy_title : R.string.agreement_title;
        initCommonTitleBar(titleRes, true, true);

        TextView tvContent = findViewById(R.id.tv_agreement_content);
        // The same privacy flag picks both the title and the body, so the two always match.
        tvContent.setText(privacy ? R.string.privacy_content : R.string.agreement_content);
    }
}
