/*
 * Wraps ConnectivityManager and TrafficStats. Callers register for default network changes, ask
 * which kind of network is active, and read cumulative byte counters for that kind.
 */
package app.usage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;

import kotlin.Pair;

/**
 * Reads the device's traffic counters and the type of the active network.
 */
public final class NetworkTrafficMonitor {
    private final ConnectivityManager connectivityManager;

    public NetworkTrafficMonitor(Context context) {
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    public void registerDefaultCallback(ConnectivityManager.NetworkCallback callback) {
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    public void unregisterCallback(ConnectivityManager.NetworkCallback callback) {
        connectivityManager.unregisterNetworkCallback(callback);
    }

    /** WIFI or MOBILE_DATA from the active network's transport; OTHER with no network or another transport. */
    public NetworkType getNetworkType() {
        // With no active network the capabilities come back null, and the next check maps that to
        // OTHER.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities == null) {
            return NetworkType.OTHER;
        }
        // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular transports
        // counts as WIFI.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.WIFI;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetworkType.MOBILE_DATA : NetworkType.OTHER;
    }

    /**
     * Cumulative (rx, tx) bytes since boot: the mobile counters for MOBILE_DATA, otherwise the
     * total counters less the mobile ones.
     */
    public Pair<Long, Long> getTraffic(NetworkType type) {
        long mobileRx = TrafficStats.getMobileRxBytes();
        long mobileTx = TrafficStats.getMobileTxBytes();
        if (type == NetworkType.MOBILE_DATA) {
            return new Pair<>(mobileRx, mobileTx);
        }
        // Everything that is not mobile counts as the rest, so WIFI and OTHER both get total minus
        // mobile; e.g. total rx 1000 and mobile rx 300 give 700.
        return new Pair<>(TrafficStats.getTotalRxBytes() - mobileRx, TrafficStats.getTotalTxBytes() - mobileTx);
    }
}
