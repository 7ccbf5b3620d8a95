/*
 * Forwards each write to the linked Peripheral's writeOBD as one array, and drops writes while
 * none is linked; link can set or swap the target.
 */
package com.cyderix.obd.ble;

import java.io.OutputStream;
import java.util.Arrays;

public class PeripherialWriteStream extends OutputStream {
    Peripheral peripheral;

    public PeripherialWriteStream(Peripheral peripheral){
        this.peripheral = peripheral;
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte)b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (peripheral != null) {
            // Only the requested slice is sent: off 2 and len 3 send b[2] through b[4].
            byte[] payLoad = Arrays.copyOfRange(b, off, off + len);
            peripheral.writeOBD(payLoad);
        }
    }

    @Override
    public void write(byte[] b) {
        if (peripheral != null) peripheral.writeOBD(b);
    }

    public void link(Peripheral obdLink){
        this.peripheral = obdLink;
    }
}
