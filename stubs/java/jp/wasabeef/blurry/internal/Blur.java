/*
 * Stand-in for jp.wasabeef.blurry.internal.Blur (Blurry's internal class, not served by the
 * registry): scales the bitmap down by the sampling factor, blurs it with a box blur run three times
 * per axis (close to a Gaussian), draws the overlay colour over it and scales it to the factor's size.
 */
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Blur {

    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        int sampling = Math.max(1, factor.sampling);
        int width = Math.max(1, factor.width / sampling);
        int height = Math.max(1, factor.height / sampling);
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int radius = Math.max(0, factor.radius);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3 && radius > 0; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        new Canvas(bitmap).drawColor(factor.color);
        if (sampling == 1 && width == factor.width && height == factor.height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, factor.width, factor.height, true);
    }

    /** Averages each pixel with its neighbours within radius along rows (horizontal) or columns. */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // Running sums over the window [i - radius, i + radius], clipped to the line.
            for (int i = -radius; i < length; i++) {
                int add = i + radius;
                if (add < length) {
                    int p = in[index(line, add, width, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
                int remove = i - radius - 1;
                if (remove >= 0) {
                    int p = in[index(line, remove, width, horizontal)];
                    a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
                if (i >= 0) {
                    out[index(line, i, width, horizontal)] =
                            (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                }
            }
        }
    }

    private static int index(int line, int position, int width, boolean horizontal) {
        return horizontal ? line * width + position : position * width + line;
    }
}
