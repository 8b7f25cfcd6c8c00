/*
 * Shows one shop tab: a list of sticker or frame packs from AppData.packData, filtered by the
 * "type" argument. Type 0 shows all packs, 1 shows those with status 2, 2 shows visible ones, and
 * 3 shows those whose online type equals "online_type". Item clicks go to the host's
 * FrameClickListener. On the type 1 tab, the button deletes the pack's files, sets its status to 1
 * and removes the row. StickerShopFragment calls getType, reloadItems, refreshItem and
 * refreshAdapter as tabs are selected, and updateEmptyState swaps in an animated empty view
 * whenever the adapter has no rows.
 */
package com.fennolor.art.studio.filter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.art.studio.adapter.StickerListAdapter;
import com.fennolor.art.studio.databinding.FragmentStickerFramePagerBinding;
import com.fennolor.art.studio.model.FrameClickListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.widget.GridSpacingDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cas2.snowfall.photo.frames2018.R;

public class StickerListFragment extends Fragment {
    /**
     * For type 0 this is the same list object that packData returns, not a copy.
     */
    List<StickerItem> items;
    private FragmentStickerFramePagerBinding binding;
    private FrameClickListener listener;
    /**
     * 0 all, 1 status 2 only, 2 visible only, 3 matching "online_type"; it is read back by
     * getType.
     */
    private int type;
    private boolean isFrame;
    private StickerListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and adapter are built once and reused when the pager asks for the view again.
        if (binding == null) {

            binding = FragmentStickerFramePagerBinding.inflate(inflater, container, false);

            // Without arguments nothing is bound and adapter stays null; refreshItem and
            // refreshAdapter check for that.
            if (getArguments() != null) {

                type = getArguments().getInt("type", 0);
                isFrame = getArguments().getBoolean("is_frame", false);

                // AppData.packData must be non-null at this point.
                List<StickerItem> alls;
                if (isFrame)
                    alls = AppData.packData.getFramePacks();
                else
                    alls = AppData.packData.getStickerPacks();

                items = new ArrayList<>();
                if (type == 0) {
                    // Sharing the pack list means that a status changed on an item elsewhere shows
                    // here on the next rebind.
                    items = alls;
                } else if (type == 1) {
                    for (StickerItem item : alls) {
                        if (item.getStatus() == 2)
                            items.add(item);
                    }
                    if (items.size() <= 0) {
                    }
                } else if (type == 2) {
                    items = filterVisible(alls);
                } else if (type == 3) {
                    String online = getArguments().getString("online_type", "");
                    items = filterByOnlineType(alls, online);
                }


                // A type outside 0..3 leaves items as the empty list, so the empty view is shown.
                adapter = new StickerListAdapter(items, getActivity(), R.layout.item_sticker_shop);

                // Only the type 1 tab turns its buttons into delete actions.
                if (type == 1) {
                    adapter.setDownloadMode(true);
                    adapter.setOnDownloadClickListener(new StickerListAdapter.OnDownloadClickListener() {
                        @Override
                        public void onDownloadClick(StickerItem item, int position) {

                            // The pack folder is "/f/" for frames or "/s/" for stickers, followed
                            // by the item's path, under the app directory.
                            File packDir = AppUtils.getAppDir(getActivity(), (isFrame ? "/f/" : "/s/") + item.getPath(), "", false);
                            AppUtils.deleteFileWithDat(packDir);

                            // The status is changed on the shared StickerItem, so other tabs label
                            // it GET, or show the watch-video text when it is locked, once they
                            // rebind.
                            item.setStatus(1);
                            adapter.notifyItemRemoved(position);

                            updateEmptyState();

                            // The item's path is passed so the host can refresh other tabs that show
                            // this item.
                            if (listener != null)
                                listener.onPathChanged(item.getPath());
                        }
                    });
                }

                adapter.setShowLabels(false);
                adapter.setOnItemClickListener(new StickerListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(StickerItem stickerItem, int position) {
                        if (listener != null)
                            listener.onItemSelected(stickerItem, position);
                    }
                });

                adapter.setLabelBinder(new StickerListAdapter.LabelBinder() {
                    @Override
                    public void bindLabel(StickerItem item, StickerListAdapter.ItemViewHolder holder) {

                        // Status 2 shows USE. Status 1 shows the watch-video text when locked and
                        // GET otherwise. Any other status shows USE.
                        if (item.getStatus() == 2) {
                            holder.getButton().setText("USE");
                        } else if (item.getStatus() == 1) {
                            if (item.isLocked()) {
                                holder.getButton().setText(getString(R.string.download_watch_video));
                            } else {
                                holder.getButton().setText("GET");
                            }
                        } else {
                            holder.getButton().setText("USE");
                        }

                    }
                });

                // A span count of 1 matches the single-column LinearLayoutManager; the edges get
                // no spacing.
                int spanCount = 1;
                int spacing = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
                boolean includeEdge = false;

                binding.recyclerView.setHasFixedSize(true);
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

                GridSpacingDecoration itemDecoration = new GridSpacingDecoration(spacing, spanCount);
                itemDecoration.setIncludeEdge(includeEdge);
                binding.recyclerView.addItemDecoration(itemDecoration);

                binding.recyclerView.setAdapter(adapter);

                // Sets the initial empty view state once the adapter has been attached.
                updateEmptyState();
            }

        }
        return binding.getRoot();
    }

    /**
     * Requires binding and adapter to exist. With zero rows it shows the empty view and loops the
     * em.json animation at 1.8 scale; otherwise it hides the view and stops the animation.
     */
    private void updateEmptyState() {
        if (adapter.getItemCount() <= 0) {
            binding.emptyView.setVisibility(View.VISIBLE);

            binding.animationView.setAnimation("em.json");
            binding.animationView.loop(true);
            binding.animationView.setScale(1.8f);

            binding.animationView.playAnimation();

        } else {
            binding.emptyView.setVisibility(View.GONE);
            binding.animationView.cancelAnimation();
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Rebuilds the adapter's rows from every pack with status 2 in the current sticker or frame
     * list, whatever the tab's type. The shop calls this only for the type 1 tab, each time that
     * tab is selected.
     */
    public void reloadItems() {

        List<StickerItem> alls;

        if (isFrame)
            alls = AppData.packData.getFramePacks();
        else
            alls = AppData.packData.getStickerPacks();

        List<StickerItem> newItems = new ArrayList<>();
        for (StickerItem item : alls)
            if (item.getStatus() == 2)
                newItems.add(item);

        adapter.setItems(newItems);
        adapter.notifyDataSetChanged();

        updateEmptyState();
    }

    /**
     * position indexes this tab's adapter; the call does nothing before the adapter exists.
     */
    public void refreshItem(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps items whose online type exactly equals onlineType (case-sensitive), in their original
     * order.
     */
    private List<StickerItem> filterByOnlineType(List<StickerItem> all, String onlineType) {
        List<StickerItem> filters = new ArrayList<>();
        for (StickerItem item : all) {
            if (item.getOnlineType().equals(onlineType))
                filters.add(item);
        }
        return filters;
    }

    /**
     * Keeps only items for which isVisible() is true, in their original order.
     */
    private List<StickerItem> filterVisible(List<StickerItem> all) {
        List<StickerItem> filters = new ArrayList<>();
        for (StickerItem item : all) {
            if (item.isVisible())
                filters.add(item);
        }
        return filters;
    }

    /**
     * Returns an empty list before onCreateView or when there were no arguments; the shop passes
     * this list to the thumbnail preview.
     */
    public List<StickerItem> getItems() {
        if (items == null)
            return new ArrayList<>();
        return items;
    }

    /**
     * A host that does not implement FrameClickListener leaves listener null, so item clicks and
     * onPathChanged notices are skipped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (FrameClickListener) context;
        } catch (ClassCastException ignored) {
        }
    }
}
