/*
 * Lays out one news article as a list: a header row at position 0 followed by one row per content
 * block. submitData splits the incoming blocks. It moves the first non-empty text block into the
 * header summary and the first image block with a URL into the header image, and keeps the rest as
 * rows. getItemViewType, onBindViewHolder and getItemId all map position p to block p-1, and the
 * three holder types bind from the state submitData leaves behind.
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
import com.zenleno.study.ui.news.model.NewsDetailResponse;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_TEXT = 2;
    private static final int VIEW_TYPE_IMAGE = 3;

    /**
     * Article last submitted; null before the first submitData, when only the header row exists.
     */
    private NewsDetailResponse.NewsDetailData detailData;
    private final List<NewsDetailResponse.ContentBlock> blocks = new ArrayList<>();
    /**
     * Shown wherever text is missing: the header summary, empty text blocks and the placeholder
     * block.
     */
    private String emptyText = "";
    private String headerSummary = "";
    private String headerImageUrl = "";

    public NewsDetailAdapter() {
        setHasStableIds(true);
    }

    /**
     * Resets every derived field first, so header values from an earlier article never carry over
     * into a new one.
     */
    public void submitData(NewsDetailResponse.NewsDetailData data, String emptyText) {
        this.detailData = data;
        this.emptyText = emptyText == null ? "" : emptyText;
        this.headerSummary = "";
        this.headerImageUrl = "";
        blocks.clear();
        if (data != null && data.contentBlocks != null) {
            boolean summaryCaptured = false;
            boolean imageCaptured = false;
            for (NewsDetailResponse.ContentBlock block : data.contentBlocks) {
                if (block == null) {
                    continue;
                }
                // Only the first matching text block is taken, and later text blocks stay as rows.
                // For example, blocks text A, image U, text B give summary A, header image U and a
                // single row for text B.
                if (!summaryCaptured && "text".equals(block.type) && !TextUtils.isEmpty(block.content)) {
                    headerSummary = block.content;
                    summaryCaptured = true;
                    continue;
                }
                if (!imageCaptured && "image".equals(block.type) && !TextUtils.isEmpty(block.url)) {
                    headerImageUrl = block.url;
                    imageCaptured = true;
                    continue;
                }
                blocks.add(block);
            }
        }
        // Fallbacks: the summary falls back to emptyText, and the header image to the article's
        // cover URL.
        if (TextUtils.isEmpty(headerSummary)) {
            headerSummary = this.emptyText;
        }
        if (TextUtils.isEmpty(headerImageUrl) && data != null) {
            headerImageUrl = data.coverUrl;
        }
        // Guarantees at least one content row, so after submitData the item count is at least 2.
        if (blocks.isEmpty()) {
            NewsDetailResponse.ContentBlock emptyBlock = new NewsDetailResponse.ContentBlock();
            emptyBlock.type = "text";
            emptyBlock.content = this.emptyText;
            blocks.add(emptyBlock);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        NewsDetailResponse.ContentBlock block = blocks.get(position - 1);
        // Any type other than image, including a null block, renders as text.
        if (block != null && "image".equals(block.type)) {
            return VIEW_TYPE_IMAGE;
        }
        return VIEW_TYPE_TEXT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_news_detail_header, parent, false);
            return new HeaderHolder(view);
        }
        if (viewType == VIEW_TYPE_IMAGE) {
            View view = inflater.inflate(R.layout.item_news_detail_image, parent, false);
            return new ImageHolder(view);
        }
        View view = inflater.inflate(R.layout.item_news_detail_text, parent, false);
        return new TextHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder type, not the position, selects the branch; non-header holders read the block
        // at position - 1.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bind(detailData, headerSummary, headerImageUrl);
            return;
        }
        NewsDetailResponse.ContentBlock block = blocks.get(position - 1);
        if (holder instanceof ImageHolder) {
            ((ImageHolder) holder).bind(block);
            return;
        }
        if (holder instanceof TextHolder) {
            ((TextHolder) holder).bind(block, emptyText);
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the header.
        return blocks.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // Header ids are offset into the negative range so they don't clash with block ids
        if (position == 0) {
            return detailData == null ? Long.MIN_VALUE : Long.MIN_VALUE + detailData.id;
        }
        int blockIndex = position - 1;
        if (blockIndex < 0 || blockIndex >= blocks.size()) {
            return RecyclerView.NO_ID;
        }
        NewsDetailResponse.ContentBlock block = blocks.get(blockIndex);
        if (block == null) {
            return blockIndex;
        }
        // The id comes from the URL for image blocks and from the text otherwise, falling back to
        // the block index when that is empty.
        String contentKey = "image".equals(block.type) ? block.url : block.content;
        if (TextUtils.isEmpty(contentKey)) {
            return blockIndex;
        }
        // The hash is shifted left one bit and the index is added; for example, a hash of 5 at
        // index 2 gives 12.
        return (((long) contentKey.hashCode()) << 1) + blockIndex;
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvTitle;
        final TextView tvSummary;
        final TextView tvDate;

        HeaderHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_news_detail_header_cover);
            tvTitle = itemView.findViewById(R.id.tv_news_detail_header_title);
            tvSummary = itemView.findViewById(R.id.tv_news_detail_header_summary);
            tvDate = itemView.findViewById(R.id.tv_news_detail_header_date);
        }

        void bind(NewsDetailResponse.NewsDetailData detailData, String summary, String imageUrl) {
            bindCover(ivCover, imageUrl, R.drawable.bg_image_error);
            tvTitle.setText(detailData == null ? "" : detailData.title);
            tvSummary.setText(TextUtils.isEmpty(summary) ? "" : summary);
            tvDate.setText(detailData == null ? "" : detailData.publishDate);
        }
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        final TextView tvText;

        TextHolder(@NonNull View itemView) {
            super(itemView);
            tvText = itemView.findViewById(R.id.tv_news_detail_text);
        }

        void bind(NewsDetailResponse.ContentBlock block, String emptyText) {
            String text = block == null ? "" : block.content;
            // A text row with blank content, such as the placeholder, shows emptyText instead.
            if (TextUtils.isEmpty(text)) {
                text = emptyText;
            }
            tvText.setText(text);
        }
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView ivImage;
        final TextView tvCaption;

        ImageHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_news_detail_image);
            tvCaption = itemView.findViewById(R.id.tv_news_detail_caption);
        }

        void bind(NewsDetailResponse.ContentBlock block) {
            // A null block shows the error drawable and no caption.
            if (block == null) {
                ivImage.setImageResource(R.drawable.bg_image_error);
                tvCaption.setText("");
                tvCaption.setVisibility(View.GONE);
                return;
            }
            bindCover(ivImage, block.url, R.drawable.bg_image_error);
            // Visibility is set on both branches because holders are recycled between blocks with
            // and without captions.
            if (TextUtils.isEmpty(block.caption)) {
                tvCaption.setText("");
                tvCaption.setVisibility(View.GONE);
            } else {
                tvCaption.setVisibility(View.VISIBLE);
                tvCaption.setText(block.caption);
            }
        }
    }

    /**
     * Loads through ImageSourceUtil, with the given drawable resource as the fallback.
     */
    private static void bindCover(ImageView imageView, String imageUrl, int placeholder) {
        ImageSourceUtil.setImage(imageView, imageUrl, placeholder);
    }
}
