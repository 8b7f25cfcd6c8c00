/*
 * Lays out a list of StickerItem as cells shifted by one when the header is visible, with a
 * trailing more cell when enabled. getItemCount, getItemViewType and onBindViewHolder all rely on
 * offset(), so toggling headerVisible or showMoreButton changes the mapping from cell to item
 * index. loadImage picks a drawable, a local file or a thumbnail URL loaded with Picasso. Clicks
 * on a cell or its optional button are turned back into list indices before they reach the
 * listeners, and in download mode the button first removes the item from the list.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.art.studio.model.StickerItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import cas2.snowfall.photo.frames2018.R;

/**
 * Pack and frame lists: an optional header cell, one cell per item in itemLayout, and an optional
 * trailing "more" button. Listeners get the item's index in the list, not the cell position.
 */
public class StickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_MORE = 2;

    public interface OnItemClickListener {
        void onItemClick(StickerItem item, int position);
    }

    public interface OnMoreClickListener {
        void onMoreClick(StickerItem item);
    }

    public interface OnDownloadClickListener {
        void onDownloadClick(StickerItem item, int position);
    }

    public interface LabelBinder {
        void bindLabel(StickerItem item, ItemViewHolder holder);
    }

    /**
     * The list passed in is stored as is; setItems replaces it, and download mode removes entries
     * from this same list object.
     */
    private List<StickerItem> items;
    private final Context context;
    private final int itemLayoutRes;
    private boolean headerVisible;
    private boolean showMoreButton;
    private boolean downloadMode;
    /**
     * Labels show by default; false hides each name with GONE so it takes no space.
     */
    private boolean showLabels = true;
    private OnItemClickListener onItemClickListener;
    private OnMoreClickListener onMoreClickListener;
    private OnDownloadClickListener onDownloadClickListener;
    private LabelBinder labelBinder;

    public StickerListAdapter(List<StickerItem> items, Context context, int itemLayoutRes) {
        this.items = items;
        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
    }

    public void setItems(List<StickerItem> items) {
        this.items = items;
    }

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
    }

    public void setShowMoreButton(boolean showMoreButton) {
        this.showMoreButton = showMoreButton;
    }

    /**
     * In download mode the item button removes the item from this list and reports it.
     */
    public void setDownloadMode(boolean downloadMode) {
        this.downloadMode = downloadMode;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        onMoreClickListener = listener;
    }

    public void setOnDownloadClickListener(OnDownloadClickListener listener) {
        onDownloadClickListener = listener;
    }

    public void setLabelBinder(LabelBinder labelBinder) {
        this.labelBinder = labelBinder;
    }

    /**
     * Number of cells before the first item: 1 with a header, else 0.
     */
    private int offset() {
        return headerVisible ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // With 5 items, a header and the more button there are 7 cells: the header at 0, items at
        // 1 to 5, more at 6.
        return items.size() + offset() + (showMoreButton ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (headerVisible && position == 0) {
            return TYPE_HEADER;
        }
        // Anything past the last item is the more cell; e.g. with a header and 3 items, position 4
        // gives 4 - 1 = 3, which is not below 3, so TYPE_MORE.
        return position - offset() < items.size() ? TYPE_ITEM : TYPE_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ITEM) {
            return new ItemViewHolder(inflater.inflate(itemLayoutRes, parent, false));
        }
        // Header and more cells need no fields of their own, so they share an empty anonymous
        // holder.
        View view = inflater.inflate(viewType == TYPE_HEADER ? R.layout.item_list_header : R.layout.item_list_more, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_MORE) {
            viewHolder.itemView.findViewById(R.id.btn_item_list_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoreClickListener != null) {
                        // The more button reports the last item of the list, or null when the list
                        // is empty.
                        onMoreClickListener.onMoreClick(items.isEmpty() ? null : items.get(items.size() - 1));
                    }
                }
            });
        }
        // Header cells get no binding at all; more cells stop here once their click listener is
        // set.
        if (type != TYPE_ITEM) {
            return;
        }
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // Cell position minus the header offset gives the list index, e.g. cell 3 with a header
        // shows items.get(2).
        final StickerItem item = items.get(position - offset());
        holder.name.setText(item.getName());
        holder.name.setVisibility(showLabels ? View.VISIBLE : View.GONE);
        loadImage(item, holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the cell may have moved since binding; a negative
                // result means the holder has no position, and the click is dropped.
                int index = holder.getAdapterPosition() - offset();
                if (onItemClickListener != null && index >= 0) {
                    onItemClickListener.onItemClick(item, index);
                }
            }
        });
        // Only item layouts that contain btn_item_sticker_list get a button listener and a label
        // binder call; in other layouts findViewById left the field null.
        if (holder.button != null) {
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = holder.getAdapterPosition() - offset();
                    if (index < 0) {
                        return;
                    }
                    if (downloadMode) {
                        // The item leaves the list before the listener hears of it, so the
                        // listener sees the list without it while index still names its old place.
                        items.remove(index);
                        if (onDownloadClickListener != null) {
                            onDownloadClickListener.onDownloadClick(item, index);
                        }
                    } else if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(item, index);
                    }
                }
            });
            // The binder runs after the button listener is set, so it can restyle the button
            // through getButton.
            if (labelBinder != null) {
                labelBinder.bindLabel(item, holder);
            }
        }
    }

    /**
     * A drawable, an image file, or a pack's thumbnail from the pack server.
     */
    private void loadImage(StickerItem item, ImageView image) {
        // Type 0 items use their resourceId drawable; other items try a file path first, then a
        // thumbnail URL, and fall back to the placeholder.
        if (item.getType() == 0) {
            image.setImageResource(item.resourceId);
        } else if (item.getFilePath() != null) {
            Picasso.with(context).load(new File(item.getFilePath())).placeholder(R.drawable.place_holder_item_even).into(image);
        } else if (item.getThumbUrl() != null) {
            // The URL load also sets an error image, so a failed download leaves the placeholder
            // rather than an empty view.
            Picasso.with(context).load(item.getThumbUrl()).placeholder(R.drawable.place_holder_item_even)
                    .error(R.drawable.place_holder_item_even).into(image);
        } else {
            image.setImageResource(R.drawable.place_holder_item_even);
        }
    }

    /**
     * Public so LabelBinder implementations can receive it; getButton is their way to the button,
     * which may be null.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView button;

        ItemViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imv_item_sticker_list);
            name = (TextView) view.findViewById(R.id.txt_item_sticker_list_name);
            button = (TextView) view.findViewById(R.id.btn_item_sticker_list);
        }

        public TextView getButton() {
            return button;
        }
    }
}
