/*
 * Shows a rounded image whose height follows the picture's aspect ratio at a given width.
 * resolveDesignSize predicts the size in design units before layout, so a caller can reserve
 * space; the string constructor then loads through Glide and, once the drawable arrives, corrects
 * the height in its layout params to match the real width. The resource constructor only sets the
 * image and corners and makes no height adjustment.
 */
package com.zenleno.study.ui.route;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.zenleno.study.R;
import com.zenleno.study.util.ImageSourceUtil;

public class WidthBasedRouteImageView extends ShapeableImageView {

    public WidthBasedRouteImageView(Context context, int imageResId, float cornerRadiusPx) {
        super(context);
        setImageResource(imageResId);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (cornerRadiusPx > 0f) {
            setShapeAppearanceModel(new ShapeAppearanceModel.Builder()
                    .setAllCorners(CornerFamily.ROUNDED, cornerRadiusPx)
                    .build());
        }
    }

    public WidthBasedRouteImageView(Context context, String imageSource, int fallbackResId, float cornerRadiusPx) {
        super(context);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (cornerRadiusPx > 0f) {
            setShapeAppearanceModel(new ShapeAppearanceModel.Builder()
                    .setAllCorners(CornerFamily.ROUNDED, cornerRadiusPx)
                    .build());
        }
        loadImagePreservingRatio(imageSource, fallbackResId);
    }

    public static Size resolveDesignSize(Context context, int imageResId, float designWidthPx) {
        // 高度按原图宽高比计算；尺寸无效时按正方形处理。
        ImageSourceUtil.Size imageSize = ImageSourceUtil.resolveImageSize(context, "", imageResId);
        if (imageSize.width <= 0 || imageSize.height <= 0) {
            return new Size(designWidthPx, designWidthPx);
        }
        float designHeight = designWidthPx * imageSize.height / imageSize.width;
        return new Size(designWidthPx, designHeight);
    }

    /**
     * Same rule for a string source: at width 626, an image reported as 1000 by 500 gives 626 by
     * 313, and a zero or negative dimension gives 626 by 626.
     */
    public static Size resolveDesignSize(Context context, String imageSource, int fallbackResId, float designWidthPx) {
        ImageSourceUtil.Size imageSize = ImageSourceUtil.resolveImageSize(context, imageSource, fallbackResId);
        if (imageSize.width <= 0 || imageSize.height <= 0) {
            return new Size(designWidthPx, designWidthPx);
        }
        float designHeight = designWidthPx * imageSize.height / imageSize.width;
        return new Size(designWidthPx, designHeight);
    }

    private void loadImagePreservingRatio(String imageSource, int fallbackResId) {
        Object model = ImageSourceUtil.resolveImageModel(getContext(), imageSource, fallbackResId);
        Glide.with(this)
                .load(model)
                .placeholder(fallbackResId == 0 ? R.drawable.home_hot_1 : fallbackResId)
                .error(fallbackResId == 0 ? R.drawable.home_hot_1 : fallbackResId)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide show the error drawable itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The height is corrected before returning false, and false lets Glide
                        // still set the drawable on this view.
                        updateHeightFromDrawable(resource);
                        return false;
                    }
                })
                .into(this);
    }

    private void updateHeightFromDrawable(Drawable drawable) {
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Posting defers the resize to a later message on the view's thread, so params and width
        // are read after the current pass instead of inside Glide's callback.
        post(() -> {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params == null) {
                return;
            }
            // An explicit width in params wins; MATCH_PARENT and WRAP_CONTENT are negative, so the
            // measured width is used instead.
            int desiredWidth = params.width > 0 ? params.width : getWidth();
            if (desiredWidth <= 0) {
                return;
            }
            // Example: 939 px wide with an 800 by 600 drawable gives 704.25, rounded to 704.
            int desiredHeight = Math.round((float) (desiredWidth * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth());
            // Changes of one pixel or less are ignored, so rounding differences do not trigger
            // another layout request.
            if (desiredHeight > 0 && Math.abs(params.height - desiredHeight) > 1) {
                params.height = desiredHeight;
                setLayoutParams(params);
            }
        });
    }

    /**
     * Size in design units produced by resolveDesignSize, whose width is always the requested
     * width.
     */
    public static class Size {
        public final float width;
        public final float height;

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }
}
