/*
 * Stand-in for usb-serial-for-android (no registry here serves it): a small working replacement,
 * CDC-ACM only, with just the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A CDC-ACM driver when the device has a CDC data interface with bulk IN and OUT, else null. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        return CdcAcmSerialDriver.findDataInterface(device) != null ? new CdcAcmSerialDriver(device) : null;
    }
}
