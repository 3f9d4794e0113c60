/*
 * Turns a byte count into text with 1024-based units, and a timestamp into text with a given
 * pattern.
 */
package com.sk.weichat.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XfileUtils {
    public static String fromatSize(long size) {
        // Always two decimals: 1536 gives 1.50KB and 5242880 gives 5.00MB; below 1024 the plain
        // count is shown, as in 500B.
        DecimalFormat format = new DecimalFormat("#.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static String fromatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
