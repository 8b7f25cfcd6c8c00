/*
 * Decodes a photo file in two passes, bounds first and then pixels, and shrinks it so its longer
 * side fits the requested size.
 */
package com.fennolor.art.studio.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The one decoder for picked and captured photos.
 */
public class ImageDecoder {

    /**
     * Decodes the file so its longer side is at most maxSize, or returns null when it is not an
     * image. A power-of-two sample size does most of the shrinking, a scale the rest.
     */
    public static Bitmap decodeFile(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || maxSize <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while the halved longer side still reaches maxSize, so the decoded
        // image stays at least maxSize long. For example, 4000x3000 with maxSize 1024 stops at
        // sample 2, which decodes to about 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSize) {
            // Continuing that example, scale 1024/2000 = 0.512 gives 1024x768. Math.max keeps a
            // very thin side from rounding down to 0.
            float scale = (float) maxSize / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same bitmap it was given, and that one must not be
            // recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }
}
