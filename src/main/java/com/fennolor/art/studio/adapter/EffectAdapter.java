/*
 * Binds one drawable id per cell from ids and paints the selected cell's background with
 * selectedColor and every other cell with normalColor. A tap moves the highlight through
 * setSelectedPosition, which redraws the old and new cells. Only then does it call the selection
 * listener and after that the scroll listener, so both already see the new selection. The two
 * colours are resolved once, in the constructor, from the context of the given EffectConfig.
 */
package com.fennolor.art.studio.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.effect.EffectConfig;

import cas2.snowfall.photo.frames2018.R;

/**
 * Thumbnails of the textures or overlays, position 0 being "none". A tap selects the item, tells
 * the selection listener, then the scroll listener, which decides whether to render it.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

    public interface OnItemSelectedListener {
        void onSelect(int position);
    }

    public interface OnItemScrolledListener {
        void onScroll(int position);
    }

    /**
     * The last position usable without unlocking.
     */
    public int freeLimit;
    private final int[] ids;
    private final OnItemScrolledListener scrollListener;
    private OnItemSelectedListener selectedListener;
    private final int normalColor;
    private final int selectedColor;
    /**
     * Starts at 0, so the first cell is highlighted until another is chosen.
     */
    private int selectedPosition;

    public EffectAdapter(int[] ids, OnItemScrolledListener scrollListener, int normalColorRes, int selectedColorRes, int freeLimit, EffectConfig config) {
        this.ids = ids;
        this.scrollListener = scrollListener;
        this.freeLimit = freeLimit;
        normalColor = ContextCompat.getColor(config.context, normalColorRes);
        selectedColor = ContextCompat.getColor(config.context, selectedColorRes);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        selectedListener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // Both the previous and the new cell are rebound so only those two redraw; when the
        // position is unchanged the same cell is simply notified twice.
        int old = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    @Override
    public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EffectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, parent, false));
    }

    @Override
    public void onBindViewHolder(final EffectViewHolder holder, int position) {
        holder.image.setImageResource(ids[position]);
        // Rebinding after setSelectedPosition is what swaps the colours; the holder keeps no
        // selection state of its own.
        holder.itemView.setBackgroundColor(position == selectedPosition ? selectedColor : normalColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound position may be stale after list changes, so the holder's current
                // adapter position is read at click time; it is negative while the holder has no
                // position, and the tap is then ignored.
                int position = holder.getAdapterPosition();
                if (position < 0) {
                    return;
                }
                setSelectedPosition(position);
                if (selectedListener != null) {
                    selectedListener.onSelect(position);
                }
                if (scrollListener != null) {
                    scrollListener.onScroll(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return ids.length;
    }

    static class EffectViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        EffectViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imv_item_effect);
        }
    }
}
