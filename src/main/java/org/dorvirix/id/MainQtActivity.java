/*
 * Hosts the Qt UI and gives it methods to drive the BLE service. startExchangeWithController sends
 * the restart broadcast with hex card data as extras, and stopExchangeWithController cancels the
 * twelve-hour restart alarm scheduled by BleService before stopping the service.
 * isBleServiceRunning checks the activity manager's running services. onCreate and onResume paint
 * white system bars and request dark bar icons, through the insets controller on Android 11+ and
 * through system UI visibility flags before that.
 */
package org.dorvirix.id;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import ble.UiVisibilityListener;

import core.SharedState;

import insets.InsetsControllerHelper;

import platform.SystemCompat;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.qtproject.qt.android.bindings.QtActivity;

public class MainQtActivity extends QtActivity {

    private static final String TAG = "MainQtActivity";

    public static final int initialValue;

    static {
        initialValue = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs only on the first onCreate in the process, since initialValue is then left at 1.
        // The buffer is iterated while holding SharedState.lock.
        if (SharedState.initialValue != 1) {
            SharedState.initialValue = 1;
            synchronized (SharedState.lock) {
                Iterator iter = SharedState.buffer.iterator();
                while (iter.hasNext()) {
                    WeakReference wr = (WeakReference) iter.next();
                    Object whoseActivity = wr.get();
                    if (whoseActivity != null) {
                        throw new ClassCastException();
                    }
                }
            }
        }

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // draw the system bar backgrounds ourselves
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // remove translucent status/navigation flags that might prevent the bars from drawing
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // White bars need dark icons to stay readable. That is added here from Android 10 and
            // again in applyImmersiveMode below.
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SystemCompat.setLightStatusBarsCompat(window);
            }
            View decor = window.getDecorView();
            if (decor != null) {
                decor.setOnSystemUiVisibilityChangeListener(new UiVisibilityListener(this));
            }
        }

        applyImmersiveMode();
    }

    /**
     * On Android 11+ the insets controller helper is used and the method returns. Earlier versions
     * OR the two light-bar flags into the current visibility, so a current value of 0 becomes
     * 0x2000 | 0x10 = 0x2010. The pre-11 path adds flags only and hides no bars.
     */
    public void applyImmersiveMode() {
        Window window = getWindow();
        if (window == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController ctrl = window.getInsetsController();
            if (ctrl != null) {
                InsetsControllerHelper.setLightSystemBars(ctrl);
            }
            return;
        }

        View decor = window.getDecorView();
        if (decor != null) {
            int current = decor.getSystemUiVisibility();
            // dark icons on the light status and navigation bars
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            int designed = current | flags;
            // Writing only on a change avoids a redundant visibility update on every resume.
            if (current != designed) {
                decor.setSystemUiVisibility(designed);
            }
        }
    }

    @Override
    public void onResume() {
        // Reapplied on each resume, so the light-bar flags are set again after returning to the
        // activity.
        super.onResume();
        applyImmersiveMode();
    }

    public void sendNfcServiceCommand()
    {
        // startService also reaches an already running NfcService, whose onStartCommand receives
        // this action.
        Intent nfcServiceIntent = new Intent(this, NfcService.class);
        nfcServiceIntent.setAction("RELOAD_MY_NFC_SERVICE_CONFIG");
        startService(nfcServiceIntent);
    }

    /**
     * Uses the receiver and action of BleService's restart alarm, but fires immediately and
     * carries the hex identifier and key as extras. BleService itself reads card data from native
     * code, not from these extras.
     */
    public void startExchangeWithController(String cardIdentifierHex, String secretKeyHex) {
        Intent restartIntent = new Intent(getApplicationContext(), RestartBroadcastReceiver.class);
        restartIntent.setAction("android.intent.action.RESTART_BLE_SERVICE");
        restartIntent.putExtra("cardIdentifier", cardIdentifierHex);
        restartIntent.putExtra("secretKey", secretKeyHex);
        sendBroadcast(restartIntent);
    }

    /**
     * FLAG_NO_CREATE returns a PendingIntent only if one with the same action, receiver and
     * request code 0 already exists, so null means no restart alarm is pending. The alarm is
     * cancelled before stopService so it cannot broadcast a restart afterwards.
     */
    public void stopExchangeWithController() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            Intent restartIntent = new Intent(getApplicationContext(), RestartBroadcastReceiver.class);
            restartIntent.setAction("android.intent.action.RESTART_BLE_SERVICE");
            int intentFlags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
            final int requestCode = 0;
            PendingIntent bleLogicRestartPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, restartIntent, intentFlags);
            if (bleLogicRestartPendingIntent == null) {
                Log.d(TAG, "ble logic restart pending intent not exist, nothing to cancel");
            } else {
                alarmManager.cancel(bleLogicRestartPendingIntent);
                Log.d(TAG, "ble logic restart alarm canceled");
            }
        }

        Intent bleServiceIntent = new Intent(this, BleService.class);
        stopService(bleServiceIntent);
    }

    public boolean isBleServiceRunning() {
        // Compares the fully qualified BleService class name against the running-services list.
        return Native.isServiceRunning(getApplicationContext(), BleService.class.getName());
    }
}
