/*
 * Loads image files from the save folder into items, and shows them three to a row with thumbnails
 * loaded through BitmapWorkerTask. The same items list is handed by reference to the viewer that
 * FragmentNavigator opens, and the viewer edits it. When the viewer closes, showItems refreshes
 * the grid and the empty label. dismiss closes the viewer first, so each call steps back one
 * level. The ad and showAd are set only through newInstance.
 */
package com.fennolor.art.studio.filter;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.bitmap.BitmapWorkerTask;
import com.fennolor.art.studio.helper.FragmentNavigator;
import com.fennolor.art.studio.helper.ads.InterstitialAdHelper;
import com.fennolor.art.studio.model.ImageItem;
import com.fennolor.art.studio.util.AppUtils;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import cas2.snowfall.photo.frames2018.R;

/**
 * The saved images, newest first, in a grid over the screen. A tap opens the full-screen viewer
 * in the same container, after the interstitial when showAd is set.
 */
public class DismissablePanel extends Fragment {
    private InterstitialAd interstitialAd;
    private boolean showAd;
    private final ArrayList<ImageItem> items = new ArrayList<>();
    private View emptyText;
    private RecyclerView.Adapter adapter;

    public static DismissablePanel newInstance(InterstitialAd interstitialAd, boolean showAd) {
        DismissablePanel panel = new DismissablePanel();
        panel.interstitialAd = interstitialAd;
        panel.showAd = showAd;
        return panel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_panel, container, false);
        view.findViewById(R.id.imb_gallery_panel_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        emptyText = view.findViewById(R.id.txt_gallery_panel_empty);
        adapter = new ImageGridAdapter();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rcv_gallery_panel);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(adapter);
        // Loading comes first, so showItems sees the filled list when setting the empty label.
        loadItems();
        showItems();
        return view;
    }

    /**
     * The viewer pages over this same list and removes what it deletes, so the grid is redrawn
     * from it once the viewer closes.
     */
    private void showItems() {
        // Both the label and the grid are driven by items, so they stay in step after the viewer
        // deletes entries.
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * The images in the folder SaveImageTask writes to.
     */
    private void loadItems() {
        items.clear();
        File[] files = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.directory)).listFiles();
        // listFiles returns null when the folder is missing or cannot be read, which leaves an
        // empty list.
        if (files == null) {
            return;
        }
        // Sorted by path and reversed after filtering, so the grid runs in descending name order.
        Arrays.sort(files);
        for (File file : files) {
            // Folders and names that AppUtils.isImageFile rejects are skipped.
            if (file.isFile() && AppUtils.isImageFile(file.getName())) {
                items.add(new ImageItem(getActivity(), ImageItem.readOrientation(file.getAbsolutePath()), file.getAbsolutePath()));
            }
        }
        Collections.reverse(items);
    }

    private void openViewer(final int position) {
        InterstitialAdHelper.AdCallback open = new InterstitialAdHelper.AdCallback() {
            @Override
            public void onAdClosed() {
                // The ad may close after the fragment has been detached. Without this check,
                // getActivity() and getId() would have no activity or container to use.
                if (isAdded()) {
                    // getId() is the fragment's container, so the viewer is shown in that
                    // container on top of the grid.
                    FragmentNavigator.showImageViewer(getActivity(), getId(), items, position).setListener(new ImageViewerFragment.ViewerCloseListener() {
                        @Override
                        public void onDismissed() {
                            if (isAdded()) {
                                showItems();
                            }
                        }
                    });
                }
            }
        };
        if (showAd) {
            InterstitialAdHelper.showAd(open, interstitialAd, getActivity(), "GALLERY");
        } else {
            // Without an ad, the same callback runs straight away, so both paths open the viewer
            // the same way.
            open.onAdClosed();
        }
    }

    public boolean isShowing() {
        return isAdded() && isVisible();
    }

    /**
     * Closes the viewer opened from the panel first, then the panel.
     */
    public void dismiss() {
        ImageViewerFragment viewer = FragmentNavigator.findImageViewer(getActivity());
        if (viewer != null && viewer.isVisible()) {
            viewer.dismiss();
            // Returns after closing the viewer, so the panel stays open until the next dismiss.
            return;
        }
        // commitAllowingStateLoss lets the removal go through even after the activity's state has
        // been saved.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_image, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.imv_item_gallery);
            // A new task is started only when cancelPotentialWork returns true for key position +
            // 1. The same key is passed to execute.
            if (BitmapWorkerTask.cancelPotentialWork(position + 1, imageView)) {
                BitmapWorkerTask task = new BitmapWorkerTask(getActivity(), imageView, items.get(position), true, 200);
                // The placeholder drawable holds the task, which links the ImageView to the load
                // running for it.
                imageView.setImageDrawable(new BitmapWorkerTask.AsyncDrawable(getResources(), null, task));
                task.execute((long) position + 1);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than taken from bind, so it stays
                    // correct after the list changes.
                    openViewer(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
