package platform;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.Window;

public abstract class SystemCompat {

    // dark icons on the light status and navigation bars
    public static void setLightStatusBarsCompat(Window window) {

        View decor = window.getDecorView();

        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    public static void startForegroundCompat(Service service, Notification notification) {

        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
