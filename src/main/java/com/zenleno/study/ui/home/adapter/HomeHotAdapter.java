/*
 * Feeds a RecyclerView of hot-route cards from HomeResponse.RouteCardItem entries. submitList
 * copies a new list into the adapter and rebinds every row. onBindViewHolder shows the name,
 * falling back to the title, along with the description and the cover, and forwards clicks to the
 * listener. getItemId keys rows by effective route id, then by the hash of the shown name.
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

public class HomeHotAdapter extends RecyclerView.Adapter<HomeHotAdapter.HotHolder> {

    /**
     * Only submitList changes this list, and both binding and id lookup index it by position.
     */
    private final List<HomeResponse.RouteCardItem> data = new ArrayList<>();

    public HomeHotAdapter() {
        // Stable ids must be enabled before an observer registers, hence the call in the
        // constructor.
        setHasStableIds(true);
    }
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(HomeResponse.RouteCardItem item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null clears all cards; the full notifyDataSetChanged rebinds every row.
     */
    public void submitList(List<HomeResponse.RouteCardItem> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HotHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_hot, parent, false);
        return new HotHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HotHolder holder, int position) {
        HomeResponse.RouteCardItem item = data.get(position);
        // The name is preferred and the title is the fallback; an item with name "" and title
        // "Lake" shows "Lake".
        String displayName = TextUtils.isEmpty(item.name) ? item.title : item.name;
        holder.tvTitle.setText(displayName);
        holder.tvDesc.setText(item.description);
        // Reset in both directions because a recycled holder may still carry the previous item's
        // visibility.
        holder.tvDesc.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        ImageSourceUtil.setImage(holder.ivCover, item.coverUrl, R.drawable.home_hot_1);
        int routeId = item.effectiveRouteId();
        if (routeId > 0) {
            // For example, an effective route id of 8 gives "home_route_8"; a non-positive id
            // clears the text left by an earlier bind.
            holder.itemView.setContentDescription("home_route_" + routeId);
        } else {
            holder.itemView.setContentDescription(null);
        }
        // The lambda captures the item bound at this moment, and it reads the listener field at
        // click time.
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
        HomeResponse.RouteCardItem item = data.get(position);
        if (item == null) {
            return position;
        }
        int routeId = item.effectiveRouteId();
        if (routeId > 0) {
            return routeId;
        }
        // The same name-then-title choice as in binding, so the id follows the text the card
        // shows; with no text the position is the id.
        String name = !TextUtils.isEmpty(item.name) ? item.name : item.title;
        if (TextUtils.isEmpty(name)) {
            return position;
        }
        return name.hashCode();
    }

    static class HotHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvTitle;
        final TextView tvDesc;

        HotHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_hot_cover);
            tvTitle = itemView.findViewById(R.id.tv_hot_title);
            tvDesc = itemView.findViewById(R.id.tv_hot_desc);
        }
    }
}
