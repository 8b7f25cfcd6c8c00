/*
 * Shows the shop screen: a tab strip and pager of StickerListFragment pages for either stickers or
 * frames, plus a banner ad. setupTabs builds the pages in a fixed order: All (type 0), New (type
 * 2), one page per online type (type 3), and Downloaded (type 1) last. setupPager makes the
 * Downloaded page reload whenever it is selected, while other pages refresh only when
 * markAllPagesForRefresh has queued them. currentPage tracks the selected tab for refreshItem and
 * previewItem. The banner follows the fragment's pause, resume and destroy calls.
 */
package com.fennolor.art.studio.filter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.art.studio.helper.AdUnitIds;
import com.fennolor.art.studio.helper.FragmentNavigator;
import com.fennolor.art.studio.util.AppData;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

import cas2.snowfall.photo.frames2018.R;

public class StickerShopFragment extends Fragment {

    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    private com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter tabAdapter;
    private AdView adView;
    /**
     * Tab indexes waiting for refreshAdapter on their next selection; markAllPagesForRefresh adds
     * each index only once.
     */
    private List<Integer> pendingRefresh;
    /**
     * Starts at 0 to match the first page shown, and changes only in onPageSelected.
     */
    private int currentPage = 0;
    private BackListener backListener;
    private boolean isFrame;

    /**
     * The "shop_type" argument is true for the frame shop and false for the sticker shop.
     */
    public static StickerShopFragment newInstance(boolean isFrame) {
        Bundle args = new Bundle();
        args.putBoolean("shop_type", isFrame);

        StickerShopFragment f = new StickerShopFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDestroy() {
        // adView is null if onCreateView never ran.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * adView.resume() runs after the inherited call here, while onPause() calls adView.pause() before it, so the
     * two mirror each other.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_sticker_shop, container, false);

        tabLayout = (SmartTabLayout) layout.findViewById(R.id.stl_fragment_sticker_shop);
        viewPager = (ViewPager) layout.findViewById(R.id.vpg_fragment_sticker_shop);

        isFrame = false;

        if (getArguments() != null) {
            // The shop type is read again each time the view is created; without arguments it
            // stays a sticker shop.
            isFrame = getArguments().getBoolean("shop_type");

            TextView txtHeader = (TextView) layout.findViewById(R.id.txt_fragment_shop_header);

            if (isFrame) {
                txtHeader.setText(getString(R.string.frame_shop_header));
            } else {
                txtHeader.setText(getString(R.string.sticker_shop_header));
            }
        }

        ImageButton btnBack = (ImageButton) layout.findViewById(R.id.imb_shop_fragment_header_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // setupTabs must run first, because setupPager hands tabAdapter to the ViewPager.
        setupTabs(isFrame);
        setupPager();

        // A new banner is created each time the view is built, and AdSize.SMART_BANNER fits it to
        // the screen width.
        adView = new AdView(getActivity());
        adView.setAdUnitId(AdUnitIds.getBannerAdUnitId(getActivity()));
        adView.setAdSize(AdSize.SMART_BANNER);
        FrameLayout frameLayout = (FrameLayout) layout.findViewById(R.id.fml_shop_fragment);
        frameLayout.addView(adView);

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);

        return layout;
    }


    public void previewItem(int position) {
        showPreview(position);
    }


    /**
     * For example, with two online types there are five tabs, so indexes 0 to 3 are queued and
     * index 4 (Downloaded) is not.
     */
    public void markAllPagesForRefresh(String excludePath) {
        if (tabAdapter != null) {
            // every tab but the last one (Downloaded), which reloads itself when selected
            for (int i = 0; i < tabAdapter.getCount() - 1; i++) {
                if (!pendingRefresh.contains(i))
                    pendingRefresh.add(i);
            }
        }
    }

    /**
     * position is an item position inside the currently shown tab, not a tab index.
     */
    public void refreshItem(int position) {
        // Does nothing before setupTabs has run, or when the current page has not been created
        // yet.
        if (tabAdapter != null) {
            StickerListFragment fragment;
            fragment = (StickerListFragment) tabAdapter.getPage(currentPage);
            if (fragment != null)
                fragment.refreshItem(position);
        }
    }

    /**
     * Opens the thumbnail preview in R.id.fml_preview_thumb_fragment with the current tab's item
     * list, starting at position.
     */
    private void showPreview(int position) {
        if (tabAdapter != null) {
            StickerListFragment fragment = (StickerListFragment) tabAdapter.getPage(currentPage);
            if (fragment != null) {
                FragmentNavigator.showThumbnailPreview(getActivity(), R.id.fml_preview_thumb_fragment, fragment.getItems(), position, isFrame);
            }
        }
    }

    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    /**
     * Page indexes are 0 All, 1 New, 2..n+1 the n online types, and n+2 Downloaded; for example,
     * three online types give six tabs with Downloaded at 5. This also resets pendingRefresh.
     */
    private void setupTabs(boolean isFrame) {
        pendingRefresh = new ArrayList<>();

        com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems adapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems(getActivity());

        com.ogaclejapan.smarttablayout.utils.v4.Bundler allArgs = new com.ogaclejapan.smarttablayout.utils.v4.Bundler();
        allArgs.putInt("type", 0);
        allArgs.putBoolean("is_frame", isFrame);
        adapter.add(com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of("All ", StickerListFragment.class, allArgs.get()));

        com.ogaclejapan.smarttablayout.utils.v4.Bundler newArgs = new com.ogaclejapan.smarttablayout.utils.v4.Bundler();
        newArgs.putInt("type", 2);
        newArgs.putBoolean("is_frame", isFrame);
        adapter.add(com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of("New ", StickerListFragment.class, newArgs.get()));

        List<String> onlineDatas;
        // AppData.packData and the returned list must be non-null, or setup fails here.
        if (isFrame)
            onlineDatas = AppData.packData.getFrameOnlineTypes();
        else
            onlineDatas = AppData.packData.getStickerOnlineTypes();

        for (String online : onlineDatas) {

            com.ogaclejapan.smarttablayout.utils.v4.Bundler newsArgs = new com.ogaclejapan.smarttablayout.utils.v4.Bundler();
            newsArgs.putInt("type", 3);
            newsArgs.putString("online_type", online);
            newsArgs.putBoolean("is_frame", isFrame);
            adapter.add(
                    com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of(online, StickerListFragment.class, newsArgs.get()));

        }

        com.ogaclejapan.smarttablayout.utils.v4.Bundler downloadedArgs = new com.ogaclejapan.smarttablayout.utils.v4.Bundler();
        downloadedArgs.putInt("type", 1);
        downloadedArgs.putBoolean("is_frame", isFrame);
        adapter.add(com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of("Downloaded ", StickerListFragment.class, downloadedArgs.get()));

        // The pages are managed through the activity's support FragmentManager.
        tabAdapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter(getActivity().getSupportFragmentManager(), adapter);
    }

    private void setupPager() {

        viewPager.setAdapter(tabAdapter);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                currentPage = position;

                // getPage can return null for a page that has not been created yet; such a page is
                // neither reloaded nor removed from the queue.
                StickerListFragment fragment = (StickerListFragment) tabAdapter.getPage(position);
                if (fragment != null) {

                    if (fragment.getType() == 1)
                        fragment.reloadItems();
                    else if (pendingRefresh.contains(position)) {
                        // Integer.valueOf makes remove work by value; a plain int would call
                        // remove(index) and drop the wrong entry.
                        pendingRefresh.remove(Integer.valueOf(position));
                        fragment.refreshAdapter();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Returns true when the back press was handled: an open thumbnail preview is dismissed first,
     * and otherwise the BackListener is called.
     */
    public boolean onBackPressed() {

        boolean isHandled = false;

        ThumbnailPreviewFragment fragment = FragmentNavigator.findThumbnailPreview(getActivity());
        if (fragment != null && fragment.isVisible()) {
            fragment.dismiss();
            isHandled = true;
        } else if (backListener != null) {
            backListener.onBack();
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * The host supplies this listener through setBackListener and uses it to close the shop.
     */
    public interface BackListener {
        void onBack();
    }

}
