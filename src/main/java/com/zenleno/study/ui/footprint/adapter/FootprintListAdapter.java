/*
 * Shows local check-in records in a RecyclerView, one card per item, with date, route name, note,
 * spot and photo thumbnails. Callers replace the whole list through submitList and register a
 * listener that receives the record when a card or one of its images is tapped. Stable ids come
 * from the record id, then the date label's hash, then the position, so RecyclerView can keep
 * views matched to items across full refreshes.
 */
package com.zenleno.study.ui.footprint.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenleno.study.R;
import com.zenleno.study.data.local.CheckInRecordEntity;
import com.zenleno.study.ui.footprint.FootprintUiHelper;
import com.zenleno.study.ui.footprint.model.FootprintDisplayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 足迹列表适配器。
 */
public class FootprintListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list: submitList copies the entries in and does not keep the caller's list
     * object.
     */
    private final List<FootprintDisplayItem> items = new ArrayList<>();
    /**
     * Read when a tap happens, not when the row is bound, so a listener set or replaced later
     * still gets clicks; it may be null.
     */
    private OnRecordClickListener onRecordClickListener;

    public FootprintListAdapter() {
        // Tells RecyclerView to match rows by getItemId, so notifyDataSetChanged can reuse views
        // for unchanged records instead of treating every row as new.
        setHasStableIds(true);
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        this.onRecordClickListener = listener;
    }

    /**
     * Replaces every item at once; a null argument just empties the list.
     */
    public void submitList(List<FootprintDisplayItem> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // A full refresh with no diffing, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // There is only one view type, so every position gets a RecordHolder.
        return new RecordHolder(inflater.inflate(R.layout.item_footprint_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FootprintDisplayItem item = items.get(position);
        // The cast holds because onCreateViewHolder only ever creates RecordHolder.
        RecordHolder recordHolder = (RecordHolder) holder;
        CheckInRecordEntity record = item.record;
        // With no record there is nothing to show, so the holder's views are left as they were.
        if (record == null) {
            return;
        }
        // A null or empty value falls back to a string resource: no_data for date, title and spot,
        // and a separate empty-note string for the description.
        recordHolder.tvDate.setText(TextUtils.isEmpty(item.dateLabel)
                ? recordHolder.itemView.getContext().getString(R.string.no_data) : item.dateLabel);
        recordHolder.tvTitle.setText(TextUtils.isEmpty(record.routeName)
                ? recordHolder.itemView.getContext().getString(R.string.no_data) : record.routeName);
        recordHolder.tvDesc.setText(TextUtils.isEmpty(record.note)
                ? recordHolder.itemView.getContext().getString(R.string.footprint_note_empty) : record.note);
        String spotText = TextUtils.isEmpty(record.spotName)
                ? recordHolder.itemView.getContext().getString(R.string.no_data) : record.spotName;
        // The spot name, or its fallback, is passed into a format string rather than shown on its
        // own.
        recordHolder.tvSpot.setText(recordHolder.itemView.getContext()
                .getString(R.string.footprint_spot_format, spotText));

        // Photos are stored on the record as a JSON string; FootprintUiHelper turns it into paths
        // and fills the image group.
        List<String> photoPaths = FootprintUiHelper.parsePhotoPaths(record.photoPathsJson);
        // Tapping an image reports the same record as tapping the card; the tapped path is not
        // passed on.
        FootprintUiHelper.bindImageGroup(recordHolder.layoutImageGroup, photoPaths, path -> {
            if (onRecordClickListener != null) {
                onRecordClickListener.onRecordClick(record);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (onRecordClickListener != null) {
                onRecordClickListener.onRecordClick(record);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // A position outside the list gets NO_ID.
        if (position < 0 || position >= items.size()) {
            return RecyclerView.NO_ID;
        }
        FootprintDisplayItem item = items.get(position);
        if (item == null) {
            return position;
        }
        // Id choice: record id 42 gives 42; with id 0 and label "a" the result is "a".hashCode(),
        // which is 97; with neither, the position itself.
        if (item.record != null && item.record.id != 0) {
            return item.record.id;
        }
        if (!TextUtils.isEmpty(item.dateLabel)) {
            return item.dateLabel.hashCode();
        }
        return position;
    }

    /**
     * Gets the whole record that belongs to the tapped card.
     */
    public interface OnRecordClickListener {
        void onRecordClick(CheckInRecordEntity record);
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not search the view
     * tree again.
     */
    static class RecordHolder extends RecyclerView.ViewHolder {
        TextView tvDate;
        View layoutImageGroup;
        TextView tvTitle;
        TextView tvDesc;
        TextView tvSpot;

        RecordHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_footprint_date);
            layoutImageGroup = itemView.findViewById(R.id.layout_footprint_image_group);
            tvTitle = itemView.findViewById(R.id.tv_footprint_title);
            tvDesc = itemView.findViewById(R.id.tv_footprint_desc);
            tvSpot = itemView.findViewById(R.id.tv_footprint_spot);
        }
    }
}
