/*
 * Builds one route stage card from design-unit coordinates, each scaled to pixels by pageScale
 * through pdf. The constructor draws the themed background, then render adds the two-digit number
 * badge, the title and the content blocks in that order. Blocks stack top to bottom: each
 * recognised text, image grid or single image is placed at a running top, which then advances by a
 * fixed gap from the StageBlockSpec chosen for the stage index. Null blocks, unknown types and
 * blocks missing their payload are skipped without moving the top.
 */
package com.zenleno.study.ui.route;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.zenleno.study.R;
import com.zenleno.study.ui.route.model.RouteDetailResponse;
import com.zenleno.study.util.ImageSourceUtil;
import com.zenleno.study.util.RouteVisualTheme;

import java.util.List;
import java.util.Locale;

class RouteStageCardView extends FrameLayout {

    /**
     * Pixels per design unit; every size and offset in this class is multiplied by it.
     */
    private final float pageScale;
    private final RouteVisualTheme theme;

    RouteStageCardView(Context context, int index, RouteDetailResponse.Stage stage, float pageScale,
                       RouteVisualTheme theme) {
        super(context);
        this.pageScale = pageScale;
        // A null theme falls back to route 1's theme, so later theme reads need no null checks.
        this.theme = theme == null ? RouteVisualTheme.forRoute(1) : theme;
        setBackground(createCardBackground());
        // The index is zero-based, so the first card is labelled route_stage_1.
        setContentDescription("route_stage_" + (index + 1));
        setClickable(true);
        setFocusable(true);
        render(index, stage);
    }

    private void render(int index, RouteDetailResponse.Stage stage) {
        addNumber(index);
        addTitle(stage);
        renderBlocks(index, stage == null ? null : stage.contentBlocks);
    }

    private void addNumber(int index) {
        FrameLayout numberBadge = new FrameLayout(getContext());
        ImageView shape = new ImageView(getContext());
        shape.setImageResource(R.drawable.ic_route_stage_number_shape);
        shape.setColorFilter(theme.numberColor);
        shape.setScaleType(ImageView.ScaleType.FIT_XY);
        // The tinted shape fills the 106 by 55 badge; the digits sit 5 units lower in a
        // 42-unit-high box centred inside it.
        addChild(numberBadge, shape, 0, 0, 106, 55);

        // Locale.US keeps ASCII digits; index 0 shows 01 and index 11 shows 12.
        TextView number = createText(String.format(Locale.US, "%02d", index + 1), 22, 0xFFFFFFFF, true);
        number.setGravity(Gravity.CENTER);
        addChild(numberBadge, number, 0, 5, 106, 42);
        addChild(this, numberBadge, 39, 33, 106, 55);
    }

    private void addTitle(RouteDetailResponse.Stage stage) {
        // A null stage or an empty title shows the no_data string instead.
        String title = stage != null && !TextUtils.isEmpty(stage.title)
                ? stage.title
                : getContext().getString(R.string.no_data);
        TextView titleView = createText(title, 26, theme.titleColor, true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setMaxLines(2);
        addChild(this, titleView, 169, 31, 490, 64);
    }

    private void renderBlocks(int stageIndex, List<RouteDetailResponse.ContentBlock> blocks) {
        if (blocks == null) {
            return;
        }
        StageBlockSpec spec = StageBlockSpec.forIndex(stageIndex);
        // Running top of the next block in design units; for stage 0 the first text sits at 115
        // and the next block at 115 + 226 = 341.
        float top = spec.firstBlockTop;
        for (RouteDetailResponse.ContentBlock block : blocks) {
            if (block == null) {
                continue;
            }
            if ("text".equals(block.type) && !TextUtils.isEmpty(block.content)) {
                TextView textView = createText(block.content, spec.bodyTextPx, theme.bodyColor, false);
                textView.setGravity(Gravity.TOP | Gravity.LEFT);
                textView.setLineSpacing(pdf(spec.bodyExtraLinePx), 1f);
                addChild(this, textView, spec.contentX, top, spec.contentWidth, spec.textHeight);
                // The advance is a fixed spec value, not the laid-out height of the text.
                top += spec.afterTextGap;
            } else if ("image_grid".equals(block.type) && block.images != null) {
                addChild(this, createImageGrid(block.images, spec), spec.contentX, top, spec.contentWidth, spec.gridHeight);
                top += spec.afterImageGap;
            } else if ("image".equals(block.type) && !TextUtils.isEmpty(block.url)) {
                addWidthBasedImage(block.url, spec, top);
                top += spec.afterImageGap;
            }
        }
    }

    private void addWidthBasedImage(String imageName, StageBlockSpec spec, float top) {
        WidthBasedRouteImageView.Size size = WidthBasedRouteImageView.resolveDesignSize(
                getContext(), imageName, R.drawable.home_hot_1, spec.singleImageWidth);
        // The corner radius is passed already scaled, since this view takes pixels.
        WidthBasedRouteImageView image = new WidthBasedRouteImageView(getContext(), imageName, R.drawable.home_hot_1, pdf(12));
        // Centres the image in the content column; the default spec makes the image as wide as the
        // 626-unit column, so left is 39.
        float left = spec.contentX + Math.max(0f, (spec.contentWidth - size.width) / 2f);
        addChild(this, image, left, top, size.width, size.height);
    }

    private View createImageGrid(List<String> images, StageBlockSpec spec) {
        FrameLayout grid = new FrameLayout(getContext());
        // At most six images are laid out, three per row in two rows; later entries are ignored.
        int count = Math.min(images.size(), 6);
        for (int i = 0; i < count; i++) {
            int row = i / 3;
            int col = i % 3;
            ShapeableImageView image = createImage(images.get(i), 10f, ImageView.ScaleType.CENTER_CROP);
            // With 188 by 100 cells and gaps of 20 and 16, item 5 (row 1, col 2) lands at 416, 116
            // and ends at 604, 216, inside the 626 by 216 grid.
            addChild(grid, image, col * (spec.gridCellWidth + spec.gridGapX),
                    row * (spec.gridCellHeight + spec.gridGapY), spec.gridCellWidth, spec.gridCellHeight);
        }
        return grid;
    }

    private ShapeableImageView createImage(String imageName, float radiusPdf, ImageView.ScaleType scaleType) {
        ShapeableImageView imageView = new ShapeableImageView(getContext());
        ImageSourceUtil.setImage(imageView, imageName, R.drawable.home_hot_1);
        imageView.setScaleType(scaleType);
        // A radius of zero or less leaves the default square corners.
        if (radiusPdf > 0f) {
            ShapeAppearanceModel model = new ShapeAppearanceModel.Builder()
                    .setAllCorners(CornerFamily.ROUNDED, pdf(radiusPdf))
                    .build();
            imageView.setShapeAppearanceModel(model);
        }
        return imageView;
    }

    private TextView createText(String text, float pdfTextPx, int color, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        // setTextSize takes sp here, so the scaled pixel size is divided by scaledDensity; 26
        // units at scale 1.5 give 39 px, which at scaledDensity 3 is 13 sp and renders back as 39
        // px.
        textView.setTextSize(pdfTextPx * pageScale / getResources().getDisplayMetrics().scaledDensity);
        textView.setTypeface(Typeface.create(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        textView.setIncludeFontPadding(false);
        return textView;
    }

    private GradientDrawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(theme.cardBackgroundColor);
        // The stroke is kept at least 1 px: at scale 0.4, pdf(1) rounds to 0 and would drop the
        // border.
        drawable.setStroke(Math.max(1, pdf(1)), theme.cardStrokeColor);
        drawable.setCornerRadius(pdf(12));
        return drawable;
    }

    /**
     * Positions are absolute: the child's left and top margins and its fixed size all come from
     * design units scaled once here.
     */
    private void addChild(FrameLayout parent, View child, float leftPdf, float topPdf, float widthPdf, float heightPdf) {
        LayoutParams params = new LayoutParams(pdf(widthPdf), pdf(heightPdf));
        params.leftMargin = pdf(leftPdf);
        params.topMargin = pdf(topPdf);
        parent.addView(child, params);
    }

    /**
     * Rounds to the nearest pixel; 12 units at scale 0.9 give 10.8, so 11 px.
     */
    private int pdf(float value) {
        return Math.round(value * pageScale);
    }

    /**
     * Layout numbers for a stage's content area in design units; the int grid values are scaled
     * the same way as the floats.
     */
    private static class StageBlockSpec {
        final float firstBlockTop;
        final float contentX;
        final float contentWidth;
        final float bodyTextPx;
        final float bodyExtraLinePx;
        final float textHeight;
        final float afterTextGap;
        final float singleImageWidth;
        final float gridHeight;
        final float afterImageGap;
        final int gridCellWidth;
        final int gridCellHeight;
        final int gridGapX;
        final int gridGapY;

        StageBlockSpec(float firstBlockTop, float contentX, float contentWidth, float bodyTextPx,
                       float bodyExtraLinePx, float textHeight, float afterTextGap, float singleImageWidth,
                       float gridHeight, float afterImageGap, int gridCellWidth, int gridCellHeight,
                       int gridGapX, int gridGapY) {
            this.firstBlockTop = firstBlockTop;
            this.contentX = contentX;
            this.contentWidth = contentWidth;
            this.bodyTextPx = bodyTextPx;
            this.bodyExtraLinePx = bodyExtraLinePx;
            this.textHeight = textHeight;
            this.afterTextGap = afterTextGap;
            this.singleImageWidth = singleImageWidth;
            this.gridHeight = gridHeight;
            this.afterImageGap = afterImageGap;
            this.gridCellWidth = gridCellWidth;
            this.gridCellHeight = gridCellHeight;
            this.gridGapX = gridGapX;
            this.gridGapY = gridGapY;
        }

        /**
         * Only text height and the gap after text differ: stage 0 gets 188 and 226, stage 7 gets
         * 132 and 162, every other index 124 and 150.
         */
        static StageBlockSpec forIndex(int stageIndex) {
            if (stageIndex == 7) {
                return new StageBlockSpec(115, 39, 626, 26, 4, 132, 162, 626, 216, 232, 188, 100, 20, 16);
            }
            if (stageIndex == 0) {
                return new StageBlockSpec(115, 39, 626, 26, 4, 188, 226, 626, 216, 232, 188, 100, 20, 16);
            }
            return new StageBlockSpec(115, 39, 626, 26, 4, 124, 150, 626, 216, 232, 188, 100, 20, 16);
        }
    }
}
