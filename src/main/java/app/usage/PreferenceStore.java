/*
 * Reads and writes app settings and per-day traffic totals in the shared preferences file that the
 * Flutter side also uses, and every key carries the "flutter." prefix. Daily totals are saved
 * under the day text as a "wifi:mobile" string and parsed back into a pair. Each of the other
 * getters reads one setting and falls back to a fixed default.
 */
package app.usage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PreferenceStore {
    private final Context context;
    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // Shares the file and "flutter."-prefixed keys that the Flutter shared_preferences plugin
        // uses.
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    /**
     * Daily totals are stored as "wifi:mobile", for example "5120:2048", and a missing key reads as 0
     * and 0. A non-numeric part throws NumberFormatException, and fewer than two parts fails at
     * list.get(1).
     */
    public final Pair<Long, Long> loadDailyUsage(String day) {
        List list;
        Iterable parts;
        Intrinsics.checkNotNullParameter(day, "day");
        String prefKey = "flutter.".concat(day);
        // The "0:0" default sends a missing day through the same split and parse as stored data.
        String string = this.prefs.getString(prefKey, "0:0");
        if (string == null || (parts = StringsKt.split(string, new String[]{":"}, false, 0)) == null) {
            list = CollectionsKt.listOf(0L, 0L);
        } else {
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
            Iterator iterator = parts.iterator();
            while (iterator.hasNext()) {
                arrayList.add(Long.parseLong((String)iterator.next()));
            }
            list = arrayList;
        }
        // Parts after the second are ignored, so "1:2:3" gives the pair 1 and 2.
        return new Pair(list.get(0), list.get(1));
    }

    public final void saveDailyUsage(String day, long wifiUsage, long mobileUsage) {
        Intrinsics.checkNotNullParameter(day, "day");
        String key = "flutter.".concat(day);
        // Wifi 5120 and mobile 2048 are stored as "5120:2048", the form that loadDailyUsage
        // splits.
        String value = wifiUsage + ":" + mobileUsage;
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following loadDailyUsage already sees the new value.
        editor.apply();
    }

    public final int getDecimalPrecision() {
        // The value is stored as a long and narrowed to int, with a default of 2.
        return (int) this.prefs.getLong("flutter.decimal_precision", 2);
    }

    public final IconDetectionType getIconDetectionType() {
        // The stored number is an index into values(), and the default is 0 (INTERNET_SPEED). A
        // value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return IconDetectionType.values()[(int) this.prefs.getLong("flutter.icon_detection_type", IconDetectionType.INTERNET_SPEED.ordinal())];
    }

    public final IconDetectionType getOfflineIconDetectionType() {
        return IconDetectionType.values()[(int) this.prefs.getLong("flutter.offline_icon_detection_type", IconDetectionType.INTERNET_SPEED.ordinal())];
    }

    public final int getNotificationPriority() {
        int i = 0;
        // Reading from the raw map accepts either an Integer or a Long. A missing key or any other
        // type gives 0.
        Object obj = this.prefs.getAll().get("flutter.notification_priority");
        if (obj instanceof Integer) {
            i = ((Number)obj).intValue();
        } else if (obj instanceof Long) {
            i = (int)((Number)obj).longValue();
        }
        return i;
    }

    public final int getNotificationIconColor() {
        Object obj = this.prefs.getAll().get("flutter.notification_icon_color");
        if (obj instanceof Integer) {
            return ((Number)obj).intValue();
        }
        // A missing key or a non-numeric type gives -1.
        return obj instanceof Long ? (int)((Number)obj).longValue() : -1;
    }

    public final boolean isShowDownloadUpload() {
        return this.prefs.getBoolean("flutter.show_download_upload", true);
    }

    public final boolean isShowMobileWifi() {
        return this.prefs.getBoolean("flutter.show_mobile_wifi", true);
    }

    public final boolean isNotifyWhenLimit() {
        return this.prefs.getBoolean("flutter.notify_when_limit", false);
    }

    public final long getUsageLimit() {
        return this.prefs.getLong("flutter.usage_limit", 0L);
    }

    public final String getTemplate() {
        String string = this.prefs.getString("flutter.template", "template1");
        // A stored null also falls back to "template1".
        return string == null ? "template1" : string;
    }
}
