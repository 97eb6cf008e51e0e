/*
 * Feeds a RecyclerView of carousel cards from HomeResponse.CarouselItem entries. Callers replace
 * the whole list through submitList, which copies the entries into the adapter's own list and
 * rebinds everything. onBindViewHolder fills the cover, title and description and routes clicks to
 * the registered listener. Stable ids come from getItemId, which prefers the item's id, then its
 * route id, then its image URL.
 */
package com.zenleno.study.ui.home.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenleno.study.R;
import com.zenleno.study.ui.home.model.HomeResponse;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeCarouselAdapter extends RecyclerView.Adapter<HomeCarouselAdapter.CarouselHolder> {

    /**
     * Only submitList changes this list, so the positions used in binding and in getItemId both
     * index it.
     */
    private final List<HomeResponse.CarouselItem> data = new ArrayList<>();

    public HomeCarouselAdapter() {
        // RecyclerView rejects a stable-id change once the adapter has observers, so it is
        // switched on before the adapter can be attached.
        setHasStableIds(true);
    }
    /**
     * May stay null; the click lambda reads the field at click time, so setting it later also
     * covers rows already bound.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(HomeResponse.CarouselItem item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list leaves the carousel empty; notifyDataSetChanged makes every visible card rebind.
     */
    public void submitList(List<HomeResponse.CarouselItem> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CarouselHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_carousel, parent, false);
        return new CarouselHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CarouselHolder holder, int position) {
        HomeResponse.CarouselItem item = data.get(position);
        holder.tvTitle.setText(item.title);
        // Holders are recycled, so visibility is reset in both directions on every bind, not only
        // hidden.
        holder.tvTitle.setVisibility(TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);
        holder.tvDesc.setText(item.description);
        holder.tvDesc.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        ImageSourceUtil.setImage(holder.ivCover, item.imageUrl, R.drawable.home_carousel_royal_garden);
        // For example, routeId 12 gives "home_route_12"; otherwise the description is cleared so a
        // reused view does not keep the previous item's text.
        if (item.routeId > 0) {
            holder.itemView.setContentDescription("home_route_" + item.routeId);
        } else {
            holder.itemView.setContentDescription(null);
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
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
        HomeResponse.CarouselItem item = data.get(position);
        if (item == null) {
            return position;
        }
        if (item.id > 0) {
            return item.id;
        }
        if (item.routeId > 0) {
            // The 37L makes the product long, so a large routeId cannot overflow int; routeId 5 at
            // position 2 gives 5 * 37 + 2 = 187.
            return item.routeId * 37L + position;
        }
        if (!TextUtils.isEmpty(item.imageUrl)) {
            return item.imageUrl.hashCode();
        }
        return position;
    }

    static class CarouselHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvTitle;
        final TextView tvDesc;

        CarouselHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_carousel_cover);
            tvTitle = itemView.findViewById(R.id.tv_carousel_title);
            tvDesc = itemView.findViewById(R.id.tv_carousel_desc);
        }
    }
}
