/*
 * Stand-in for Blurry's internal BlurFactor (not served in a usable version): the size the
 * bitmap is drawn at, the blur radius and the down-sampling.
 */
package jp.wasabeef.blurry.internal;

public class BlurFactor {
    public int width;
    public int height;
    public int radius = 25;
    /**
     * Unlike Blurry's BlurFactor, there is no overlay color here.
     */
    public int sampling = 1;
}
