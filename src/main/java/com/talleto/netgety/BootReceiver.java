package com.talleto.netgety;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * BootReceiver
 *
 * Broadcast receiver that starts the `SpeedService` when the device finishes booting.
 * This enables the speed monitor to resume automatically after a reboot so the
 * notification and usage tracking continue without user intervention.
 */
public final class BootReceiver extends BroadcastReceiver {

    /**
     * Called when a broadcast is received. If the received action is
     * `Intent.ACTION_BOOT_COMPLETED` the service is started (foreground if
     * supported) so the app resumes work after boot.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored, so the service is started only after boot has
        // completed.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, SpeedService.class);

            // From Android O a background start needs startForegroundService, and the service must
            // then call startForeground promptly, which SpeedService does in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
