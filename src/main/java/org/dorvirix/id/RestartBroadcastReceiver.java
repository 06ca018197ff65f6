/*
 * Starts BleService after boot, quick power-on, replacement of this package, or the app's own
 * restart broadcast, which RestartWorker sends. It first reads bleIdentification from config.ini
 * and goes on only when the value is 2. It then holds a short wake lock and starts the service as
 * a foreground service if Native reports it is not running, or as a plain service otherwise. Any
 * other action does nothing.
 */
package org.dorvirix.id;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

import org.ini4j.Ini;

/**
 * BroadcastReceiver для автозапуска BLE сервиса при загрузке устройства.
 * Слушает BOOT_COMPLETED, обновление приложения и другие системные события.
 */
public class RestartBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            case "android.intent.action.RESTART_BLE_SERVICE":
            case "android.intent.action.QUICKBOOT_POWERON":
            case "android.intent.action.MY_PACKAGE_REPLACED":
                try {
                    // Проверяем режим BLE идентификации из конфиг файла
                    Ini prefs = new Ini(new File(context.getFilesDir() + "/config.ini"));
                    Integer bleIdentificationMode = prefs.get("General", "bleIdentification", Integer.class);
                    int mode = bleIdentificationMode;

                    Log.d("RestartBroadcastReceiver", String.format("RestartBroadcastReceiver bleIdentificationMode: %d", bleIdentificationMode));
                    // Only mode 2 continues to start the service.
                    if (mode != 2) {
                        Log.d("RestartBroadcastReceiver", "bleIdentification = " + mode + ", return");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // WakeLock на 3 секунды на время запуска сервиса
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if(powerManager != null) {
                    // The wake lock keeps the CPU awake for up to 3 seconds while the start is
                    // handed off. acquire(3000) releases it on timeout, and it is not
                    // reference-counted, so one release or the timeout ends it.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":RBR wake lock");
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(3000);
                }
                Log.d("RestartBroadcastReceiver", "RestartBroadcastReceiver Thread: " + Thread.currentThread().getName());
                // startForegroundService obliges the service to call startForeground shortly after
                // it starts. If the service is already running, startService just delivers another
                // onStartCommand.
                if(!Native.isServiceRunning(context, BleService.class.getName())) {
                    context.startForegroundService(new Intent(context, BleService.class));
                } else {
                    context.startService(new Intent(context, BleService.class  ));
                }
                break;
        }
    }
}
