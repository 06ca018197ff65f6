/*
 * Per-device handshake state read and written by the GATT server: the nonce and AES key from the
 * first write, and the stage counter.
 */
package ble;

import javax.crypto.spec.SecretKeySpec;

public final class ClientSession {

    public byte[] nonce;

    public SecretKeySpec secretKey;

    // 1 until the first exchange succeeds, then 2
    public int state;

    /**
     * Returns the session to stage 1, so the next write from the device is handled as a new key
     * exchange.
     */
    public final synchronized void reset() {

        nonce = null;
        secretKey = null;
        state = 1;
    }

    public final synchronized byte[] getNonce() {

        return nonce;
    }
}
