package com.zenleno.study.ui.about;

import android.content.Context;
import android.content.Intent;

import com.zenleno.study.base.BaseActivity;

/**
 * SKELETON (to be completed by the mine issue).
 */
public class AboutActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }
}
