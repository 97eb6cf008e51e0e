/*
 * Builds a title card that layers a route background image under a padded text stack: title,
 * optional pinyin, optional subtitle and a row of tag pills. bind fills the text and tags, then
 * posts updateBackground so the image is built only once the card has a width. That pass measures
 * the text, picks a background height at least as tall as it, and forces both the background slot
 * and the card to that height. The title is narrowed to end at the horizontal screen centre. Tags
 * read the RouteVisualTheme only when bound, so setRouteId must precede bind for them to use its
 * colour.
 */
package com.zenleno.study.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenleno.study.R;
import com.zenleno.study.ui.route.WidthBasedRouteImageView;
import com.zenleno.study.util.ImageSourceUtil;
import com.zenleno.study.util.RouteVisualTheme;

import java.util.List;

/**
 * 景点标题卡片。
 * 资源路径背景按固定宽高比取高度，其余背景按设计尺寸换算高度。
 */
public class SpotTitleInfoCardView extends FrameLayout {

    public SpotTitleInfoCardView(Context context) {
        this(context, null);
    }

    private static final float PDF_PAGE_WIDTH = 750f;
    private static final int PDF_PADDING_LEFT = 32;
    private static final int PDF_PADDING_RIGHT = 32;
    private static final int PDF_PADDING_TOP = 28;
    private static final int PDF_PADDING_BOTTOM = 28;
    private static final float PDF_TITLE_SIZE = 44f;
    private static final float PDF_PINYIN_SIZE = 20f;
    private static final float PDF_SUBTITLE_SIZE = 26f;
    private static final float PDF_TAG_SIZE = 22f;
    private static final int PDF_TAG_HEIGHT = 40;
    private static final int COLOR_TITLE = 0xFF3B2A1D;
    private static final int COLOR_PINYIN = 0xFF3B2A1D;
    private static final int COLOR_SUBTITLE = 0xFF000000;
    private static final int COLOR_TAG = 0xFF7A4A24;
    /**
     * Fixed height-to-width ratio for asset-path backgrounds with no matching drawable; e.g. a
     * 1000px-wide card gets round(368.95) = 369px.
     */
    private static final float TITLE_BACKGROUND_HEIGHT_RATIO = 0.36894587f;

    private final FrameLayout backgroundSlot;
    private final TextView titleView;
    private final TextView pinyinView;
    private final TextView subtitleView;
    private final LinearLayout contentContainer;
    private final LinearLayout tagContainer;
    private String backgroundName;
    /**
     * Default theme until setRouteId is called; bind applies its title colour over the
     * constructor's fixed colours.
     */
    private RouteVisualTheme theme = RouteVisualTheme.forRoute(1);

    public SpotTitleInfoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        setClipToPadding(false);

        backgroundSlot = new FrameLayout(context);
        // Added before the content container, so the FrameLayout draws the background beneath the
        // text.
        addView(backgroundSlot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        // Padding is in design units; on a 1080px screen pdf(32) and pdf(28) are 46px and 40px.
        contentContainer.setPadding(pdf(PDF_PADDING_LEFT), pdf(PDF_PADDING_TOP), pdf(PDF_PADDING_RIGHT), pdf(PDF_PADDING_BOTTOM));
        addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setId(R.id.tv_spot_name);
        titleView.setIncludeFontPadding(false);
        titleView.setTextColor(COLOR_TITLE);
        titleView.setTextSize(pdfSp(PDF_TITLE_SIZE));
        titleView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        contentContainer.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        pinyinView = new TextView(context);
        pinyinView.setIncludeFontPadding(false);
        pinyinView.setTextColor(COLOR_PINYIN);
        pinyinView.setTextSize(pdfSp(PDF_PINYIN_SIZE));
        pinyinView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        LinearLayout.LayoutParams pinyinParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pinyinParams.topMargin = pdf(10);
        contentContainer.addView(pinyinView, pinyinParams);

        subtitleView = new TextView(context);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setTextColor(COLOR_SUBTITLE);
        subtitleView.setTextSize(pdfSp(PDF_SUBTITLE_SIZE));
        subtitleView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = pdf(18);
        contentContainer.addView(subtitleView, subtitleParams);

        tagContainer = new LinearLayout(context);
        tagContainer.setId(R.id.ll_spot_tags);
        tagContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tagParams.topMargin = pdf(18);
        contentContainer.addView(tagContainer, tagParams);
    }

    public void bind(String title, String pinyin, String subtitle, List<String> tags, String backgroundName) {
        this.backgroundName = backgroundName;
        titleView.setTextColor(theme.titleColor);
        pinyinView.setTextColor(theme.titleColor);
        titleView.setText(title);
        // Narrows the title before its text is laid out; it does nothing until the card has a
        // width, and onSizeChanged repeats it later.
        updateTitleWidth();
        // Null or empty pinyin and subtitle are hidden with GONE, so their top margins take no
        // space either.
        if (TextUtils.isEmpty(pinyin)) {
            pinyinView.setVisibility(GONE);
        } else {
            pinyinView.setText(pinyin);
            pinyinView.setVisibility(VISIBLE);
        }
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
        }
        bindTags(tags);
        // Deferred to the message queue so it runs after the current layout pass, when getWidth()
        // is usually set; every bind posts its own call.
        post(this::updateBackground);
    }

    public void setRouteId(int routeId) {
        // Only title and pinyin are recoloured here; existing tags keep the colour of the theme
        // that was current when they were bound.
        theme = RouteVisualTheme.forRoute(routeId);
        titleView.setTextColor(theme.titleColor);
        pinyinView.setTextColor(theme.titleColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTitleWidth();
    }

    private void bindTags(List<String> tags) {
        tagContainer.removeAllViews();
        // A null or empty list hides the whole tag row, dropping its pdf(18) top margin too.
        if (tags == null || tags.isEmpty()) {
            tagContainer.setVisibility(GONE);
            return;
        }
        tagContainer.setVisibility(VISIBLE);
        for (int i = 0; i < tags.size(); i++) {
            TextView text = new TextView(getContext());
            text.setIncludeFontPadding(false);
            text.setGravity(android.view.Gravity.CENTER);
            text.setText(tags.get(i));
            text.setTextColor(theme.primaryColor);
            text.setTextSize(pdfSp(PDF_TAG_SIZE));
            text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            text.setBackgroundResource(R.drawable.bg_pdf_tag_pill);
            text.setPadding(pdf(20), 0, pdf(20), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    pdf(PDF_TAG_HEIGHT));
            if (i > 0) {
                // Only the gaps between tags get a left margin, so the first pill lines up with
                // the title.
                params.leftMargin = pdf(14);
            }
            tagContainer.addView(text, params);
        }
    }

    private void updateBackground() {
        // 清空旧的背景视图。
        backgroundSlot.removeAllViews();
        // Without a background the heights an earlier bind fixed give way to the text again.
        if (TextUtils.isEmpty(backgroundName)) {
            backgroundSlot.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            if (getLayoutParams() != null) {
                getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            }
            requestLayout();
        }
        // 没有背景配置或者当前控件还没完成测量时，不继续创建背景视图。
        if (TextUtils.isEmpty(backgroundName) || getWidth() <= 0) {
            return;
        }
        // The title width must be final before measuring, because its wrapping changes the content
        // height.
        updateTitleWidth();
        int contentHeight = resolveContentHeight();
        // 背景槽高度至少要覆盖文字内容。
        int backgroundHeight = Math.max(resolveBackgroundHeight(contentHeight), contentHeight);
        WidthBasedRouteImageView backgroundView = new WidthBasedRouteImageView(
                getContext(), backgroundName, R.drawable.home_hot_1, 0f);
        Glide.with(backgroundView).clear(backgroundView);
        // 交给图片工具加载背景图。
        ImageSourceUtil.setImage(backgroundView, backgroundName, R.drawable.home_hot_1);
        backgroundSlot.addView(backgroundView, new LayoutParams(
                getWidth(),
                backgroundHeight));
        // 背景槽本身也要有明确高度，不能只给子视图一个更高的 LayoutParams。
        ViewGroup.LayoutParams slotLayoutParams = backgroundSlot.getLayoutParams();
        slotLayoutParams.height = backgroundHeight;
        backgroundSlot.setLayoutParams(slotLayoutParams);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Skipped when there are no layout params yet or the height already matches, avoiding a
        // needless relayout.
        if (layoutParams == null || layoutParams.height == backgroundHeight) {
            return;
        }
        layoutParams.height = backgroundHeight;
        setLayoutParams(layoutParams);
    }

    private int resolveBackgroundHeight(int contentHeight) {
        if (ImageSourceUtil.isAssetPath(backgroundName)
                && ImageSourceUtil.resolveDrawableRes(getContext(), backgroundName) == 0) {
            return Math.round(getWidth() * TITLE_BACKGROUND_HEIGHT_RATIO);
        }
        // Converts the card width into design units; a 1080px card on a 1080px screen is 750
        // units.
        float designWidth = getWidth() * PDF_PAGE_WIDTH / getResources().getDisplayMetrics().widthPixels;
        // The returned height is scaled back from design units to pixels with the same ratio pdf()
        // uses.
        int resolvedHeight = Math.round(WidthBasedRouteImageView.resolveDesignSize(
                getContext(), backgroundName, R.drawable.home_hot_1, designWidth).height
                * getResources().getDisplayMetrics().widthPixels / PDF_PAGE_WIDTH);
        if (resolvedHeight > 0) {
            return resolvedHeight;
        }
        // A zero or negative design height falls back to the content height, so the background
        // just matches the text.
        return contentHeight;
    }

    private int resolveContentHeight() {
        // 把内容容器按当前控件宽度重新测量一遍，拿到真实文字区域高度。
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        // The exact card width makes the text wrap as it will on screen, and the unspecified
        // height lets the container report its full height, padding included.
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentContainer.measure(widthSpec, heightSpec);
        return contentContainer.getMeasuredHeight();
    }

    private void updateTitleWidth() {
        if (getWidth() <= 0) {
            return;
        }
        // E.g. a 1080px screen with the card at x=0 gives 540px to the centre, minus 46px padding
        // on each side, for a 448px title.
        int availableTitleWidth = resolveTitleTextWidth()
                - contentContainer.getPaddingLeft()
                - contentContainer.getPaddingRight();
        if (availableTitleWidth > 0) {
            applyFixedWidth(titleView, availableTitleWidth);
        }
    }

    private void applyFixedWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The equality check avoids a repeated setLayoutParams, and the layout request it brings,
        // when the width is unchanged.
        if (params == null || params.width == width) {
            return;
        }
        params.width = width;
        view.setLayoutParams(params);
    }

    private int resolveTitleTextWidth() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int halfWidthFromLeft = screenWidth / 2;
        int[] location = new int[2];
        getLocationOnScreen(location);
        int visibleWidthToCenter = halfWidthFromLeft - location[0];
        // When the card starts at or right of the screen centre, half the card width is used
        // instead.
        if (visibleWidthToCenter > 0) {
            return visibleWidthToCenter;
        }
        return getWidth() / 2;
    }

    private int pdf(float designPx) {
        return Math.round(designPx * getResources().getDisplayMetrics().widthPixels / PDF_PAGE_WIDTH);
    }

    private float pdfSp(float designSp) {
        float widthPx = designSp * getResources().getDisplayMetrics().widthPixels / PDF_PAGE_WIDTH;
        // E.g. pdfSp(44) on a 1080px screen with scaledDensity 3 gives 63.36px, returned as
        // 21.12sp so setTextSize reproduces that pixel size.
        return widthPx / getResources().getDisplayMetrics().scaledDensity;
    }
}
