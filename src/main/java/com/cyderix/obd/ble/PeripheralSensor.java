package com.cyderix.obd.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import java.util.List;

/**
 * A BLE sensor peripheral (an accelerometer found by the scan). It counts as a sensor when it is
 * connected and one of its discovered characteristics notifies or indicates: that is how a sensor
 * streams its readings.
 */
public class PeripheralSensor extends Peripheral {

    /**
     * Set only once services are discovered. Until then testSensor reports false.
     */
    private BluetoothGatt sensorGatt;

    public PeripheralSensor(BluetoothDevice device, int advertisingRSSI, byte[] scanRecord,
                            List<ParcelUuid> serviceUUIDs) {
        super(device, advertisingRSSI, scanRecord, serviceUUIDs);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Stored before the superclass handles the discovery, so the services of this gatt are
        // what testSensor looks at.
        sensorGatt = gatt;
        super.onServicesDiscovered(gatt, status);
    }

    /**
     * True at the first characteristic that notifies or indicates. False when not connected,
     * before discovery, or when no service has such a characteristic.
     */
    public boolean testSensor() {
        if (!isConnected() || sensorGatt == null) {
            return false;
        }
        for (BluetoothGattService service : sensorGatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // Either property is enough. A characteristic that only reads or writes does not
                // count.
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
