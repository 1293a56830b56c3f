/*
 * Stand-in for jp.wasabeef.blurry.internal.BlurFactor (Blurry's internal class, not served by the
 * registry): the parameters of one blur.
 */
package jp.wasabeef.blurry.internal;

import android.graphics.Color;

public class BlurFactor {

    public static final int DEFAULT_RADIUS = 25;
    public static final int DEFAULT_SAMPLING = 1;

    /** Size of the result in pixels. */
    public int width;
    public int height;
    /** Blur radius in pixels of the down-sampled image. */
    public int radius = DEFAULT_RADIUS;
    /** Down-sampling factor applied before blurring (1 = none). */
    public int sampling = DEFAULT_SAMPLING;
    /** Colour drawn over the blurred image (its alpha sets how strongly). */
    public int color = Color.TRANSPARENT;
}
