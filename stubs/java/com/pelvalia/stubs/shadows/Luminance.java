// Part of the stand-in for the native library Helios: the luminance of NV21 frames and of pictures,
// resampled and compared the way the tracker and ImageUtil stand-ins need.
package com.pelvalia.stubs.shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Luminance planes (one byte a pixel, row by row) and the small grids made from them.
 */
final class Luminance {

    private Luminance() {
    }

    /**
     * The luminance of a picture file, or null when it can't be read.
     */
    static byte[] read(File file, int[] size) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        size[0] = image.getWidth();
        size[1] = image.getHeight();
        byte[] plane = new byte[size[0] * size[1]];
        for (int y = 0; y < size[1]; y++) {
            for (int x = 0; x < size[0]; x++) {
                int rgb = image.getRGB(x, y);
                int l = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                plane[y * size[0] + x] = (byte) l;
            }
        }
        return plane;
    }

    /**
     * Box-averages the rectangle (x0, y0, w, h) of a plane with the given stride into out width x
     * height values.
     */
    static float[] resample(byte[] plane, int stride, int x0, int y0, int w, int h, int outWidth, int outHeight) {
        float[] out = new float[outWidth * outHeight];
        for (int j = 0; j < outHeight; j++) {
            int top = y0 + j * h / outHeight;
            int bottom = Math.max(top + 1, y0 + (j + 1) * h / outHeight);
            for (int i = 0; i < outWidth; i++) {
                int left = x0 + i * w / outWidth;
                int right = Math.max(left + 1, x0 + (i + 1) * w / outWidth);
                long sum = 0;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        sum += plane[y * stride + x] & 0xff;
                    }
                }
                out[j * outWidth + i] = (float) sum / ((bottom - top) * (right - left));
            }
        }
        return out;
    }

    /**
     * Scales values to zero mean and unit deviation; null for a flat grid, which matches nothing.
     */
    static float[] normalize(float[] grid) {
        double mean = 0;
        for (float v : grid) {
            mean += v;
        }
        mean /= grid.length;
        double variance = 0;
        for (float v : grid) {
            variance += (v - mean) * (v - mean);
        }
        double deviation = Math.sqrt(variance / grid.length);
        if (deviation < 1.0) {
            return null;
        }
        float[] out = new float[grid.length];
        for (int i = 0; i < grid.length; i++) {
            out[i] = (float) ((grid[i] - mean) / deviation);
        }
        return out;
    }

    /**
     * Mean absolute difference of two normalized grids: 0 for the same picture, about 1 for
     * unrelated ones.
     */
    static float difference(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }
}
