/*
 * Bundles one GATT operation as a service UUID, a characteristic UUID, an optional payload and an
 * int type, all fixed at construction and read back through the getters.
 */
package com.cyderix.obd.ble;

import java.util.UUID;

/**
 * One queued GATT operation. A write's type is its BluetoothGattCharacteristic.WRITE_TYPE_* value,
 * so the other types are kept apart from those.
 */
public class BLECommand {
    /**
     * The four non-write type codes start at 10000 and run in steps of one.
     */
    public static final int READ = 10000;
    public static final int REGISTER_NOTIFY = 10001;
    public static final int REMOVE_NOTIFY = 10002;
    public static final int READ_RSSI = 10003;

    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    private final byte[] data;
    private final int type;

    /**
     * Builds a command with no payload, so getData() returns null for it.
     */
    public BLECommand(UUID serviceUUID, UUID characteristicUUID, int type) {
        this(serviceUUID, characteristicUUID, null, type);
    }

    /**
     * The type is stored as given, whether it is a write type or one of the constants above.
     */
    public BLECommand(UUID serviceUUID, UUID characteristicUUID, byte[] data, int writeType) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.data = data;
        this.type = writeType;
    }

    public int getType() {
        return type;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    /**
     * Returns the array that was passed in, not a copy, so a change to it shows in the command.
     */
    public byte[] getData() {
        return data;
    }
}
