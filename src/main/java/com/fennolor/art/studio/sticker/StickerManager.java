/*
 * Tracks, in one static weak reference shared by all instances, the container from the latest
 * restore or getSelectedListener call. Back presses act on that container only.
 */
package com.fennolor.art.studio.sticker;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.fennolor.art.studio.decoration.TransformableView;

import java.lang.ref.WeakReference;

/**
 * Keeps one sticker or text selected at a time, and lets back deselect a selected sticker in the
 * container the last selection listener was made for.
 */
public class StickerManager {
    /**
     * Weak, so that a finished editor is not kept alive by it.
     */
    private static WeakReference<FrameLayout> lastContainer = new WeakReference<>(null);

    /**
     * The editor saves no sticker state, so after recreation only the new container is served.
     */
    public void restore(FragmentActivity activity, FrameLayout container) {
        lastContainer = new WeakReference<>(container);
    }

    /**
     * Deselects every selected sticker; true when there was one.
     */
    public boolean handleBackPressed() {
        FrameLayout container = lastContainer.get();
        // Returns false when the container has been collected or when no sticker was deselected.
        return container != null && TransformableView.deselectAll(container, StickerView.class);
    }

    /**
     * The listener deselects every other decoration in the container when one is selected.
     */
    public static TransformableView.TextAndStickerSelectedListener getSelectedListener(final FrameLayout container) {
        // Overwrites the container that restore remembered, so whichever of the two calls came
        // later wins.
        lastContainer = new WeakReference<>(container);
        return new TransformableView.TextAndStickerSelectedListener() {
            @Override
            public void onSelected(TransformableView view) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    // Only the other TransformableView children are deselected; the chosen view
                    // and ordinary views keep their state. The listener holds the container
                    // strongly for as long as the listener lives.
                    if (child != view && child instanceof TransformableView) {
                        child.setSelected(false);
                    }
                }
            }
        };
    }
}
