/*
 * Drives the speed service through the channel calls the Dart side would make, with Robolectric's
 * TrafficStats counters and main looper as the only inputs. Each test zeroes the counters and
 * starts the service. It then sets cumulative byte counts and advances the looper one second per
 * tick, so a tick's speed is the counters' rise since the previous tick. Results are read from the
 * foreground notification text, from today's preference entry held as wifi:mobile bytes, and from
 * the alert posted under id 2.
 */
package com.talleto.netgety;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.usage.UsageFormatter;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SpeedServiceTest {
    /**
     * 2^20 = 1,048,576 bytes, which the notification shows as 1.00 MB.
     */
    private static final int MB = 1 << 20;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Flutter's shared_preferences plugin keeps its values in this file under keys prefixed with
     * "flutter.", so the service sees what the Dart side saved.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
    private final String today = "flutter." + UsageFormatter.formatDate(new Date());
    private DartSide dart;

    /**
     * The counters start at zero so that the first tick's speed equals the values it sets.
     */
    @Before
    public void countersStartAtZero() {
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
    }

    @After
    public void stopService() {
        if (dart != null) {
            dart.call("stopService");
        }
    }

    private void start() {
        dart = new DartSide();
        dart.call("startService");
    }

    /** Sets the mobile counters (Robolectric's network is mobile) and lets one second pass. */
    private void tick(int rx, int tx) {
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
        // Running one second of the main looper lets the service take one reading.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Notification notification() {
        return shadowOf(dart.service.get()).getLastForegroundNotification();
    }

    private String shown() {
        return DartSide.describe(notification());
    }

    @Test
    public void startAndStopOverTheChannel() {
        dart = new DartSide();
        assertEquals(false, dart.call("isServiceRunning").value);
        dart.call("startService");
        assertEquals(true, dart.call("isServiceRunning").value);
        // The speed notification is the foreground notification with id 1, while alerts use id 2.
        assertEquals(1, shadowOf(dart.service.get()).getLastForegroundNotificationId());
        dart.call("stopService");
        assertEquals(false, dart.call("isServiceRunning").value);
    }

    @Test
    public void notificationShowsSpeedsUsageAndSpeedIcon() {
        start();
        tick(2 * MB, MB);
        // From zero, 2 MB down and 1 MB up in one second give these speeds, and both directions
        // count toward the 3.00 MB of mobile use.
        assertEquals("↓ 2.00 MB/s ↑ 1.00 MB/s | Wi-Fi: 0 B | Mobile: 3.00 MB | icon wmb030", shown());
        tick(2 * MB, MB);
        assertEquals("↓ 0 B/s ↑ 0 B/s | Wi-Fi: 0 B | Mobile: 3.00 MB | icon wkb000", shown());
    }

    @Test
    public void dailyTotalsAreLoadedCountedBySavedAndNetworkChangesResetBaselines() {
        // Preloads 1 MB of Wi-Fi and nothing on mobile; after a tick of 1 MB each way, the saved
        // entry reads 1048576:2097152.
        prefs.edit().putString(today, MB + ":" + 0).commit();
        start();
        assertEquals("↓ 0 B/s ↑ 0 B/s | Wi-Fi: 1.00 MB | Mobile: 0 B | icon wkb000", shown());
        tick(MB, MB);
        assertEquals(MB + ":" + 2 * MB, prefs.getString(today, null));

        // Counters that jump with a new network count nothing once the baselines are reset.
        ShadowTrafficStats.setMobileRxBytes(100 * MB);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Calling onAvailable on every callback the service registered imitates a switch of
        // network.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
        tick(100 * MB, MB);
        // The baselines taken at 100 MB leave the next tick with no rise, so mobile use stays at
        // 2.00 MB.
        assertEquals("↓ 0 B/s ↑ 0 B/s | Wi-Fi: 1.00 MB | Mobile: 2.00 MB | icon wkb000", shown());
    }

    @Test
    public void wifiTrafficCountsAsWifi() {
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // This is set before start so that the service sees Wi-Fi as the active network from its
        // first reading.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        start();
        ShadowTrafficStats.setTotalRxBytes(3 * MB);
        tick(0, 0);
        // With the mobile counters at zero, the 3 MB rise in the total counters counts as Wi-Fi
        // speed and Wi-Fi use.
        assertEquals("↓ 3.00 MB/s ↑ 0 B/s | Wi-Fi: 3.00 MB | Mobile: 0 B | icon wmb030", shown());
        assertEquals(3 * MB + ":0", prefs.getString(today, null));
    }

    @Test
    public void storedSettingsApplyAtStartAndChangeLive() {
        // Whole numbers go in with putLong because the plugin saves Dart ints as longs; with
        // download and upload off and no decimals, one combined speed shows.
        prefs.edit().putBoolean("flutter.show_download_upload", false).putLong("flutter.decimal_precision", 0)
                .putLong("flutter.icon_detection_type", 1).putLong("flutter.offline_icon_detection_type", 2).commit();
        start();
        tick(3 * MB, 0);
        assertEquals("3 MB/s | Wi-Fi: 0 B | Mobile: 3 MB | icon mb3", shown());

        dart.call("updateTemplate", "templateName", "template2");
        dart.call("updateShowDownloadAndUpload", "value", true);
        dart.call("updateShowMobileAndWifi", "value", false);
        dart.call("updateDecimalPrecision", "decimalPrecision", 1);
        dart.call("updateIconDetectionType", "iconDetectionType", 2);
        dart.call("updateNotificationIconColor", "notificationIconColor", 0xFF00FF00L);
        dart.call("updateNotificationPriority", "notificationPriority", -1);
        // No tick runs after the updates, so the text is rebuilt from the last measured 3 MB/s as
        // each setting changes.
        assertEquals("Down 3.0 MB/s, up 0 B/s | Used 3.0 MB today | icon mbdown", shown());
        assertEquals(0xFF00FF00, notification().color);
        assertEquals(-1, notification().priority);

        // Offline, the offline icon type applies.
        dart.call("updateOfflineIconDetectionType", "offlineIconDetectionType", 0);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(null));
        // Only the icon changes, because with no active network the offline detection type
        // applies.
        assertEquals("Down 3.0 MB/s, up 0 B/s | Used 3.0 MB today | icon wmb030", shown());
    }

    @Test
    public void usageLimitAlertsOnceWithTheDaysUsage() {
        start();
        // With a 2 MB limit, the first tick reaches 1 MB and posts nothing, and the second reaches
        // 3 MB and alerts; after that alert is cancelled, 5 MB posts no second one.
        dart.call("updateUsageLimit", "usageLimit", 2 * MB);
        dart.call("updateNotifyWhenLimit", "notifyWhenLimit", true);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        tick(MB, 0);
        assertNull(shadowOf(notifications).getNotification(2));
        tick(3 * MB, 0);
        Notification alert = shadowOf(notifications).getNotification(2);
        assertEquals("Data usage limit reached | Used today: 3.00 MB | icon limit_alert", DartSide.describe(alert));
        notifications.cancel(2);
        tick(5 * MB, 0);
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void usageLimitCountsADayPastTwoGigabytes() {
        // 2048 MB is 2^31 bytes, just past the int range; adding 1536 MB gives 3584 MB, which
        // shows as 3.50 GB and passes the 3072 MB limit.
        prefs.edit().putString(today, 2048L * MB + ":0").commit();
        start();
        dart.call("updateUsageLimit", "usageLimit", 3072L * MB);
        dart.call("updateNotifyWhenLimit", "notifyWhenLimit", true);
        tick(1536 * MB, 0);
        Notification alert = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Data usage limit reached | Used today: 3.50 GB | icon limit_alert", DartSide.describe(alert));
    }

    @Test
    public void resetClearsTodaysTotals() {
        start();
        tick(2 * MB, 0);
        dart.call("resetDataUsage");
        // Reset zeroes the totals but keeps the speed from the last tick, so the next 1 MB rise is
        // saved as 0:1048576.
        assertEquals("↓ 2.00 MB/s ↑ 0 B/s | Wi-Fi: 0 B | Mobile: 0 B | icon wmb020", shown());
        tick(3 * MB, 0);
        assertEquals("0:" + MB, prefs.getString(today, null));
    }

    @Test
    public void streamSendsStatsWhileTheDartSideListens() {
        start();
        dart.listen();
        tick(2 * MB, MB);
        dart.cancel();
        tick(4 * MB, MB);
        assertEquals(1, dart.events.size());
        // Map.equals compares boxed values, so the speeds and totals must be Long and networkType
        // an Integer for the maps to match.
        assertEquals(Map.of("downloadSpeed", 2L * MB, "uploadSpeed", (long) MB, "networkType", 1,
                "mobileData", 3L * MB, "wifiData", 0L), dart.events.get(0));
    }

    @Test
    public void bootCompletedStartsTheServiceAndOtherBroadcastsDoNot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast; getNextStartedService removes the intent it returns, so
        // the later check sees only starts made after this one.
        shadowOf(getMainLooper()).idle();
        assertEquals(SpeedService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
