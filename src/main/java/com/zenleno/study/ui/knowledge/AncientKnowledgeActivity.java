/*
 * Loads one route's ancient-knowledge content off the main thread and builds the page in code.
 * loadData calls the repository on a single-thread executor and posts the result back to the main
 * thread. showKnowledge then sets the title and header image and appends each section to the
 * content LinearLayout. A section adds a heading row, then its non-empty paragraphs, then its
 * images with optional captions. onDestroy stops the executor, and showKnowledge returns early
 * once the activity is finishing.
 */
package com.zenleno.study.ui.knowledge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.knowledge.model.AncientKnowledgeResponse;
import com.zenleno.study.ui.route.WidthBasedRouteImageView;
import com.zenleno.study.util.DataResultUi;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 古籍知识页
 * 展示一条路线的古籍知识：标题、头图和各章节的编号、标题、段落与配图
 */
public class AncientKnowledgeActivity extends BaseActivity {

    private static final String EXTRA_ROUTE_ID = "extra_route_id";

    private LinearLayout content;
    /**
     * A single thread, so loads queue in order rather than run at the same time.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    public static void start(Context context, int routeId) {
        Intent intent = new Intent(context, AncientKnowledgeActivity.class);
        intent.putExtra(EXTRA_ROUTE_ID, routeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ancient_knowledge);
        initCommonTitleBar(R.string.detail_title, true, false);
        content = findViewById(R.id.layout_ancient_knowledge_content);
        loadData();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running load and discards queued ones. A result that was
        // already posted is still caught by the finishing check in showKnowledge.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void loadData() {
        // A missing extra yields route 1.
        int routeId = getIntent().getIntExtra(EXTRA_ROUTE_ID, 1);
        ioExecutor.execute(() -> {
            DataResult<AncientKnowledgeResponse> result =
                    RepositoryProvider.ancientKnowledgeRepository(this).getAncientKnowledge(routeId);
            // Views may only be touched on the main thread, so the result is handed back through
            // runOnUiThread.
            runOnUiThread(() -> showKnowledge(result));
        });
    }

    private void showKnowledge(DataResult<AncientKnowledgeResponse> result) {
        // The activity can finish while the load is running. Returning here avoids building views
        // and showing toasts for a screen that is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AncientKnowledgeResponse response = result == null ? null : result.getData();
        // A null result, a result without data, and a response whose data field is null all end
        // here. The toast text comes from DataResultUi, with data_load_failed as the default.
        if (response == null || response.data == null) {
            Toast.makeText(this, DataResultUi.errorMessage(result, getString(R.string.data_load_failed)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Fallback data is still rendered, and the toast tells the user about it.
        if (result.isFallback()) {
            Toast.makeText(this, DataResultUi.fallbackMessage(result), Toast.LENGTH_LONG).show();
        }
        AncientKnowledgeResponse.AncientKnowledge knowledge = response.data;
        // An empty title keeps the generic detail title set in onCreate.
        setTitleBar(TextUtils.isEmpty(knowledge.title) ? getString(R.string.detail_title) : knowledge.title, true);
        ImageSourceUtil.setImage(findViewById(R.id.iv_header_bg), knowledge.headerBackground, R.drawable.home_hot_1);
        // With no section list, only the title and header are shown.
        if (knowledge.sections == null) {
            return;
        }
        for (AncientKnowledgeResponse.Section section : knowledge.sections) {
            if (section != null) {
                addSection(section);
            }
        }
    }

    private void addSection(AncientKnowledgeResponse.Section section) {
        // The heading row holds an optional filled number badge followed by the title. A section
        // without a number shows its title alone, still padded 8dp from the start.
        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        if (!TextUtils.isEmpty(section.number)) {
            TextView number = createText(section.number, 18, getColor(R.color.white), true);
            number.setBackgroundColor(getColor(R.color.primary));
            number.setPadding(dp(8), dp(2), dp(8), dp(2));
            heading.addView(number);
        }
        TextView title = createText(section.title, 18, getColor(R.color.primary), true);
        title.setPadding(dp(8), 0, 0, 0);
        heading.addView(title);
        addToContent(heading, 24);

        addParagraphs(section.paragraphs);
        if (section.images == null) {
            return;
        }
        // The usable width is the screen width minus 16dp on each side. For example, a 1080px
        // screen at density 3 gives 1080 - 96 = 984px, so an item width of 0.5 gets round(492.0) =
        // 492px.
        int contentWidth = getResources().getDisplayMetrics().widthPixels - dp(32);
        for (AncientKnowledgeResponse.ImageItem item : section.images) {
            // Items with no url are skipped entirely, together with their captions.
            if (item == null || TextUtils.isEmpty(item.url)) {
                continue;
            }
            // width is the image's share of the content width; without one it takes the whole width.
            int imageWidth = Math.round(contentWidth * (item.width == null ? 1f : item.width));
            WidthBasedRouteImageView image = new WidthBasedRouteImageView(this, item.url, R.drawable.home_hot_1, dp(8));
            // The height is resolved for the same url, placeholder and width that the view
            // receives, and it is rounded to whole pixels for the layout params.
            WidthBasedRouteImageView.Size size = WidthBasedRouteImageView.resolveDesignSize(
                    this, item.url, R.drawable.home_hot_1, imageWidth);
            // Images get a fixed width and only a left margin, so an image narrower than the
            // content area sits at the left edge.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, Math.round(size.height));
            params.topMargin = dp(12);
            params.leftMargin = dp(16);
            content.addView(image, params);
            // A caption follows its image and is centred across the full content width.
            if (!TextUtils.isEmpty(item.caption)) {
                TextView caption = createText(item.caption, 12, getColor(R.color.text_secondary), false);
                caption.setGravity(Gravity.CENTER);
                addToContent(caption, 6);
            }
        }
    }

    private void addParagraphs(List<String> paragraphs) {
        if (paragraphs == null) {
            return;
        }
        for (String paragraph : paragraphs) {
            // Null or empty paragraphs are skipped, so they leave no blank gaps.
            if (TextUtils.isEmpty(paragraph)) {
                continue;
            }
            TextView text = createText(paragraph, 15, getColor(R.color.text_primary), false);
            // Adds 4dp of extra space between lines; the multiplier of 1 leaves normal spacing
            // otherwise.
            text.setLineSpacing(dp(4), 1f);
            addToContent(text, 10);
        }
    }

    private TextView createText(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // The single-argument setTextSize takes the value in sp, so the text follows the user's
        // font scale.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Every appended block fills the width between 16dp side margins, with its own top gap in dp:
     * 24 for headings, 10 for paragraphs and 6 for captions.
     */
    private void addToContent(View view, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMarginDp);
        params.leftMargin = dp(16);
        params.rightMargin = dp(16);
        content.addView(view, params);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, 15dp at density 2.75 gives 41.25 + 0.5 =
        // 41.75, which truncates to 41.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
