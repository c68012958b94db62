package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): turns a Bitmap into 1-bit raster
 * rows, a set bit for a black dot.
 */
public class BitmapToByteData {
    public enum BmpType {
        /** Floyd-Steinberg error diffusion. */
        Dithering,
        /** Ordered 2x2 dither: greys become dot patterns. */
        Grey,
        /** Black below half brightness. */
        Threshold
    }

    public enum AlignType {
        Left, Center, Right
    }

    private static final int[][] GREY_LEVELS = {{32, 160}, {224, 96}};

    /**
     * Gives rows {@code width} dots wide (a multiple of 8), the image scaled down to fit that width
     * and placed in it by {@code align}.
     */
    public static byte[] rasterRows(Bitmap bitmap, BmpType type, AlignType align, int width) {
        if (bitmap.getWidth() > width) {
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int offset = align == AlignType.Left ? 0 : align == AlignType.Center ? (width - w) / 2 : width - w;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] light = new float[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float grey = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
            // Transparent dots print white.
            light[i] = 255 - Color.alpha(c) * (255 - grey) / 255;
        }
        byte[] rows = new byte[width / 8 * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float value = light[y * w + x];
                boolean black = value < (type == BmpType.Grey ? GREY_LEVELS[y % 2][x % 2] : 128);
                if (type == BmpType.Dithering) {
                    float error = value - (black ? 0 : 255);
                    spread(light, w, h, x + 1, y, error * 7 / 16);
                    spread(light, w, h, x - 1, y + 1, error * 3 / 16);
                    spread(light, w, h, x, y + 1, error * 5 / 16);
                    spread(light, w, h, x + 1, y + 1, error / 16);
                }
                if (black) {
                    int dot = offset + x;
                    rows[y * (width / 8) + dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        return rows;
    }

    private static void spread(float[] light, int w, int h, int x, int y, float error) {
        if (x >= 0 && x < w && y < h) {
            light[y * w + x] += error;
        }
    }

    /** ESC/POS GS v 0 m: prints the bitmap as a raster image on paper {@code width} dots wide. */
    static byte[] rasterCommand(int m, Bitmap bitmap, BmpType type, AlignType align, int width) {
        byte[] rows = rasterRows(bitmap, type, align, width);
        int bytesPerRow = width / 8;
        int height = rows.length / bytesPerRow;
        byte[] command = new byte[8 + rows.length];
        byte[] header = {0x1D, 0x76, 0x30, (byte) m, (byte) bytesPerRow, (byte) (bytesPerRow >> 8),
                (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, command, 0, 8);
        System.arraycopy(rows, 0, command, 8, rows.length);
        return command;
    }
}
