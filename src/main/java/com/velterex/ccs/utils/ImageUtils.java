/*
 * Two pixel filters for bitmaps. Each reads all pixels into an int array, changes them, and
 * returns them in an ARGB_8888 bitmap, leaving the source unchanged. updateHSV scales saturation
 * and value per pixel. createBitmap_convolve applies a 3x3 sharpening kernel to the inner pixels.
 */
package com.velterex.ccs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageUtils {

    /**
     * Returns a copy with saturation and brightness raised a little.
     */
    public static Bitmap updateHSV(Bitmap src) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] hsv = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            Color.colorToHSV(pixels[i], hsv);
            // The scale is capped at 1: 0.5 becomes 0.55, while 0.95 would become 1.045 and is
            // held at 1.
            hsv[1] = Math.min(1f, hsv[1] * 1.1f);
            hsv[2] = Math.min(1f, hsv[2] * 1.1f);
            // The original alpha is passed back in, because the HSV array carries no alpha.
            pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), hsv);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns a sharpened copy (3x3 convolution); the border pixels are kept as they are.
     */
    public static Bitmap createBitmap_convolve(Bitmap src, Context context) {
        // The weights sum to 1, so flat areas keep their colour: a centre of 100 with four
        // neighbours of 100 gives 5*100-400 = 100. Differences from the neighbours are amplified.
        int[] kernel = {0, -1, 0, -1, 5, -1, 0, -1, 0};
        int width = src.getWidth();
        int height = src.getHeight();
        int[] in = new int[width * height];
        src.getPixels(in, 0, width, 0, 0, width, height);
        int[] out = in.clone();
        // The loops skip the outer row and column so all nine neighbours exist. Because out starts
        // as a clone of in, those border pixels stay as they were.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 9; k++) {
                    // k/3-1 and k%3-1 give the row and column offsets from -1 to 1: k=0 is the
                    // top-left neighbour and k=4 is the centre.
                    int p = in[(y + k / 3 - 1) * width + x + k % 3 - 1];
                    r += kernel[k] * Color.red(p);
                    g += kernel[k] * Color.green(p);
                    b += kernel[k] * Color.blue(p);
                }
                // Each sum can leave 0..255: a 255 centre with black neighbours gives 1275,
                // clamped to 255. Alpha comes unchanged from the centre pixel.
                out[y * width + x] = Color.argb(Color.alpha(in[y * width + x]),
                        Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(out, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
