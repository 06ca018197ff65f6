/*
 * Holds the fixed values shared by the GATT server: the service, characteristic and
 * client-configuration descriptor UUIDs, plus a reference key and status words decoded from hex
 * once, at class load.
 */
package ble;

import android.os.ParcelUuid;

import java.util.UUID;

public abstract class BleConstants {

    /**
     * Same UUID as SERVICE_UUID, wrapped as a ParcelUuid for APIs that take that type.
     */
    public static final ParcelUuid SERVICE_PARCEL_UUID

            = ParcelUuid.fromString("0000B51D-0000-1000-8000-00805f9b34fb");

    public static final UUID

            SERVICE_UUID = UUID.fromString(
            "0000B51D-0000-1000-8000-00805f9b34fb"),

            CHARACTERISTIC_UUID = UUID.fromString(
                    "0000B51D-0000-1000-8000-00805f9b34f0"),

            DESCRIPTOR_UUID = UUID.fromString(
                    "00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each hex literal has an even digit count, as fromHex requires. These arrays are shared and
     * mutable, so no caller may write into them.
     */
    public static final byte[] DEFAULT_KEY

            = HexUtils.fromHex("42696f536d61727442696f536d617274"),

            STATUS_OK = HexUtils.fromHex("9000"),

            STATUS_ERROR_AUTH = HexUtils.fromHex("6F00"),

            STATUS_ERROR_LENGTH = HexUtils.fromHex("6D00"),

            ZERO_IV
                    = new byte[16];
}
