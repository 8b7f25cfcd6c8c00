/*
 * Stand-in for Blurry's internal Blur (not served in a usable version): a real blur, three passes
 * of a box blur of the given radius over the bitmap scaled to width/height divided by sampling.
 */
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        int width = Math.max(1, factor.width / factor.sampling);
        int height = Math.max(1, factor.height / factor.sampling);
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        if (factor.radius <= 0) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Three box-blur passes here, while Blurry's own Blur uses RenderScript, falling back to
        // its stack blur, so the exact pixel values differ.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, factor.radius, true);
            boxBlur(buffer, pixels, width, height, factor.radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One pass along rows (or columns): each pixel becomes the mean of the 2 * radius + 1 pixels
     * around it, edges clamped, per channel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[index(line, clamp(i, length), width, horizontal)];
                a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = (int) (a / window) << 24 | (int) (r / window) << 16
                        | (int) (g / window) << 8 | (int) (b / window);
                int add = in[index(line, clamp(i + radius + 1, length), width, horizontal)];
                int drop = in[index(line, clamp(i - radius, length), width, horizontal)];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
