/*
 * Stand-in for usb-serial-for-android (no registry here serves it): a small working replacement,
 * CDC-ACM only, with just the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
