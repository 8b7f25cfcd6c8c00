/*
 * Binds sticker items to image thumbnails: type 0 items are decoded from app resources on a
 * background task, and type 2 items are loaded from a file path through Picasso. While a resource
 * decode runs, the view shows an AsyncDrawable that wraps the shared placeholder bitmap and holds
 * a weak link to its task. A rebind of a recycled view reads that link to keep or cancel the
 * running decode, and a finished task sets its bitmap only if it is still the task attached to the
 * view. Clicks go to the StickerClickListener with the item and its position.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cas2.snowfall.photo.frames2018.R;

import com.squareup.picasso.Picasso;
import com.fennolor.art.studio.sticker.StickerClickListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.bitmap.SerialAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class StickerFrameAdapter extends RecyclerView.Adapter {

    private List<StickerItem> items;
    /**
     * Shared by every decode this adapter starts. The constructor sets inSampleSize to 2, so each
     * resource is read at half its width and half its height, about a quarter of the pixels.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private Context context;
    private StickerClickListener onItemClickListener;
    /**
     * Decoded once in the constructor and wrapped by every AsyncDrawable, so each pending decode
     * shows the same placeholder.
     */
    private final Bitmap emptyBitmap;

    public StickerFrameAdapter(List<StickerItem> items, Context context) {
        this.items = items;
        this.context = context;
        emptyBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.empty_photo);
        decodeOptions.inSampleSize = 2;
    }

    /**
     * The RecyclerView is not notified here; the rows refresh only after a notify call on this
     * adapter.
     */
    public void setItems(List<StickerItem> items) {
        this.items = items;
    }

    public StickerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_sticker_frame, parent, false);
        return new StickerViewHolder(v);
    }

    /**
     * Types other than 0 and 2 leave the image view as it was.
     */
    public void bindViewHolder(StickerViewHolder holder, final int position) {
        final StickerItem item = items.get(position);
        if (item.getType() == 0) {
            // A recycled view may still have a Picasso file load pending from a type 2 bind, which
            // would otherwise overwrite the resource bitmap when it finished.
            Picasso.with(context).cancelRequest(holder.imageView);
            // The adapter position is the task key. Because cancelPotentialWork treats key 0 as
            // not started, a rebind of position 0 cancels and restarts its decode even while that
            // decode is running.
            loadBitmap(position, holder.imageView, item.resourceId);
        } else if (item.getType() == 2) {
            File f = new File(item.getFilePath());
            // When the file is missing, nothing is loaded and the view keeps whatever it showed
            // before.
            if (f.exists()) {
                Picasso
                        .with(context)
                        .load(Uri.fromFile(f))
                        .placeholder(R.drawable.place_holder_item_even)
                        .tag(context).error(R.drawable.place_holder_item_even)
                        .into(holder.imageView);
            }
        }

        // The position and item are captured at bind time. A listener set after a row is bound
        // reaches that row only at its next bind.
        if (onItemClickListener != null) {
            holder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onItemClickListener.addSticker(item, position);
                }
            });
        }
    }

    public void setOnItemClickListener(
            StickerClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public StickerViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView
                    .findViewById(R.id.imv_item_sticker_frame);
        }
    }

    /**
     * Starts a decode only when no task for the same key is already attached to this view. The
     * AsyncDrawable is set before execute, so a later bind or onPostExecute can find the task
     * through the view's drawable.
     */
    public void loadBitmap(long imageKey, ImageView imageView, int resourceId) {
        if (cancelPotentialWork(imageKey, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
                    context.getResources(), resourceId);
            final StickerFrameAdapter.AsyncDrawable asyncDrawable = new AsyncDrawable(
                    context.getResources(), emptyBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(imageKey);
        }

    }

    /**
     * Returns true when a new decode must start: either no task is attached to the view, or the
     * attached task was cancelled. Example: a view whose running task has key 5, rebound at
     * position 5, returns false and keeps that decode; rebound at position 7, it cancels the task
     * and returns true.
     */
    public static boolean cancelPotentialWork(long imageKey, ImageView imageView) {
        boolean r = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            // imageKey stays 0 until doInBackground runs, so a task that has not started yet is
            // always cancelled and replaced.
            final long taskImageKey = bitmapWorkerTask.imageKey;
            if (taskImageKey == 0 || taskImageKey != imageKey) {
                bitmapWorkerTask.cancel(true);
            } else {
                r = false;
            }
        }

        return r;
    }

    /**
     * Returns null when the view is null, when its drawable is not an AsyncDrawable (after
     * setImageBitmap or a Picasso load), or when the task has been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final StickerFrameAdapter.AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        this.bindViewHolder(((StickerViewHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner, non-static class, so the decode can read the adapter's shared decodeOptions.
     */
    class BitmapWorkerTask extends SerialAsyncTask<Long, Void, Bitmap> {
        /**
         * Held weakly, so a pending decode does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private long imageKey = 0;
        private int resourceId;
        private Resources resources;

        public BitmapWorkerTask(ImageView imageView, Resources resources,
                                Integer resId) {
            this.imageViewReference = new WeakReference<>(imageView);
            this.resourceId = resId;
            this.resources = resources;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            // The key is recorded only once the background work starts. Until then,
            // cancelPotentialWork still sees 0.
            imageKey = params[0];
            return BitmapFactory.decodeResource(resources, resourceId,
                    decodeOptions);
        }

        // Once complete, see if ImageView is still around and set bitmap
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task drops its result, so a stale bitmap never reaches the view.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final StickerFrameAdapter.BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The view may have been rebound to a newer task since this one started. The
                // identity check lets only the task still attached to the view set its bitmap.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Works as both the placeholder image and the link from a view to its decode. Because the task
     * is held weakly, the link ends once the task is no longer referenced elsewhere.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(
                    bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
