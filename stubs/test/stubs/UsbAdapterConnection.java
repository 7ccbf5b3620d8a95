/*
 * Stand-in for the far end of a USB serial link: the ELM327-style adapter (stubs.Elm327) plugged
 * into the device's USB port. A Robolectric shadow of UsbDeviceConnection, named by the tests that
 * use it: bulk OUT transfers go to the adapter, bulk IN transfers wait (up to their timeout) for its
 * replies, and SET_LINE_CODING requests are recorded as baud rates. Robolectric's own
 * UsbDeviceConnection shadow has no timed reads, which the serial code relies on.
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class UsbAdapterConnection {
    /** Whether an adapter answers on connections opened from now on. */
    public static volatile boolean adapterPlugged = true;
    /** The baud rates the host set, in order. */
    public static final List<Integer> baudRates = Collections.synchronizedList(new ArrayList<>());

    private final LinkedBlockingQueue<Byte> fromAdapter = new LinkedBlockingQueue<>();
    private PipedOutputStream toAdapter;

    private synchronized PipedOutputStream toAdapter() throws IOException {
        if (toAdapter == null) {
            PipedInputStream adapterInput = new PipedInputStream();
            toAdapter = new PipedOutputStream(adapterInput);
            if (adapterPlugged) {
                new Elm327().serveInBackground(adapterInput, new OutputStream() {
                    @Override
                    public void write(int b) {
                        fromAdapter.add((byte) b);
                    }
                });
            }
        }
        return toAdapter;
    }

    /**
     * Claims and releases always succeed, whatever the interface.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        if (request == 0x20 && length == 7) { // SET_LINE_CODING: the rate comes first, little-endian
            baudRates.add((buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24);
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                PipedOutputStream out = toAdapter();
                out.write(buffer, 0, length);
                out.flush();
                return length;
            }
            Byte first = fromAdapter.poll(timeout, TimeUnit.MILLISECONDS);
            if (first == null) {
                return -1;
            }
            buffer[0] = first;
            int count = 1;
            for (Byte next; count < length && (next = fromAdapter.poll()) != null; count++) {
                buffer[count] = next;
            }
            return count;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    /**
     * An empty close, unlike the platform's: later transfers on this connection still reach the
     * adapter.
     */
    @Implementation
    protected void close() {
    }
}
