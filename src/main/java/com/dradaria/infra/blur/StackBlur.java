/*
 * Copies the source pixels into an int array, blurs them in place through a second array of the
 * same size, and writes the result into a new ARGB_8888 bitmap. Both passes use the same routine,
 * given different strides. The two arrays trade places between the passes, so the final values end
 * up back in the first array.
 */
package com.dradaria.infra.blur;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes the mean of its neighbours within the radius, weighted by a
 * triangle (the nearer, the heavier), taken along rows and then along columns.
 */
public class StackBlur {

    private static final String TAG = StackBlur.class.getSimpleName();

    private StackBlur() {
    }

    /**
     * Returns a new blurred bitmap of the same size; the source is left unchanged.
     *
     * @param radius blur radius in pixels; below 1 gives a plain copy
     */
    public static Bitmap blur(Context context, Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius >= 1) {
            // A separate output array means a pass never reads a pixel it has already blurred. The
            // second pass writes back into pixels, which is the array setPixels uses.
            int[] buffer = new int[pixels.length];
            // Row pass: a line is width pixels one apart, and line n starts at index n * width.
            pass(pixels, buffer, width, height, 1, width, radius);
            // Column pass: a line is height pixels that sit width apart, and column n starts at
            // index n.
            pass(buffer, pixels, height, width, width, 1, radius);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Blurs along one direction: lines of the given length, step apart inside a line and lineStep
     * apart between lines. Pixels beyond an edge repeat the edge pixel.
     */
    private static void pass(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        // Equals the sum of the triangle weights, so dividing by it gives the weighted mean. For
        // radius 1 the weights 1, 2, 1 add up to 4, which is (1 + 1) squared.
        int total = (radius + 1) * (radius + 1);
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int weight = radius + 1 - Math.abs(k);
                    // Clamping the index repeats the edge pixel: with radius 2 at i = 0, offsets
                    // -2 and -1 both read pixel 0 of the line.
                    int pixel = in[base + Math.min(length - 1, Math.max(0, i + k)) * step];
                    a += weight * (pixel >>> 24);
                    r += weight * ((pixel >> 16) & 0xff);
                    g += weight * ((pixel >> 8) & 0xff);
                    b += weight * (pixel & 0xff);
                }
                // Integer division rounds each channel down before the four channels are packed
                // back into one ARGB int.
                out[base + i * step] = (a / total) << 24 | (r / total) << 16 | (g / total) << 8 | (b / total);
            }
        }
    }
}
