/*
 * Sends a status-only GATT reply for its owning callback, reading the owner's current server on
 * every call.
 */
package ble;

import android.bluetooth.BluetoothDevice;

public final class ResponseSender {

    public final GattServerCallback owner;

    public ResponseSender(GattServerCallback owner) {

        this.owner = owner;
    }

    public final void sendResponse(boolean responseNeeded,
                            BluetoothDevice device, int requestId, int status) {

        // Checked on every call, even when no reply is needed, so a missing server fails at once
        // with a named message.
        if (owner.gattServer == null) {
            throw new NullPointerException("ble server is null");
        }

        if (responseNeeded) {

            // Offset 0 and a null value: each reply carries only a status.
            owner.gattServer
                    .sendResponse(device, requestId, status, 0, null);
        }
    }
}
