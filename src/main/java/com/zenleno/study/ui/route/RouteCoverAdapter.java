/*
 * Feeds a RecyclerView with cover images named by strings, one item per entry; submitList replaces
 * the whole backing list and redraws every item, and each bind hands the name to ImageSourceUtil
 * with a fixed fallback drawable.
 */
package com.zenleno.study.ui.route;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenleno.study.R;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.ArrayList;
import java.util.List;

public class RouteCoverAdapter extends RecyclerView.Adapter<RouteCoverAdapter.CoverHolder> {

    /**
     * Owned copy of the submitted names, so later changes to the caller's list do not reach it.
     */
    private final List<String> images = new ArrayList<>();

    /**
     * Stable ids require getItemId below to give each position a consistent id.
     */
    public RouteCoverAdapter() {
        setHasStableIds(true);
    }

    /**
     * A null argument empties the adapter instead of failing.
     */
    public void submitList(List<String> imageNames) {
        images.clear();
        if (imageNames != null) {
            images.addAll(imageNames);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= images.size()) {
            return RecyclerView.NO_ID;
        }
        String imageName = images.get(position);
        // An empty or null name falls back to its position as the id; any other name uses its
        // string hash, so the same name keeps its id when it moves.
        return TextUtils.isEmpty(imageName) ? position : imageName.hashCode();
    }

    @NonNull
    @Override
    public CoverHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_cover, parent, false);
        return new CoverHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CoverHolder holder, int position) {
        String imageName = images.get(position);
        ImageSourceUtil.setImage(holder.ivCover, imageName, R.drawable.home_hot_1);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class CoverHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;

        CoverHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_route_cover);
        }
    }
}
