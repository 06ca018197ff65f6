package ble;

import javax.crypto.spec.SecretKeySpec;

public final class ClientSession {

    public byte[] key;

    public SecretKeySpec secretKey;

    // 1 until the first exchange succeeds, then 2
    public int state;

    public final synchronized void reset() {

        key = null;
        secretKey = null;
        state = 1;
    }

    public final synchronized byte[] getKey() {

        return key;
    }
}
