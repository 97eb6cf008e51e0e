/*
 * Lays out a footprint's photos in one of several image groups under a root view, choosing the
 * group by how many photos there are. parsePhotoPaths turns a JSON array into the path list that
 * bindImageGroup uses. bindImageGroup hides every group, sizes all of them for list or detail
 * mode, then shows one group and loads each photo through Glide with a crop and rounded corners.
 * Sizes are given in dp and converted with the root view's display density. In detail mode, the
 * single image and the stacked pair get a taller height when the photo's decoded bounds are
 * portrait.
 */
package com.zenleno.study.ui.footprint;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.reflect.TypeToken;
import com.zenleno.study.R;
import com.zenleno.study.util.GsonUtil;
import com.zenleno.study.util.ImageSourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class FootprintUiHelper {

    /**
     * List-mode height, in dp, for every cell of the pair, triple and grid groups.
     */
    private static final int LIST_IMAGE_HEIGHT_DP = 148;

    /**
     * Total gap between side-by-side list cells. Each neighbour takes half of it as a margin, so
     * 12 / 2 = 6 dp on each side.
     */
    private static final int LIST_IMAGE_GAP_DP = 12;

    private static final int LIST_IMAGE_CORNER_DP = 12;

    /**
     * The two detail heights are picked by orientation: a portrait image (taller than wide) gets
     * 422 dp, and any other image gets 206 dp.
     */
    private static final int DETAIL_IMAGE_HEIGHT_LANDSCAPE_DP = 206;

    private static final int DETAIL_IMAGE_HEIGHT_PORTRAIT_DP = 422;

    private static final int DETAIL_GRID_IMAGE_HEIGHT_DP = 164;

    private static final int DETAIL_IMAGE_CORNER_DP = 12;

    private FootprintUiHelper() {
    }

    /**
     * Receives the zero-based position of the tapped photo in the list passed to bindImageGroup.
     */
    public interface OnImageClickListener {
        void onImageClick(int index);
    }

    /**
     * Returns a new empty list for null or empty input, and also when the parser yields null, so
     * callers can call size() without checking for null.
     */
    public static List<String> parsePhotoPaths(String photoPathsJson) {
        if (TextUtils.isEmpty(photoPathsJson)) {
            return new ArrayList<>();
        }
        List<String> photoPaths = GsonUtil.fromJson(photoPathsJson, new TypeToken<List<String>>() {
        }.getType());
        return photoPaths == null ? new ArrayList<>() : photoPaths;
    }

    /**
     * Portrait needs a positive width and a height greater than it. 1080x1920 is portrait; a
     * square image is not, and neither is an unreadable source, whose size stays {0, 0}.
     */
    public static boolean isPortraitImage(Context context, String imageModel) {
        int[] size = resolveImageSize(context, imageModel);
        return size[0] > 0 && size[1] > size[0];
    }

    /**
     * Expects root to hold the single, pair and grid groups and their image views, because these
     * are dereferenced without null checks. The triple group and the grid's second row may be
     * absent and are then skipped. A root tagged "detail" gets detail sizing, and any other tag
     * gets list sizing.
     */
    public static void bindImageGroup(
            View root,
            List<String> photoPaths,
            OnImageClickListener listener
    ) {
        View singleLayout = root.findViewById(R.id.layout_images_single);
        LinearLayout doubleLayout = root.findViewById(R.id.layout_images_double);
        LinearLayout tripleLayout = root.findViewById(R.id.layout_images_three);
        LinearLayout tripleBottomLayout = root.findViewById(R.id.layout_images_three_bottom);
        View gridLayout = root.findViewById(R.id.layout_images_grid);
        View gridRow2Layout = root.findViewById(R.id.layout_images_grid_row2);
        ImageView ivSingle = root.findViewById(R.id.iv_image_single);
        ImageView ivDouble1 = root.findViewById(R.id.iv_image_double_1);
        ImageView ivDouble2 = root.findViewById(R.id.iv_image_double_2);
        ImageView ivTriple1 = root.findViewById(R.id.iv_image_three_top);
        ImageView ivTriple2 = root.findViewById(R.id.iv_image_three_bottom_1);
        ImageView ivTriple3 = root.findViewById(R.id.iv_image_three_bottom_2);
        ImageView ivGrid1 = root.findViewById(R.id.iv_image_grid_1);
        ImageView ivGrid2 = root.findViewById(R.id.iv_image_grid_2);
        ImageView ivGrid3 = root.findViewById(R.id.iv_image_grid_3);
        ImageView ivGrid4 = root.findViewById(R.id.iv_image_grid_4);

        // Every group is hidden first so that a group shown by an earlier bind of the same root
        // does not stay visible when the count changes. With null or zero photos, all groups stay
        // hidden.
        singleLayout.setVisibility(View.GONE);
        doubleLayout.setVisibility(View.GONE);
        if (tripleLayout != null) {
            tripleLayout.setVisibility(View.GONE);
        }
        gridLayout.setVisibility(View.GONE);

        int photoCount = photoPaths == null ? 0 : photoPaths.size();
        if (photoCount <= 0) {
            return;
        }

        // All groups are styled before one is chosen, so whichever group becomes visible already
        // has the sizes for the current mode.
        boolean detailMode = "detail".equals(root.getTag());
        applyDoubleLayoutStyle(doubleLayout, ivDouble1, ivDouble2, detailMode);
        applyTripleLayoutStyle(tripleLayout, tripleBottomLayout, ivTriple1, ivTriple2, ivTriple3, detailMode);
        applyGridLayoutStyle(ivGrid1, ivGrid2, ivGrid3, ivGrid4, detailMode);
        if (photoCount == 1) {
            singleLayout.setVisibility(View.VISIBLE);
            // Only detail mode gives the single image a height based on orientation; list mode
            // leaves its layout height untouched.
            if (detailMode) {
                applySingleLayoutStyle(ivSingle, photoPaths.get(0));
                loadDetail(ivSingle, photoPaths.get(0));
            } else {
                loadList(ivSingle, photoPaths.get(0));
            }
            ivSingle.setOnClickListener(v -> dispatchClick(listener, 0));
            return;
        }

        if (photoCount == 2) {
            doubleLayout.setVisibility(View.VISIBLE);
            if (detailMode) {
                // Replaces the 220 and 320 dp heights set by applyDoubleLayoutStyle with
                // orientation-based heights. Only the second image has its margins cleared, so the
                // first keeps its 8 dp bottom gap.
                applyDetailStackLayout(ivDouble1, photoPaths.get(0), false);
                applyDetailStackLayout(ivDouble2, photoPaths.get(1), true);
                loadDetail(ivDouble1, photoPaths.get(0));
                loadDetail(ivDouble2, photoPaths.get(1));
            } else {
                loadList(ivDouble1, photoPaths.get(0));
                loadList(ivDouble2, photoPaths.get(1));
            }
            ivDouble1.setOnClickListener(v -> dispatchClick(listener, 0));
            ivDouble2.setOnClickListener(v -> dispatchClick(listener, 1));
            return;
        }

        if (photoCount == 3) {
            // Without a triple layout, three photos fall through to the grid below.
            if (tripleLayout != null) {
                tripleLayout.setVisibility(View.VISIBLE);
                // Triple images keep the fixed heights from applyTripleLayoutStyle; no orientation
                // check is made.
                if (detailMode) {
                    loadDetail(ivTriple1, photoPaths.get(0));
                    loadDetail(ivTriple2, photoPaths.get(1));
                    loadDetail(ivTriple3, photoPaths.get(2));
                } else {
                    loadList(ivTriple1, photoPaths.get(0));
                    loadList(ivTriple2, photoPaths.get(1));
                    loadList(ivTriple3, photoPaths.get(2));
                }
                ivTriple1.setOnClickListener(v -> dispatchClick(listener, 0));
                ivTriple2.setOnClickListener(v -> dispatchClick(listener, 1));
                ivTriple3.setOnClickListener(v -> dispatchClick(listener, 2));
                return;
            }
        }

        // Reached with four or more photos, or three without a triple layout. Only the first four
        // are shown, and any further photos get no view.
        gridLayout.setVisibility(View.VISIBLE);
        // At least three photos reach this point, so cells 1 and 2 always receive photos 0 and 1.
        if (detailMode) {
            loadDetailGrid(ivGrid1, photoPaths.get(0));
            loadDetailGrid(ivGrid2, photoPaths.get(1));
        } else {
            loadList(ivGrid1, photoPaths.get(0));
            loadList(ivGrid2, photoPaths.get(1));
        }
        // INVISIBLE, not GONE, keeps an empty cell's space in the row. With exactly three photos,
        // the fourth cell is blank but still laid out.
        ivGrid3.setVisibility(photoCount > 2 ? View.VISIBLE : View.INVISIBLE);
        ivGrid4.setVisibility(photoCount > 3 ? View.VISIBLE : View.INVISIBLE);
        if (gridRow2Layout != null) {
            gridRow2Layout.setVisibility(photoCount > 2 ? View.VISIBLE : View.GONE);
        }
        if (photoCount > 2) {
            if (detailMode) {
                loadDetailGrid(ivGrid3, photoPaths.get(2));
            } else {
                loadList(ivGrid3, photoPaths.get(2));
            }
        } else {
            ivGrid3.setImageDrawable(null);
        }
        // With exactly three photos, the fourth cell loads nothing. Its drawable is cleared so
        // that a photo from a previous bind does not show.
        if (photoCount > 3) {
            if (detailMode) {
                loadDetailGrid(ivGrid4, photoPaths.get(3));
            } else {
                loadList(ivGrid4, photoPaths.get(3));
            }
        } else {
            ivGrid4.setImageDrawable(null);
        }
        ivGrid1.setOnClickListener(v -> dispatchClick(listener, 0));
        ivGrid2.setOnClickListener(v -> dispatchClick(listener, 1));
        // These guards stop a tap on an empty cell from reporting an index past the end of the
        // list.
        ivGrid3.setOnClickListener(v -> {
            if (photoCount > 2) {
                dispatchClick(listener, 2);
            }
        });
        ivGrid4.setOnClickListener(v -> {
            if (photoCount > 3) {
                dispatchClick(listener, 3);
            }
        });
    }

    /**
     * Detail mode stacks the pair vertically at full width, 220 dp over 320 dp with 8 dp between
     * them. List mode sets each image to width 0 and weight 1, so the two split the row equally
     * with 6 + 6 dp between them. The casts require both images to sit directly inside a
     * LinearLayout.
     */
    private static void applyDoubleLayoutStyle(
            LinearLayout doubleLayout,
            ImageView ivDouble1,
            ImageView ivDouble2,
            boolean detailMode
    ) {
        if (doubleLayout == null || ivDouble1 == null || ivDouble2 == null) {
            return;
        }
        if (detailMode) {
            doubleLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params1 =
                    (LinearLayout.LayoutParams) ivDouble1.getLayoutParams();
            params1.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params1.height = dp(rootView(ivDouble1), 220);
            params1.weight = 0f;
            params1.setMargins(0, 0, 0, dp(rootView(ivDouble1), 8));
            ivDouble1.setLayoutParams(params1);

            LinearLayout.LayoutParams params2 =
                    (LinearLayout.LayoutParams) ivDouble2.getLayoutParams();
            params2.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params2.height = dp(rootView(ivDouble2), 320);
            params2.weight = 0f;
            params2.setMargins(0, 0, 0, 0);
            ivDouble2.setLayoutParams(params2);
        } else {
            doubleLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params1 =
                    (LinearLayout.LayoutParams) ivDouble1.getLayoutParams();
            params1.width = 0;
            params1.height = dp(rootView(ivDouble1), LIST_IMAGE_HEIGHT_DP);
            params1.weight = 1f;
            params1.setMargins(0, 0, dp(rootView(ivDouble1), LIST_IMAGE_GAP_DP / 2), 0);
            ivDouble1.setLayoutParams(params1);

            LinearLayout.LayoutParams params2 =
                    (LinearLayout.LayoutParams) ivDouble2.getLayoutParams();
            params2.width = 0;
            params2.height = dp(rootView(ivDouble2), LIST_IMAGE_HEIGHT_DP);
            params2.weight = 1f;
            params2.setMargins(dp(rootView(ivDouble2), LIST_IMAGE_GAP_DP / 2), 0, 0, 0);
            ivDouble2.setLayoutParams(params2);
        }
    }

    /**
     * Reads the image's bounds on the calling thread, before any load starts, to pick 422 or 206
     * dp.
     */
    private static void applySingleLayoutStyle(ImageView ivImage, String imageModel) {
        if (ivImage == null) {
            return;
        }
        applyImageHeight(
                ivImage,
                isPortraitImage(ivImage.getContext(), imageModel)
                        ? DETAIL_IMAGE_HEIGHT_PORTRAIT_DP
                        : DETAIL_IMAGE_HEIGHT_LANDSCAPE_DP
        );
    }

    /**
     * Places one top image over a bottom row of two equal-weight images. Detail mode uses 220 dp
     * heights, an 8 dp row gap and 4 + 4 dp between the bottom pair. List mode uses 148 dp
     * heights, a 12 dp row gap and 6 + 6 dp between the pair.
     */
    private static void applyTripleLayoutStyle(
            LinearLayout tripleLayout,
            LinearLayout tripleBottomLayout,
            ImageView ivTriple1,
            ImageView ivTriple2,
            ImageView ivTriple3,
            boolean detailMode
    ) {
        if (tripleLayout == null || tripleBottomLayout == null
                || ivTriple1 == null || ivTriple2 == null || ivTriple3 == null) {
            return;
        }
        LinearLayout.LayoutParams topParams =
                (LinearLayout.LayoutParams) ivTriple1.getLayoutParams();
        topParams.height = dp(rootView(ivTriple1), detailMode ? 220 : LIST_IMAGE_HEIGHT_DP);
        ivTriple1.setLayoutParams(topParams);

        LinearLayout.LayoutParams bottomRowParams =
                (LinearLayout.LayoutParams) tripleBottomLayout.getLayoutParams();
        bottomRowParams.topMargin = dp(rootView(tripleBottomLayout), detailMode ? 8 : LIST_IMAGE_GAP_DP);
        tripleBottomLayout.setLayoutParams(bottomRowParams);

        LinearLayout.LayoutParams bottomLeftParams =
                (LinearLayout.LayoutParams) ivTriple2.getLayoutParams();
        bottomLeftParams.width = 0;
        bottomLeftParams.height = dp(rootView(ivTriple2), detailMode ? 220 : LIST_IMAGE_HEIGHT_DP);
        bottomLeftParams.weight = 1f;
        bottomLeftParams.setMargins(0, 0, dp(rootView(ivTriple2), detailMode ? 4 : LIST_IMAGE_GAP_DP / 2), 0);
        ivTriple2.setLayoutParams(bottomLeftParams);

        LinearLayout.LayoutParams bottomRightParams =
                (LinearLayout.LayoutParams) ivTriple3.getLayoutParams();
        bottomRightParams.width = 0;
        bottomRightParams.height = dp(rootView(ivTriple3), detailMode ? 220 : LIST_IMAGE_HEIGHT_DP);
        bottomRightParams.weight = 1f;
        bottomRightParams.setMargins(dp(rootView(ivTriple3), detailMode ? 4 : LIST_IMAGE_GAP_DP / 2), 0, 0, 0);
        ivTriple3.setLayoutParams(bottomRightParams);
    }

    /**
     * All four cells share one height: 164 dp in detail mode and 148 dp in list mode.
     */
    private static void applyGridLayoutStyle(
            ImageView ivGrid1,
            ImageView ivGrid2,
            ImageView ivGrid3,
            ImageView ivGrid4,
            boolean detailMode
    ) {
        int imageHeight = detailMode ? DETAIL_GRID_IMAGE_HEIGHT_DP : LIST_IMAGE_HEIGHT_DP;
        applyImageHeight(ivGrid1, imageHeight);
        applyImageHeight(ivGrid2, imageHeight);
        applyImageHeight(ivGrid3, imageHeight);
        applyImageHeight(ivGrid4, imageHeight);
    }

    /**
     * When lastItem is true, all margins are cleared; any other item keeps the margins its params
     * already hold.
     */
    private static void applyDetailStackLayout(
            ImageView imageView,
            String imageModel,
            boolean lastItem
    ) {
        if (imageView == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.height = dp(rootView(imageView),
                isPortraitImage(imageView.getContext(), imageModel)
                        ? DETAIL_IMAGE_HEIGHT_PORTRAIT_DP
                        : DETAIL_IMAGE_HEIGHT_LANDSCAPE_DP);
        if (lastItem) {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Returns {width, height} in pixels. It returns {0, 0} when the context or model is missing,
     * when the model resolves to neither a Uri nor a File, or when opening or decoding throws.
     * Asset paths take their size from ImageSourceUtil instead.
     */
    private static int[] resolveImageSize(Context context, String imageModel) {
        int[] size = new int[2];
        if (context == null || TextUtils.isEmpty(imageModel)) {
            return size;
        }

        if (ImageSourceUtil.isAssetPath(imageModel)) {
            ImageSourceUtil.Size imageSize = ImageSourceUtil.resolveImageSize(context, imageModel, 0);
            size[0] = imageSize.width;
            size[1] = imageSize.height;
            return size;
        }

        InputStream inputStream = null;
        try {
            // Content Uris open through the content resolver and Files open directly. Any other
            // model type leaves the stream null, so the size stays at zero.
            Object glideModel = ImageSourceUtil.toGlideModel(imageModel);
            if (glideModel instanceof Uri) {
                inputStream = context.getContentResolver().openInputStream((Uri) glideModel);
            } else if (glideModel instanceof File) {
                inputStream = new FileInputStream((File) glideModel);
            }
            if (inputStream == null) {
                return size;
            }
            // Decode only the bounds to read the dimensions.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            size[0] = options.outWidth;
            size[1] = options.outHeight;
            return size;
        } catch (Exception ignored) {
            return size;
        } finally {
            // Runs on every path, including the early returns inside the try block.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                    // Ignore stream close failures.
                }
            }
        }
    }

    private static void applyImageHeight(ImageView imageView, int heightDp) {
        if (imageView == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.height = dp(rootView(imageView), heightDp);
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * The root view serves only as the source of display metrics for dp. A null view gives null.
     */
    private static View rootView(View view) {
        return view == null ? null : view.getRootView();
    }

    /**
     * Converts dp to pixels with rounding: 148 dp at density 2.75 gives 407 px, and 6 dp at
     * density 1.5 gives 9 px. A null view returns the dp value unscaled.
     */
    private static int dp(View view, int dpValue) {
        if (view == null) {
            return dpValue;
        }
        return Math.round(dpValue * view.getResources().getDisplayMetrics().density);
    }

    /**
     * For an empty model, any pending Glide request on the view is cancelled so a late result
     * cannot replace the error drawable. Otherwise the image is cropped to fill before rounding,
     * so the corners are cut on the final cropped shape.
     */
    private static void loadList(ImageView imageView, String imageModel) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(imageModel)) {
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.drawable.bg_image_error);
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(imageView)
                .load(ImageSourceUtil.toGlideModel(imageModel))
                .transform(new CenterCrop(), new RoundedCorners(dp(rootView(imageView), LIST_IMAGE_CORNER_DP)))
                .placeholder(R.drawable.bg_image_placeholder)
                .error(R.drawable.bg_image_error)
                .into(imageView);
    }

    /**
     * Same steps as loadList, but with the detail corner radius.
     */
    private static void loadDetail(ImageView imageView, String imageModel) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(imageModel)) {
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.drawable.bg_image_error);
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(imageView)
                .load(ImageSourceUtil.toGlideModel(imageModel))
                .transform(new CenterCrop(), new RoundedCorners(dp(rootView(imageView), DETAIL_IMAGE_CORNER_DP)))
                .placeholder(R.drawable.bg_image_placeholder)
                .error(R.drawable.bg_image_error)
                .into(imageView);
    }

    /**
     * Same steps and radius as loadDetail; used for grid cells in detail mode.
     */
    private static void loadDetailGrid(ImageView imageView, String imageModel) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(imageModel)) {
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.drawable.bg_image_error);
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(imageView)
                .load(ImageSourceUtil.toGlideModel(imageModel))
                .transform(new CenterCrop(), new RoundedCorners(dp(rootView(imageView), DETAIL_IMAGE_CORNER_DP)))
                .placeholder(R.drawable.bg_image_placeholder)
                .error(R.drawable.bg_image_error)
                .into(imageView);
    }

    /**
     * With a null listener, taps do nothing.
     */
    private static void dispatchClick(OnImageClickListener listener, int index) {
        if (listener != null) {
            listener.onImageClick(index);
        }
    }
}
