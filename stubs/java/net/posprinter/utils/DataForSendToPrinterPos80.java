package net.posprinter.utils;

import android.graphics.Bitmap;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): ESC/POS commands for 80 mm
 * receipt printers, 576 dots a line; the same commands as {@link DataForSendToPrinterPos58} but for
 * the image's width.
 */
public class DataForSendToPrinterPos80 {
    public static byte[] initializePrinter() {
        return DataForSendToPrinterPos58.initializePrinter();
    }

    public static byte[] printAndFeedLine() {
        return DataForSendToPrinterPos58.printAndFeedLine();
    }

    public static byte[] printAndFeedForward(int n) {
        return DataForSendToPrinterPos58.printAndFeedForward(n);
    }

    public static byte[] selectAlignment(int n) {
        return DataForSendToPrinterPos58.selectAlignment(n);
    }

    public static byte[] selectCharacterSize(int n) {
        return DataForSendToPrinterPos58.selectCharacterSize(n);
    }

    public static byte[] printBarcode(int m, byte[] content) {
        return DataForSendToPrinterPos58.printBarcode(m, content);
    }

    public static byte[] printRasterBmp(int m, Bitmap bitmap, BitmapToByteData.BmpType bmpType,
                                        BitmapToByteData.AlignType alignType) {
        return BitmapToByteData.rasterCommand(m, bitmap, bmpType, alignType, 576);
    }
}
