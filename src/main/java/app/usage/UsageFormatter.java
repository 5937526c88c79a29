/*
 * Formats byte counts and dates as display text. formatBytes divides by 1024 through localized
 * unit names from B to TB, and formatDate renders yyyy-MM-dd using the English locale.
 */
package app.usage;

import android.content.Context;

import com.talleto.netgety.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class UsageFormatter {
    public static final String formatBytes(long bytes, Context context, int decimals) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (bytes <= 0) {
            // Zero and negative counts skip scaling and show a bare "0" with no decimals.
            return "0 " + context.getString(R.string.unit_b);
        }
        String b = context.getString(R.string.unit_b);
        String kB = context.getString(R.string.unit_kb);
        String mB = context.getString(R.string.unit_mb);
        String gB = context.getString(R.string.unit_gb);
        String tB = context.getString(R.string.unit_tb);
        String[] units = {b, kB, mB, gB, tB};
        int unitIndex = 0;
        double size = bytes;
        // Scaling stops at TB, so larger values stay in TB. For example, 1572864 bytes becomes
        // 1536 and then 1.5, shown as "1.50" MB when decimals is 2.
        while (size >= 1024 && unitIndex < units.length - 1) {
            size /= 1024.0;
            unitIndex++;
        }
        // String.format uses the default locale here, so the decimal separator follows the device
        // setting.
        String s = String.format("%." + decimals + "f %s", size, units[unitIndex]);
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }

    public static final String formatDate(Date date) {
        Intrinsics.checkNotNullParameter(date, "<this>");
        String s = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }
}
