/*
 * Adds the image viewer, the saved-images panel and the sticker or frame thumbnail preview on top
 * of an activity's container, each under a fixed tag through the support fragment manager. The
 * show methods add rather than replace, so the overlay sits over whatever the container already
 * holds. The matching find method later fetches that fragment by its tag and returns null when
 * none is attached.
 */
package com.fennolor.art.studio.helper;

import android.support.v4.app.FragmentActivity;

import com.fennolor.art.studio.filter.DismissablePanel;
import com.fennolor.art.studio.filter.ImageViewerFragment;
import com.fennolor.art.studio.filter.ThumbnailPreviewFragment;
import com.fennolor.art.studio.model.ImageItem;
import com.fennolor.art.studio.model.StickerItem;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the overlay fragments in a container of the activity, each under its own tag, which its
 * find method looks up.
 */
public class FragmentNavigator {
    /**
     * Each tag pairs one show method with its find method. Showing the same overlay twice adds a
     * second fragment under the same tag, and the find method then returns only one of them.
     */
    private static final String TAG_IMAGE_VIEWER = "image_viewer";
    private static final String TAG_PANEL = "dismissable_panel";
    private static final String TAG_THUMBNAIL_PREVIEW = "thumbnail_preview";

    /**
     * Returns the viewer so the caller can listen for its closing.
     */
    public static ImageViewerFragment showImageViewer(FragmentActivity activity, int containerId, ArrayList<ImageItem> items, int position) {
        ImageViewerFragment viewer = ImageViewerFragment.newInstance(items, position);
        // The commit is scheduled, not run at once, so findImageViewer may still return null right
        // after this call; the returned instance can be used meanwhile. Allowing state loss lets
        // the add go through after the activity has saved its state, at the cost that the add can
        // be lost on restore.
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, viewer, TAG_IMAGE_VIEWER)
                .commitAllowingStateLoss();
        return viewer;
    }

    public static ImageViewerFragment findImageViewer(FragmentActivity activity) {
        return (ImageViewerFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG_IMAGE_VIEWER);
    }

    /**
     * The saved-images panel; with showAd set, opening an image waits for the interstitial.
     */
    public static void showCollection(FragmentActivity activity, int containerId, InterstitialAd interstitialAd, boolean showAd) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, DismissablePanel.newInstance(interstitialAd, showAd), TAG_PANEL)
                .commitAllowingStateLoss();
    }

    public static DismissablePanel findDismissablePanel(FragmentActivity activity) {
        return (DismissablePanel) activity.getSupportFragmentManager().findFragmentByTag(TAG_PANEL);
    }

    public static void showThumbnailPreview(FragmentActivity activity, int containerId, List<StickerItem> items, int position, boolean isFrame) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, ThumbnailPreviewFragment.newInstance(items, position, isFrame), TAG_THUMBNAIL_PREVIEW)
                .commitAllowingStateLoss();
    }

    public static ThumbnailPreviewFragment findThumbnailPreview(FragmentActivity activity) {
        return (ThumbnailPreviewFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG_THUMBNAIL_PREVIEW);
    }
}
