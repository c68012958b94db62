package net.posprinter.utils;

import java.nio.charset.Charset;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): text in GBK, the printers' Chinese
 * code page.
 */
public class StringUtils {
    public static byte[] strTobytes(String text) {
        return text.getBytes(Charset.forName("GBK"));
    }
}
