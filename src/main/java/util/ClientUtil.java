/*
 * Static helpers for starting a service and for printing byte counts in powers of 1024.
 */
package util;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

public final class ClientUtil {
    private ClientUtil() {
    }

    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // unit is the whole power of 1024 below bytes: 5,000,000 gives 2, printed as 4.8 MB.
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
