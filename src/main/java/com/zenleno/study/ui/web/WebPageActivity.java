package com.zenleno.study.ui.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;

/**
 * Shows one web page (H5 news and the like) under the common title bar. Links the page opens stay
 * inside this WebView.
 */
public class WebPageActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";

    private WebView webView;

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        // An empty title falls back to the generic web page title.
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        initCommonTitleBar(R.string.web_page_title, true, false);
        if (!TextUtils.isEmpty(title)) {
            setTitleBar(title, true);
        }

        webView = findViewById(R.id.web_page_view);
        WebSettings settings = webView.getSettings();
        // H5 pages rely on scripts and local storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.announceForAccessibility(getString(R.string.web_page_loaded));
            }
        });
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
