/*
 * Keeps BleService alive by sending the restart broadcast from WorkManager jobs. restart cancels
 * all existing work, then enqueues either a 15-minute periodic request or a one-time expedited
 * request. In one-time mode each doWork enqueues the next run for the next half-hour boundary of
 * the clock, forming a chain. Periodic mode is marked by both the static flag and the "periodic"
 * input value, and stop cancels everything and clears the flag.
 */
package org.dorvirix.id;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Фоновый worker для перезапуска BLE сервиса.
 * Использует WorkManager: периодически (интервал 15 минут) или однократно с повторным планированием.
 */
public class RestartWorker extends Worker {
    private static final String TAG = "RestartWorker";
    /**
     * The static flag lives only in this process and is false after a process restart, so doWork
     * also checks the input data that periodic requests carry.
     */
    private static volatile boolean periodic = false;

    public RestartWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    // Останавливает предыдущие запросы и ставит в очередь периодический или однократный RestartWorker
    public static void restart(Context context, boolean periodic){
        // Cancelling first and resetting the flag means each call replaces any earlier periodic
        // request or one-time chain rather than adding to it.
        RestartWorker.stop(context);
        WorkRequest workRequest;

        if(periodic) {
            RestartWorker.periodic = true;
            workRequest =
                    new PeriodicWorkRequest
                                .Builder(RestartWorker.class, 900000L, TimeUnit.MILLISECONDS, 300000L, TimeUnit.MILLISECONDS)
                            .setInputData(new Data.Builder().putBoolean("periodic", true).build())
                            .addTag(TAG)
                            .build();
        } else {
            workRequest =
                    new OneTimeWorkRequest
                            .Builder(RestartWorker.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                            .addTag(TAG)
                            .build();
        }
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    // Планирует однократную проверку на ближайшей границе заданного интервала (в мс)
    private void scheduleNextCheck(Context context, int intervalMillis) {
        Log.d(TAG, "reshedule workRequest");
        long now = Calendar.getInstance().getTimeInMillis();
        // Example: with an interval of 1800000 and now 600000 ms past a half-hour mark, the delay
        // is 1200000 ms, or 20 minutes, which lands on the next boundary. Exactly on a boundary
        // the delay is a full interval, never zero.
        long workRequestDelay = intervalMillis - now % intervalMillis;
        Log.d(TAG, "workRequest delay: " + workRequestDelay);
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest
                        .Builder(RestartWorker.class)
                        .setInputData(new Data.Builder().build())
                        .setConstraints(new Constraints.Builder().build())
                        .setInitialDelay(workRequestDelay, TimeUnit.MILLISECONDS)
                        .addTag(TAG)
                        .build();
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    // Отменяет все запросы WorkManager приложения
    public static void stop(Context context) {
        // cancelAllWork cancels every WorkManager request of the app, not only those tagged with
        // TAG.
        WorkManager.getInstance(context).cancelAllWork();
        periodic = false;
    }

    // Отправляет broadcast для перезапуска BLE сервиса
    @NonNull
    @Override
    public Result doWork() {
        Log.d(RestartWorker.class.getSimpleName(), "RestartWorker doWork()");
        Context context = getApplicationContext();
        try {
            Intent restartService = new Intent("android.intent.action.RESTART_BLE_SERVICE");
            // Limiting the broadcast to this package lets the app's manifest receiver get this
            // custom action on Android 8 and later.
            restartService.setPackage(context.getPackageName());
            context.sendBroadcast(restartService);
        } catch (Exception e) {
            Log.d(RestartWorker.class.getSimpleName(), e.toString());
        }
        if (!periodic && !getInputData().getBoolean("periodic", false)) {
            // The interval 1000*30*60 is 1800000 ms. Periodic requests are repeated by WorkManager
            // itself, so only one-time runs enqueue a successor here.
            scheduleNextCheck(context, 1000*30*60); // следующая проверка на границе получаса
        }

        // Success is reported even if the broadcast failed, so WorkManager does not retry; the
        // next run comes from the schedule.
        return Result.success();
    }
}
