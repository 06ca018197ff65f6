/*
 * Empty subclass of the platform advertise callback, so every advertise result gets the inherited
 * handling.
 */
package ble;

import android.bluetooth.le.AdvertiseCallback;

public final class BleAdvertiseCallback
        extends AdvertiseCallback {
}
