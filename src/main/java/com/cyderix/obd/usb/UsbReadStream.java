/*
 * Buffers bytes handed in through pushBuffer and serves them as an InputStream, but every read
 * method and available first call usbSerial.read() before looking at the buffer. The synchronized
 * reads hold the instance lock during that call, so a pushBuffer from another thread waits until
 * the read returns.
 */
package com.cyderix.obd.usb;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UsbReadStream extends InputStream {
    ByteArrayInputStream dataBAIS = null;
    UsbSerialDevice usbSerial;

    /**
     * The device must not be null, because every read and available call dereferences it.
     */
    public UsbReadStream(UsbSerialDevice usb){
        this.usbSerial = usb;
    }


    @Override
    public int available() {
        usbSerial.read();
        if (dataBAIS == null) return 0;
        return dataBAIS.available();
    }

    @Override
    public synchronized int read() {
        usbSerial.read();
        // Before any push there is no byte to give, as after the pushed bytes are drained.
        if (dataBAIS == null) return -1;
        return dataBAIS.read();
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        usbSerial.read();
        if (dataBAIS == null) return 0;
        return dataBAIS.read(b, off, len);
    }

    @Override
    public synchronized int read(byte[] b) throws IOException {
        usbSerial.read();
        if (dataBAIS == null) return 0;
        return dataBAIS.read(b);
    }

    @Override
    public long skip(long n) throws IOException {
        // Unlike the reads, skip does not poll the device first; with nothing buffered, nothing is
        // skipped.
        if (dataBAIS == null) return 0;
        return dataBAIS.skip(n);
    }


    public void pushBuffer(byte[]buf){
        synchronized (this) {
            // With no buffer yet, or with every byte already read, the pushed array becomes the
            // whole buffer.
            if (dataBAIS == null || dataBAIS.available() <= 0){
                dataBAIS =  new ByteArrayInputStream(buf);
                return;
            }
            try {
                // Unread bytes are drained and put in front of the new ones, so 2 left plus 4
                // pushed yields 6 in order.
                byte[] existing = new byte[dataBAIS.available()];
                dataBAIS.read(existing);
                dataBAIS = new ByteArrayInputStream(ArrayUtils.concatByteArrays(existing, buf));
            }catch (IOException ignored){
            }
        }
    }
}
