/*
 * Stand-in for usb-serial-for-android (no registry here serves it): a small working replacement,
 * CDC-ACM only, with just the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Returns the bytes read, 0 when the timeout passes with nothing to read. */
    int read(byte[] dest, int timeout) throws IOException;
}
