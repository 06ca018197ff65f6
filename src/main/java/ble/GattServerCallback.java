package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.PowerManager;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dorvirix.id.BleService;

import crypto.CryptoUtils;
import state.StateTransition;

public final class GattServerCallback
        extends BluetoothGattServerCallback {

    public volatile PowerManager.WakeLock wakeLock;

    public volatile BluetoothGattServer gattServer;

    public volatile byte[]
            serviceKey, pairKey;

    public final ConcurrentHashMap<BluetoothDevice,
            ClientSession> sessions = new ConcurrentHashMap<>();

    public final ResponseSender responseSender

            = new ResponseSender(this);

    public GattServerCallback(BleService service,
                       byte[] serviceKey, byte[] pairKey) {

        this.serviceKey = serviceKey;
        this.pairKey = pairKey;

        PowerManager powerManager = (PowerManager)
                service.getSystemService(
                        Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, ":GSL wake lock");

        wakeLock.setReferenceCounted(false);
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

        if (device == null) {

            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {

            if (wakeLock.isHeld()) {

                wakeLock.release();
            }

            wakeLock.acquire(15000);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            sessions.remove(device);

            if (sessions.isEmpty()) {

                if (wakeLock.isHeld()) {

                    wakeLock.release();
                }
            }
        }
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device,
                                                   int requestId, BluetoothGattCharacteristic characteristic,
                                                   boolean preparedWrite, boolean responseNeeded, int offset,
                                                   byte[] value) {

        ClientSession session = sessions.get(device);

        BluetoothGattCharacteristic notifyCharacteristic = gattServer.getService(
                        BleConstants.SERVICE_UUID)
                .getCharacteristic(BleConstants.CHARACTERISTIC_UUID);

        if (session == null) {

            responseSender.sendResponse(responseNeeded, device, requestId,
                    BluetoothGatt.GATT_FAILURE);

            return;
        }

        int sessionState;

        synchronized (session) {
            sessionState = session.state;
        }

        switch (StateTransition.classify(sessionState)) {

            case 0: {

                if (value.length != 32) {

                    responseSender.sendResponse(responseNeeded, device, requestId,
                            BluetoothGatt.GATT_FAILURE);

                    return;
                }

                byte[] enc0 = Arrays.copyOfRange(value, 0, 16);
                byte[] enc1 = Arrays.copyOfRange(value, 16, value.length);

                SecretKeySpec keySpec = new SecretKeySpec(pairKey, "AES");

                byte[] def = CryptoUtils.decrypt("AES/ECB/NoPadding",
                        enc1, keySpec, null);

                byte[] key = null;

                if (Arrays.equals(def, BleConstants.DEFAULT_KEY)) {

                    key = CryptoUtils.decrypt("AES/ECB/NoPadding",
                            enc0, keySpec, null);
                }

                if (key == null) {

                    responseSender.sendResponse(responseNeeded, device, requestId,
                            BluetoothGatt.GATT_FAILURE);

                    return;
                }

                byte[] clientKey = new byte[key.length], keyBytes = new byte[key.length];

                synchronized (session) {
                    session.key = clientKey;
                }

                SecureRandom random = new SecureRandom();

                random.nextBytes(session.getKey());

                // session key = random nonce XOR decrypted client key
                for (int i = 0; i < key.length; i++) {

                    keyBytes[i] = (byte) (session.getKey()[i] ^ key[i]);
                }

                SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");

                synchronized (session) {
                    session.secretKey = secretKey;
                }

                responseSender.sendResponse(responseNeeded,
                        device, requestId, BluetoothGatt.GATT_SUCCESS);

                synchronized (session) {
                    session.state = 2;
                }

                synchronized (this) {

                    notifyCharacteristic.setValue(session.getKey());

                    gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, false);
                }

                break;
            }

            case 1: {

                if (value.length != 16) {

                    responseSender.sendResponse(responseNeeded, device, requestId,
                            BluetoothGatt.GATT_FAILURE);

                    session.reset();

                    return;
                }

                SecretKeySpec secretKey;

                synchronized (session) {
                    secretKey = session.secretKey;
                }

                IvParameterSpec iv = new IvParameterSpec(session.getKey());

                byte[] challenge = CryptoUtils.decrypt("AES/CBC/PKCS5Padding",
                        value, secretKey, iv);

                if (!Arrays.equals(challenge, BleConstants.STATUS_OK)) {

                    responseSender.sendResponse(responseNeeded, device, requestId,
                            BluetoothGatt.GATT_FAILURE);

                    session.reset();

                    return;
                }

                byte[] serviceKey = HexUtils.concat(new byte[]
                        {(byte) this.serviceKey.length}, this.serviceKey);

                synchronized (session) {
                    secretKey = session.secretKey;
                }

                byte[] encryptedServiceKey = CryptoUtils.encrypt(serviceKey,
                        secretKey, new IvParameterSpec(session.getKey()));

                responseSender.sendResponse(responseNeeded,
                        device, requestId, BluetoothGatt.GATT_SUCCESS);

                synchronized (this) {

                    notifyCharacteristic.setValue(encryptedServiceKey);

                    gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, false);
                }

                session.reset();

                break;
            }
        }
    }

    @Override
    public final void onServiceAdded(int status, BluetoothGattService service) {
    }

    @Override
    public final void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                              final BluetoothGattDescriptor descriptor) {

        byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        if (!descriptor.getUuid().equals(BleConstants.DESCRIPTOR_UUID)) {

            responseSender.sendResponse(true,
                    device, requestId, BluetoothGatt.GATT_FAILURE);

            return;
        }

        if (sessions.containsKey(device)) {

            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        }

        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                0, value);
    }

    @Override
    public final void onDescriptorWriteRequest(final BluetoothDevice device,
                                               int requestId, final BluetoothGattDescriptor descriptor,
                                               boolean prepared, boolean responseNeeded,
                                               int offset, byte[] value) {

        if (!descriptor.getUuid().equals(BleConstants.DESCRIPTOR_UUID)) {

            responseSender.sendResponse(responseNeeded, device, requestId,
                    BluetoothGatt.GATT_FAILURE);

            return;
        }

        int status = BluetoothGatt.GATT_FAILURE;

        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {

            ClientSession session = new ClientSession();

            session.state = 1;

            sessions.putIfAbsent(device, session);

            status = BluetoothGatt.GATT_SUCCESS;

        } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {

            sessions.remove(device);

            status = BluetoothGatt.GATT_SUCCESS;
        }

        responseSender.sendResponse(responseNeeded, device, requestId, status);
    }

    @Override
    public final void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status) {
    }

    @Override
    public final void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status) {
    }

    @Override
    public final void onMtuChanged(BluetoothDevice device, int mtu) {
    }

    @Override
    public final void onCharacteristicReadRequest(final BluetoothDevice device, int requestId, int offset,
                                                  BluetoothGattCharacteristic characteristic) {

        responseSender.sendResponse(true, device, requestId,
                BluetoothGatt.GATT_SUCCESS);
    }
}
