/*
 * Serves bytes handed in through pushBuffer to callers of the standard InputStream reads, keeping
 * all unread bytes in one in-memory buffer. The reads and pushBuffer lock on the same instance, so
 * a push never swaps the buffer in the middle of a synchronized read.
 */
package com.cyderix.obd.ble;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PeripherialReadStream extends InputStream {
    Peripheral peripheral = null;
    ByteArrayInputStream dataBAIS = null;

    @Override
    public int available() {
        if (dataBAIS == null) return 0;
        return dataBAIS.available();
    }

    @Override
    public synchronized int read() {
        // Before any push there is no byte to give, as after the pushed bytes are drained.
        if (dataBAIS == null) return -1;
        return dataBAIS.read();
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (dataBAIS == null) return 0;
        return dataBAIS.read(b, off, len);
    }

    @Override
    public synchronized int read(byte[] b) throws IOException {
        if (dataBAIS == null) return 0;
        return dataBAIS.read(b);
    }

    @Override
    public long skip(long n) throws IOException {
        // With nothing buffered, nothing is skipped.
        if (dataBAIS == null) return 0;
        return dataBAIS.skip(n);
    }

    public void pushBuffer(byte[]buf){
        synchronized (this) {
            // When nothing was ever pushed or every pushed byte has been read, the new array
            // simply becomes the buffer and no old data is carried over.
            if (dataBAIS == null || dataBAIS.available() <= 0){
                dataBAIS =  new ByteArrayInputStream(buf);
                return;
            }
            try {
                // Otherwise the unread tail is drained and placed ahead of the new bytes to keep
                // order: 3 unread plus 5 pushed gives a fresh stream of 8 that starts with the 3.
                byte[] existing = new byte[dataBAIS.available()];
                dataBAIS.read(existing);
                dataBAIS = new ByteArrayInputStream(ArrayUtils.concatByteArrays(existing, buf));
            }catch (IOException ignored){}
        }
    }
}
