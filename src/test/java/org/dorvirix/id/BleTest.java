package org.dorvirix.id;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;

import ble.BleConstants;
import ble.GattServerCallback;
import ble.HexUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@RunWith(RobolectricTestRunner.class)
public class BleTest {

    static final byte[] CARD = HexUtils.fromHex(System.getenv("DORVIRIX_CARD_ID"));
    static final byte[] KEY = HexUtils.fromHex(System.getenv("DORVIRIX_CARD_KEY"));
    static final byte[] CLIENT_KEY = HexUtils.fromHex("0F0E0D0C0B0A09080706050403020100");

    Application app;
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    public static void config(Application app, String text) throws Exception {
        Files.writeString(new File(app.getFilesDir(), "config.ini").toPath(), "[General]\n" + text);
    }

    public static byte[] aes(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        if (iv == null) cipher.init(mode, new SecretKeySpec(key, "AES"));
        else cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static byte[] pairMessage(byte[] key) throws Exception {
        return HexUtils.concat(aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, CLIENT_KEY),
                aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, BleConstants.DEFAULT_KEY));
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    BleService startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(BleService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void exchangeStartsServiceThatAdvertisesAndStops() throws Exception {
        config(app, "bleIdentification=2\nrestartBleLogic=true\n");
        MainQtActivity activity = Robolectric.buildActivity(MainQtActivity.class).setup().get();
        activity.startExchangeWithController(HexUtils.toHex(CARD), HexUtils.toHex(KEY));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        BleService service = startedService();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("d", notification.getChannelId());
        assertEquals("DorviRix ID", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Access card is ready for readers", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0xFF20B2AA, notification.color);
        assertNotNull(service.gattServer.getService(BleConstants.SERVICE_UUID)
                .getCharacteristic(BleConstants.CHARACTERISTIC_UUID).getDescriptor(BleConstants.DESCRIPTOR_UUID));
        assertEquals("B51DANDR50", BluetoothAdapter.getDefaultAdapter().getName());
        assertNotNull(service.advertiseCallback);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        activity.stopExchangeWithController();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void otherModeOrNoConfigStartsNothing() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new RestartBroadcastReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        config(app, "bleIdentification=1\n");
        new RestartBroadcastReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        config(app, "bleIdentification=2\n");
        new RestartBroadcastReceiver().onReceive(app, boot);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void runningStateFollowsService() {
        MainQtActivity activity = Robolectric.buildActivity(MainQtActivity.class).setup().get();
        ServiceController<BleService> controller = Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        assertNotNull(controller.get().advertiseCallback);
        // Robolectric lists no started service: report the running one as the system would
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BleService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        assertTrue(activity.isBleServiceRunning());
        assertFalse(Native.isServiceRunning(app, NfcService.class.getName()));
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());
        controller.destroy();
        assertNull(controller.get().gattServer);
        assertNull(controller.get().advertiseCallback);
        assertFalse(activity.isBleServiceRunning());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    ShadowBluetoothGattServer server(BleService service) {
        return shadowOf(service.gattServer);
    }

    byte[] write(BleService service, byte[] value) {
        ShadowBluetoothGattServer server = server(service);
        BluetoothGattCharacteristic characteristic = service.characteristic;
        server.notifyOnCharacteristicWriteRequest(device, 1, characteristic, false, true, 0, value);
        return characteristic.getValue();
    }

    // the shadow records no status: a success moves the session to state 2, a failure leaves or resets it at 1
    int state(BleService service) {
        return service.gattServerCallback.sessions.get(device).state;
    }

    BleService openSession() {
        BleService service = Robolectric.buildService(BleService.class).create().startCommand(0, 1).get();
        server(service).notifyConnection(device);
        service.gattServerCallback.onDescriptorWriteRequest(device, 1,
                service.characteristic.getDescriptor(BleConstants.DESCRIPTOR_UUID), false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return service;
    }

    @Test
    public void keyExchangeGivesCardIdentifier() throws Exception {
        BleService service = openSession();
        byte[] nonce = write(service, pairMessage(KEY)).clone();
        assertEquals(2, state(service));
        byte[] sessionKey = xor(nonce, CLIENT_KEY);
        byte[] check = aes("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, sessionKey, nonce, BleConstants.STATUS_OK);
        byte[] answer = write(service, check);
        assertArrayEquals(HexUtils.concat(new byte[]{(byte) CARD.length}, CARD),
                aes("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, sessionKey, nonce, answer));
    }

    @Test
    public void keyExchangeFailuresResetSession() throws Exception {
        BleService service = openSession();
        GattServerCallback callback = service.gattServerCallback;
        assertNull(write(service, new byte[16]));
        assertNull(write(service, pairMessage(CLIENT_KEY)));
        assertEquals(1, state(service));
        byte[] nonce = write(service, pairMessage(KEY)).clone();
        write(service, aes("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, xor(nonce, CLIENT_KEY), nonce, HexUtils.fromHex("6F00")));
        assertEquals(1, state(service));
        assertArrayEquals(nonce, service.characteristic.getValue());
        write(service, pairMessage(KEY));
        write(service, new byte[32]);
        assertEquals(1, state(service));

        BluetoothGattDescriptor descriptor = service.characteristic.getDescriptor(BleConstants.DESCRIPTOR_UUID);
        callback.onDescriptorReadRequest(device, 2, 0, descriptor);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, lastResponse(service));
        callback.onDescriptorWriteRequest(device, 3, descriptor, false, true, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        callback.onDescriptorReadRequest(device, 4, 0, descriptor);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, lastResponse(service));
        assertNull(callback.sessions.get(device));
        server(service).notifyDisconnection(device);
        assertFalse(callback.wakeLock.isHeld());
    }

    byte[] lastResponse(BleService service) {
        return server(service).getResponses().get(server(service).getResponses().size() - 1);
    }
}
