/*
 * Shows a grid of stickers, loaded either from the image files of a folder named in the arguments
 * or from an array of sticker ids, and reports a picked sticker to the hosting activity. onAttach
 * stores the host as the StickerClickListener before onCreateView builds the item list, the
 * adapter and the grid. Both the adapter's clicks and selectItem go through that stored listener.
 * The column count comes from the screen width divided by a dimension resource. A "click_item"
 * argument makes the fragment report that item as picked as soon as its view is built.
 */
package com.fennolor.art.studio.filter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.art.studio.adapter.StickerFrameAdapter;
import com.fennolor.art.studio.databinding.FragmentStickerFramePagerBinding;
import com.fennolor.art.studio.sticker.StickerClickListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cas2.snowfall.photo.frames2018.R;

public class StickerGalleryFragment extends Fragment {

    /**
     * Bundle key for the int array of sticker ids that loadIds reads when no folder path is given.
     */
    private static final String ARG_STICKER = "sticker_list";

    /**
     * Bundle key for the folder path; when it is present and non-empty, it takes precedence over
     * ARG_STICKER.
     */
    private static final String ARG_PATH = "path";
    /**
     * Bundle key for the category name, which is stored on each folder item and matched against
     * pack names by findPath.
     */
    private static final String ARG_TITLE = "title";
    /**
     * Read from the "id" argument on every onCreateView call, and -1 when that argument is absent.
     */
    private int selectedId = -1;
    private FragmentStickerFramePagerBinding binding;
    private StickerFrameAdapter adapter;
    private List<StickerItem> items;
    /**
     * Set in onAttach, which runs before onCreateView, so it is already in place when "click_item"
     * is handled below.
     */
    private StickerClickListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This runs before the binding check, so it is reread even when the existing view and list
        // are reused.
        if (getArguments() != null)
            selectedId = getArguments().getInt("id", -1);

        // Items and adapter are only built the first time, so later calls keep the list already
        // loaded instead of rereading getArguments().
        if (binding == null) {

            binding = FragmentStickerFramePagerBinding.inflate(inflater, container, false);

            items = new ArrayList<>();

            if (getArguments() != null) {

                String path = getArguments().getString(ARG_PATH, null);
                // An empty path is handled like a missing one, and the items then come from the id
                // array.
                if (path != null && !path.equals("")) {

                    String title = getArguments().getString(ARG_TITLE);
                    // loadFolder assigns a new list to items, so the list created just above is
                    // replaced on this branch.
                    loadFolder(path, title);

                    // a value starting with '#' is used as the background color
                    String colorPath = findPath(title);
                    // findPath returns null when no pack name equals the title. Color.parseColor
                    // throws IllegalArgumentException for a '#' value it cannot parse.
                    if (colorPath != null && !colorPath.equals(""))
                        if (colorPath.startsWith("#"))
                            binding.getRoot().setBackgroundColor(Color.parseColor(colorPath));

                } else {

                    loadIds(getArguments().getIntArray(ARG_STICKER));

                }

                // For example, with five items a "click_item" of 2 reports items.get(2) at
                // position 2, while -1 or 7 is ignored by selectItem's bounds check.
                int clickItem = getArguments().getInt("click_item", -1);
                selectItem(clickItem);

            } else {

                addIds(new int[]{

                });

            }

            // The adapter gets the current items list; refresh later pushes the field's current
            // list to the adapter again.
            adapter = new StickerFrameAdapter(items, getActivity());
            adapter.setOnItemClickListener(listener);

            binding.recyclerView.setHasFixedSize(true);
            // The column count truncates, for example a width of 1080 px over a 140 px item size
            // gives 7 columns.
            binding.recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount(getActivity())));
            binding.recyclerView.setAdapter(adapter);

        }

        return binding.getRoot();
    }

    /**
     * Scans the sticker packs in order and returns the path of the first pack whose name equals
     * category. Returns null when packData or its list is null, or when nothing matches.
     */
    public String findPath(String category) {
        if (AppData.packData != null && AppData.packData.getStickerPacks() != null) {
            for (StickerItem item : AppData.packData.getStickerPacks()) {
                if (item.getName().equals(category))
                    return item.getPath();
            }
        }
        return null;
    }

    /**
     * Rebuilds items from the folder's image files. A path that is missing, is not a directory, or
     * cannot be listed (listFiles returns null) leaves the list empty.
     */
    public void loadFolder(String path, String title) {
        items = new ArrayList<>();

        File dir = new File(path);
        if (dir.isDirectory()) {

            File files[] = dir.listFiles();
            if (files != null && files.length > 0) {

                // Sorting by pathname keeps positions in the same order between calls, so a
                // "click_item" index maps to the same file each time.
                Arrays.sort(files);

                for (int i = 0; i < files.length; i++) {

                    if (AppUtils.isImageFile(files[i].getName()))
                        items.add(new StickerItem(files[i].getAbsolutePath(), title, ""));

                }
            }
        }
    }

    /**
     * Replaces items with one entry per id, in array order, and keeps duplicate ids as separate
     * entries; a null array gives an empty list.
     */
    public void loadIds(int[] ids) {
        items = new ArrayList<>();

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                items.add(new StickerItem((ids[i])));
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement StickerClickListener leaves listener null, and item
            // selection is then silently dropped.
            listener = (StickerClickListener) context;
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Divides the screen width in pixels by the grid item size from the dimension resource.
     */
    private int columnCount(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;
        return (int) (screenWidth / getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size));
    }

    /**
     * Unlike loadIds, this appends to the existing items list instead of replacing it.
     */
    private void addIds(int[] ids) {
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                items.add(new StickerItem((ids[i])));
            }
        }
    }

    /**
     * Needs onCreateView to have run first, since adapter is null until then. It pushes the items
     * field, which loadFolder or loadIds may have replaced, to the adapter.
     */
    public void refresh() {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Positions outside 0..size-1, or a null list, are ignored; a null listener also drops the
     * pick.
     */
    public void selectItem(int position) {
        if (items == null || position >= items.size() || position < 0)
            return;
        StickerItem item = items.get(position);
        if (listener != null)
            listener.addSticker(item, position);
    }
}
