package com.zenleno.study.ui.web;

import android.content.Context;
import android.content.Intent;

import com.zenleno.study.base.BaseActivity;

/**
 * SKELETON (to be completed by the news issue).
 */
public class WebPageActivity extends BaseActivity {

    public static void start(Context context, String title, String url) {
        context.startActivity(new Intent(context, WebPageActivity.class));
    }
}
