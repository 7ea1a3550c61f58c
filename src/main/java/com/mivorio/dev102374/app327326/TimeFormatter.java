package com.mivorio.dev102374.app327326;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for play times and download sizes. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; negative times count as zero. */
    public static String formatMillis(int millis) {
        int seconds = Math.max(0, millis / 1000);
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /** The format takes the two sizes as strings, e.g. R.string.downloading_x_of_y_bytesize. */
    public static String formatBytesProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Kilobytes, small enough for a ProgressBar's int range. */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
