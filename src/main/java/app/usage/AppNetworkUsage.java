package app.usage;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents network usage statistics for a single application.
 *
 * <p>This data class encapsulates all relevant information about an app's network activity,
 * including its identity (package name and display name), icon, and network consumption metrics
 * (received and transmitted bytes).
 *
 * @property packageName The unique identifier of the application (e.g., "com.example.app")
 * @property appName The user-facing display name of the application
 * @property appIcon The application's icon as a byte array
 * @property rxBytes Total number of bytes received (downloaded)
 * @property txBytes Total number of bytes transmitted (uploaded)
 */
public final class AppNetworkUsage {
    private final String packageName;
    private final String appName;
    private byte[] appIcon;
    private long rxBytes;
    private long txBytes;
    private final boolean isSystemApp;
    private int category;

    /**
     * packageName and appName must be non-null, because hashCode dereferences both.
     */
    public AppNetworkUsage(
            String packageName,
            String appName,
            byte[] appIcon,
            long rxBytes,
            long txBytes,
            boolean isSystemApp,
            int category) {
        this.packageName = packageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.isSystemApp = isSystemApp;
        this.category = category;
    }

    /**
     * Returns the stored array itself, so changes to it are visible in this object.
     */
    public byte[] getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public int getCategory() {
        return category;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppNetworkUsage)) {
            return false;
        }
        AppNetworkUsage usage = (AppNetworkUsage) o;
        if (!Objects.equals(packageName, usage.packageName)) {
            return false;
        }
        if (!Objects.equals(appName, usage.appName)) {
            return false;
        }
        if (!Arrays.equals(appIcon, usage.appIcon)) {
            return false;
        }
        if (rxBytes != usage.rxBytes) {
            return false;
        }
        if (txBytes != usage.txBytes) {
            return false;
        }
        if (isSystemApp != usage.isSystemApp) {
            return false;
        }
        return category == usage.category;
    }

    public boolean isSystemApp() {
        return isSystemApp;
    }

    public void setAppIcon(byte[] appIcon) {
        this.appIcon = appIcon;
    }

    /**
     * Icon, rxBytes and txBytes feed this hash and have setters, so changing them changes the
     * hash. Don't mutate an instance while it is a hash key.
     */
    @Override
    public int hashCode() {
        int result = packageName.hashCode();
        result = 31 * result + appName.hashCode();
        result = 31 * result + Arrays.hashCode(appIcon);
        // Long.hashCode folds both halves of the 64-bit count into one int.
        result = 31 * result + Long.hashCode(rxBytes);
        result = 31 * result + Long.hashCode(txBytes);
        result = 31 * result + (isSystemApp ? 1 : 0);
        result = 31 * result + Integer.hashCode(category);
        return result;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every icon byte, so this text grows with the icon size.
        return "AppNetworkUsage(packageName="
                + packageName
                + ", appName="
                + appName
                + ", appIcon="
                + Arrays.toString(appIcon)
                + ", rxBytes="
                + rxBytes
                + ", txBytes="
                + txBytes
                + ", isSystemApp="
                + isSystemApp
                + ", category="
                + category
                + ")";
    }
}
