/*
 * Shows one news article. The article id arrives as an intent extra, the detail is fetched on a
 * single background thread, and the result is posted back to the UI thread for binding. Binding
 * does one of three things: it fills the list adapter with the article, fills it with a
 * placeholder article after a failure, or hands H5 articles to the web page screen and closes this
 * one. The executor is shut down in onDestroy.
 */
package com.zenleno.study.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.zenleno.study.R;
import com.zenleno.study.base.BaseActivity;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.news.adapter.NewsDetailAdapter;
import com.zenleno.study.ui.news.model.NewsDetailResponse;
import com.zenleno.study.ui.web.WebPageActivity;
import com.zenleno.study.util.DataResultUi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsDetailActivity extends BaseActivity {

    public static final String EXTRA_NEWS_ID = "extra_news_id";
    /**
     * One worker thread, so detail requests run one at a time off the UI thread; it is stopped in
     * onDestroy.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private NewsDetailAdapter adapter;

    /**
     * Entry point for callers; the id is read back in initData, where a missing extra becomes 0.
     */
    public static void start(Context context, int newsId) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra(EXTRA_NEWS_ID, newsId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        initView();
        initData();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();
    }

    private void initView() {
        initCommonTitleBar(R.string.news_detail_title, true, false);
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(getColor(R.color.news_text_title));
        }

        RecyclerView rvNewsDetail = findViewById(R.id.rv_news_detail);
        rvNewsDetail.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NewsDetailAdapter();
        rvNewsDetail.setAdapter(adapter);
        // Row heights vary with content, and a cache of 12 keeps recently scrolled-off blocks
        // bound without rebinding.
        rvNewsDetail.setHasFixedSize(false);
        rvNewsDetail.setItemViewCacheSize(12);
        rvNewsDetail.setNestedScrollingEnabled(false);
    }

    private void initData() {
        int newsId = getIntent().getIntExtra(EXTRA_NEWS_ID, 0);
        ioExecutor.execute(() -> {
            DataResult<NewsDetailResponse> response = RepositoryProvider.newsRepository(this).getNewsDetail(newsId);
            // The repository call blocks on the worker thread; only the binding step touches
            // views, so it is posted to the UI thread.
            runOnUiThread(() -> bindNews(response, newsId));
        });
    }

    @Override
    protected void onDestroy() {
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void bindNews(DataResult<NewsDetailResponse> response, int newsId) {
        NewsDetailResponse body = response == null ? null : response.getData();
        // A missing result, body or data all take this path: an error toast, then a placeholder
        // article carrying the requested id, the default title and an empty date, so the header
        // row still renders.
        if (body == null || body.data == null) {
            Toast.makeText(this, DataResultUi.errorMessage(response, getString(R.string.data_load_failed)), Toast.LENGTH_LONG).show();
            NewsDetailResponse.NewsDetailData fallback = new NewsDetailResponse.NewsDetailData();
            fallback.id = newsId;
            fallback.title = getString(R.string.news_detail_title);
            fallback.publishDate = "";
            adapter.submitData(fallback, getString(R.string.news_content_empty));
            return;
        }
        // The data arrived but is flagged as fallback; it is still shown, with a notice.
        if (response.isFallback()) {
            Toast.makeText(this, DataResultUi.fallbackMessage(response), Toast.LENGTH_LONG).show();
        }
        // The match ignores case, so "h5" also qualifies; without a URL the article falls through
        // to native rendering.
        if ("H5".equalsIgnoreCase(body.data.contentType) && !TextUtils.isEmpty(body.data.h5Url)) {
            WebPageActivity.start(this,
                    TextUtils.isEmpty(body.data.title) ? getString(R.string.news_detail_title) : body.data.title,
                    body.data.h5Url);
            // This screen is closed after launching the web page, so going back from the web page
            // skips it.
            finish();
            return;
        }
        // A blank title is replaced in the data object itself before the adapter reads it.
        body.data.title = TextUtils.isEmpty(body.data.title) ? getString(R.string.news_detail_title) : body.data.title;
        adapter.submitData(body.data, getString(R.string.news_content_empty));
    }
}
