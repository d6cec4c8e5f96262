/*
 * Stateless formatting helpers. Sizes, times and counts follow the default locale, so decimal
 * separators and digits match the device, while file names use Locale.US.
 */
package com.lordavia.gifmaker.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text forms of sizes, times and counts shown in the lists and dialogs, plus the names of saved
 * GIF files.
 */
public class SizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * A file size in bytes. Below 1024 the whole bytes are shown, above it the largest unit that
     * keeps the value at 1 or more, with two decimals. For example, 1536 reads "1.50 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        // The loop stops at GB, so larger sizes stay in GB: 2 TB reads "2048.00 GB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.2f %s", value, UNITS[unit]);
    }

    /**
     * A time in seconds as "mm:ss", or "h:mm:ss" from one hour on. For example, 75 reads "01:15".
     */
    public static String formatTime(int seconds) {
        int hours = seconds / 3600;
        // For 3725 seconds: 1 hour, then 3725 % 3600 = 125 gives 2 minutes and 5 seconds, read
        // "1:02:05".
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
    }

    /**
     * A count in the default locale's digits and grouping, or "" when there is nothing to count
     * (0 or less), so the caller can hide the label.
     */
    public static String formatCount(double count) {
        if (count <= 0) {
            return "";
        }
        // The default format groups digits and keeps up to three fraction digits, so 1234.5 reads
        // "1,234.5" in an English locale.
        return NumberFormat.getInstance().format(count);
    }

    /**
     * A file name for a new GIF built from the current time to the millisecond, e.g.
     * "GIF_20240131_235959_123.gif". A hidden name starts with a dot, which keeps the file out of
     * gallery scans.
     */
    public static String generateName(boolean hidden) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return (hidden ? "." : "") + "GIF_" + time + ".gif";
    }
}
