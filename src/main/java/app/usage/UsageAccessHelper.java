/*
 * Checks whether the app holds usage access and starts the screens it needs: usage access
 * settings, another package's launch activity and its app details page. Every start adds
 * FLAG_ACTIVITY_NEW_TASK.
 */
package app.usage;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

/**
 * Usage access, which the per-app usage needs, and the app screens the Flutter side opens.
 */
public final class UsageAccessHelper {
    private final Context context;

    public UsageAccessHelper(Context context) {
        this.context = context;
    }

    public boolean hasUsageAccess() {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT and MODE_IGNORED both give false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    public void openUsageAccessSettings() {
        start(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    /** Starts the package's launch intent; a package without one is not started. */
    public void launchApp(String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            start(intent);
        }
    }

    public void openAppDetails(String packageName) {
        // The package: URI names the app whose details page opens, e.g. package:com.example.video.
        start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)));
    }

    public boolean hasLaunchIntent(String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    private void start(Intent intent) {
        // NEW_TASK lets a non-activity Context start an activity, which otherwise throws.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
