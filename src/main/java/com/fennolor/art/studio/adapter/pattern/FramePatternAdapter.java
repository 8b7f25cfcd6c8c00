/*
 * Displays PatternItems as thumbnails with optional titles. Picasso loads each one from a file or
 * a resource, scaled down to at most 400 pixels wide. One position at a time is highlighted by
 * painting its row with selectedColor, and every other row gets normalColor. Every row shares this
 * adapter as its click handler: it maps the clicked view to its adapter position through the
 * attached RecyclerView and passes that to onItemClicked, which notifies the listener and, with
 * autoSelect, moves the highlight.
 */
package com.fennolor.art.studio.adapter.pattern;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cas2.snowfall.photo.frames2018.R;

import com.squareup.picasso.Picasso;
import com.fennolor.art.studio.model.PatternItem;
import com.fennolor.art.studio.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for a list of frame patterns with one highlighted position. In a list of frame items
 * (isItemList true), a click reports the item itself; in the category list, only the position.
 */
@SuppressLint("InflateParams")
public class FramePatternAdapter extends BasePatternAdapter implements
        View.OnClickListener {

    OnPatternClickListener listener;

    public interface OnPatternClickListener {
        void onPositionSelected(int position);

        void onFrameSelected(PatternItem item, int position);
    }

    RecyclerView recyclerView;
    public ArrayList<PatternItem> patterns;
    /**
     * Starts at 0, so the first row is highlighted until clearSelection sets NO_POSITION (-1).
     */
    int selectedPosition;

    public static class PatternViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        private TextView titleView;

        public PatternViewHolder(View view, boolean isItemList) {
            super(view);
            imageView = (ImageView) view
                    .findViewById(R.id.image_view_collage_icon);
            titleView = (TextView) view.findViewById(R.id.txt_item_pattern_title);
            // Scaling is forced to CENTER_CROP only in the category list. Frame items keep the
            // layout's own scale type.
            if (!isItemList) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    int normalColor;
    int selectedColor;
    boolean isItemList = false;
    boolean autoSelect = true;

    private Context context;
    int thumbSize;

    public FramePatternAdapter(Context context,
                           ArrayList<PatternItem> patterns,
                           OnPatternClickListener listener,
                           int normalColor,
                           int selectedBorderColor,
                           boolean isItemList,
                           boolean autoSelect) {

        this.patterns = patterns;
        this.listener = listener;
        this.normalColor = normalColor;
        this.selectedColor = selectedBorderColor;
        this.isItemList = isItemList;
        this.autoSelect = autoSelect;
        this.context = context;
        thumbSize = AppUtils.estimateMaxBitmapSize(context, 1, 500f);

    }

    public void setPatterns(ArrayList<PatternItem> patterns) {
        this.patterns = patterns;
        notifyDataSetChanged();
    }

    public PatternViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent ignores the root's layout_ attributes, so the row takes its
        // layout parameters from the RecyclerView's layout manager; the class-level SuppressLint
        // covers this.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_frame_pattern, null);
        PatternViewHolder viewHolder = new PatternViewHolder(view, isItemList);
        // One listener, the adapter itself, serves every row. onClick works out which row was
        // clicked.
        view.setOnClickListener(this);

        return viewHolder;
    }

    public void bindViewHolder(PatternViewHolder holder, final int position) {
        bindPattern(holder, patterns.get(position), position);
        if (selectedPosition == position) {
            holder.itemView.setBackgroundColor(selectedColor);
        } else {
            holder.itemView.setBackgroundColor(normalColor);
        }
    }

    public void bindPattern(PatternViewHolder holder, PatternItem pattern, int position) {

        if (pattern.hasTitle()) {
            holder.titleView.setText(pattern.getTitle());
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);

        }

        // A file pattern whose file is missing loads nothing, and the view keeps its previous
        // image.
        if (pattern.isFile) {
            File f = new File(pattern.getPath());
            if (f.exists()) {
                // A width of 400 with height 0 keeps the aspect ratio, and onlyScaleDown leaves
                // smaller images alone. Example: 1200x800 becomes 400x267, and 300x200 stays
                // 300x200.
                Picasso.with(context)
                        .load(Uri.fromFile(f))
                        .resize(400, 0)
                        .onlyScaleDown().into(holder.imageView);
            }
        } else {
            Picasso.with(context)
                    .load(pattern.resourceId).resize(400, 0)
                    .onlyScaleDown()
                    .into(holder.imageView);
        }

        // Rows alternate background colors behind the image: positions 0, 2 and 4 get the even
        // color, and 1, 3 and 5 get the odd one.
        if (position % 2 == 0) {
            holder.imageView.setBackgroundResource(R.color.place_holder_even);
        } else {
            holder.imageView.setBackgroundResource(R.color.place_holder_odd);
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept so onClick can turn a row view into its adapter position.
        this.recyclerView = recyclerView;
    }

    @Override
    public void clearSelection() {
        selectedPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void onClick(View v) {
        onItemClicked(recyclerView.getChildAdapterPosition(v));
    }

    /**
     * Both the old and the new rows are rebound, so the highlight moves. Example: moving from 2 to
     * 5 repaints row 2 with normalColor and row 5 with selectedColor.
     */
    public void setSelectedPosition(int pos) {
        notifyItemChanged(selectedPosition);
        selectedPosition = pos;
        notifyItemChanged(selectedPosition);
    }

    /**
     * Reached by real clicks and also by FramePanelController's select methods, so a selection
     * made in code notifies the listener just like a tap.
     */
    public void onItemClicked(int position) {
        if (isItemList) {
            listener
                    .onFrameSelected(patterns.get(position), position);
        } else {
            listener.onPositionSelected(position);
        }
        if (autoSelect) {
            setSelectedPosition(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        this.bindViewHolder(((PatternViewHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return patterns.size();
    }

    /**
     * Matches getName exactly and returns the first match. A null or empty name returns -1 without
     * searching.
     */
    public int indexOfPattern(String name) {
        if (name != null && !name.equals("")) {
            for (int i = 0; i < patterns.size(); i++) {
                if (patterns.get(i).getName().equals(name)) {
                    return i;
                }
            }
            return -1;

        } else {
            return -1;
        }

    }
}
