/*
 * Serves the caller's ImageItem list as ViewPager pages, each holding one image and a share
 * button. Listener calls carry the position captured when the page was built. getItemPosition
 * forces every page to be rebuilt on notifyDataSetChanged, so those captured positions are
 * refreshed. getCount treats a null list as empty.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.model.ImageItem;

import java.util.ArrayList;

import cas2.snowfall.photo.frames2018.R;

/**
 * Full-screen pages over the caller's own list, so entries it removes disappear on the next
 * notifyDataSetChanged. A long press on the image and the share button go to the listener.
 */
public class ViewerAdapter extends PagerAdapter {

    public interface ViewerListener {
        void onItemShare(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final Context context;
    private final ArrayList<ImageItem> items;
    private ViewerListener listener;

    public ViewerAdapter(Context context, ArrayList<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(ViewerListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_fullscreen_image, container, false);
        ImageView image = (ImageView) page.findViewById(R.id.imv_fullscreen_item);
        // loadScaledBitmap is given the display width in pixels as its target, and the bitmap is
        // produced each time the page is instantiated.
        image.setImageBitmap(items.get(position).loadScaledBitmap(context.getResources().getDisplayMetrics().widthPixels));
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(v, position);
                }
                // Returning true consumes the long press even without a listener, so no click
                // follows it.
                return true;
            }
        });
        page.findViewById(R.id.imb_fullscreen_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemShare(v, position);
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt on every change, so positions stay right after a removal.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
