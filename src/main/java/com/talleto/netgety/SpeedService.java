package com.talleto.netgety;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.usage.IconDetectionType;
import app.usage.IconFormatter;
import app.usage.NetworkTrafficMonitor;
import app.usage.NetworkType;
import app.usage.NotificationHelper;
import app.usage.PreferenceStore;
import app.usage.UsageFormatter;

import io.flutter.plugin.common.EventChannel;

import java.util.Date;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/**
 * SpeedService
 *
 * Foreground service that monitors network activity and publishes speed and usage
 * statistics to the UI (when visible) and to a persistent foreground notification.
 * It tracks upload/download speeds, mobile/wifi data usage, daily totals, and
 * notification customizations (templates, priority, icon color).
 */
public final class SpeedService extends Service {

    private final String TAG = "SpeedMeter";

    // Core helpers responsible for monitoring network traffic, building notifications,
    // storing usage statistics and formatting bandwidth numbers.
    //查询流量相关服务
    private NetworkTrafficMonitor networkManager;
    //构建通知相关服务
    private NotificationHelper notificationHelper;
    //保存偏好设置服务
    private PreferenceStore preferencesManager;
    //流量计算
    private IconFormatter speedCalculator;

    // Networking callback used when the system network state changes.
    private ConnectivityManager.NetworkCallback networkCallback;

    // Template defining how speeds and summaries are rendered in the notification.
    private NotificationStyle notificationStyle;

    // Handler and ticker used to poll speeds periodically on the main looper.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final long updateIntervalMs = 1000;
    /**
     * Runs on the main looper and posts itself again at the end of each run, so it keeps ticking
     * until onDestroy removes it.
     */
    private final Runnable usageTicker = new Runnable() {
        @Override
        public void run() {
            Pair<Long, Long> stats = networkManager.getTraffic(networkType);
            long rx = stats.getFirst();
            long tx = stats.getSecond();

            // calculate speeds
            long download = speedCalculator.calculateSpeed(rx, lastRxBytes, updateIntervalMs);
            long upload = speedCalculator.calculateSpeed(tx, lastTxBytes, updateIntervalMs);

            // Day rollover. The old day's totals are saved under the old date before currentDate
            // changes; saving after the switch would write them under the new day's key. The new
            // day's stored totals are then loaded, and the session count and limit flag start
            // over.
            String newDate = UsageFormatter.formatDate(new Date());
            if (!currentDate.equals(newDate)) {
                saveDataUsage();
                currentDate = newDate;
                loadDataUsage();
                sessionUsage = 0;
                limitExceeded = false;
            }

            // calculate usage delta from last counters
            long delta = (rx - lastRxBytes) + (tx - lastTxBytes);

            // Actualiza el uso histórico según el tipo de red actual
            switch (networkType) {
                // OTHER adds to neither daily total, but the delta still counts toward
                // sessionUsage below.
                case WIFI:
                    wifiDataUsage += delta;
                    break;
                case MOBILE_DATA:
                    mobileDataUsage += delta;
                    break;
            }

            // Update uso de sesion
            sessionUsage += delta;

            // update last counters
            lastRxBytes = rx;
            lastTxBytes = tx;

            // update notification
            if (downloadSpeed != download || uploadSpeed != upload) startForegroundNotification(download, upload);

            // Idle ticks skip the write, so preferences are not rewritten every second with
            // unchanged totals.
            if(download > 0 || upload > 0){
                //save usage only when there is traffic
                saveDataUsage();
            }

            // update speeds
            downloadSpeed = download;
            uploadSpeed = upload;


            // Fires at most once, because limitExceeded stays set until a day change,
            // resetDataUsage or a limit update clears it. The check uses sessionUsage, but the
            // notification shows the combined daily total.
            if (notifyWhenLimit && !limitExceeded && sessionUsage >= usageLimit) {
                notificationHelper.showDataLimitNotification(wifiDataUsage + mobileDataUsage);
                Log.d(TAG, "Data limit exceeded");
                limitExceeded = true;
            }

            //send data to main emitter
            publishStats();

            // repeat the usage calculation at scheduled short interval
            mainHandler.postDelayed(this, updateIntervalMs);
        }
    };

    // Flags and current traffic snapshots used to compute per-interval deltas.
    private long lastRxBytes;
    private long lastTxBytes;
    private long downloadSpeed;
    private long uploadSpeed;
    private long wifiDataUsage;
    private long mobileDataUsage;
    private long usageLimit;
    private long sessionUsage;
    private boolean limitExceeded;

    // Current network type as classified by the monitor.
    private NetworkType networkType = NetworkType.OTHER;

    /**
     * Key for the daily usage store. The ticker compares it against today's date on every tick.
     */
    private String currentDate = UsageFormatter.formatDate(new Date());


    private boolean notifyWhenLimit;
    private boolean showDownloadAndUpload = true;
    private boolean showMobileAndWifi = true;

    private int notificationPriority = NotificationCompat.PRIORITY_MAX;
    private int notificationIconColor = Color.WHITE;

    private IconDetectionType iconDetectionType = IconDetectionType.INTERNET_SPEED;
    /**
     * Takes iconDetectionType's initial value, so it must stay declared after that field.
     * loadPreferences overwrites both.
     */
    private IconDetectionType offlineIconDetectionType = iconDetectionType;

    private int decimalPrecision = 2;


    public SpeedService() {}

    /**
     * Service is not used as a binder service, so return null.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Initialize monitoring helpers, load persisted settings and start polling.
     * This method sets up the network callback and starts the periodic usage ticker.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        networkManager = new NetworkTrafficMonitor(this);
        notificationHelper = new NotificationHelper(this);
        preferencesManager = new PreferenceStore(this);
        speedCalculator = new IconFormatter();

        // Load persisted UI preferences and recent usage totals.
        loadPreferences();
        loadDataUsage();

        // If the stored totals already exceed the limit, no alert is raised for the rest of this
        // day. Otherwise the session starts from today's stored usage, so earlier traffic counts
        // toward the limit.
        long totalUsage = mobileDataUsage + wifiDataUsage;
        if (totalUsage > usageLimit) {
            limitExceeded = true;
        } else {
            sessionUsage = totalUsage;
        }

        notificationHelper.createChannels();
        // loadPreferences must run first, because buildNotification reads notificationStyle. Zeros
        // are shown because no speed has been measured yet.
        startForeground(1, buildNotification(0, 0, 0, 0));

        // Seed last traffic counters so that first delta is meaningful.
        resetBaselines();

        // listen for network changes to reset baseline counters
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // The counters can differ between networks, so the network type and baselines are
            // re-read to avoid one huge delta.
            @Override public void onAvailable(Network network) { resetBaselines(); }
            @Override public void onLost(Network network) { resetBaselines(); }
        };

        networkManager.registerDefaultCallback(networkCallback);

        // Static flag read by Companion.isRunning().
        running = true;
        // Start polling traffic periodically.
        mainHandler.post(usageTicker);
    }

    /**
     * Ensure the service and any callbacks are cleaned up.
     */
    @Override
    public void onDestroy() {
        // When the service is destroyed unregister network callback and timers.
        networkManager.unregisterCallback(networkCallback);
        // Stops any pending tick. Without it the ticker would keep reposting after destruction.
        mainHandler.removeCallbacks(usageTicker);
        running = false;
        super.onDestroy();
    }

    /**
     * Handle incoming control intents (config updates or reset commands) and
     * ensure the foreground notification is updated accordingly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle commands to update settings live or reset counters.
        if (intent != null) {
            String action = intent.getAction();
            if ("resetDataUsage".equals(action)) {
                resetDataUsage();
            } else {
                // Each extra falls back to the current value, so an intent changes only the
                // settings it carries.
                String templateName = intent.getStringExtra("templateName");
                if (templateName != null) applyNotificationTemplate(templateName);
                setShowDownloadAndUpload(intent.getBooleanExtra("showDownloadAndUpload", showDownloadAndUpload));
                setShowMobileAndWifi(intent.getBooleanExtra("showMobileAndWifi", showMobileAndWifi));
                setNotificationPriority(intent.getIntExtra("notificationPriority", notificationPriority));
                setNotificationIconColor(intent.getIntExtra("notificationIconColor", notificationIconColor));
                // The extra must be a valid ordinal of IconDetectionType; any other number throws
                // when indexing values().
                iconDetectionType = IconDetectionType.values()[intent.getIntExtra("iconDetectionType", iconDetectionType.ordinal())];
                offlineIconDetectionType = IconDetectionType.values()[intent.getIntExtra("offlineIconDetectionType", offlineIconDetectionType.ordinal())];
                decimalPrecision = intent.getIntExtra("decimalPrecision", decimalPrecision);

                usageLimit = intent.getLongExtra("usageLimit", usageLimit);
                // The limit state is recomputed only when a limit extra arrives and notification
                // is enabled. With notification off, limitExceeded and sessionUsage stay as they
                // were.
                if(intent.hasExtra("notifyWhenLimit") || intent.hasExtra("usageLimit")){
                    boolean notify = intent.getBooleanExtra("notifyWhenLimit", notifyWhenLimit);
                    notifyWhenLimit = notify;
                    if(notify){
                        long totalUsage = mobileDataUsage + wifiDataUsage;
                        if (totalUsage > usageLimit) {
                            limitExceeded = true;
                        } else {
                            limitExceeded = false;
                            sessionUsage = totalUsage;
                        }
                    }
                }
            }
        }

        // Runs for every start command, including boot starts and resets, so the notification
        // always reflects the latest settings.
        startForegroundNotification(downloadSpeed, uploadSpeed);
        // With START_STICKY the system may restart the service with a null intent, which the null
        // check above covers.
        return START_STICKY;
    }

    //region private methods
    //utilidades para la obtencion de velocidades
    //region metodos de refrescado de data

    /** Reset baseline counters and reinitialize notification to avoid large spikes. */
    private void resetBaselines() {
        // The speeds are kept as they are, so the refresh below mainly updates the icon chosen for
        // the new network type.
        networkType = networkManager.getNetworkType();
        Pair<Long, Long> p = networkManager.getTraffic(networkType);
        long rx = p.getFirst();
        long tx = p.getSecond();
        lastRxBytes = rx;
        lastTxBytes = tx;
        startForegroundNotification(downloadSpeed, uploadSpeed);
    }
    //endregion

    //region notificaciones
    /** Create and post the foreground notification with current speeds and summary. */
    private void startForegroundNotification(long download, long upload) {
        Notification notification = buildNotification(download, upload,wifiDataUsage, mobileDataUsage);
        startForeground(1, notification);
    }

    /** Build a Notification using the current notification style, template and settings. */
    private Notification buildNotification(long download, long upload, long wifi, long mobile) {
        //Format text
        String speed = notificationStyle.formatSpeedText(this, showDownloadAndUpload, upload, download, decimalPrecision);
        String usage = notificationStyle.formatSummary(this, showMobileAndWifi, wifi, mobile, decimalPrecision);
        //Icon
        String iconContent = speedCalculator.formatIconLabel(
                networkType != NetworkType.OTHER
                        ? iconDetectionType
                        : offlineIconDetectionType,
                (int)(upload),
                (int)(download),
                (int)(mobile + wifi)
        );

        int icon = notificationHelper.getIconResId(iconContent);

        return notificationHelper.buildNotification(speed, usage, icon, notificationIconColor, notificationPriority);
    }

    //region altera datos de notificaciones
    /** Apply an icon color to the notification if changed. */
    private void setNotificationIconColor(int color) {
        if (notificationIconColor != color) {
            notificationIconColor = color;
        }
    }

    /** Apply a notification priority if changed. */
    private void setNotificationPriority(int priority) {
        if (notificationPriority != priority) {
            notificationPriority = priority;
        }
    }

    /** Toggle display of upload/download speeds in notification. */
    private void setShowDownloadAndUpload(boolean value) {  showDownloadAndUpload = value;  }

    /** Toggle display of mobile/wifi usage in notification. */
    private void setShowMobileAndWifi(boolean value) { showMobileAndWifi = value;  }

    /** Resolve a string resource named `templateName` and parse it into NotificationStyle. */
    private void applyNotificationTemplate(String templateName) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so
        // templateName must name an existing string resource.
        int id = getResources().getIdentifier(templateName, "string", getPackageName());
        notificationStyle = NotificationStyle.Factory.parse(getString(id));
    }
    //endregion
    //endregion

    //region manejo de datos principales
    /** Load persisted user preferences and apply them to local fields. */
    private void loadPreferences(){
        //load last values
        applyNotificationTemplate(preferencesManager.getTemplate());
        showDownloadAndUpload = preferencesManager.isShowDownloadUpload();
        showMobileAndWifi = preferencesManager.isShowMobileWifi();
        notificationPriority = preferencesManager.getNotificationPriority();
        notificationIconColor = preferencesManager.getNotificationIconColor();
        iconDetectionType = preferencesManager.getIconDetectionType();
        offlineIconDetectionType = preferencesManager.getOfflineIconDetectionType();
        decimalPrecision  = preferencesManager.getDecimalPrecision();
        notifyWhenLimit = preferencesManager.isNotifyWhenLimit();
        usageLimit = preferencesManager.getUsageLimit();
    }
    //endregion

    //region manejo de data usage
    private void loadDataUsage(){
        //obtengo los datos de wifi y mobil por medio de la fecha actual
        Pair<Long, Long> dailyUsage = preferencesManager.loadDailyUsage(currentDate);
        long wifi = dailyUsage.getFirst();
        long mobile = dailyUsage.getSecond();
        // actualizo valores
        wifiDataUsage = wifi;
        mobileDataUsage = mobile;
    }
    /**
     * Only memory is cleared here. The next saveDataUsage overwrites the stored totals for
     * currentDate.
     */
    private void resetDataUsage(){
        //reset values
        wifiDataUsage = 0;
        mobileDataUsage = 0;
        sessionUsage = 0;
        limitExceeded = false;
    }
    private void saveDataUsage(){
        preferencesManager.saveDailyUsage(currentDate, wifiDataUsage, mobileDataUsage);
    }
    //endregion

    //region emitidor de eventos
    private void publishStats() {
        // Stats are sent only while the activity is resumed and has an event sink.
        if (!MainActivity.Companion.getResumed()) return;
        if (MainActivity.Companion.getEventSink() == null) return;

        Map<String, Object> stats = MapsKt.mapOf(
                TuplesKt.to("downloadSpeed", downloadSpeed),
                TuplesKt.to("uploadSpeed", uploadSpeed),
                TuplesKt.to("networkType", networkType.ordinal()),
                TuplesKt.to("mobileData", mobileDataUsage),
                TuplesKt.to("wifiData", wifiDataUsage)
        );

        EventChannel.EventSink eventSink = MainActivity.Companion.getEventSink();
        if (eventSink != null) {
            eventSink.success(stats);
        }
    }
    //endregion

    private static boolean running = false;

    public static final Companion Companion = new Companion();

    /** The static form of Companion.isRunning(), which Kotlin callers use as SpeedService.isRunning(). */
    public static boolean isRunning() {
        return Companion.isRunning();
    }

    public static final class Companion {
        private Companion() {
        }

        /** Return true if the service is currently running (helper for callers). */
        public boolean isRunning() {
            return running;
        }
    }
}
