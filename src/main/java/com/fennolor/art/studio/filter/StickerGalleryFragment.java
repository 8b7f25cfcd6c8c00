package com.fennolor.art.studio.filter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.a.i;
import android.support.v7.widget.GridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.art.studio.adapter.StickerFrameAdapter;
import com.fennolor.art.studio.databinding.FragmentStickerFramePagerBinding;
import com.fennolor.art.studio.model.FrameClickListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cas2.snowfall.photo.frames2018.R;

/**
 * Grid of stickers taken either from image files in a folder or from an int id array. The binding
 * is built once and reused on later view creations.
 */
public class StickerGalleryFragment extends i {

    private static final String ARG_STICKER = "sticker_list";

    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private int selectedId = -1;
    private FragmentStickerFramePagerBinding binding;
    private StickerFrameAdapter adapter;
    private List<StickerItem> items;
    private FrameClickListener listener;


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This is read on every call, even when the existing binding is reused below.
        if (h() != null)
            selectedId = h().getInt("id", -1);

        // Items and adapter are only built the first time, so later calls keep the list already
        // loaded instead of rereading h().
        if (binding == null) {

            binding = android.a.e.a(inflater, R.layout.fragment_sticker_frame_pager, container, false);

            items = new ArrayList<>();

            if (h() != null) {

                String path = h().getString(ARG_PATH, null);
                // A missing or empty path falls back to the id array under "sticker_list". A null
                // array gives an empty grid.
                if (path != null && !path.equals("")) {

                    String title = h().getString(ARG_TITLE);
                    loadFolder(path, title);

                    // a value starting with '#' is used as the background color
                    String colorPath = findPath(title);
                    // Color.parseColor throws IllegalArgumentException for a malformed color
                    // string, so the stored path must be a valid color.
                    if (colorPath != null && !colorPath.equals(""))
                        if (colorPath.startsWith("#"))
                            binding.d().setBackgroundColor(Color.parseColor(colorPath));

                } else {

                    loadIds(h().getIntArray(ARG_STICKER));

                }

                // The default of -1 is out of range, so selectItem reports nothing unless a
                // position was passed.
                int clickItem = h().getInt("click_item", -1);
                selectItem(clickItem);

            } else {

                addIds(new int[]{

                });

            }

            adapter = new StickerFrameAdapter(items, j());
            adapter.setOnItemClickListener(listener);

            binding.recyclerView.setHasFixedSize(true);
            binding.recyclerView.setLayoutManager(new GridLayoutManager(j(), columnCount(j())));
            binding.recyclerView.setAdapter(adapter);

        }

        return binding.d();
    }

    /**
     * Returns the path of the first sticker whose name equals category. Returns null when the
     * data, the list or a match is missing.
     */
    public String findPath(String category) {
        if (AppData.data != null && AppData.data.getStickers() != null) {
            for (StickerItem item : AppData.data.getStickers()) {
                if (item.getName().equals(category))
                    return item.getPath();
            }
        }
        return null;
    }

    /**
     * Replaces items rather than appending. A non-directory, unreadable or empty folder leaves an
     * empty list.
     */
    public void loadFolder(String path, String title) {
        items = new ArrayList<>();

        File dir = new File(path);
        if (dir.isDirectory()) {

            File files[] = dir.listFiles();
            if (files != null && files.length > 0) {

                // Files compare by pathname, so the grid follows file-name order within the
                // folder.
                Arrays.sort(files);

                for (int i = 0; i < files.length; i++) {

                    if (AppUtils.isImageFile(files[i].getName()))
                        items.add(new StickerItem(files[i].getAbsolutePath(), title, ""));

                }
            }
        }
    }

    public void loadIds(int[] ids) {
        items = new ArrayList<>();

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                items.add(new StickerItem((ids[i])));
            }
        }
    }


    @Override
    public void a(Context context) {
        super.a(context);
        try {
            // A context that does not implement FrameClickListener leaves listener null, and item
            // selection is then silently dropped.
            listener = (FrameClickListener) context;
        } catch (ClassCastException ignored) {
        }
    }

    private int columnCount(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels;
        // Both values are pixels, e.g. 1080 / 240 gives 4 columns. GridLayoutManager rejects a
        // count below 1, so the item size must not exceed the screen width.
        int columnCount = (int) (dpWidth / k().getDimension(R.dimen.sticker_gllery_grid_item_image_size));
        return (columnCount);
    }

    /**
     * Appends to items, unlike loadIds, which replaces them.
     */
    private void addIds(int[] ids) {
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                items.add(new StickerItem((ids[i])));
            }
        }
    }

    /**
     * Only valid after the view is created, because the adapter is assigned there.
     */
    public void refresh() {
        adapter.setItems(items);
        adapter.c();
    }

    public void selectItem(int position) {
        if (items == null || position >= items.size() || position < 0)
            return;
        StickerItem item = items.get(position);
        if (listener != null)
            listener.onStickerClick(item, position);
    }
}
