/*
 * Plain holder of device fields with no logic or locking of its own, so callers manage all access.
 */
package ble;

import android.os.Vibrator;

import javax.crypto.spec.SecretKeySpec;

public final class DeviceState {

    public Vibrator vibrator;

    public boolean connected;

    public boolean paired;

    public byte[] cardIdentifier;

    public SecretKeySpec secretKey;

    public byte[] cardKey;

    public byte[] nonce;
}
