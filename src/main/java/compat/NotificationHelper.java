package compat;

import android.app.Notification;
import android.os.Build;

public abstract class NotificationHelper {

    // null leaves the option unset
    public static void setSilent(Notification.Builder builder, Boolean silent) {

        if (silent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSilent(silent);
        }
    }
}
