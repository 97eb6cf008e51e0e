/*
 * Shows the news feed as a two-column staggered grid. loadNews uses a single background thread to
 * fetch the list and posts the result to showNews on the UI thread, which shows the list or
 * replaces it with an empty label. The loadingNews flag and lastLoadedBaseUrl are shared between
 * these steps: the flag keeps one request in flight, and the stored base URL lets onResume reload
 * only when the configured API address differs from the one last loaded. Item taps open the detail
 * screen with the item id.
 */
package com.zenleno.study.ui.news;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenleno.study.R;
import com.zenleno.study.base.BaseFragment;
import com.zenleno.study.data.config.AppEnvironment;
import com.zenleno.study.data.repository.NewsRepository;
import com.zenleno.study.data.repository.RepositoryProvider;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.news.adapter.NewsAdapter;
import com.zenleno.study.ui.news.model.NewsListResponse;
import com.zenleno.study.util.DataResultUi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsFragment extends BaseFragment {

    private RecyclerView rvNews;
    private TextView tvEmpty;
    private View statusSpacer;
    private NewsAdapter newsAdapter;
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Base URL in effect when the last result was shown, successful or not; null until the first
     * result arrives.
     */
    private String lastLoadedBaseUrl;
    private boolean loadingNews;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    protected void initView(View rootView) {
        statusSpacer = rootView.findViewById(R.id.view_news_status_spacer);
        tvEmpty = rootView.findViewById(R.id.tv_news_empty);
        rvNews = rootView.findViewById(R.id.rv_news);
        // The spacer takes the status bar height from the insets so the content starts below it;
        // the insets are returned unconsumed for other views.
        ViewCompat.setOnApplyWindowInsetsListener(statusSpacer, (view, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = topInset;
            view.setLayoutParams(layoutParams);
            return insets;
        });

        newsAdapter = new NewsAdapter();
        // Taps pass only the item id; the detail screen fetches everything else.
        newsAdapter.setOnItemClickListener(item -> NewsDetailActivity.start(requireContext(), item.id));
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvNews.setLayoutManager(layoutManager);
        rvNews.setAdapter(newsAdapter);
        rvNews.setHasFixedSize(false);
        rvNews.setItemViewCacheSize(10);
        rvNews.setNestedScrollingEnabled(false);

        // The gap size is applied by the decoration below, split half per side between the
        // columns.
        int spacing = getResources().getDimensionPixelSize(R.dimen.news_grid_gap);
        rvNews.addItemDecoration(new NewsGridSpaceItemDecoration(spacing));

        View backView = rootView.findViewById(R.id.iv_news_back);
        // Back switches to the home tab by clicking the host activity's tab view, if the host has
        // one, instead of finishing.
        backView.setOnClickListener(v -> {
            if (getActivity() != null) {
                View tabHome = getActivity().findViewById(R.id.tab_home);
                if (tabHome != null) {
                    tabHome.performClick();
                }
            }
        });
    }

    @Override
    protected void initData() {
        loadNews();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded()) {
            return;
        }
        String baseUrl = AppEnvironment.getApiBaseUrl(requireContext());
        // Reloads when nothing has been shown yet or when the API base URL changed since the last
        // result, for example after switching environments while this fragment was paused.
        if (lastLoadedBaseUrl == null || !baseUrl.equals(lastLoadedBaseUrl)) {
            loadNews();
        }
    }

    @Override
    public void onDestroy() {
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void loadNews() {
        // The loadingNews flag blocks overlapping requests. It is cleared when the result arrives,
        // whether or not it is shown.
        if (!isAdded() || loadingNews) {
            return;
        }
        loadingNews = true;
        // Captured before the request so that the URL recorded later matches the one this request
        // used, even if the setting changes meanwhile.
        String baseUrl = AppEnvironment.getApiBaseUrl(requireContext());
        NewsRepository repository = RepositoryProvider.newsRepository(requireContext());
        ioExecutor.execute(() -> {
            DataResult<NewsListResponse> response = repository.getNewsList();
            if (!isAdded() || getActivity() == null) {
                // The flag is also cleared here, because showNews will not run to clear it.
                loadingNews = false;
                return;
            }
            getActivity().runOnUiThread(() -> showNews(response, baseUrl));
        });
    }

    private void showNews(DataResult<NewsListResponse> response, String baseUrl) {
        loadingNews = false;
        // The fragment can be detached between the check above and this posted call.
        if (!isAdded()) {
            return;
        }
        // Recorded on failure too, so onResume does not retry a failed load unless the base URL
        // changes.
        lastLoadedBaseUrl = baseUrl;
        NewsListResponse body = response == null ? null : response.getData();
        // An empty list counts as a failure: the toast and the empty label are shown instead of a
        // blank grid.
        if (body == null || body.data == null || body.data.list == null || body.data.list.isEmpty()) {
            Toast.makeText(requireContext(), DataResultUi.errorMessage(response, getString(R.string.news_load_failed)), Toast.LENGTH_LONG).show();
            tvEmpty.setVisibility(View.VISIBLE);
            rvNews.setVisibility(View.GONE);
            return;
        }
        if (response.isFallback()) {
            Toast.makeText(requireContext(), DataResultUi.fallbackMessage(response), Toast.LENGTH_LONG).show();
        }
        tvEmpty.setVisibility(View.GONE);
        rvNews.setVisibility(View.VISIBLE);
        newsAdapter.submitList(body.data.list);
    }

    /**
     * Adds spacing between grid items: half the gap on the inner side of each column and a full
     * gap above every item past the first row.
     */
    private static class NewsGridSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        NewsGridSpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // Position parity is only a default; the staggered layout's own span index replaces it
            // when available, since items in a staggered grid need not alternate columns.
            int spanIndex = itemPosition % 2;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                spanIndex = ((StaggeredGridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
            }
            // With a 16 px gap, an item in the left span gets right 8 and left 0, and the right
            // span gets left 8 and right 0; position 3 gives row 1, so top 16, while positions 0
            // and 1 get top 0.
            int rowIndex = itemPosition / 2;
            outRect.left = spanIndex == 0 ? 0 : spacing / 2;
            outRect.right = spanIndex == 0 ? spacing / 2 : 0;
            outRect.top = rowIndex == 0 ? 0 : spacing;
        }
    }
}
