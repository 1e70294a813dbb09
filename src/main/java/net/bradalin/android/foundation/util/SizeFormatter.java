/*
 * Formats sizes as text with one decimal place, using binary steps of 1024 through the units B to
 * TB. The private format starts at a given unit index, so format counts from bytes and formatMB
 * from MB. For example, 1536 bytes becomes "1.5 KB". Output uses the device's default locale,
 * which controls the decimal separator.
 */
package net.bradalin.android.foundation.util;

import java.util.Locale;

public class SizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String format(long bytes) {
        return format(bytes, 0);
    }

    private static String format(double size, int units) {
        double modSize = size;
        int n = units;

        // Stops at TB even when the value is still 1024 or more, so very large sizes show as
        // thousands of TB.
        while (modSize >= 1024 && n < UNITS.length - 1) {
            modSize /= 1024;
            n = n + 1;
        }

        return String.format(Locale.getDefault(), "%.1f %s", modSize, UNITS[n]);
    }

    public static String formatMB(long mb) {
        return format(mb, 2);
    }

    private static String formatRatio(double size1, double size2, int units1, int units2) {
        double modSize1 = size1;
        double modSize2 = size2;
        int n = units1;

        // Both values are divided together so they share one unit: formatRatioMBAsGB(512, 2048)
        // gives "0.5/2.0 GB".
        while (n < units2) {
            modSize1 /= 1024;
            modSize2 /= 1024;
            n = n + 1;
        }

        return String.format(Locale.getDefault(), "%.1f/%.1f %s", modSize1, modSize2, UNITS[n]);
    }

    public static String formatRatioMBAsGB(long mb1, long mb2) {
        return formatRatio(mb1, mb2, 2, 3);
    }

}
