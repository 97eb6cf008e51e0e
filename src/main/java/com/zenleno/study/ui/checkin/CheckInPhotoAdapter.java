/*
 * Backs a RecyclerView grid of check-in photos, optionally headed by an add tile. Callers push the
 * full path list through submitPhotos, which replaces the adapter's own copy and redraws every
 * item. Every position lookup then runs through hasAddSlot, which puts the add tile at position 0
 * while the photo count is under CheckInActivity.MAX_PHOTO_COUNT and shifts each photo one
 * position down. Taps go to a single PhotoActionListener. It receives add requests, and delete
 * requests that carry the photo's data index rather than its adapter position.
 */
package com.zenleno.study.ui.checkin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.zenleno.study.R;
import com.zenleno.study.util.ImageSourceUtil;

import java.util.ArrayList;
import java.util.List;

public class CheckInPhotoAdapter extends RecyclerView.Adapter<CheckInPhotoAdapter.PhotoHolder> {

    private static final int TYPE_PHOTO = 1;
    private static final int TYPE_ADD = 2;
    /**
     * Fixed stable ID for the add tile. It lies above the int range, so it can never collide with
     * a path hash code or a position returned by getItemId.
     */
    private static final long ID_ADD_SLOT = Long.MAX_VALUE - 7;

    /**
     * Adapter-owned list that submitPhotos clears and refills, so later changes to the caller's
     * list object are not seen here.
     */
    private final List<String> photoPaths = new ArrayList<>();
    private PhotoActionListener listener;

    public CheckInPhotoAdapter() {
        // Stable IDs let RecyclerView match a photo's view across notifyDataSetChanged calls,
        // using the IDs that getItemId supplies.
        setHasStableIds(true);
    }

    public interface PhotoActionListener {
        void onAddClick();

        void onDeleteClick(int position);
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {

        View layoutAdd;
        ImageView ivPhoto;
        ImageView ivDelete;

        PhotoHolder(@NonNull View itemView) {
            super(itemView);
            layoutAdd = itemView.findViewById(R.id.layout_checkin_add);
            ivPhoto = itemView.findViewById(R.id.iv_checkin_photo);
            ivDelete = itemView.findViewById(R.id.iv_checkin_delete);
        }
    }

    public void setPhotoActionListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument clears all photos, which leaves only the add tile.
     */
    public void submitPhotos(List<String> photos) {
        photoPaths.clear();
        if (photos != null) {
            photoPaths.addAll(photos);
        }
        notifyDataSetChanged();
    }

    public int getPhotoCount() {
        return photoPaths.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (hasAddSlot() && position == 0) {
            return TYPE_ADD;
        }
        return TYPE_PHOTO;
    }

    @Override
    public long getItemId(int position) {
        if (position < 0) {
            return RecyclerView.NO_ID;
        }
        if (getItemViewType(position) == TYPE_ADD) {
            return ID_ADD_SLOT;
        }
        int index = adapterPositionToDataIndex(position);
        if (index < 0 || index >= photoPaths.size()) {
            return RecyclerView.NO_ID;
        }
        String path = photoPaths.get(index);
        // A null path has no hash code, so it falls back to its adapter position, which changes
        // when items before it are added or removed.
        if (path == null) {
            return position;
        }
        // 使用稳定 ID（与数组索引无关）
        return path.hashCode();
    }

    @NonNull
    @Override
    public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_checkin_photo, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
        // Both view types share one layout, so the add tile hides the photo and delete views that
        // a recycled photo holder may still show.
        if (getItemViewType(position) == TYPE_ADD) {
            holder.ivPhoto.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
            holder.layoutAdd.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAddClick();
                }
            });
            return;
        }

        int dataIndex = adapterPositionToDataIndex(position);
        // Guards positions outside the photo list; the holder is then left as it was.
        if (dataIndex < 0 || dataIndex >= photoPaths.size()) {
            return;
        }

        String photoPath = photoPaths.get(dataIndex);
        holder.layoutAdd.setVisibility(View.GONE);
        holder.ivPhoto.setVisibility(View.VISIBLE);
        holder.ivDelete.setVisibility(View.VISIBLE);

        // Memory and disk caching are both off, so each bind decodes the image again from its
        // source. The image is center-cropped, then its corners are rounded with a 16-pixel
        // radius.
        Glide.with(holder.itemView)
                .load(ImageSourceUtil.toGlideModel(photoPath))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new CenterCrop(), new RoundedCorners(16))
                .placeholder(R.drawable.bg_image_placeholder)
                .error(R.drawable.bg_image_error)
                .into(holder.ivPhoto);

        // Removes a click listener left on a recycled holder by the add-tile branch, so tapping a
        // photo does not trigger onAddClick.
        holder.itemView.setOnClickListener(null);
        holder.ivDelete.setOnClickListener(v -> {
            if (listener != null) {
                // Passes the data index, which the listener removes from its photo list.
                listener.onDeleteClick(dataIndex);
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = photoPaths.size();
        return hasAddSlot() ? count + 1 : count;
    }

    private boolean hasAddSlot() {
        // At the photo cap the add tile is dropped and the item count equals the photo count.
        return photoPaths.size() < CheckInActivity.MAX_PHOTO_COUNT;
    }

    private int adapterPositionToDataIndex(int position) {
        if (position < 0) {
            return -1;
        }
        // Example: with two photos below the cap, position 0 is the add tile and positions 1 and 2
        // map to data indexes 0 and 1. At the cap the mapping is one to one.
        return hasAddSlot() ? position - 1 : position;
    }
}
