package net.posprinter.utils;

import android.graphics.Bitmap;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): TSPL label commands, each one line
 * ending in CR LF, text in GBK.
 */
public class DataForSendToPrinterTSC {
    /** SIZE: the label's width and height in mm. */
    public static byte[] sizeBymm(double width, double height) {
        return StringUtils.strTobytes("SIZE " + width + " mm," + height + " mm\r\n");
    }

    /** GAP: the gap between labels and its offset, in mm. */
    public static byte[] gapBymm(double m, double n) {
        return StringUtils.strTobytes("GAP " + m + " mm," + n + " mm\r\n");
    }

    /** CLS: clears the image buffer. */
    public static byte[] cls() {
        return StringUtils.strTobytes("CLS\r\n");
    }

    /** TEXT: content at x, y dots in a font, rotated (0, 90, 180, 270) and magnified. */
    public static byte[] text(int x, int y, String font, int rotation, int xMultiplication,
                              int yMultiplication, String content) {
        return StringUtils.strTobytes("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + ","
                + xMultiplication + "," + yMultiplication + ",\"" + content + "\"\r\n");
    }

    /** BITMAP: the bitmap at x, y dots; mode 0 overwrites, 1 ORs, 2 XORs. A 0 bit is a black dot. */
    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap, BitmapToByteData.BmpType bmpType) {
        int bytesPerRow = (bitmap.getWidth() + 7) / 8;
        byte[] rows = BitmapToByteData.rasterRows(bitmap, bmpType, BitmapToByteData.AlignType.Left, bytesPerRow * 8);
        byte[] head = StringUtils.strTobytes("BITMAP " + x + "," + y + "," + bytesPerRow + ","
                + bitmap.getHeight() + "," + mode + ",");
        byte[] command = new byte[head.length + rows.length + 2];
        System.arraycopy(head, 0, command, 0, head.length);
        for (int i = 0; i < rows.length; i++) {
            command[head.length + i] = (byte) ~rows[i];
        }
        command[command.length - 2] = '\r';
        command[command.length - 1] = '\n';
        return command;
    }

    /** PRINT m: prints the buffer m times. */
    public static byte[] print(int m) {
        return StringUtils.strTobytes("PRINT " + m + "\r\n");
    }
}
