/*
 * Builds a tabbed pager of sticker and frame galleries, one StickerGalleryFragment page per pack.
 * loadStickers scans the app's sticker folder for downloaded packs and then adds the built-in
 * sticker and frame sets, keeping stickerItems, the tab list and the page ids in one order so a
 * page index also indexes stickerItems. setupPager binds that adapter to the pager and tabs and
 * can open the tab whose title matches the selectedSticker argument. Pages listed in loadedPages
 * are refilled from their entry the next time they are selected, and reloadStickers rebuilds
 * everything and queues every page for such a refill.
 */
package com.fennolor.art.studio.filter;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import cas2.snowfall.photo.frames2018.R;

import com.fennolor.art.studio.data.FrameSet;
import com.fennolor.art.studio.data.FrameSetCatalog;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.model.StickerEntry;
import com.fennolor.art.studio.sticker.StickerSetCatalog;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerFrameFragment extends android.support.v4.app.Fragment {

    private ViewPager pager;

    /**
     * Next page index; loadStickers resets it to 0 and each added page takes the current value, so
     * a page's id equals its tab position.
     */
    private int nextId = 0;
    /**
     * Tab index whose title matched the selected name, or -1; loadStickers does not reset it, so
     * it keeps its value across reloads unless a new title matches.
     */
    private int selectedPosition = -1;
    private List<StickerEntry> stickerItems;
    private com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter pagerAdapter;
    private SmartTabLayout tabLayout;
    /**
     * Page indexes waiting for a refill on their next selection; onPageChanged removes each one as
     * it handles it.
     */
    private List<Integer> loadedPages;
    /**
     * Last page handled by onPageChanged; reloadStickers brings the pager back to it after
     * rebuilding.
     */
    int currentPage;
    private int selectedStickerPos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_frame, container, false);

        tabLayout = (SmartTabLayout) view.findViewById(R.id.stl_fragment_sticker_frame);
        pager = (ViewPager) view.findViewById(R.id.vpg_fragment_sticker_frame);

        String selectedSticker = null;
        if (getArguments() != null) {
            selectedSticker = getArguments().getString("selectedSticker", null);
            // -1 when absent; passed on as click_item only to the built-in set whose name matches
            // the selected name.
            this.selectedStickerPos = getArguments().getInt("selectedStickerPos", -1);
        }

        // Must exist before setupPager, because the page listener it installs reads this list.
        loadedPages = new ArrayList<>();
        loadStickers(selectedSticker);
        setupPager();

        return view;
    }

    private void loadStickers(String selected) {
        com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems adapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems(getActivity());
        stickerItems = new ArrayList<>();

        nextId = 0;

        File stickerPackFolder = AppUtils.getOrCreateAppDir(getActivity(),
                "/s/", "");
        List<String> folderNames = new ArrayList<>();
        File[] fileArray = stickerPackFolder.listFiles();
        for (int i = 0; i < fileArray.length; i++) {

            // A folder counts as a pack only when hasSticker accepts its name and it holds more
            // than one entry.
            if (fileArray[i].isDirectory() && hasSticker(fileArray[i].getName())) {
                // only folders with more than one file are accepted
                if (fileArray[i].listFiles().length > 1) {
                    // Folders that pass AppUtils.hasNoImages become pages; the others are deleted
                    // from disk together with a sibling file named after the folder plus .dat.
                    if (AppUtils.hasNoImages(fileArray[i])) {
                        folderNames.add(fileArray[i].getName());
                        com.ogaclejapan.smarttablayout.utils.v4.Bundler args =
                                new com.ogaclejapan.smarttablayout.utils.v4.Bundler();
                        args.putString("path", fileArray[i].getAbsolutePath());
                        stickerItems.add(new StickerEntry(fileArray[i].
                                getAbsolutePath()));
                        args.putInt("id", nextId);

                        // The tab title shows %20 as spaces, and the selected name is compared
                        // with this decoded title; for example, a folder Snow%20Set gives the
                        // title Snow Set.
                        String keyTitle = fileArray[i].getName().replaceAll("%20", " ");
                        args.putString("title", keyTitle);
                        adapter.add(com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of(keyTitle,
                                StickerGalleryFragment.class, args.get()));

                        if (selected != null && selected.equals(keyTitle)) {
                            selectedPosition = nextId;
                        }

                        nextId++;
                    } else {
                        AppUtils.deleteRecursive(fileArray[i].getAbsolutePath());
                        File datFile = new File(fileArray[i].getAbsolutePath() + ".dat");
                        if (datFile.exists()) {
                            datFile.delete();
                        }
                    }
                }
            }
        }

        // Built-in sticker sets follow the downloaded folders and frame sets come last, so their
        // page indexes continue from nextId.
        addStickerSets(StickerSetCatalog.getIds(), StickerSetCatalog.getSets(getActivity()), adapter, selected);
        addStickerSets(FrameSetCatalog.getIds(), FrameSetCatalog.getSets(getActivity()), adapter, selected);

        // The adapter is built on the activity's fragment manager, not this fragment's child
        // manager.
        pagerAdapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter(getActivity().getSupportFragmentManager(),
                adapter);

    }

    /**
     * Accepts every folder name while no pack list is loaded; otherwise only a name equal to a
     * pack id.
     */
    private boolean hasSticker(String name) {
        if (AppData.packData == null || AppData.packData.getStickerPacks() == null) {
            return true;
        }

        for (StickerItem item : AppData.packData.getStickerPacks()) {
            if (item.getId().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * stickerIds[i] and frameSets[i] are read as a pair, so frameSets needs at least as many
     * entries as stickerIds; a null stickerIds adds no pages. Each row becomes one page titled by
     * the matching set name.
     */
    private void addStickerSets(int[][] stickerIds, FrameSet[] frameSets, com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems adapter, String selected) {
        if (stickerIds != null) {
            for (int i = 0; i < stickerIds.length; i++) {
                com.ogaclejapan.smarttablayout.utils.v4.Bundler args =
                        new com.ogaclejapan.smarttablayout.utils.v4.Bundler();
                args.putIntArray("sticker_list", stickerIds[i]);
                stickerItems.add(new StickerEntry(stickerIds[i]));
                args.putInt("id", nextId);

                if (selected != null && selected.equals(frameSets[i].name)) {
                    selectedPosition = nextId;
                    args.putInt("click_item", selectedStickerPos);
                }

                adapter.add(com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of(frameSets[i].name,
                        StickerGalleryFragment.class, args.get()));

                nextId++;
            }
        }
    }

    private void setupPager() {
        pager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(pager);
        // Index 0 is already shown by default, so only a later match needs a jump; -1 leaves the
        // first tab.
        if (selectedPosition > 0) {
            pager.setCurrentItem(selectedPosition);
        }
        tabLayout.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int position) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        onPageChanged(position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                         int positionOffsetPixels) {
                    }
                });
    }

    /**
     * Only pages in loadedPages are refilled, once each: an entry with a path loads that folder,
     * any other loads its sticker ids, then the page refreshes. For example, after a reload
     * selecting page 2 refills it and drops 2 from the list, so selecting it again only updates
     * currentPage; a page the adapter has not yet created is dropped without a refill.
     */
    private void onPageChanged(int position) {
        if (loadedPages.contains(position)) {
            loadedPages.remove(Integer.valueOf(position));
            StickerGalleryFragment fragment =
                    (StickerGalleryFragment) pagerAdapter.getPage(position);
            if (fragment != null) {
                StickerEntry entry = stickerItems.get(position);

                // A null or empty path marks an entry built from a built-in id set.
                if (entry.getPath() != null && !entry.getPath().equals("")) {
                    fragment.loadFolder(entry.getPath(), "");
                }
                else {
                    fragment.loadIds(entry.getStickerIds());
                }

                fragment.refresh();
            }
        }
        currentPage = position;
    }

    /**
     * The current tab's title becomes the selected name, so the rebuilt list sets selectedPosition
     * to that title's new index.
     */
    public void reloadStickers() {
        int currentPosition = pager.getCurrentItem();
        String selected = pagerAdapter.getPageTitle(currentPosition).toString();

        loadStickers(selected);

        // Tab scroll offsets are read before the rebuild and restored after the next layout pass.
        final int y = tabLayout.getScrollY();
        final int x = tabLayout.getScrollX();

        // Runs once after the new tabs are laid out and removes itself, using the older method
        // name below Jelly Bean.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            tabLayout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            tabLayout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }

                        // Every page is queued for a refill, since each rebuilt page has to load
                        // its entry again.
                        for (int i = 0; i < pagerAdapter.getCount(); i++) {
                            if (!loadedPages.contains(i)) {
                                loadedPages.add(i);
                            }
                        }

                        // When the pager already shows currentPage no page-change event will
                        // arrive, so the refill is started directly.
                        if (pager.getCurrentItem() == currentPage) {
                            onPageChanged(currentPage);
                        } else {
                            // The following command will trigger a call to
                            // onPageChanged called currentPage
                            pager.setCurrentItem(currentPage, false);
                        }

                        // restores the scroll state
                        tabLayout.scrollTo(x, y);
                    }
                });

        // Runs before the layout listener fires, binding the new adapter and jumping to
        // selectedPosition when it is above 0.
        setupPager();
    }

    public void onDataReady() {

    }

    /**
     * Jumps to the first tab whose title equals the given one; a null, empty or unmatched title
     * leaves the pager as it is.
     */
    public void selectSticker(String title) {
        if (title == null || title.equals("")) {
            return;
        }

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            String selected = pagerAdapter.getPageTitle(i).toString();
            if (title.equals(selected)) {
                pager.setCurrentItem(i);
                break;
            }
        }
    }
}
