/*
 * Previews a list of stickers or frames as pages, letting the user download items of type 1 and
 * pass any other item to the host. newInstance keeps the list in a static field and the start page
 * and frame flag in arguments, and onCreateView builds the ThumbnailAdapter, the pager with its
 * arrows and an interstitial ad. Clicks come through PreviewItemListener: a locked item may first
 * show a rewarded ad through AdManager, and the download then starts either at once or when that
 * ad closes after a reward. After a download the page's label changes to USE, the host's
 * FrameClickListener is told the position, and an interstitial may follow.
 */
package com.fennolor.art.studio.filter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cas2.snowfall.photo.frames2018.R;

import com.fennolor.art.studio.adapter.ThumbnailAdapter;
import com.fennolor.art.studio.model.FrameClickListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.download.Downloader;
import com.fennolor.art.studio.helper.AdUnitIds;
import com.fennolor.art.studio.helper.ads.InterstitialAdHelper;
import com.fennolor.art.studio.util.AdManager;

import java.util.List;

public class ThumbnailPreviewFragment extends android.support.v4.app.Fragment implements com.google.android.gms.ads.reward.RewardedVideoAdListener {
    /**
     * Static, so it outlives any single instance and is shared by every preview; each newInstance
     * call replaces it.
     */
    private static List<StickerItem> previewItems;
    private ThumbnailAdapter adapter;
    private FrameClickListener callback;
    private Downloader downloader;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private ViewPager pager;

    /**
     * Item and position waiting for a rewarded ad to close; they keep their values after the
     * download starts.
     */
    private StickerItem pendingItem;
    private boolean isFrame;
    /**
     * Set by onRewarded and cleared in onRewardedVideoAdClosed; a close without a reward downloads
     * nothing.
     */
    private boolean adRewarded;
    private int pendingPosition;

    public static ThumbnailPreviewFragment newInstance(List<StickerItem> items, int position, boolean isFrame) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean("is_frame", isFrame);

        previewItems = items;

        ThumbnailPreviewFragment fragment = new ThumbnailPreviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_thumbnail, container, false);

        Bundle bundle = getArguments();
        if (previewItems == null) {
            // The static list is gone when the app's process was restarted, so the preview closes.
            dismiss();
        } else if (bundle != null) {
            downloader = new Downloader(getActivity());
            int startPosition = bundle.getInt("position");
            isFrame = getArguments().getBoolean("is_frame", false);
            // Registered here and removed in onDestroyView, so reward events reach this fragment
            // only while its view exists.
            AdManager.getInstance(getActivity()).addListener(this);

            adapter = new ThumbnailAdapter(getActivity(), previewItems, isFrame);
            adapter.setListener(new PreviewItemListener());

            interstitialAd = new com.google.android.gms.ads.InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(AdUnitIds.getBannerAdUnitId(getActivity()));
            // Loaded up front so it can be shown as soon as a download finishes.
            interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

            final View arrowLeft = view.findViewById(R.id.imv_preview_arrow_left);
            arrowLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pager is assigned further down, before any click can reach this listener.
                    if(pager.getCurrentItem() > 0) {
                        pager.setCurrentItem(pager.getCurrentItem() - 1);
                    }
                }
            });

            final View arrowRight = view.findViewById(R.id.imv_preview_arrow_right);
            arrowRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops at adapter.getCount() - 1, the same bound updateArrowVisibility uses.
                    if(pager.getCurrentItem() < adapter.getCount() - 1) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    }
                }
            });

            pager = (ViewPager) view.findViewById(R.id.vpg_preview_img);
            pager.setAdapter(adapter);
            pager.setCurrentItem(startPosition);
            // The arrows are set for the start page here, because setCurrentItem runs before the
            // page listener is added and raises no event for it.
            updateArrowVisibility(startPosition, arrowLeft, arrowRight);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    updateArrowVisibility(position, arrowLeft, arrowRight);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        return view;
    }

    /**
     * Hides the left arrow on the first page and the right arrow on the last. When position 0 also
     * equals adapter.getCount() - 1, both are hidden.
     */
    private void updateArrowVisibility(int position, View left, View right) {
        if(position == 0) {
            left.setVisibility(View.INVISIBLE);
        } else {
            left.setVisibility(View.VISIBLE);
        }

        if(position == adapter.getCount() - 1) {
            right.setVisibility(View.INVISIBLE);
        }
        else {
            right.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Called while the fragment is still attached, so getActivity() is available for
        // AdManager.
        AdManager.getInstance(getActivity()).removeListener(this);
        super.onDestroyView();
    }

    public void dismiss() {
        // commitAllowingStateLoss lets this run from onCreateView or after the activity has saved
        // its state.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commitAllowingStateLoss();
    }

    class PreviewItemListener implements ThumbnailAdapter.ThumbnailListener {

        @Override
        public void onCloseClick(View view) {
            dismiss();
        }

        @Override
        public void onThumbnailClick(View view, StickerItem item, int position) {
            // Only type 1 items go through the download path; any other type goes straight to the
            // host callback.
            if (item.getType() == 1) {
                // An unlocked item, or any item when no rewarded ad exists, downloads at once with
                // an interstitial after it; a locked item waits for a reward when the ad is ready,
                // and otherwise gets an interstitial now and downloads anyway.
                if (!item.isLocked() || AdManager.getInstance(getActivity()).getRewardAd() == null) {
                    downloadItem(item, position, true);
                }
                else {
                    if (AdManager.getInstance(getActivity()).isRewardReady()) {
                        // Remembered so onRewardedVideoAdClosed() can download the item later, only if onRewarded(rewardItem)
                        // sets adRewarded in between.
                        pendingItem = item;
                        pendingPosition = position;
                        adRewarded = false;

                        AdManager.getInstance(getActivity()).showRewardAd();
                    }
                    else {
                        AdManager.getInstance(getActivity()).showInterstitial();
                        downloadItem(item, position, true);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onItemSelected(item, position);
                }
            }
        }
    }

    private void downloadItem(final StickerItem item, final int position, final boolean showAd) {
        Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(List<String> result) {
                item.setStatus(2);

                // The page view is found by the tag "preview" plus the position, for example
                // preview3 for page 3; a page not currently built has no view, so only the item's
                // status changes.
                View itemView = pager.findViewWithTag("preview" + position);
                if (itemView != null) {
                    TextView downloadView = (TextView) itemView.findViewById(R.id.txt_preview_download);
                    if (downloadView != null) {
                        downloadView.setText("USE");
                    }
                }

                if (callback != null) {
                    callback.onItemIndexChanged(position);
                }

                // showAd is false on the reward path, where onRewardedVideoAdClosed has already
                // asked for an interstitial.
                if (showAd) {
                    InterstitialAdHelper.showAd(new InterstitialAdHelper.AdCallback() {
                        @Override
                        public void onAdClosed() {

                        }
                    }, interstitialAd, getActivity(), "PREVIEW_THUMB");
                }
            }

            @Override
            public void onFailed() {

            }
        };

        // The two calls differ only in the last argument, which carries isFrame.
        if (isFrame) {
            downloader.download(getActivity(), item.getUrl(), item.getFileName(), item.getId(), item.getId(), downloadListener, true);
        }
        else {
            downloader.download(getActivity(), item.getUrl(), item.getFileName(), item.getId(), item.getId(), downloadListener, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // callback stays null when the host is not a FrameClickListener; each use checks for
            // null first.
            callback = (FrameClickListener) context;
        }
        catch (ClassCastException e) {
            // the host does not listen for frame clicks
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // An interstitial is requested on every close, whether or not a reward was given.
        AdManager.getInstance(getActivity()).showInterstitial();
        if (adRewarded) {
            adRewarded = false;

            // Downloads without a following interstitial, since one was just requested above.
            if (pendingItem != null) {
                downloadItem(pendingItem, pendingPosition, false);
            }
        }
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        adRewarded = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * Counts failed reward loads for this instance: the first 20 failures, counts 0 to 19, each
     * request an interstitial, and later ones only raise the count.
     */
    int failedLoadCount = 0;
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (failedLoadCount < 20) {
            AdManager.getInstance(getActivity()).showInterstitial();
        }
        failedLoadCount++;
    }
}
