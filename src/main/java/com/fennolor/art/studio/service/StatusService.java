/*
 * Runs as a started service. Each start spawns a thread that fetches the catalog JSON, builds the
 * sticker and frame lists, sets the update flag and the catalog in AppData, then broadcasts the
 * outcome and stops for that start id. AppData is written only after both lists have parsed and
 * the version code has been read, so a failed load leaves the earlier values in place.
 */
package com.fennolor.art.studio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fennolor.art.studio.download.Downloader;
import com.fennolor.art.studio.model.PackCatalog;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import cas2.snowfall.photo.frames2018.R;

/**
 * Loads the pack catalog from the pack server off the main thread, fills AppData, and broadcasts
 * PROCESS_RESPONSE with status 1, or 2 when the server, its answer or its data fails.
 */
public class StatusService extends Service {
    public static final String ACTION_RESPONSE = "com.fennolor.art.studio.PROCESS_RESPONSE";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = loadCatalog() ? 1 : 2;
                sendBroadcast(new Intent(ACTION_RESPONSE).putExtra("status", status));
                // stopSelf with this start id stops the service only if no later start has arrived
                // meanwhile. START_NOT_STICKY keeps the system from restarting the service after
                // it is killed.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private boolean loadCatalog() {
        try {
            JSONObject catalog = new JSONObject(fetch(getString(R.string.pack_server_url)));
            List<StickerItem> stickers = readPacks(catalog.getJSONArray("stickers"), "/s/");
            List<StickerItem> frames = readPacks(catalog.getJSONArray("frames"), "/f/");
            int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // The result is 2 when the installed version code is below min_version, 1 when it is
            // below latest_version, and 0 otherwise. For example, version 5 with min_version 6
            // gives 2, and with min_version 3 and latest_version 7 gives 1. Missing keys count as
            // 0, which gives 0.
            AppData.pendingAction = version < catalog.optInt("min_version", 0) ? 2
                    : version < catalog.optInt("latest_version", 0) ? 1 : 0;
            AppData.packData = new PackCatalog(stickers, frames);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A pack whose folder is already on the device counts as downloaded.
     */
    private List<StickerItem> readPacks(JSONArray array, String parent) throws Exception {
        List<StickerItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            StickerItem item = new StickerItem(array.getJSONObject(i));
            // A single pack without an id fails the whole load, so no partial catalog is stored.
            if (item.getId().equals("")) {
                throw new Exception("pack without id");
            }
            if (AppUtils.getAppDir(this, parent, item.getId(), false).isDirectory()) {
                item.setStatus(2);
            }
            items.add(item);
        }
        return items;
    }

    private static String fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The response bytes are collected in memory and then decoded as UTF-8.
        Downloader.fetch(url, out, 5000);
        return out.toString("UTF-8");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
