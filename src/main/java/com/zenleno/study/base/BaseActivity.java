/*
 * Base activity that turns on ImmersionBar with dark status-bar icons in onCreate and offers
 * helpers for a shared title bar found by the ids tv_title, iv_back and layout_title_bar. The
 * helpers look views up with findViewById, so they work only after the subclass has set its
 * content view, and any view that is absent is skipped. initCommonTitleBar sets the text and back
 * button, then makes the bar tall enough to reach under the status bar.
 */
package com.zenleno.study.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Height of the title bar without the status-bar inset, in pixels; -1 until the first inset
     * setup measures it.
     */
    private int titleBarBaseHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImmersionBar();
    }

    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();
    }

    protected void setTitleBar(String title, boolean showBack) {
        TextView tvTitle = findViewById(R.id.tv_title);
        ImageView ivBack = findViewById(R.id.iv_back);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        if (ivBack != null) {
            ivBack.setVisibility(showBack ? View.VISIBLE : View.GONE);
            if (showBack) {
                // The back arrow simply finishes this activity.
                ivBack.setOnClickListener(v -> finish());
            }
        }
    }

    protected void setTitleBar(int titleResId, boolean showBack) {
        setTitleBar(getString(titleResId), showBack);
    }

    protected void initCommonTitleBar(int titleResId, boolean showBack, boolean transparentBg) {
        setTitleBar(titleResId, showBack);
        View titleBar = findViewById(R.id.layout_title_bar);
        if (titleBar == null) {
            return;
        }
        if (transparentBg) {
            titleBar.setBackgroundColor(Color.TRANSPARENT);
        }
        applyTitleBarInsets(titleBar);
    }

    protected void setTitleBarVisible(boolean visible) {
        View titleBar = findViewById(R.id.layout_title_bar);
        if (titleBar != null) {
            titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void applyTitleBarInsets(View titleBar) {
        // The base height is measured once and kept, so later inset passes add the inset to the
        // original height and not to an already enlarged one; a non-positive layout height (wrap
        // or match) falls back on the title_bar_height dimension.
        if (titleBarBaseHeight <= 0) {
            ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
            titleBarBaseHeight = lp != null && lp.height > 0
                    ? lp.height
                    : getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        }
        ViewCompat.setOnApplyWindowInsetsListener(titleBar, (view, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Example: a base of 144 px and a 72 px status bar give a 216 px bar whose top padding
            // of 72 px pushes its content below the status bar.
            lp.height = titleBarBaseHeight + topInset;
            view.setLayoutParams(lp);
            view.setPadding(view.getPaddingLeft(), topInset, view.getPaddingRight(), view.getPaddingBottom());
            // The insets are returned unconsumed.
            return insets;
        });
        // Requests a fresh inset dispatch so the listener runs even if the window has already
        // delivered its insets.
        ViewCompat.requestApplyInsets(titleBar);
    }
}
