/*
 * Holds static, process-wide tables; a CropState index selects one entry from each parallel array.
 * An instance only holds the context it was made with. The debug switch and the memory query are
 * static helpers.
 */
package com.fennolor.art.studio.effect;

import android.app.Activity;
import android.content.Context;

import com.fennolor.art.studio.util.AppUtils;

import cas2.snowfall.photo.frames2018.R;

/**
 * The textures and overlays of the effect panel. Index 0 of every array is "none"; the *Ids
 * arrays (thumbnails) and *ImageIds arrays (images drawn) are parallel, and so is textureModes.
 */
public class EffectConfig {
    public static final int MODE_MULTIPLY = 0;
    public static final int MODE_OVERLAY = 1;
    public static final int MODE_SCREEN = 2;

    /**
     * A slot holding 0 has no drawable and stands for "none".
     */
    public static int[] textureIds = {0, R.drawable.texture_1, R.drawable.texture_2, R.drawable.texture_3};
    /**
     * Points to the same array object, not a copy, so a change to an element of one is seen in the
     * other.
     */
    public static int[] textureImageIds = textureIds;
    /**
     * textureModes[0] belongs to the "none" entry.
     */
    public static int[] textureModes = {MODE_SCREEN, MODE_MULTIPLY, MODE_OVERLAY, MODE_SCREEN};
    public static int[] overlayIds = {0, R.drawable.overlay_1, R.drawable.overlay_2, R.drawable.overlay_3};
    public static int[] overlayImageIds = overlayIds;

    /**
     * When set, every item is usable, whatever an adapter's free limit.
     */
    public static boolean allUnlocked;

    public final Context context;

    private EffectConfig(Context context) {
        this.context = context;
    }

    public static EffectConfig forContext(Activity activity) {
        // Each call gives a new instance.
        return new EffectConfig(activity);
    }

    public static void enableDebug(Context context) {
        // Sets a process-wide flag that no call here clears.
        allUnlocked = true;
    }

    public static double availableMemory() {
        return AppUtils.getAvailableMemory();
    }

    public interface EffectLoader {
        void load();
    }

    public interface EffectRenderer {
        void render();
    }

    public interface EffectListener {
        void onDirty();
    }
}
