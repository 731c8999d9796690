/*
 * Stand-in: part of the replacement for the SDK's server (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Compares pictures the simple way the image search needs: each is shrunk to a 16x12 grayscale
 * grid by averaging, normalised to zero mean and unit spread, and two grids differ by their mean
 * absolute difference (0 for the same picture, about 1 for unrelated patterns).
 */
final class ImageMatcher {
    static final int WIDTH = 16;
    static final int HEIGHT = 12;
    /** Centred crops of the query picture tried, so a picture that fills less of the frame still matches. */
    private static final double[] CROPS = {1.0, 0.95, 0.9, 0.85, 0.8, 0.75, 0.7, 0.65, 0.6, 0.55, 0.5};

    private ImageMatcher() {
    }

    /** The normalised grid of the centred part of the picture that is the given fraction of each side. */
    static float[] grid(BufferedImage image, double fraction) {
        int w = image.getWidth();
        int h = image.getHeight();
        int cw = Math.max(WIDTH, (int) Math.round(w * fraction));
        int ch = Math.max(HEIGHT, (int) Math.round(h * fraction));
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        float[] grid = new float[WIDTH * HEIGHT];
        for (int gy = 0; gy < HEIGHT; gy++) {
            for (int gx = 0; gx < WIDTH; gx++) {
                int x0 = left + gx * cw / WIDTH;
                int x1 = Math.max(x0 + 1, left + (gx + 1) * cw / WIDTH);
                int y0 = top + gy * ch / HEIGHT;
                int y1 = Math.max(y0 + 1, top + (gy + 1) * ch / HEIGHT);
                double sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += luminance(image, Math.min(x, w - 1), Math.min(y, h - 1));
                    }
                }
                grid[gy * WIDTH + gx] = (float) (sum / ((x1 - x0) * (y1 - y0)));
            }
        }
        return normalise(grid);
    }

    /** Gray pictures are read from their raster, since getRGB would put a gamma curve on them. */
    private static double luminance(BufferedImage image, int x, int y) {
        Raster raster = image.getRaster();
        if (raster.getNumBands() == 1) {
            return raster.getSample(x, y, 0);
        }
        int rgb = image.getRGB(x, y);
        return 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
    }

    private static float[] normalise(float[] grid) {
        double mean = 0;
        for (float v : grid) {
            mean += v;
        }
        mean /= grid.length;
        double variance = 0;
        for (float v : grid) {
            variance += (v - mean) * (v - mean);
        }
        double spread = Math.sqrt(variance / grid.length);
        float[] result = new float[grid.length];
        for (int i = 0; i < grid.length; i++) {
            // A flat picture stays all zeros and so matches nothing with a pattern.
            result[i] = spread < 1e-3 ? 0f : (float) ((grid[i] - mean) / spread);
        }
        return result;
    }

    static double difference(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    /** The grids of the query picture's centred crops, to be compared with each reference grid. */
    static float[][] queryGrids(BufferedImage query) {
        float[][] grids = new float[CROPS.length][];
        for (int i = 0; i < CROPS.length; i++) {
            grids[i] = grid(query, CROPS[i]);
        }
        return grids;
    }

    /** The smallest difference between the reference grid and any of the query's crops. */
    static double bestDifference(float[][] queryGrids, float[] reference) {
        double best = Double.MAX_VALUE;
        for (float[] grid : queryGrids) {
            best = Math.min(best, difference(grid, reference));
        }
        return best;
    }
}
