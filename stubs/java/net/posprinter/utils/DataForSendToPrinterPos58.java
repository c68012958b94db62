package net.posprinter.utils;

import android.graphics.Bitmap;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): ESC/POS commands for 58 mm
 * receipt printers, 384 dots a line. Each method gives one command's bytes.
 */
public class DataForSendToPrinterPos58 {
    /** ESC @: clears the buffer and resets the modes. */
    public static byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }

    /** LF: prints the buffer and feeds one line. */
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0A};
    }

    /** ESC d n: prints the buffer and feeds n lines. */
    public static byte[] printAndFeedForward(int n) {
        return new byte[]{0x1B, 0x64, (byte) n};
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] selectAlignment(int n) {
        return new byte[]{0x1B, 0x61, (byte) n};
    }

    /** GS ! n: the width multiple less one in the high nibble, the height's in the low one. */
    public static byte[] selectCharacterSize(int n) {
        return new byte[]{0x1D, 0x21, (byte) n};
    }

    /** GS k m n d1...dn: a barcode of system m (65 to 73) holding the n bytes of content. */
    public static byte[] printBarcode(int m, byte[] content) {
        byte[] command = new byte[4 + content.length];
        command[0] = 0x1D;
        command[1] = 0x6B;
        command[2] = (byte) m;
        command[3] = (byte) content.length;
        System.arraycopy(content, 0, command, 4, content.length);
        return command;
    }

    /** GS v 0 m: the bitmap as a raster image across the paper, m its scaling mode (0 normal). */
    public static byte[] printRasterBmp(int m, Bitmap bitmap, BitmapToByteData.BmpType bmpType,
                                        BitmapToByteData.AlignType alignType) {
        return BitmapToByteData.rasterCommand(m, bitmap, bmpType, alignType, 384);
    }
}
