package compat;

import android.app.Notification;

public abstract class NotificationBuilderExtras {

    public static void setLocalOnly(Notification.Builder builder, boolean localOnly) {

        builder.setLocalOnly(localOnly);
    }

    public static void setGroup(Notification.Builder builder, String groupKey) {

        builder.setGroup(groupKey);
    }

    // null leaves the option unset
    public static void setGroupAlertBehavior(Notification.Builder builder, Integer behavior) {

        if (behavior != null) {
            builder.setGroupAlertBehavior(behavior);
        }
    }

    public static void setGroupSummary(Notification.Builder builder, boolean groupSummary) {

        builder.setGroupSummary(groupSummary);
    }
}
