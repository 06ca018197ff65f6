package compat;

import android.app.Notification;

public abstract class ExtraBuilderHelper {

    public static void setGroupKey(Notification.Builder builder, String groupKey) {

        NotificationBuilderExtras.setGroup(builder, groupKey);
    }
}
