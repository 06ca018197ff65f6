package compat;

import android.app.Notification;
import android.content.Context;
import android.content.LocusId;
import android.os.Build;

public abstract class NotificationBuilderFactory {

    public static Notification.Builder create(Context context, String channelId) {

        return new Notification.Builder(context, channelId);
    }

    public static void setColorized(Notification.Builder builder, int colorized) {

        builder.setColorized(colorized != 0);
    }

    public static void setShortcutId(Notification.Builder builder, String shortcutId) {

        builder.setShortcutId(shortcutId);
    }

    public static void setLocusId(Notification.Builder builder, LocusId locusId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setLocusId(locusId);
        }
    }

    public static void setTimeoutAfter(Notification.Builder builder, long durationMs) {

        builder.setTimeoutAfter(durationMs);
    }

    public static void setForegroundBehavior(Notification.Builder builder, int behavior) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(behavior);
        }
    }
}
