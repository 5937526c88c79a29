/*
 * Sets up two channels: a low-importance one for the ongoing speed notification and a
 * high-importance one for the limit alert. buildNotification only returns the first, and the
 * caller posts it; showDataLimitNotification posts the second itself. createChannels has to run
 * before either is posted, because a notification on a channel that does not exist is not shown.
 */
package app.usage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.talleto.netgety.R;

/**
 * Builds the service's ongoing notification and posts the usage limit alert, each on its own
 * channel.
 */
public final class NotificationHelper {
    private static final String SPEED_CHANNEL = "speed";
    private static final String LIMIT_CHANNEL = "limit";
    /**
     * One fixed id, so each new limit alert replaces the previous one instead of stacking.
     */
    private static final int LIMIT_NOTIFICATION_ID = 2;

    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = context.getSystemService(NotificationManager.class);
    }

    /**
     * Creating a channel that already exists only updates its name, so repeated calls leave the
     * channels in place.
     */
    public void createChannels() {
        notificationManager.createNotificationChannel(new NotificationChannel(
                SPEED_CHANNEL, context.getString(R.string.channel_speed), NotificationManager.IMPORTANCE_LOW));
        notificationManager.createNotificationChannel(new NotificationChannel(
                LIMIT_CHANNEL, context.getString(R.string.channel_limit), NotificationManager.IMPORTANCE_HIGH));
    }

    /** The drawable of that name, or 0 when there is none. */
    public int getIconResId(String name) {
        // Looks the drawable up by a name built at run time instead of a constant R id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Ongoing keeps the notification from being swiped away. Only-alert-once stops repostings
     * under the same id from sounding again.
     */
    public Notification buildNotification(String speed, String usage, int icon, int color, int priority) {
        return new NotificationCompat.Builder(context, SPEED_CHANNEL)
                .setContentTitle(speed)
                .setContentText(usage)
                .setSmallIcon(icon)
                .setColor(color)
                .setPriority(priority)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    public void showDataLimitNotification(long usage) {
        // The usage is formatted with two decimals by UsageFormatter. Auto-cancel removes the
        // alert once it is tapped.
        Notification notification = new NotificationCompat.Builder(context, LIMIT_CHANNEL)
                .setContentTitle(context.getString(R.string.limit_title))
                .setContentText(context.getString(R.string.limit_text, UsageFormatter.formatBytes(usage, context, 2)))
                .setSmallIcon(R.drawable.limit_alert)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(LIMIT_NOTIFICATION_ID, notification);
    }
}
