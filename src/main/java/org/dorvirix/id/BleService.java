/*
 * Runs a foreground service that exposes card data over Bluetooth LE. onCreate posts an ongoing
 * notification built through the compat helpers, then caches the Bluetooth manager and adapter.
 * Each onStartCommand tears down any earlier advertiser and GATT server, reads a card identifier
 * and key from native code, and hands them to a GattServerCallback. It then opens a GATT server
 * with one read/write/notify characteristic and starts connectable advertising of the service
 * UUID. The public fields carry that live Bluetooth state between start commands and onDestroy.
 * When config.ini enables restartBleLogic, every start also schedules a broadcast to
 * RestartBroadcastReceiver twelve hours later.
 */
package org.dorvirix.id;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import ble.BleAdvertiseCallback;
import ble.BleConstants;
import ble.GattServerCallback;
import ble.HexUtils;

import compat.ExtenderCompat;
import compat.ExtraBuilderHelper;
import compat.ForegroundExtras;
import compat.NotificationBuilderExtras;
import compat.NotificationBuilderFactory;
import compat.NotificationHelper;

import content.ServiceLocator;

import platform.SystemCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.ini4j.Ini;

public class BleService extends Service {

    private static final String TAG = "BleService";

    /**
     * Set in onCreate. It stays null when the system returns no Bluetooth service, and
     * onStartCommand then skips the GATT server and advertising but still reaches the alarm logic.
     */
    public BluetoothManager mBluetoothManager;

    /**
     * Teardown in onDestroy and onStartCommand runs only when both server and callback are
     * non-null. The callback is assigned before openGattServer, so it can be non-null while the
     * server is null.
     */
    public BluetoothGattServer gattServer;
    public GattServerCallback gattServerCallback;

    /**
     * Assigned in onCreate whenever the manager exists, even if the adapter is off. onStartCommand
     * reads it for the advertiser only after a server opened from the same manager.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Kept so advertising can be stopped with the same callback instance it was started with. Both
     * are set back to null after every stop.
     */
    public BluetoothLeAdvertiser advertiser;
    public BleAdvertiseCallback advertiseCallback;

    /**
     * The service's single characteristic, rebuilt on every start command that opens a server.
     */
    public BluetoothGattCharacteristic characteristic;

    static {
        // Runs once, when the class is first loaded. If no library passing QtLibFilter appears in
        // the process maps, the Qt core and app libraries are loaded here, so Native.getCardData
        // in onStartCommand has its library.
        if (Native.listLoadedLibraries().isEmpty()) {
            Native.loadQtLibs();
            Log.d(TAG, "Qt libs loaded in BleService.");
        }
    }

    /**
     * Builds a copy of the current configuration with the requested locale, creates a context from
     * it and reads the resource through that context. The default resources' string is returned
     * instead when the localized text is empty.
     */
    public static String getLocalizedString(String language, int resourceId, BleService service) {
        final Locale locale = new Locale(language);

        final Resources appResources = service.getResources();
        String fallback = appResources.getString(resourceId);

        // A copy is used so that setLocale leaves the service's own configuration untouched.
        final Configuration configuration = new Configuration(service.getResources().getConfiguration());
        configuration.setLocale(locale);

        final Context localizedContext = service.createConfigurationContext(configuration);
        final String localized = localizedContext.getText(resourceId).toString();
        return localized != null && !localized.isEmpty() ? localized : fallback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any bindService call ends in this exception, so the service can only be used as a
        // started service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The foreground notification is built and posted before any Bluetooth lookup. The early
     * Bluetooth returns therefore never skip startForeground, and the service stays in the
     * foreground even with Bluetooth missing or off.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "BleService.onCreate() Thread: " + Thread.currentThread().getName());
        super.onCreate();
        Log.d(TAG, "goForeground()");
        final Configuration configuration = getResources().getConfiguration();
        // Title and body follow the language of the current configuration, with getLocalizedString
        // supplying the fallback.
        CharSequence title = getLocalizedString(configuration.locale.getLanguage(), R.string.service_notif_title, this);
        CharSequence body = getLocalizedString(configuration.locale.getLanguage(), R.string.service_notif_contentText, this);

        final int version = Build.VERSION.SDK_INT;

        NotificationManager notificationManager = ServiceLocator.getService(this, NotificationManager.class);
        // Channel "d" is looked up first and created at default importance only if the manager
        // does not have it yet, so repeated onCreate calls reuse it.
        String notificationChannelId = "d";
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelId);
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(notificationChannelId, "Common channel",NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Common notifications");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent notificationIntent = new Intent(this, MainQtActivity.class);
        // From Android 12 (S) every PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is added there. FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent.
        int intentFlags = version >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, intentFlags);
        List<Notification.Action> actions = new ArrayList();
        List<Notification.Action> wearableActions = new ArrayList();
        List<Notification.Action> invisibleActions = new ArrayList();
        // This Notification is never posted; the builder below reads its fields, which are mostly
        // unset defaults.
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        List<String> personList = new ArrayList();
        notification.icon = R.drawable.notif_small;
        // Title and body are capped at 5 * 1024 = 5120 characters, so a 6000-character body keeps
        // its first 5120.
        CharSequence contentTitle = title != null && title.length() > 5 * 1024 ? title.subSequence(0, 5 * 1024) : title;
        body = body != null && body.length() > 5 * 1024 ? body.subSequence(0, 5 * 1024) : body;
        notification.when = System.currentTimeMillis();
        // setOngoing reads this flag below, so the built notification is ongoing.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        int notificationColor = Color.parseColor("#20B2AA");
        ArrayList<Notification.Action> notificationActions = new ArrayList();
        Bundle notificationExtras = new Bundle();
        // All setters that follow configure this one builder for channel "d". Values taken from
        // the Notification, such as content view, ticker, vibration and lights, are still unset
        // here.
        Notification.Builder builder = NotificationBuilderFactory.create(this, notificationChannelId);
        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(contentTitle)
                .setContentText(body)
                .setContentInfo(null)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0)
                .setProgress(0, 0, false);
        NotificationHelper.setSilent(builder, null);
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(3);

        // the action lists are always empty here
        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            throw new ClassCastException();
        }

        builder.setShowWhen(true);
        NotificationBuilderExtras.setLocalOnly(builder, false);
        NotificationBuilderExtras.setGroup(builder, null);
        NotificationBuilderExtras.setGroupAlertBehavior(builder, null);
        NotificationBuilderExtras.setGroupSummary(builder, false);
        ExtenderCompat.setCategory(builder, null);
        ExtenderCompat.setColor(builder, notificationColor);
        ExtenderCompat.setVisibility(builder, Notification.VISIBILITY_PRIVATE);
        ExtenderCompat.setPublicVersion(builder, null);
        ExtenderCompat.setSoundAndAudio(builder, notification.sound, notification.audioAttributes);
        if (!personList.isEmpty()) {
            for (String person : personList) {
                ExtenderCompat.addPerson(builder, person);
            }
        }

        // Car extensions are built only when invisible actions exist. That list is created empty,
        // so extrasBundle is null and setExtras receives null.
        Bundle extrasBundle;
        if (invisibleActions.size() > 0) {
            extrasBundle = new Bundle();
            Bundle carExtensions = extrasBundle.getBundle("android.car.EXTENSIONS");
            carExtensions = carExtensions != null ? carExtensions : new Bundle();
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActionsBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                if (invisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                throw new ClassCastException();
            }

            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
            extrasBundle.putBundle("android.car.EXTENSIONS", carExtensions);
            notificationExtras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            extrasBundle = null;
        }
        builder.setExtras(extrasBundle);
        ExtraBuilderHelper.setGroupKey(builder, null);
        NotificationBuilderFactory.setColorized(builder, 0);
        NotificationBuilderFactory.setShortcutId(builder, null);
        NotificationBuilderFactory.setLocusId(builder, null);
        NotificationBuilderFactory.setTimeoutAfter(builder, 0L);
        NotificationBuilderFactory.setForegroundBehavior(builder, Notification.FOREGROUND_SERVICE_DEFAULT);
        // The channel id is non-empty, so sound, defaults, lights and vibration are cleared on the
        // builder. On Android 8+ these come from the channel instead.
        if (!TextUtils.isEmpty(notificationChannelId)) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }

        Iterator wearableIterator = wearableActions.iterator();
        if (wearableIterator.hasNext()) {
            wearableIterator.next().getClass();
            throw new ClassCastException();
        }

        // Generated actions and bubble metadata are set only from API 29, where those builder
        // options exist.
        if (version >= Build.VERSION_CODES.Q) {
            ForegroundExtras.setAllowGeneratedActions(builder, true);
            ForegroundExtras.setBubbleMetadata(builder, null);
        }
        builder.setVibrate(null);
        builder.setSound(null);
        // The default sound and vibration are removed before defaults are written to the builder
        // again.
        notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setDefaults(notification.defaults);
        // The checked value is null, so this branch always runs and the group becomes "silent".
        if (TextUtils.isEmpty(null)) {
            NotificationBuilderExtras.setGroup(builder, "silent");
        }
        NotificationBuilderFactory.setForegroundBehavior(builder, Notification.FOREGROUND_SERVICE_IMMEDIATE);
        Notification foregroundNotification = builder.build();
        // From Android 10 (Q) the start goes through SystemCompat. Older versions call
        // startForeground with notification id 1.
        if (version >= Build.VERSION_CODES.Q) {
            SystemCompat.startForegroundCompat(this, foregroundNotification);
        } else {
            startForeground(1, foregroundNotification);
        }
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        if (mBluetoothManager == null) {
            return;
        }
        bluetoothAdapter = mBluetoothManager.getAdapter();
        // A disabled adapter ends onCreate early, but bluetoothAdapter still holds it.
        // onStartCommand rechecks isEnabled itself before opening a server.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        if (bluetoothAdapter.getBluetoothLeAdvertiser() == null) {
            return;
        }
    }

    /**
     * Stops advertising before closing the GATT server, the same order used at the top of
     * onStartCommand. stopForeground(true) also removes the notification.
     */
    @Override
    public void onDestroy() {
        if (advertiser != null && advertiseCallback != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertiser = null;
        advertiseCallback = null;

        if (gattServer != null && gattServerCallback != null) {
            gattServer.clearServices();
            gattServer.close();
            gattServer = null;
            gattServerCallback = null;
        }

        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Each start command rebuilds the Bluetooth setup: the previous advertiser and server are torn
     * down first, so a repeated start replaces the old setup instead of adding a second one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, String.format("onStartCommand startId: %d, current Thread: %s", startId, Thread.currentThread().getName()));
        if (advertiser != null && advertiseCallback != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertiser = null;
        advertiseCallback = null;

        if (gattServer != null && gattServerCallback != null) {
            gattServer.clearServices();
            gattServer.close();
            gattServer = null;
            gattServerCallback = null;
        }

        // The adapter must be enabled at this moment, not just in onCreate. When it is off, no
        // server or advertiser is created, but the method still goes on to the alarm scheduling.
        if (mBluetoothManager != null && mBluetoothManager.getAdapter() != null && mBluetoothManager.getAdapter().isEnabled()) {

            // The native result must hold at least two hex strings: index 0 is the card identifier
            // and index 1 the key handed to the GATT callback.
            String[] cardData = Native.getCardData();
            Log.d(TAG, "cardData.length: " + cardData.length);
            byte[] cardIdentifier = HexUtils.fromHex(cardData[0]);
            byte[] secretKeyAssociatedWithCard = HexUtils.fromHex(cardData[1]);

            Log.d(TAG, "cardIdentifier: " + HexUtils.toHex(cardIdentifier));

            // The callback exists before the server because openGattServer takes it as an
            // argument. The server reference is given to the callback only after openGattServer
            // returns non-null.
            gattServerCallback = new GattServerCallback(this, cardIdentifier, secretKeyAssociatedWithCard);
            gattServer = mBluetoothManager.openGattServer(this, gattServerCallback);

            if (gattServer != null) {
                gattServerCallback.gattServer = gattServer;
                BluetoothGattService gattService = new BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // The characteristic allows read, write and notify. Its descriptor starts out
                // holding the notifications-disabled value.
                characteristic =
                        new BluetoothGattCharacteristic(
                                BleConstants.CHARACTERISTIC_UUID,
                                //Read-write characteristic, supports notifications
                                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(BleConstants.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                characteristic.addDescriptor(descriptor);
                gattService.addCharacteristic(characteristic);
                // addService completes asynchronously, and its result is reported through the
                // server callback.
                gattServer.addService(gattService);
            }
        }

        // gattServer was cleared at the top of this call, so advertising starts only when a server
        // was opened in this same call.
        if (gattServer != null) {
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            if (advertiser != null) {
                advertiseCallback = new BleAdvertiseCallback();

                AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
                // Low-latency mode, high TX power, connectable, and timeout 0, so advertising runs
                // until stopAdvertising is called.
                settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
                settingsBuilder.setConnectable(true);
                settingsBuilder.setTimeout(0);

                AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
                dataBuilder.addServiceUuid(BleConstants.SERVICE_PARCEL_UUID);
                // With the device name included, scanners see the adapter name set below. That
                // name and the service UUID must fit into the 31-byte legacy advertising payload.
                dataBuilder.setIncludeDeviceName(true);

                String deviceName = "B51DANDR"+String.valueOf(50);

                // setName renames the device's Bluetooth adapter for the whole system, not only
                // for this advertisement.
                bluetoothAdapter.setName(deviceName);

                // Success or failure is reported to BleAdvertiseCallback; this method does not
                // wait for it.
                advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), advertiseCallback);
            }
        }

        Log.d(TAG, "schedule new alarm");
        Log.d(TAG, "getFilesDir(): " + getFilesDir());
        try {
            // Reads restartBleLogic from config.ini in the app files directory. A missing file, a
            // parse error or a missing key (a null Boolean fails when unboxed) lands in the catch
            // and returns without scheduling. Only an explicit true reaches the alarm.
            Ini iniConfig = new Ini(new File(getFilesDir() + "/config.ini"));
            boolean restartBleLogic = iniConfig.get("General", "restartBleLogic", Boolean.class);
            if (!restartBleLogic) {
                return START_STICKY;
            }
        } catch (Exception ex) {
            Log.e(TAG, "ex: " + ex.toString());
            return START_STICKY;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent restartIntent = new Intent(getApplicationContext(), RestartBroadcastReceiver.class);
        restartIntent.setAction("android.intent.action.RESTART_BLE_SERVICE");
        // Request code 0, this action and this receiver must match the FLAG_NO_CREATE lookup in
        // MainQtActivity.stopExchangeWithController, which finds this PendingIntent to cancel the
        // alarm.
        int intentFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, restartIntent, intentFlags);
        final long restartIntervalInMilliseconds = TimeUnit.HOURS.toMillis(12);
        // Fires once, 12 h = 43,200,000 ms after now on the elapsed-realtime clock, waking the
        // device even in Doze. A later start that sets the same PendingIntent replaces the pending
        // alarm.
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + restartIntervalInMilliseconds, pendingIntent);

        // START_STICKY on every path asks the system to recreate a killed service. Its next
        // onStartCommand does not read the intent, so it rebuilds the same setup.
        return START_STICKY;
    }
}
