/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView), which no registry reachable
 * here serves: a plain android.widget.ImageView that zooms with a two-finger pinch (a
 * ScaleGestureDetector, so the platform's quick-scale double-tap-and-drag zooms too) between 1x
 * and setMaximumScale's scale, around the pinch's focus, and pans the zoomed image with one
 * finger, never past the image's edges. While the image is zoomed or two fingers are down it
 * keeps touches from its parent (for example a ViewPager2); at 1x a one-finger drag goes to the
 * parent, so paging still works.
 *
 * The scale type the caller sets (FIT_CENTER by default, CENTER_CROP, FIT_XY, ...) is kept as
 * the image's 1x layout and is what getScaleType() returns; underneath, the view draws with
 * ScaleType.MATRIX. A new image, a new scale type or a new size goes back to 1x. Drawables with
 * no intrinsic size fill the view and do not zoom. There is no double-tap zoom step, fling,
 * rotation, or click/tap/matrix listener.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MINIMUM_SCALE = 1f;
    private static final float DEFAULT_MAXIMUM_SCALE = 3f;

    /**
     * False while ImageView's constructor runs; this class's fields are not set up until then.
     */
    private boolean ready;
    private ScaleType baseScaleType;
    private float maximumScale;
    /**
     * baseMatrix lays the image out as baseScaleType would; zoomMatrix holds the pinch and pan on
     * top of it, in the view's content coordinates.
     */
    private Matrix baseMatrix;
    private Matrix zoomMatrix;
    private Matrix drawMatrix;
    private RectF rect;
    private ScaleGestureDetector scaleDetector;
    private float lastTouchX;
    private float lastTouchY;
    private int lastPointerCount;

    public PhotoView(Context context) {
        super(context);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Whatever ImageView set up (its default or the layout's scaleType) becomes the 1x
        // layout.
        baseScaleType = super.getScaleType();
        maximumScale = DEFAULT_MAXIMUM_SCALE;
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        drawMatrix = new Matrix();
        rect = new RectF();
        ready = true;
        super.setScaleType(ScaleType.MATRIX);
        update(true);
    }

    /**
     * The largest zoom a pinch reaches, as a multiple of the 1x layout; at least 1. A current
     * zoom above it is brought down to it.
     */
    public void setMaximumScale(float maximumScale) {
        if (maximumScale < MINIMUM_SCALE) {
            throw new IllegalArgumentException("maximum scale must be at least " + MINIMUM_SCALE);
        }
        this.maximumScale = maximumScale;
        float scale = getScale();
        if (scale > maximumScale) {
            zoomMatrix.postScale(maximumScale / scale, maximumScale / scale,
                    contentWidth() / 2f, contentHeight() / 2f);
            applyMatrix();
        }
    }

    /**
     * The current zoom as a multiple of the 1x layout: 1 when not zoomed.
     */
    public float getScale() {
        if (!ready) {
            return MINIMUM_SCALE;
        }
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (!ready) {
            super.setScaleType(scaleType);
            return;
        }
        if (scaleType == null) {
            throw new NullPointerException("scaleType");
        }
        baseScaleType = scaleType;
        update(true);
    }

    @Override
    public ScaleType getScaleType() {
        return ready ? baseScaleType : super.getScaleType();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        update(true);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        update(true);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        update(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Padding may have changed; the zoom is kept.
        update(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ready || !hasZoomableImage()) {
            return super.onTouchEvent(event);
        }
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }
        scaleDetector.onTouchEvent(event);

        // The pan follows the centroid of the fingers down, so adding or lifting a finger does
        // not make the image jump.
        int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();
        int liftedIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0f;
        float sumY = 0f;
        int counted = 0;
        for (int i = 0; i < pointerCount; i++) {
            if (i == liftedIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            counted++;
        }
        float x = counted > 0 ? sumX / counted : event.getX();
        float y = counted > 0 ? sumY / counted : event.getY();
        if (counted != lastPointerCount) {
            lastTouchX = x;
            lastTouchY = y;
            lastPointerCount = counted;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                keepTouchesFromParent(getScale() > MINIMUM_SCALE);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                keepTouchesFromParent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && getScale() > MINIMUM_SCALE) {
                    zoomMatrix.postTranslate(x - lastTouchX, y - lastTouchY);
                    applyMatrix();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                keepTouchesFromParent(false);
                break;
            default:
                break;
        }
        return true;
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            if (Float.isNaN(factor) || Float.isInfinite(factor) || factor <= 0f) {
                return false;
            }
            float scale = getScale();
            float target = Math.max(MINIMUM_SCALE, Math.min(maximumScale, scale * factor));
            factor = target / scale;
            zoomMatrix.postScale(factor, factor,
                    detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
            applyMatrix();
            return true;
        }
    }

    private void keepTouchesFromParent(boolean keep) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(keep);
        }
    }

    private boolean hasZoomableImage() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Lays the image out as baseScaleType would in the current content box, optionally back at
     * 1x, and draws it with the zoom on top.
     */
    private void update(boolean resetZoom) {
        if (!ready) {
            return;
        }
        if (resetZoom) {
            zoomMatrix.reset();
        }
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        float viewWidth = contentWidth();
        float viewHeight = contentHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {
            float drawableWidth = drawable.getIntrinsicWidth();
            float drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth > 0 && drawableHeight > 0) {
                layoutBase(drawableWidth, drawableHeight, viewWidth, viewHeight);
            }
        }
        applyMatrix();
    }

    private void layoutBase(float dw, float dh, float vw, float vh) {
        switch (baseScaleType) {
            case FIT_XY:
                baseMatrix.setScale(vw / dw, vh / dh);
                break;
            case CENTER:
                baseMatrix.setTranslate(Math.round((vw - dw) / 2f), Math.round((vh - dh) / 2f));
                break;
            case CENTER_CROP: {
                float scale = Math.max(vw / dw, vh / dh);
                baseMatrix.setScale(scale, scale);
                baseMatrix.postTranslate(Math.round((vw - dw * scale) / 2f), Math.round((vh - dh * scale) / 2f));
                break;
            }
            case CENTER_INSIDE: {
                float scale = Math.min(1f, Math.min(vw / dw, vh / dh));
                baseMatrix.setScale(scale, scale);
                baseMatrix.postTranslate(Math.round((vw - dw * scale) / 2f), Math.round((vh - dh * scale) / 2f));
                break;
            }
            case FIT_START:
                baseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh), Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                baseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh), Matrix.ScaleToFit.END);
                break;
            case MATRIX:
                break;
            case FIT_CENTER:
            default:
                baseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
                break;
        }
    }

    /**
     * Keeps the zoomed image over the view: an image narrower (or shorter) than the view is
     * centred on that axis, a larger one never shows a gap at an edge. Then draws it.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        float viewWidth = contentWidth();
        float viewHeight = contentHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = correction(rect.left, rect.right, viewWidth);
            float dy = correction(rect.top, rect.bottom, viewHeight);
            if (dx != 0f || dy != 0f) {
                zoomMatrix.postTranslate(dx, dy);
            }
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        super.setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0f) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0f;
    }
}
