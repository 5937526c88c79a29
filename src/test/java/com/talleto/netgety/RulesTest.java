/*
 * Pins the rules behind the notification. These are the icon label names for speed, usage and
 * direction, byte formatting, and template parsing. They also cover how PreferenceStore reads
 * values the Flutter side stored as int, long or string.
 */
package com.talleto.netgety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import app.usage.IconDetectionType;
import app.usage.IconFormatter;
import app.usage.PreferenceStore;
import app.usage.UsageFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the notification and the stored usage rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One megabyte in bytes, 1048576.
     */
    private static final int MB = 1 << 20;
    private final Context context = RuntimeEnvironment.getApplication();
    private final IconFormatter icons = new IconFormatter();

    @Test
    public void speedLabelsGoByKilobytesThenTenthsThenWholeMegabytes() {
        // Below one MB the label counts whole kilobytes in three digits, capped at 999. 1023 bytes
        // gives wkb000, and 1023999 gives wkb999, as does 1024000, which is still under one MB.
        assertEquals("wkb000", icons.formatSpeedLabel(1023));
        assertEquals("wkb999", icons.formatSpeedLabel(1023999));
        assertEquals("wkb999", icons.formatSpeedLabel(1024000));
        // From 1 MB to 10 MB the label counts tenths: 1 MB gives wmb010. Above that, whole MB are
        // added to 90: 11 MB gives wmb101 and 200 MB wmb290. Anything over 200 MB stops at wmb291.
        assertEquals("wmb010", icons.formatSpeedLabel(MB));
        assertEquals("wmb100", icons.formatSpeedLabel(10 * MB + 1));
        assertEquals("wmb101", icons.formatSpeedLabel(11 * MB));
        assertEquals("wmb290", icons.formatSpeedLabel(200 * MB));
        assertEquals("wmb291", icons.formatSpeedLabel(200 * MB + 1));
        // 4096 and 0 over 2000 ms give 2048, and 2048 over 500 ms gives 4096, while 1023 over 1000
        // ms gives 0.
        assertEquals(0, icons.calculateSpeed(1023, 0, 1000));
        assertEquals(2048, icons.calculateSpeed(4096, 0, 2000));
        assertEquals(4096, icons.calculateSpeed(2048, 0, 500));
    }

    @Test
    public void usageAndDirectionLabels() {
        // Usage labels count whole MB: just under one MB gives mb0, 5 MB plus a byte gives mb5,
        // and 1000 MB stops at mb999. 1536 MB switches to gigabytes in hundredths, gb150.
        assertEquals("mb0", icons.formatUsageLabel(MB - 1));
        assertEquals("mb5", icons.formatUsageLabel(5 * MB + 1));
        assertEquals("mb999", icons.formatUsageLabel(1000 * MB));
        assertEquals("gb150", icons.formatUsageLabel(1536 * MB));
        // Direction labels: no traffic gives none, 100 bytes up gives bup, and 2048 down gives
        // kbdown. For UP_AND_DOWN, 2 MB and 1 MB give mbup.
        assertEquals("none", icons.formatDirectionLabel(0, 0));
        assertEquals("bup", icons.formatDirectionLabel(100, 0));
        assertEquals("kbdown", icons.formatDirectionLabel(0, 2048));
        assertEquals("mbup", icons.formatIconLabel(IconDetectionType.UP_AND_DOWN, 2 * MB, MB, 0));
    }

    @Test
    public void everyLabelFamilyHasADrawable() {
        // Both ends of each label range have to exist as drawables, since a missing name makes
        // getIdentifier return 0.
        for (String label : new String[] {"wkb000", "wkb999", "wmb010", "wmb291", "mb0", "mb999", "gb100", "gb199",
                "bup", "bdown", "kbup", "kbdown", "mbup", "mbdown", "none"}) {
            assertNotEquals(label, 0, context.getResources().getIdentifier(label, "drawable", context.getPackageName()));
        }
    }

    @Test
    public void bytesScaleBy1024UpToTerabytes() {
        // Negative counts show as 0 B. Units step by 1024 and stop at TB, so 2048 TB stays 2048.00
        // TB.
        assertEquals("0 B", UsageFormatter.formatBytes(-1, context, 2));
        assertEquals("1023 B", UsageFormatter.formatBytes(1023, context, 0));
        assertEquals("1.5 KB", UsageFormatter.formatBytes(1536, context, 1));
        assertEquals("2048.00 TB", UsageFormatter.formatBytes(2048L << 40, context, 2));
    }

    @Test
    public void templatesSplitIntoFourTrimmedPartsAndFillTheirTokens() {
        // Parts are split on <BR> and trimmed, so the leading space is dropped and the first part
        // is "<DOWN>|<UP>".
        NotificationStyle style = NotificationStyle.Factory.parse(" <DOWN>|<UP> <BR><SPEED><BR><WIFI>+<MOBILE><BR><USAGE>");
        // With the flag set the first part is used, and DOWN takes the second number: 1024 and
        // 2048 give 2.0 KB|1.0 KB. Without the flag the second part shows their sum, 3.0 KB.
        assertEquals("2.0 KB|1.0 KB", style.formatSpeedText(context, true, 1024, 2048, 1));
        assertEquals("3.0 KB", style.formatSpeedText(context, false, 1024, 2048, 1));
        // The summary uses the third part when the flag is set, 300 on Wi-Fi and 700 mobile, and
        // the fourth part, their 1000 B total, when it is not.
        assertEquals("300 B+700 B", style.formatSummary(context, true, 300, 700, 0));
        assertEquals("1000 B", style.formatSummary(context, false, 300, 700, 0));
        NotificationStyle titlesOnly = NotificationStyle.Factory.parse("A<BR>B");
        // A two-part template still yields its second part, and a missing part formats as an empty
        // string.
        assertEquals("B", titlesOnly.formatSpeedText(context, false, 0, 0, 0));
        assertEquals("", titlesOnly.formatSummary(context, true, 1, 1, 0));
    }

    @Test
    public void preferencesReadTheFlutterSidesNumberForms() {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        PreferenceStore store = new PreferenceStore(context);
        // With nothing stored the defaults are priority 0, color -1 and template "template1".
        assertEquals(0, store.getNotificationPriority());
        assertEquals(-1, store.getNotificationIconColor());
        assertEquals("template1", store.getTemplate());
        // Keys carry the flutter. prefix the Flutter side's preferences use; a color stored as
        // long reads back as its int bits, 0xFF00FF00.
        prefs.edit().putInt("flutter.notification_priority", 1).putLong("flutter.notification_icon_color", 0xFF00FF00L).commit();
        assertEquals(1, store.getNotificationPriority());
        assertEquals(0xFF00FF00, store.getNotificationIconColor());
        prefs.edit().putLong("flutter.notification_priority", -2).putString("flutter.notification_icon_color", "red").commit();
        // A priority stored as long is read as well, while a color stored as a string falls back
        // to -1.
        assertEquals(-2, store.getNotificationPriority());
        assertEquals(-1, store.getNotificationIconColor());
    }
}
