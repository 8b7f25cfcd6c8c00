/*
 * Builds a ViewPager page per StickerItem on demand: it inflates the layout, sets the name and
 * loads the thumbnail from the item's URL or shows the placeholder. Each page also gets a download
 * label and two buttons wired to the ThumbnailListener. The pager adds and removes these pages
 * through instantiateItem and destroyItem, and the page view itself serves as the key object.
 * Listener calls carry the item and the position captured when the page was built.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.art.studio.model.StickerItem;
import com.squareup.picasso.Picasso;

import java.util.List;

import cas2.snowfall.photo.frames2018.R;

/**
 * One preview page per pack, tagged "preview" + position, with its download label: USE once
 * downloaded, otherwise GET or the watch-video prompt for a locked pack.
 */
public class ThumbnailAdapter extends PagerAdapter {

    public interface ThumbnailListener {
        void onCloseClick(View view);

        void onThumbnailClick(View view, StickerItem item, int position);
    }

    private final Context context;
    private final List<StickerItem> items;
    private final boolean isFrame;
    private ThumbnailListener listener;

    public ThumbnailAdapter(Context context, List<StickerItem> items, boolean isFrame) {
        this.context = context;
        this.items = items;
        this.isFrame = isFrame;
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final StickerItem item = items.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.item_preview_thumbnail, container, false);
        // The tag joins "preview" and the position, e.g. "preview3", so a live page can be located
        // with findViewWithTag.
        page.setTag("preview" + position);
        ((TextView) page.findViewById(R.id.txt_preview_name)).setText(item.getName());
        ImageView thumb = (ImageView) page.findViewById(R.id.imv_preview_thumb);
        if (item.getThumbUrl() != null) {
            Picasso.with(context).load(item.getThumbUrl()).placeholder(R.drawable.place_holder_item_even)
                    .error(R.drawable.place_holder_item_even).into(thumb);
        } else {
            thumb.setImageResource(R.drawable.place_holder_item_even);
        }
        TextView download = (TextView) page.findViewById(R.id.txt_preview_download);
        // Status 2 is checked before the lock, so a downloaded locked pack still shows USE; GET
        // appears only for a pack that is neither.
        download.setText(item.getStatus() == 2 ? "USE"
                : item.isLocked() ? context.getString(R.string.download_watch_video) : "GET");
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThumbnailClick(v, item, position);
                }
            }
        });
        page.findViewById(R.id.imb_preview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClick(v);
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
        // instantiateItem returns the page view itself, so identity comparison is all that is
        // needed.
        return view == object;
    }
}
