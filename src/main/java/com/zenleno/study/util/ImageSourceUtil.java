/*
 * Maps image path strings from several sources to what the UI needs: Glide load models, absolute
 * URLs, drawable IDs and pixel sizes. Path shapes are checked in order: bundled asset paths
 * starting with "images/", server-relative "/app-assets/" or "/uploads/" paths, scheme URIs, bare
 * names that match a drawable, and local file paths. Server URLs are built from the API base URL
 * with everything from "/api/v1/" onward removed.
 */
package com.zenleno.study.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenleno.study.R;
import com.zenleno.study.data.config.AppEnvironment;

import java.io.File;

public final class ImageSourceUtil {

    private static final String API_PREFIX = "/api/v1/";
    private static final String APP_ASSETS_PREFIX = "/app-assets/";
    private static final String UPLOADS_PREFIX = "/uploads/";
    private static final String IMAGE_ASSET_ROOT = "images";

    private ImageSourceUtil() {
    }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static boolean isRemote(String imagePath) {
        return !TextUtils.isEmpty(imagePath)
                && (imagePath.startsWith("http://") || imagePath.startsWith("https://"));
    }

    /**
     * The path is trimmed before testing, so " images/a.png" counts as an asset path.
     */
    public static boolean isAssetPath(String imagePath) {
        return !TextUtils.isEmpty(imagePath)
                && imagePath.trim().startsWith(IMAGE_ASSET_ROOT + "/");
    }

    public static String fromDrawable(Context context, int drawableResId) {
        if (context == null || drawableResId == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("android.resource://")
                .append(context.getPackageName())
                .append("/")
                .append(drawableResId);
        return builder.toString();
    }

    public static Uri fromAsset(String assetPath) {
        if (TextUtils.isEmpty(assetPath)) {
            return null;
        }
        StringBuilder builder = new StringBuilder("file:///android_asset/");
        builder.append(assetPath.trim());
        return Uri.parse(builder.toString());
    }

    /**
     * Used without a Context, so server-relative results are built on
     * AppEnvironment.defaultApiBaseUrl. Anything without a recognized prefix or scheme becomes a
     * File.
     */
    public static Object toGlideModel(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        String value = imagePath.trim();
        if (isAssetPath(value)) {
            return Uri.parse(toAppAssetUrl("", value));
        }
        if (value.startsWith(APP_ASSETS_PREFIX) || value.startsWith(UPLOADS_PREFIX)) {
            return Uri.parse(toServerRelativeUrl("", value));
        }
        if (value.startsWith("android.resource://")
                || value.startsWith("content://")
                || value.startsWith("file://")
                || value.startsWith("http://")
                || value.startsWith("https://")) {
            return Uri.parse(value);
        }
        return new File(value);
    }

    /**
     * The fallback serves both as the model for an empty path and as Glide's error drawable;
     * dontAnimate shows the result without a crossfade.
     */
    public static void setImage(ImageView imageView, String imagePath, int fallbackResId) {
        if (imageView == null) {
            return;
        }
        Object model = resolveImageModel(imageView.getContext(), imagePath, fallbackResId);
        Glide.with(imageView)
                .load(model)
                .placeholder(R.drawable.bg_image_placeholder)
                .error(fallbackResId)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Unlike toGlideModel, this uses the context's configured API base URL. It also tries a
     * drawable name lookup before the File fallback, so a bare name like "cover.png" that matches
     * a drawable loads the resource. An empty path returns the fallback resource ID itself as the
     * model.
     */
    public static Object resolveImageModel(Context context, String imagePath, int fallbackResId) {
        if (TextUtils.isEmpty(imagePath)) {
            return fallbackResId;
        }
        if (isAssetPath(imagePath)) {
            return Uri.parse(toAppAssetUrl(AppEnvironment.getApiBaseUrl(context), imagePath));
        }
        if (imagePath.startsWith(APP_ASSETS_PREFIX) || imagePath.startsWith(UPLOADS_PREFIX)) {
            return Uri.parse(toServerRelativeUrl(AppEnvironment.getApiBaseUrl(context), imagePath));
        }
        if (isRemote(imagePath)) {
            return toGlideModel(imagePath);
        }
        int resId = resolveDrawableRes(context, imagePath);
        if (resId != 0) {
            return resId;
        }
        Object glideModel = toGlideModel(imagePath);
        return glideModel == null ? fallbackResId : glideModel;
    }

    /**
     * Keeps the part after the last slash and before the last dot, e.g. "/img/spot_cover.png"
     * becomes "spot_cover". The dotIndex > 0 test keeps a name like ".hidden" whole. Returns 0
     * when no drawable has that name.
     */
    public static int resolveDrawableRes(Context context, String imagePath) {
        if (context == null || TextUtils.isEmpty(imagePath)) {
            return 0;
        }
        String fileName = imagePath.trim();
        int slashIndex = fileName.lastIndexOf('/');
        if (slashIndex >= 0) {
            fileName = fileName.substring(slashIndex + 1);
        }
        int dotIndex = fileName.lastIndexOf('.');
        String resourceName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Asset paths are not local resources, so they report the fallback drawable's size. Other
     * paths use the matching drawable's size, or the fallback's size when no drawable matches.
     */
    public static Size resolveImageSize(Context context, String imagePath, int fallbackResId) {
        if (context == null) {
            return new Size(0, 0);
        }
        if (isAssetPath(imagePath)) {
            return resolveDrawableSize(context, fallbackResId);
        }
        int resId = resolveDrawableRes(context, imagePath);
        if (resId != 0) {
            return resolveDrawableSize(context, resId);
        }
        return resolveDrawableSize(context, fallbackResId);
    }

    /**
     * Examples: "images/a.png" and "/app-assets/images/a.png" both become origin +
     * "/app-assets/images/a.png", and "a.png" gains the "images/" root first.
     */
    public static String toAppAssetUrl(String baseUrl, String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return "";
        }
        String value = imagePath.trim();
        if (value.startsWith(APP_ASSETS_PREFIX)) {
            value = value.substring(APP_ASSETS_PREFIX.length());
        } else if (!value.startsWith(IMAGE_ASSET_ROOT + "/")) {
            value = IMAGE_ASSET_ROOT + "/" + value;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(resolveApiOrigin(baseUrl))
                .append(APP_ASSETS_PREFIX)
                .append(value);
        return builder.toString();
    }

    public static String toServerRelativeUrl(String baseUrl, String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return "";
        }
        String value = imagePath.trim();
        if (!value.startsWith("/")) {
            value = "/" + value;
        }
        return resolveApiOrigin(baseUrl) + value;
    }

    private static String resolveApiOrigin(String baseUrl) {
        String apiBaseUrl = TextUtils.isEmpty(baseUrl)
                ? AppEnvironment.defaultApiBaseUrl()
                : baseUrl.trim();
        int apiIndex = apiBaseUrl.indexOf(API_PREFIX);
        if (apiIndex >= 0) {
            return apiBaseUrl.substring(0, apiIndex);
        }
        return apiBaseUrl.endsWith("/") ? apiBaseUrl.substring(0, apiBaseUrl.length() - 1) : apiBaseUrl;
    }

    private static Size resolveDrawableSize(Context context, int resId) {
        if (context == null || resId == 0) {
            return new Size(0, 0);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the bounds, so width and height are filled without allocating the bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return new Size(options.outWidth, options.outHeight);
    }
}
