/*
 * Turns byte counts into short code strings for a status icon. calculateSpeed derives a
 * bytes-per-second rate, and formatIconLabel picks one of three formatters by IconDetectionType.
 * The speed and usage formatters return a prefix ("wkb", "wmb", "mb" or "gb") followed by a
 * number, while the direction formatter joins a unit with "up" or "down".
 */
package app.usage;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IconFormatter {
    public final long calculateSpeed(long current, long previous, long interval_ms) {
        double elapsedSec = interval_ms / 1000.0;
        // Bytes per second over the interval. Rates below 1024 B/s are reported as 0.
        long speed = (long) ((current - previous) / elapsedSec);
        if (speed < 1024) {
            speed = 0;
        }
        return speed;
    }

    public final String formatIconLabel(IconDetectionType type, int download, int upload, int usage) {
        Intrinsics.checkNotNullParameter(type, "type");

        return switch (type) {
            // The speed label uses the sum of both directions.
            case INTERNET_SPEED -> formatSpeedLabel(download + upload);
            case INTERNET_USAGE -> formatUsageLabel(usage);
            case UP_AND_DOWN -> formatDirectionLabel(download, upload);
        };

    }

    public final String formatSpeedLabel(int speed) {
        if (speed < 1024000) {
            // Whole KB, zero-padded to three digits: 512000 gives 500, which becomes "wkb500".
            int kb = speed / 1024;
            return "wkb" + StringsKt.padStart(String.valueOf(kb), 3, '0');
        } else if (speed < 1048576) {
            // Rates from 1024000 up to just under 1 MiB would need four KB digits, so they are
            // held at "wkb999".
            return "wkb999";
        } else if (speed <= 10 * 1048576) {
            // Tenths of a MiB up to and including 10 MiB: 5242880 gives 50, which becomes
            // "wmb050".
            int tenthsOfMb = (int)(((double)speed / 1048576) * 10);
            return "wmb" + StringsKt.padStart(String.valueOf(tenthsOfMb), 3, '0');
        } else if (speed <= 200 * 1048576) {
            int mb = speed / 1048576;
            // Whole MiB shifted so that 11 MiB gives "wmb101" and 200 MiB gives "wmb290". This
            // continues on from the tenths range, and anything larger is "wmb291".
            return "wmb" + StringsKt.padStart(String.valueOf(mb - 10 + 100), 3, '0');
        } else {
            return "wmb291";
        }
    }

    public final String formatDirectionLabel(int download, int upload) {
        int total = download + upload;
        String unit;
        if (total < 1024) {
            unit = "b";
        } else if (total < 1048576) {
            unit = "kb";
        } else {
            unit = "mb";
        }
        String direction;
        if (total == 0) {
            return "none";
        } else {
            // Ties, including equal nonzero values, give "down". For example, download 2000 and
            // upload 500 total 2500, which gives "kbup".
            direction = download > upload ? "up" : "down";
            return unit + direction;
        }
    }

    public final String formatUsageLabel(int usage) {
        double size;
        String unit;

        if (usage < 1024) { // B
            size = usage;
            unit = "B";
        } else if (usage < 1024 * 1024) { // KB
            size = usage / 1024.0;
            unit = "KB";
        } else if (usage < 1024 * 1024 * 1024) { // MB
            size = usage / (1024.0 * 1024);
            unit = "MB";
        } else { // GB
            size = usage / (1024.0 * 1024 * 1024);
            unit = "GB";
        }

        // Both B and KB collapse to "mb0". MB is truncated and capped at 999. GB is written in
        // hundredths, so 1.5 GiB gives "gb150".
        switch (unit) {
            case "B":
                return "mb0";
            case "KB":
                return "mb0";
            case "MB":
                int mb = (int) size;
                if (mb > 999) {
                    return "mb999";
                } else {
                    return "mb" + mb;
                }
            case "GB":
                int gbCode = (int)(size * 100);
                return "gb" + gbCode;
            default:
                return "gb1000";
        }
    }
}
