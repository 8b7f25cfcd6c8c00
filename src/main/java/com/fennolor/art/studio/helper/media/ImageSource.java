/*
 * Resolves the Uri from an image-pick result to a readable path on a worker thread, then hands the
 * path back on the main thread. Callers set the listener, pass the result intent to
 * loadFromIntent, and read imagePath in onReady. The field is written only on the main thread,
 * just before the callback, so until then it still holds the previous path.
 */
package com.fennolor.art.studio.helper.media;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.fennolor.art.studio.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image into a file path the editor can decode, then tells the listener on the
 * main thread.
 */
public class ImageSource {
    public String imagePath;
    private final Activity activity;
    private ImageSourceListener listener;

    public interface ImageSourceListener {
        /**
         * The picked image is in imagePath.
         */
        default void onReady() {
        }

        default void onImageRequested() {
        }
    }

    public ImageSource(Activity activity) {
        this.activity = activity;
    }

    public void setListener(ImageSourceListener listener) {
        this.listener = listener;
    }

    /**
     * A file:// Uri is used as it is, a content:// one by its media path when that is readable,
     * otherwise its bytes are copied to a cache file. Nothing is reported when that fails.
     */
    public void loadFromIntent(Intent data) {
        // A null intent, or one with no data Uri, stops here without starting the thread or
        // calling the listener.
        final Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = resolve(uri);
                if (path == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imagePath = path;
                        // The listener is read when the posted task runs, so a listener set or
                        // replaced after the pick still receives the result.
                        if (listener != null) {
                            listener.onReady();
                        }
                    }
                });
            }
        }).start();
    }

    private String resolve(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // The media column can be null or name a file this app can't read. Both cases
                    // fall through to copying the bytes.
                    if (cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        // Every pick that needs a copy writes this same cache file, so a path returned for an
        // earlier copy then holds the newer image.
        File copy = new File(activity.getCacheDir(), "picked_image");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            AppUtils.copy(in, out);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
