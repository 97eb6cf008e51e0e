/*
 * Feeds a RecyclerView of recommended-route cards from HomeResponse.RouteCardItem entries.
 * submitList copies a new list into the adapter and rebinds every row. onBindViewHolder shows the
 * title, falling back to the name, along with the description and the cover, and forwards clicks
 * to the listener. getItemId keys rows by effective route id, then by the hash of the shown title.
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

public class HomeRecommendAdapter extends RecyclerView.Adapter<HomeRecommendAdapter.RecommendHolder> {

    /**
     * Changed only by submitList; binding and getItemId both index this list by position.
     */
    private final List<HomeResponse.RouteCardItem> data = new ArrayList<>();

    public HomeRecommendAdapter() {
        // Enabled before any observer exists, since RecyclerView refuses the change after that.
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
     * A null argument leaves the list empty; every row is then rebound.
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
    public RecommendHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_recommend, parent, false);
        return new RecommendHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecommendHolder holder, int position) {
        HomeResponse.RouteCardItem item = data.get(position);
        // The title comes first, the reverse of the hot-route cards; an item with title "" and
        // name "Bay" shows "Bay".
        String displayName = TextUtils.isEmpty(item.title) ? item.name : item.title;
        holder.tvTitle.setText(displayName);
        holder.tvDesc.setText(item.description);
        ImageSourceUtil.setImage(holder.ivCover, item.coverUrl, R.drawable.home_rec_1);
        int routeId = item.effectiveRouteId();
        if (routeId > 0) {
            // For example, an effective route id of 3 gives "home_route_3"; otherwise it is
            // cleared so a recycled view does not keep the previous value.
            holder.itemView.setContentDescription("home_route_" + routeId);
        } else {
            holder.itemView.setContentDescription(null);
        }
        // Captures the item bound now; a listener set after binding is still used, because the
        // field is read on click.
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
        // The title-then-name order matches what the card shows; when both are empty the position
        // becomes the id.
        String title = !TextUtils.isEmpty(item.title) ? item.title : item.name;
        if (TextUtils.isEmpty(title)) {
            return position;
        }
        return title.hashCode();
    }

    static class RecommendHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvTitle;
        final TextView tvDesc;

        RecommendHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_recommend_cover);
            tvTitle = itemView.findViewById(R.id.tv_recommend_title);
            tvDesc = itemView.findViewById(R.id.tv_recommend_desc);
        }
    }
}
