/*
 * Drives MainActivity's service channel as the Dart side would and checks each method's answer.
 * Covered are service state, the usage access check and its settings screen, per-app data usage,
 * opening apps and the notImplemented fallback. Usage summaries come from
 * ShadowNetworkStatsManager, whose rows the assertions read as uid, received bytes and sent bytes.
 */
package com.talleto.netgety;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.Buckets.class})
public class MainActivityTest {
    // JUnit makes a new instance per test, so each test launches its own MainActivity.
    private final DartSide dart = new DartSide();

    @Test
    public void launchRegistersTheServiceChannel() {
        assertEquals(false, dart.call("isServiceRunning").value);
    }

    @Test
    public void usageAccessIsCheckedAndItsSettingsOpened() {
        AppOpsManager appOps = dart.activity.getSystemService(AppOpsManager.class);
        // The mode is set to MODE_IGNORED first, so the false answer comes from the mode and not
        // from a default.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), dart.activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(false, dart.call("checkUsageAccessPermission").value);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), dart.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(true, dart.call("checkUsageAccessPermission").value);
        dart.call("openUsageAccessSettings");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
    }

    // Registers a package both as installed and as the sole holder of the uid, since the usage
    // lookup goes from uid to package name to ApplicationInfo.
    private void install(String packageName, int uid, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // An upper-cased label lets the assertions tell appName apart from packageName.
        info.applicationInfo.nonLocalizedLabel = packageName.toUpperCase();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.category = system ? ApplicationInfo.CATEGORY_UNDEFINED : ApplicationInfo.CATEGORY_VIDEO;
        shadowOf(dart.activity.getPackageManager()).installPackage(info);
        shadowOf(dart.activity.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appsDataUsageSumsWifiAndMobilePerAppLargestFirst() {
        install("com.example.video", 10001, false);
        install("com.example.system", 10002, true);
        ShadowNetworkStatsManager.publish();
        ShadowNetworkStatsManager.summaries.put(ConnectivityManager.TYPE_WIFI, List.of(new long[] {10001, 500, 10}, new long[] {10002, 300, 90}));
        // Uid 99999 has no package, so it must be dropped. The video app's Wi-Fi and mobile rows
        // sum to 600 received and 15 sent.
        ShadowNetworkStatsManager.summaries.put(ConnectivityManager.TYPE_MOBILE, List.of(new long[] {10001, 100, 5}, new long[] {99999, 1, 1}));

        DartSide.Answer answer = dart.call("getAppsDataUsage", "startTime", 0L, "isForUploading", false);
        // The result has to be delivered on the main thread.
        assertEquals(true, answer.onMainThread);
        List<Map<String, Object>> byDownload = (List<Map<String, Object>>) answer.value;
        assertEquals(2, byDownload.size());
        Map<String, Object> video = byDownload.get(0);
        assertEquals(Arrays.asList("com.example.video", "COM.EXAMPLE.VIDEO", 600L, 15L, false, ApplicationInfo.CATEGORY_VIDEO),
                Arrays.asList(video.get("packageName"), video.get("appName"), video.get("received"), video.get("sent"), video.get("isSystemApp"), video.get("category")));
        // The icon bytes have to start with the PNG signature: 0x89, then P, N, G.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf((byte[]) video.get("appIcon"), 4));
        // The system app, with 300 received, comes second behind the video app's 600.
        assertEquals(true, byDownload.get(1).get("isSystemApp"));

        List<Map<String, Object>> byUpload = (List<Map<String, Object>>) dart.call("getAppsDataUsage", "startTime", 0L, "isForUploading", true).value;
        // By sent bytes the system app's 90 beats the video app's 15, so the order flips.
        assertEquals(Arrays.asList("com.example.system", "com.example.video"), Arrays.asList(byUpload.get(0).get("packageName"), byUpload.get(1).get("packageName")));
    }

    @Test
    public void appsDataUsageAnswersErrorWhenTheLookupFails() {
        // With the network stats service unavailable, the lookup fails and the channel answers
        // with error code ERROR.
        ShadowServiceManager.setServiceAvailability(Context.NETWORK_STATS_SERVICE, false);
        DartSide.Answer answer = dart.call("getAppsDataUsage", "startTime", 0L, "isForUploading", false);
        assertEquals("error ERROR", answer.toString());
    }

    @Test
    public void appsAreOpenedAndCheckedForALaunchIntent() {
        String self = dart.activity.getPackageName();
        // The app's own package has a launch intent and an absent package does not.
        assertEquals(true, dart.call("canOpenApp", "packageName", self).value);
        assertEquals(false, dart.call("canOpenApp", "packageName", "com.example.missing").value);
        dart.call("openApp", "packageName", self);
        assertEquals(MainActivity.class.getName(), shadowOf(dart.activity).getNextStartedActivity().getComponent().getClassName());
        dart.call("openAppSettings", "packageName", self);
        Intent details = shadowOf(dart.activity).getNextStartedActivity();
        // The details intent carries the package: URI of the app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + self, details.getAction() + " " + details.getData());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // A method name the channel does not handle must fall back to notImplemented.
        assertEquals("notImplemented", dart.call("noSuchMethod").kind);
    }
}
