/*
 * Full-screen, swipeable image viewer. start packs the title, a JSON-encoded list of image paths
 * and a starting index into the Intent. onCreate then calls initView, which decodes the list and
 * shows either an empty-state text or a ViewPager2 driven by ViewerAdapter. Each page is a
 * zoomable PhotoView inside a FrameLayout. On every bind, its size, gravity and scale type are set
 * from FootprintUiHelper's portrait check before Glide loads the image through ImageSourceUtil.
 */
package com.zenleno.study.ui.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.ui.footprint.FootprintUiHelper;
import com.zenleno.study.util.GsonUtil;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerActivity extends BaseActivity {

    /**
     * Extra keys shared by start and initView, so both sides must use the same constants.
     */
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_IMAGES_JSON = "extra_images_json";
    private static final String EXTRA_INDEX = "extra_index";
    private static final int PORTRAIT_VIEWER_TOP_PADDING_DP = 10;
    /**
     * Fixed page height for non-portrait images, converted to pixels per device; at density 2.75
     * it becomes round(252 × 2.75) = 693 px.
     */
    private static final int HORIZONTAL_VIEWER_HEIGHT_DP = 252;

    /**
     * The list goes through the Intent as a JSON string rather than a list extra, and parseImages
     * reverses the encoding.
     */
    public static void start(Context context, String title, List<String> images, int index) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_IMAGES_JSON, GsonUtil.toJson(images));
        intent.putExtra(EXTRA_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        initView();
    }

    @Override
    protected void initImmersionBar() {
        // The status bar stays transparent with dark icons, and applyTopInset sizes a spacer so
        // the top bar content sits below it.
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();
    }

    /**
     * Order matters: the close button and title are wired before the empty check, so they still
     * work when there are no images to page through.
     */
    private void initView() {
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String imagesJson = getIntent().getStringExtra(EXTRA_IMAGES_JSON);
        int startIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // Registered before the views are filled so the spacer picks up the real status-bar height
        // on the next inset pass.
        applyTopInset();
        List<String> images = parseImages(imagesJson);

        TextView tvTitle = findViewById(R.id.tv_viewer_title);
        tvTitle.setText(TextUtils.isEmpty(title) ? getString(R.string.no_data) : title);
        findViewById(R.id.tv_viewer_close).setOnClickListener(v -> finish());

        ViewPager2 viewPager = findViewById(R.id.vp_viewer);
        TextView tvEmpty = findViewById(R.id.tv_viewer_empty);
        if (images.isEmpty()) {
            tvEmpty.setText(R.string.no_data);
            tvEmpty.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            return;
        }

        tvEmpty.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(new ViewerAdapter(images));
        // The index is clamped into range, so a stale or bad extra cannot fail: with 3 images, 7
        // becomes min(7, 2) = 2 and -1 becomes max(0, -1) = 0; false jumps there without a scroll
        // animation.
        viewPager.setCurrentItem(Math.max(0, Math.min(startIndex, images.size() - 1)), false);
    }

    private void applyTopInset() {
        View wrapper = findViewById(R.id.layout_viewer_top_wrapper);
        View spacer = findViewById(R.id.viewer_status_bar_spacer);
        // Nothing happens if the layout lacks either view, so layouts without the spacer still
        // work.
        if (wrapper == null || spacer == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(wrapper, (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams params = spacer.getLayoutParams();
            params.height = topInset;
            spacer.setLayoutParams(params);
            // Insets are returned unconsumed, so child views still receive them after the spacer
            // is resized.
            return insets;
        });
        // Forces an inset dispatch so the listener runs even if the wrapper has already been laid
        // out.
        ViewCompat.requestApplyInsets(wrapper);
    }

    /**
     * Both a missing extra and JSON that GsonUtil turns into null give an empty list, which
     * initView turns into the empty-state view.
     */
    private List<String> parseImages(String imagesJson) {
        if (TextUtils.isEmpty(imagesJson)) {
            return new ArrayList<>();
        }
        List<String> images = GsonUtil.fromJson(imagesJson, new TypeToken<List<String>>() {
        }.getType());
        return images == null ? new ArrayList<>() : images;
    }

    private static class ViewerAdapter extends RecyclerView.Adapter<ViewerAdapter.ViewerHolder> {

        private final List<String> images;

        ViewerAdapter(List<String> images) {
            this.images = images;
            // Stable IDs let ViewPager2 keep page identity by image rather than by slot position.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= images.size()) {
                return RecyclerView.NO_ID;
            }
            String imageUrl = images.get(position);
            // A non-empty URL's ID is its string hash; an empty entry uses its position, e.g. ""
            // at index 3 gets ID 3.
            return TextUtils.isEmpty(imageUrl) ? position : imageUrl.hashCode();
        }

        @NonNull
        @Override
        public ViewerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The FrameLayout wrapper exists so bind can add top padding for portrait images
            // without changing the PhotoView's own size.
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            PhotoView photoView = new PhotoView(parent.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            photoView.setLayoutParams(params);
            // Fully transparent background, so the activity background shows behind the image;
            // pinch zoom goes up to 5x.
            photoView.setBackgroundColor(0x00000000);
            photoView.setMaximumScale(5f);
            container.addView(photoView);
            return new ViewerHolder(container, photoView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewerHolder holder, int position) {
            String imageUrl = images.get(position);
            if (TextUtils.isEmpty(imageUrl)) {
                // Clearing cancels any load still pending from an earlier bind of this recycled
                // holder, so it cannot overwrite the error drawable.
                Glide.with(holder.photoView).clear(holder.photoView);
                holder.photoView.setImageResource(R.drawable.bg_image_error);
                return;
            }
            // Portrait pages fill the page height, aligned to the top below a 10 dp pad, with
            // CENTER_CROP. Other pages are a fixed-height strip, centered and stretched with
            // FIT_XY.
            boolean portraitImage = FootprintUiHelper.isPortraitImage(holder.photoView.getContext(), imageUrl);
            holder.container.setPadding(0, portraitImage ? dp(holder.container, PORTRAIT_VIEWER_TOP_PADDING_DP) : 0, 0, 0);

            // Layout params are rebuilt on each bind because holders are recycled between portrait
            // and landscape pages.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.photoView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = portraitImage ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
            params.height = portraitImage ? ViewGroup.LayoutParams.MATCH_PARENT : dp(holder.photoView, HORIZONTAL_VIEWER_HEIGHT_DP);
            holder.photoView.setLayoutParams(params);
            holder.photoView.setScaleType(portraitImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);

            Glide.with(holder.photoView)
                    .load(ImageSourceUtil.toGlideModel(imageUrl))
                    .placeholder(R.drawable.bg_image_placeholder)
                    .error(R.drawable.bg_image_error)
                    .into(holder.photoView);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        /**
         * Converts dp to pixels with rounding; a null view returns the dp value unchanged.
         */
        private int dp(View view, int value) {
            if (view == null) {
                return value;
            }
            return Math.round(value * view.getResources().getDisplayMetrics().density);
        }

        static class ViewerHolder extends RecyclerView.ViewHolder {
            FrameLayout container;
            PhotoView photoView;

            ViewerHolder(@NonNull FrameLayout itemView, PhotoView photoView) {
                super(itemView);
                this.container = itemView;
                this.photoView = photoView;
            }
        }
    }
}
