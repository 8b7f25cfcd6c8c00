/*
 * Each call runs on its own thread. fetch streams the archive into the pack folder,
 * AppUtils.extractArchive unpacks it, and the outcome is posted to the main looper so listeners
 * can touch views. Any exception, a null list or an empty list counts as failure. In that case the
 * folder is deleted before the listener hears of it. The canceled flag is handed to extraction.
 */
package com.fennolor.art.studio.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.art.studio.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a pack's archive into its folder (/f/id for frames, /s/id for stickers), unpacks it
 * there and reports on the main thread. A failed download leaves no folder behind.
 */
public class Downloader {

    public interface DownloadListener {
        void onDownloaded(List<String> result);

        void onFailed();
    }

    /**
     * Bound to the main looper, so both listener callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean canceled = new AtomicBoolean(false);

    public Downloader(Context context) {
    }

    /**
     * password opens the archive when it is encrypted.
     */
    public void download(final Context context, final String url, final String fileName, final String id,
                         final String password, final DownloadListener listener, final boolean isFrame) {
        // The folder is resolved on the calling thread before the worker starts.
        final File folder = AppUtils.getOrCreateAppDir(context, isFrame ? "/f/" : "/s/", id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> files = null;
                try {
                    // The stream is closed by the end of this block, so the archive is fully
                    // written before extraction reads it.
                    try (OutputStream out = new FileOutputStream(new File(folder, fileName))) {
                        fetch(url, out, 0);
                    }
                    files = AppUtils.extractArchive(password, folder.getAbsolutePath() + "/", fileName, canceled);
                } catch (Exception ignored) {
                }
                // A final copy, so the posted runnable can read it.
                final List<String> result = files;
                if (result == null || result.isEmpty()) {
                    // Runs on the worker thread before the post, so the folder is already gone
                    // when onFailed is called.
                    AppUtils.deleteFileWithDat(folder);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null || result.isEmpty()) {
                            listener.onFailed();
                        } else {
                            listener.onDownloaded(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Copies the body of a GET to out; any answer but 200 throws. A timeout of 0 waits forever.
     */
    public static void fetch(String url, OutputStream out, int timeoutMillis) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        try {
            // getResponseCode makes the request itself, so a connect failure throws here as well.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                AppUtils.copy(in, out);
            }
        } finally {
            // Runs on both the success path and the exception path.
            connection.disconnect();
        }
    }
}
