/*
 * Loads one ImageItem's bitmap on a worker thread and shows it in an ImageView only if that view
 * still points to this task. The link goes through an AsyncDrawable placed in the view, which
 * holds a weak reference back to its task. cancelPotentialWork follows that link to cancel an
 * earlier load for a different id before a new one starts. onPostExecute follows the same link to
 * drop results for views that have since been given another task. Work runs through
 * SerialAsyncTask, so loads started with execute run one after another.
 */
package com.fennolor.art.studio.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Toast;

import cas2.snowfall.photo.frames2018.R;

import com.fennolor.art.studio.model.ImageItem;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends SerialAsyncTask<Long, Void, Bitmap> {

    /**
     * A weak reference keeps a pending load from holding a discarded view in memory.
     */
    private final WeakReference<ImageView> imageViewRef;
    /**
     * This stays 0 until doInBackground runs, and cancelPotentialWork treats 0 as an unknown id
     * and cancels.
     */
    private long imageId = 0;
    private boolean scaled;
    private ImageItem item;
    private Context context;
    private int reqSize;

    public BitmapWorkerTask(Context context, ImageView imageView, ImageItem item, boolean scaled, int reqSize) {
        this.imageViewRef = new WeakReference<>(imageView);
        this.item = item;
        this.scaled = scaled;
        this.context = context;
        this.reqSize = reqSize;
    }

    @Override
    protected Bitmap doInBackground(Long... params) {
        Bitmap bitmap = null;
        // The id is recorded so cancelPotentialWork can compare it with a newly requested id.
        this.imageId = params[0];
        try {
            // The scaled load is used only when a source is present; otherwise the full bitmap is
            // loaded.
            if (scaled && item.getSource() != null)
                bitmap = item.loadScaledBitmap(reqSize);
            else
                bitmap = item.loadBitmap();
        } catch (OutOfMemoryError | Exception e) {

        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(bitmap == null) {
            Toast.makeText(context, context.getString(R.string.exception_load_bitmap), Toast.LENGTH_SHORT).show();
        }
        if (isCancelled())
            bitmap = null;
        if (imageViewRef != null && bitmap != null) {
            if (!bitmap.isRecycled()) {
                ImageView cImageView = imageViewRef.get();
                BitmapWorkerTask task = getBitmapWorkerTask(cImageView);
                // The identity check means a view reused for a newer load ignores this older
                // result.
                if (this == task && cImageView != null)
                    cImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Returns null when the view is null, its drawable is not an AsyncDrawable, or the task has
     * been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Returns true when the caller should start a load. Example: the view's task has id 5 and 7 is
     * requested, so task 5 is cancelled and true is returned; if 5 is requested again, false is
     * returned because that load is already running.
     */
    public static boolean cancelPotentialWork(long imageId, ImageView imageView) {
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final long cImageId = bitmapWorkerTask.imageId;
            if (cImageId == 0 || cImageId != imageId)
                bitmapWorkerTask.cancel(true);
            else
                return false;
        }
        return true;
    }

    /**
     * Placeholder drawable that ties a view to its loading task without keeping the task alive.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getTask() {
            return taskReference.get();
        }
    }
}
