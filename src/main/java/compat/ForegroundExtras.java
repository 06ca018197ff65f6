package compat;

import android.app.Notification;

public abstract class ForegroundExtras {

    public static void setAllowGeneratedActions(Notification.Builder builder, boolean allowed) {

        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {

        builder.setBubbleMetadata(data);
    }
}
