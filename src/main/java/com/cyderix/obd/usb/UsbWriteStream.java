/*
 * Adapts a UsbSerialDevice to OutputStream by forwarding bytes to it; writes are dropped while no
 * device is set, and link changes the target.
 */
package com.cyderix.obd.usb;

import java.io.OutputStream;
import java.util.Arrays;

public class UsbWriteStream extends OutputStream {
    private final String TAG = "UsbWriteStream";
    UsbSerialDevice usbSerial = null;

    public UsbWriteStream(UsbSerialDevice usbSerial) {
        this.usbSerial = usbSerial;
    }

    public void write(int b) {
        // Keeps only the low 8 bits, so 0x141 is sent as 0x41.
        byte[] bytes = {(byte) b};
        write(bytes, 0, 1);
    }
    public void write(byte[] bytes, int offset, int count) {
        if (usbSerial != null) {
            // the serial device takes a whole array, so copy out the requested range
            byte[] bytesToWrite = Arrays.copyOfRange(bytes, offset, offset + count);
            usbSerial.write(bytesToWrite);
        }
    }

    /**
     * Sends the whole array as it is, without the copy that the ranged write makes.
     */
    public void write(byte[] bytes) {
        if (usbSerial != null) {
            usbSerial.write(bytes);
        }
    }

    public void link(UsbSerialDevice usbSerial) {
        this.usbSerial = usbSerial;
    }
}
