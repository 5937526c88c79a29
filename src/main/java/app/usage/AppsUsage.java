/*
 * Builds the per-app usage list in two passes. The first sums received and sent bytes per uid over
 * the Wi-Fi and mobile summaries for the span. The second turns each uid into an AppNetworkUsage
 * from its first package's name, label, PNG icon, system flag and category. The list is then
 * sorted in the chosen direction.
 */
package app.usage;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-app Wi-Fi and mobile usage from NetworkStatsManager's per-uid summaries.
 */
public final class AppsUsage {
    /**
     * Only these two network types are queried, and their bytes are added together per uid, so a
     * uid seen on both gets one combined entry.
     */
    private static final int[] NETWORK_TYPES = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};

    private final Context context;

    public AppsUsage(Context context) {
        this.context = context;
    }

    /**
     * Received and sent bytes per app from startTime to now, largest first: by sent bytes when
     * isForUploading, else by received bytes. Uids that no package holds are left out.
     */
    public List<AppNetworkUsage> getAppsDataUsage(long startTime, boolean isForUploading)
            throws RemoteException, PackageManager.NameNotFoundException {
        NetworkStatsManager statsManager = context.getSystemService(NetworkStatsManager.class);
        long now = System.currentTimeMillis();
        Map<Integer, long[]> bytesByUid = new HashMap<>();
        // One Bucket is reused for every getNextBucket call, so its values are added into the map
        // before the next call overwrites them.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        for (int networkType : NETWORK_TYPES) {
            // try-with-resources closes each NetworkStats before the next network type is queried.
            try (NetworkStats stats = statsManager.querySummary(networkType, null, startTime, now)) {
                while (stats.getNextBucket(bucket)) {
                    // Index 0 holds received bytes and index 1 sent bytes; e.g. a uid with 500
                    // received on Wi-Fi and 100 on mobile ends with 600 at index 0.
                    long[] bytes = bytesByUid.computeIfAbsent(bucket.getUid(), uid -> new long[2]);
                    bytes[0] += bucket.getRxBytes();
                    bytes[1] += bucket.getTxBytes();
                }
            }
        }

        PackageManager packageManager = context.getPackageManager();
        List<AppNetworkUsage> apps = new ArrayList<>();
        for (Map.Entry<Integer, long[]> entry : bytesByUid.entrySet()) {
            String[] packages = packageManager.getPackagesForUid(entry.getKey());
            if (packages == null) {
                continue;
            }
            // A shared uid can map to several packages, and only the first one names the entry; a
            // NameNotFoundException here ends the whole call.
            ApplicationInfo info = packageManager.getApplicationInfo(packages[0], 0);
            apps.add(new AppNetworkUsage(
                    info.packageName,
                    packageManager.getApplicationLabel(info).toString(),
                    toPng(packageManager.getApplicationIcon(info)),
                    entry.getValue()[0],
                    entry.getValue()[1],
                    (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0,
                    info.category));
        }
        // reversed() makes the order descending, so the largest count comes first; ties keep the
        // map's unspecified order.
        apps.sort(Comparator.comparingLong(
                (AppNetworkUsage app) -> isForUploading ? app.getTxBytes() : app.getRxBytes()).reversed());
        return apps;
    }

    private static byte[] toPng(Drawable icon) {
        // Drawables with no intrinsic size report -1, and createBitmap refuses sizes below 1, so
        // Math.max gives them a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
