/*
 * Runs a two-write key exchange over one characteristic and answers with a card identifier
 * encrypted under a per-session key. A device gets its session by enabling notifications on the
 * descriptor, and without one every characteristic write fails. The first write yields a client
 * key, which is XORed with a random nonce to form the session key, and the nonce is then notified.
 * The second write must decrypt to the OK status under that key; the reply is the encrypted
 * identifier, and the session is then reset. A partial wake lock covers each connection for at
 * most 15 seconds.
 */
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

    /**
     * Assigned after construction and must be non-null before clients connect: the write and
     * descriptor handlers use it directly, and ResponseSender throws when it is null.
     */
    public volatile BluetoothGattServer gattServer;

    /**
     * cardKey decrypts the blocks of the first write. The length of cardIdentifier is sent as one
     * byte, so only lengths up to 255 come through intact.
     */
    public volatile byte[]
            cardIdentifier, cardKey;

    /**
     * One session per device. A notification-enable descriptor write creates it, and a disable or
     * a disconnect removes it.
     */
    public final ConcurrentHashMap<BluetoothDevice,
            ClientSession> sessions = new ConcurrentHashMap<>();

    public final ResponseSender responseSender

            = new ResponseSender(this);

    public GattServerCallback(BleService service,
                       byte[] cardIdentifier, byte[] cardKey) {

        this.cardIdentifier = cardIdentifier;
        this.cardKey = cardKey;

        PowerManager powerManager = (PowerManager)
                service.getSystemService(
                        Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, ":GSL wake lock");

        // Not reference counted: a single release drops the lock however many acquire calls came
        // before it, which the connect handler relies on when it acquires again.
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

        // ConcurrentHashMap rejects null keys, so a null device returns here before
        // sessions.remove could throw.
        if (device == null) {

            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // Releasing first gives each new connection a fresh 15 second window rather than
            // keeping the old timeout.
            if (wakeLock.isHeld()) {

                wakeLock.release();
            }

            // Timed acquire, so the lock frees itself after 15000 ms even if no disconnect
            // arrives.
            wakeLock.acquire(15000);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // Once its session is dropped, a reconnecting device must enable notifications again
            // before its writes are accepted.
            sessions.remove(device);

            // The lock stays held while other devices still have sessions; only the last one to
            // leave releases it early.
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

        // Null when the device never enabled notifications, or has since disabled them or
        // disconnected.
        ClientSession session = sessions.get(device);

        // Looked up on every write. getService returns null when the service is not registered on
        // gattServer, and this chain then throws.
        BluetoothGattCharacteristic notifyCharacteristic = gattServer.getService(
                        BleConstants.SERVICE_UUID)
                .getCharacteristic(BleConstants.CHARACTERISTIC_UUID);

        if (session == null) {

            responseSender.sendResponse(responseNeeded, device, requestId,
                    BluetoothGatt.GATT_FAILURE);

            return;
        }

        // The state is copied under the session lock, and the switch then works on that snapshot.
        int sessionState;

        synchronized (session) {
            sessionState = session.state;
        }

        // StateTransition.classify turns the stored state into a case number, and only cases 0 and
        // 1 are handled here.
        switch (StateTransition.classify(sessionState)) {

            case 0: {

                // The key exchange takes exactly two 16-byte AES blocks: the client key, then a
                // check block. For example, a 31- or 48-byte write fails at once and leaves the
                // session untouched.
                if (value.length != 32) {

                    responseSender.sendResponse(responseNeeded, device, requestId,
                            BluetoothGatt.GATT_FAILURE);

                    return;
                }

                byte[] encryptedKey = Arrays.copyOfRange(value, 0, 16);
                byte[] encryptedDefaultKey = Arrays.copyOfRange(value, 16, value.length);

                // Both blocks are decrypted under the card key with ECB and no padding, so each
                // 16-byte block decrypts on its own.
                SecretKeySpec keySpec = new SecretKeySpec(cardKey, "AES");

                byte[] defaultKey = CryptoUtils.decrypt("AES/ECB/NoPadding",
                        encryptedDefaultKey, keySpec, null);

                byte[] key = null;

                // The first block is decrypted only when the second decrypts to DEFAULT_KEY, which
                // shows the client holds the card key; otherwise key stays null.
                if (Arrays.equals(defaultKey, BleConstants.DEFAULT_KEY)) {

                    key = CryptoUtils.decrypt("AES/ECB/NoPadding",
                            encryptedKey, keySpec, null);
                }

                // The session stays in stage 1 here, so the client can retry the exchange without
                // re-enabling notifications.
                if (key == null) {

                    responseSender.sendResponse(responseNeeded, device, requestId,
                            BluetoothGatt.GATT_FAILURE);

                    return;
                }

                // Both arrays take the length of the decrypted client key, 16 bytes for one block.
                byte[] nonce = new byte[key.length], sessionKey = new byte[key.length];

                synchronized (session) {
                    session.nonce = nonce;
                }

                SecureRandom random = new SecureRandom();

                // This fills the array just stored in session.nonce, because getNonce returns that
                // same reference.
                random.nextBytes(session.getNonce());

                // session key = random nonce XOR decrypted client key
                for (int i = 0; i < key.length; i++) {

                    // Example: nonce byte 0x3C and key byte 0x0F give session-key byte 0x33.
                    // Anyone holding the key can XOR it with the notified nonce and rebuild the
                    // same session key.
                    sessionKey[i] = (byte) (session.getNonce()[i] ^ key[i]);
                }

                SecretKeySpec secretKey = new SecretKeySpec(sessionKey, "AES");

                synchronized (session) {
                    session.secretKey = secretKey;
                }

                // The write is acknowledged before the state moves to 2 and before the nonce is
                // notified.
                responseSender.sendResponse(responseNeeded,
                        device, requestId, BluetoothGatt.GATT_SUCCESS);

                synchronized (session) {
                    // State 2 marks the key exchange as done, and the next write is classified
                    // from this value.
                    session.state = 2;
                }

                // Locks the whole callback because notifyCharacteristic is one shared object:
                // setting its value and notifying must not interleave with a notification to
                // another device.
                synchronized (this) {

                    // The nonce is sent in clear, since the client needs it both to derive the
                    // session key and as the CBC IV for the next step.
                    notifyCharacteristic.setValue(session.getNonce());

                    gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, false);
                }

                break;
            }

            case 1: {

                // The second step takes one 16-byte CBC block. Any other length fails and resets
                // the session, so the client must repeat the key exchange.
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

                // The nonce serves as the CBC IV both for decrypting this write and for encrypting
                // the reply.
                IvParameterSpec iv = new IvParameterSpec(session.getNonce());

                byte[] challenge = CryptoUtils.decrypt("AES/CBC/PKCS5Padding",
                        value, secretKey, iv);

                // The plaintext must be exactly the 2-byte OK status word. PKCS5 padding adds 14
                // bytes to it, giving one 16-byte block, which matches the length check above.
                if (!Arrays.equals(challenge, BleConstants.STATUS_OK)) {

                    responseSender.sendResponse(responseNeeded, device, requestId,
                            BluetoothGatt.GATT_FAILURE);

                    session.reset();

                    return;
                }

                // Prefixes the identifier with its length as one byte; for example, an 8-byte
                // identifier becomes 9 bytes that start with 0x08.
                byte[] lengthPrefixedIdentifier = HexUtils.concat(new byte[]
                        {(byte) cardIdentifier.length}, cardIdentifier);

                synchronized (session) {
                    secretKey = session.secretKey;
                }

                byte[] encryptedIdentifier = CryptoUtils.encrypt(lengthPrefixedIdentifier,
                        secretKey, new IvParameterSpec(session.getNonce()));

                // As in the first step, the write is acknowledged before the notification is sent.
                responseSender.sendResponse(responseNeeded,
                        device, requestId, BluetoothGatt.GATT_SUCCESS);

                synchronized (this) {

                    notifyCharacteristic.setValue(encryptedIdentifier);

                    gattServer.notifyCharacteristicChanged(device, notifyCharacteristic, false);
                }

                // Because the session resets after each reply, every identifier read needs a fresh
                // key exchange. The session stays in the map, so notifications need not be enabled
                // again.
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

        // Reports notifications as disabled unless the device has a session.
        byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        // Only the client-configuration descriptor is served. Any other descriptor gets a failure,
        // with a response always sent.
        if (!descriptor.getUuid().equals(BleConstants.DESCRIPTOR_UUID)) {

            responseSender.sendResponse(true,
                    device, requestId, BluetoothGatt.GATT_FAILURE);

            return;
        }

        // The reported value follows the session map rather than a stored descriptor value.
        if (sessions.containsKey(device)) {

            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        }

        // Sent directly rather than through ResponseSender, because this reply carries a value.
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

        // Enabling notifications creates a fresh stage-1 session. putIfAbsent keeps any existing
        // session, so a repeated enable in the middle of an exchange does not restart it.
        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {

            ClientSession session = new ClientSession();

            session.state = 1;

            sessions.putIfAbsent(device, session);

            status = BluetoothGatt.GATT_SUCCESS;

        } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {

            // Disabling notifications discards the session. Any other value leaves the map
            // unchanged and gets a failure status.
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

        // Reads always succeed with no value; in this class, data reaches the client only through
        // notifications.
        responseSender.sendResponse(true, device, requestId,
                BluetoothGatt.GATT_SUCCESS);
    }
}
