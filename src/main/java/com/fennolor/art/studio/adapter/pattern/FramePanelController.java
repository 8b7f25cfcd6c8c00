/*
 * Drives a two-level frame picker in one RecyclerView. The category adapter lists sources from
 * FrameLoader, and adapters holds the item lists, so category index i is shown through adapters[i
 * - 1] and index 0 means no frame. init must run after construction and before any select call,
 * since it builds both levels. Choosing a category swaps the RecyclerView's adapter and toggles
 * the two panels. Choosing a frame decodes it and passes it to FramePanelListener. A separate
 * ImageSource callback decodes a requested image into a single bitmap field that is recycled on
 * the next load.
 */
package com.fennolor.art.studio.adapter.pattern;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.fennolor.art.studio.config.FrameDefaults;
import com.fennolor.art.studio.helper.media.ImageSource;
import com.fennolor.art.studio.helper.ImageDecoder;
import com.fennolor.art.studio.model.PatternItem;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class FramePanelController {
    LinearLayout itemPanel, categoryPanel;
    public FramePatternAdapter patternAdapter;
    public static ArrayList<String> names = new ArrayList<>();
    FramePanelListener listener;
    RecyclerView recyclerView;
    Activity activity;
    public interface FramePanelListener {
        void onReset();
        void onFrameChosen(int position, Bitmap bitmap);

        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Only stores references; nothing is listed until init runs.
     */
    public FramePanelController(FragmentActivity activity, FramePanelListener listener,
                                LinearLayout categoryPanel, LinearLayout itemPanel,
                                RecyclerView patternList,
                                int borderColor,
                                int selectedBorderColor) {

        this.listener = listener;
        this.itemPanel = itemPanel;
        this.categoryPanel = categoryPanel;
        recyclerView = patternList;
        names = new ArrayList<>();
        this.activity = activity;

    }

    public void init(FragmentActivity activity,
                     int borderColor, int selectedBorderColor) {

        patternAdapter = new FramePatternAdapter(activity,
                FrameLoader.loadPatternList(activity),
                new PatternSelectionListener(),
                borderColor,
                selectedBorderColor,
                false,
                false);

        // No category is highlighted at first.
        patternAdapter.clearSelection();
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        buildAdapters(activity,
                borderColor,
                selectedBorderColor);
    }

    ImageSource imageSource;

    ImageSource.ImageSourceListener imageLoadCallback = new ImageSourceCallback();

    ArrayList<BasePatternAdapter> adapters = new ArrayList<>();

    /**
     * Shows the named category and selects its first item. An unknown name falls back to index 1,
     * the first entry after "none".
     */
    public void selectPattern(String patternName) {
        int i = patternAdapter.indexOfPattern(patternName);
        if (i < 0) {
            i = 1;
        }
        showPosition(i);
        if (i - 1 < adapters.size()) {
            ((FramePatternAdapter) adapters.get(i - 1)).onItemClicked(0);
        }
    }

    /**
     * A negative category falls back to 1. selectedItem is both clicked and scrolled to, so it
     * must be a valid index in that category's list.
     */
    public void selectPosition(int pos, int selectedItem) {
        if (pos < 0) {
            pos = 1;
        }
        showPosition(pos);
        // Position 0 is "none", which has no list.
        if (pos > 0 && pos - 1 < adapters.size()) {
            ((FramePatternAdapter) adapters.get(pos - 1)).onItemClicked(selectedItem);
            // showPosition has already put the item adapter into the RecyclerView, so this scroll
            // moves through the frame items, not the categories.
            recyclerView.getLayoutManager().scrollToPosition(selectedItem);
        }
    }

    /**
     * Like selectPattern, but clicks and scrolls to selectedItem instead of item 0.
     */
    public void selectPatternPosition(String patternname, int selectedItem) {
        int i = patternAdapter.indexOfPattern(patternname);
        if (i < 0) {
            i = 1;
        }
        showPosition(i);
        if (i - 1 < adapters.size()) {
            ((FramePatternAdapter) adapters.get(i - 1)).onItemClicked(selectedItem);
            recyclerView.getLayoutManager().scrollToPosition(selectedItem);
        }
    }

    /**
     * With no listener, nothing happens. Index 0 resets and reports "no frame" with position -1
     * and a null bitmap, then stops. Any other index shows list index - 1 with its selection
     * cleared, shows the item panel and hides the category panel.
     */
    public void showPosition(int index) {
        if (listener != null) {
            listener.onReset();
            if (index == 0) {
                listener.onFrameChosen(-1, null);
            }

            if (index == 0 || adapters == null || adapters.isEmpty()) {
                return;
            }

            // Adapters are compared by identity. A newly set adapter rebinds every row at the next
            // layout, so clearing its selection after setAdapter is enough, while the current
            // adapter needs the notify call below to redraw the old highlight.
            if (adapters.get(index - 1) != recyclerView.getAdapter()) {
                recyclerView.setAdapter(adapters.get(index - 1));
                adapters.get(index - 1).clearSelection();
            } else {
                // if reselected, deselect the previous item
                adapters.get(index - 1).clearSelection();
                adapters.get(index - 1).notifyDataSetChanged();
            }
            if (itemPanel != null) {
                itemPanel.setVisibility(View.VISIBLE);
            }
            if (categoryPanel != null) {
                categoryPanel.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Rebuilds the item lists in category order. Each category entry that isFile and holds image
     * files gets one list, and one more list is added for the built-in default frames.
     */
    private void buildAdapters(final Activity activity, final int borderColor, final int
            selectedBorderColor) {

        adapters.clear();
        int size = patternAdapter.patterns.size();
        for (int i = 0; i < size; i++) {
            if (patternAdapter.patterns.get(i).isFile) {
                ArrayList<PatternItem> fileList = FrameLoader.listFrameFiles(
                        patternAdapter.patterns.get(i).filePath, patternAdapter.patterns.get(i).getTitle());
                // A category folder with no image files is deleted from storage instead of getting
                // a list.
                if (fileList != null && !fileList.isEmpty()) {
                    adapters.add(new FramePatternAdapter(
                            activity,
                            fileList,
                            new FramePatternAdapter.OnPatternClickListener() {
                                @Override
                                public void onPositionSelected(int position) {

                                }

                                @Override
                                public void onFrameSelected(PatternItem item, int position) {
                                    if (listener != null) {
                                        Bitmap bitmap;
                                        if (item.isFile) {
                                            // Decoded at full size, without sampling, on the
                                            // thread that handles the click, and handed straight
                                            // to the listener.
                                            bitmap = BitmapFactory.decodeFile(item.filePath);
                                        } else {
                                            bitmap = BitmapFactory.decodeResource(activity.getResources(), item.resourceId);
                                        }
                                        listener.onFrameChosen(position, bitmap);
                                    }

                                }
                            },
                            borderColor,
                            selectedBorderColor,
                            true,
                            true));
                } else {
                    AppUtils.deleteFileAndPath(new File(
                                    patternAdapter.patterns.get(i).getPath()),
                            patternAdapter.patterns.get(i).filePath);
                }
            }
        }

        // All built-in frames share one list, which is added after the folder lists.
        if (FrameDefaults.defaultFrames != null) {
            ArrayList<PatternItem> items = new ArrayList<>();
            for (StickerItem s : FrameDefaults.defaultFrames) {
                items.add(new PatternItem(s.resourceId, "_default_frame", false));
            }
            adapters.add(new FramePatternAdapter(
                    activity,
                    items,
                    new FramePatternAdapter.OnPatternClickListener() {
                        @Override
                        public void onPositionSelected(int position) {

                        }

                        @Override
                        public void onFrameSelected(PatternItem item, int position) {
                            if (listener != null) {
                                Bitmap bitmap;
                                if (item.isFile) {
                                    bitmap = BitmapFactory.decodeFile(item.filePath);
                                } else {
                                    bitmap = BitmapFactory.decodeResource(activity.getResources(), item.resourceId);
                                }
                                listener.onFrameChosen(position, bitmap);
                            }

                        }
                    },
                    borderColor,
                    selectedBorderColor,
                    true,
                    true));
        }
        // The category list must be exactly one longer than adapters. If the counts differ, for
        // example 5 categories against 3 lists after an empty folder was deleted, the category
        // list is reloaded from disk.
        if ((patternAdapter.patterns.size() != adapters.size() + 1)) {
            patternAdapter.setPatterns(FrameLoader.loadPatternList(activity));
        }

    }

    public Bitmap bitmap;

    /**
     * The previous bitmap is recycled before decoding, so anyone still holding it must not draw it
     * after this call. The decoder receives half of maxSize, for example 400 for 800.
     */
    private Bitmap loadBitmap(String path, int maxSize) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        Bitmap decoded = ImageDecoder.decodeFile(new File(path), (maxSize / 2));
        if (decoded == null) {
            return null;

        }
        bitmap = decoded;
        return bitmap;
    }

    /**
     * Category clicks: the category adapter is built with isItemList false, so only
     * onPositionSelected is called.
     */
    class PatternSelectionListener implements FramePatternAdapter.OnPatternClickListener {

        @Override
        public void onFrameSelected(PatternItem item, int position) {

        }

        @Override
        public void onPositionSelected(int position) {
            showPosition(position);
        }
    }

    /**
     * Handles an image request from ImageSource by decoding its path into the shared bitmap field
     * and reporting the result to the panel listener.
     */
    class ImageSourceCallback implements ImageSource.ImageSourceListener {

        @Override
        public void onImageRequested() {
            Bitmap bitmap = null;
            // 800 is used when no activity is available to estimate a size from.
            int maxSize = 800;
            if (activity != null) {
                maxSize = AppUtils.estimateMaxBitmapSize(activity, 1, 800f);
            }

            // Reads the path from imageSource, which must be set before this callback fires.
            bitmap = loadBitmap(imageSource.imagePath, maxSize);

            if (bitmap == null) {
                return;
            }

            listener.onBitmapLoaded(bitmap);

        }
    }

}
