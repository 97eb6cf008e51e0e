/*
 * Adapts a list of news items to grid cards with a cover image, title, date and video badge.
 * submitList replaces the whole list, dropping null entries, and refreshes every row; stable ids
 * come from getItemId. Cover heights alternate by position between two dimension values read once
 * when the first holder is created, and taps are forwarded to the listener set by the host.
 */
package com.zenleno.study.ui.news.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenleno.study.R;
import com.zenleno.study.ui.news.model.NewsListResponse;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {

    public interface OnItemClickListener {
        void onItemClick(NewsListResponse.NewsItem item);
    }

    /**
     * Holds only non-null items, as filtered by submitList.
     */
    private final List<NewsListResponse.NewsItem> data = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    /**
     * Pixel heights cached from resources; 0 means not yet read.
     */
    private int largeImageHeight;
    private int smallImageHeight;

    public NewsAdapter() {
        // Stable ids let the list keep views matched to items across full refreshes.
        setHasStableIds(true);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void submitList(List<NewsListResponse.NewsItem> items) {
        data.clear();
        if (items == null || items.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        for (NewsListResponse.NewsItem item : items) {
            if (item == null) {
                continue;
            }
            data.add(item);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NewsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A holder is always created before it is bound, so these heights are set before bind
        // reads them.
        if (largeImageHeight == 0 || smallImageHeight == 0) {
            largeImageHeight = parent.getResources().getDimensionPixelSize(R.dimen.news_grid_image_height_large);
            smallImageHeight = parent.getResources().getDimensionPixelSize(R.dimen.news_grid_image_height_small);
        }
        View view = inflater.inflate(R.layout.item_news_grid, parent, false);
        return new NewsHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsHolder holder, int position) {
        holder.bind(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= data.size()) {
            return RecyclerView.NO_ID;
        }
        NewsListResponse.NewsItem item = data.get(position);
        if (item == null) {
            return position;
        }
        // Ids are taken in order: a positive server id, else the title's hash, else the position.
        // For example, an item with id 0 and an empty title at position 4 gets id 4.
        if (item.id > 0) {
            return item.id;
        }
        if (TextUtils.isEmpty(item.title)) {
            return position;
        }
        return item.title.hashCode();
    }

    class NewsHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final View videoBadge;
        final TextView tvTitle;
        final TextView tvDate;

        NewsHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_news_cover);
            videoBadge = itemView.findViewById(R.id.layout_news_video_badge);
            tvTitle = itemView.findViewById(R.id.tv_news_title);
            tvDate = itemView.findViewById(R.id.tv_news_date);
        }

        void bind(NewsListResponse.NewsItem item, int position) {
            // The height is set on the cover's parent container, not on the image itself.
            ViewGroup.LayoutParams imageParams = ((View) ivCover.getParent()).getLayoutParams();
            // Even positions get the large height and odd ones the small, which staggers the two
            // columns.
            boolean largePattern = isLargePattern(position);
            imageParams.height = largePattern ? largeImageHeight : smallImageHeight;
            ((View) ivCover.getParent()).setLayoutParams(imageParams);

            tvTitle.setText(item == null ? "" : item.title);
            tvDate.setText(item == null ? "" : item.publishDate);
            videoBadge.setVisibility(item != null && item.isVideo ? View.VISIBLE : View.GONE);
            bindCover(ivCover, item == null ? "" : item.coverUrl, R.drawable.bg_image_error);
            bindItemClick(itemView, item);
        }
    }

    private void bindCover(ImageView imageView, String imageUrl, int fallbackRes) {
        ImageSourceUtil.setImage(imageView, imageUrl, fallbackRes);
    }

    private void bindItemClick(View itemView, NewsListResponse.NewsItem item) {
        // Without a listener or an item, no click handler is attached.
        if (onItemClickListener == null || item == null) {
            return;
        }
        itemView.setOnClickListener(v -> onItemClickListener.onItemClick(item));
    }

    private boolean isLargePattern(int position) {
        return position % 2 == 0;
    }
}
