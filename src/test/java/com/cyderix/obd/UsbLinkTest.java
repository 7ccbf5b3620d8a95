/*
 * Runs the app's USB serial link end to end under Robolectric, with the UsbAdapterConnection
 * shadow answering on every UsbDeviceConnection as if an adapter were plugged in. A helper builds
 * a fake device with one interface of a chosen class and a bulk IN/OUT endpoint pair. Each test
 * registers that device with the shadow UsbManager, with or without permission, and then drives
 * the core, the core's own UsbSerialManager (reached by reflection) or a UsbSerialDevice directly.
 * The shadow's static adapterPlugged and baudRates are shared by every test, so a test that
 * changes them sets them back or clears them first.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.cyderix.obd.usb.UsbSerialDevice;
import com.cyderix.obd.usb.UsbSerialManager;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.UsbAdapterConnection;

/** Job 11: the adapter link over USB serial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbAdapterConnection.class)
public class UsbLinkTest extends AppHarness {

    /**
     * Builds a device with vendor 0x0403 and product 0x6001. It has one configuration and one
     * interface of the given class, with bulk endpoints 0x81 (IN, since the top bit of the address
     * is set) and 0x02 (OUT), each with 64-byte packets. The stub prober takes it only when the
     * class is CDC data, so USB_CLASS_HID gives a device that no driver accepts.
     */
    private static UsbDevice usbDevice(int interfaceClass) {
        UsbInterface data = new UsbInterface(1, 0, "data", interfaceClass, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "sn", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // The reader answers the same serial for any calling package.
                    @Override
                    public String getSerial(String packageName) {
                        return "sn";
                    }
                });
    }

    private UsbManager usbManager() {
        return (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Reads the manager the core created for itself, not a new one, so the asserts see the
     * receivers and state that the core really uses.
     */
    private static UsbSerialManager managerOf(MotordataCore core) throws Exception {
        Field field = MotordataCore.class.getDeclaredField("usbSerialManager");
        field.setAccessible(true);
        return (UsbSerialManager) field.get(core);
    }

    @Test
    public void usbLinkListsConnectsAndTalks() throws Exception {
        start();
        MotordataCore core = MotordataELM.MDCore;
        // The asserts that follow tie the link state to the USB device: "Off" before one is
        // attached and "On" once a permitted one is.
        core.changeConnectionSettings(0, "");
        assertEquals("Off", core.getBTState());
        UsbDevice device = usbDevice(UsbConstants.USB_CLASS_CDC_DATA);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        assertEquals("On", core.getBTState());
        core.startDeviceSearch();
        // The search reports one device. Its address names the driver and the stub driver's single
        // port 0, and its name carries the vendor and product ids in hex. The device list is a
        // JSON string nested inside the message's params, which is why it is escaped twice.
        assertEquals("{\"Name\":\"onDeviceFound\",\"Params\":{\"devices\":\"[{\\\"address\\\":\\\"CdcAcm, Port 0\\\","
                + "\\\"name\\\":\\\"UsbSerialDevice{Vendor 0403, Product 6001, }\\\"}]\"}}", toCore().get(0));

        String[] str = new String[1];
        // The one-element array is an out-parameter that receives the status text.
        assertTrue(core.btConnect(str));
        assertEquals(MotordataCore.CONNECTION_TO_INTERFACE_ESTABLISHED, str[0]);
        assertEquals("UsbReadStream", core.inStream.getClass().getSimpleName());
        assertEquals("UsbWriteStream", core.outStream.getClass().getSimpleName());
        assertTrue(ask(core, "010C\r", 256).matches("41 0C [0-9A-F]{2} [0-9A-F]{2}\r\r>"));

        // unplugged: the core drops the link
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Lets the detach broadcast reach the manager's receiver before the link is used.
        idle();
        core.WriteFile("ATI\r".getBytes(StandardCharsets.US_ASCII));
        // Gives the adapter thread time to answer, so an empty stream means the link really is
        // gone and the reply is not merely late.
        Thread.sleep(100);
        assertEquals(0, core.inStream.available());

        // plugged in again: the manager lists its port
        shadowOf(usbManager()).removeUsbDevice(device);
        // The shadow UsbManager no longer lists the device, so the port found after the ATTACHED
        // broadcast below can only come from the device that the broadcast carries.
        assertEquals(0, managerOf(core).getDeviceList().length());
        assertNull(managerOf(core).getSerialDevice("CdcAcm, Port 0"));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertNotNull(managerOf(core).getSerialDevice("CdcAcm, Port 0"));

        // The receivers go with the activity they were registered on.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof UsbSerialManager.UsbConnectionReceiver));
    }

    @Test
    public void permissionIsAskedOnceAndItsAnswerFollowed() throws Exception {
        start();
        MotordataCore core = MotordataELM.MDCore;
        UsbDevice device = usbDevice(UsbConstants.USB_CLASS_CDC_DATA);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        UsbSerialManager manager = managerOf(core);
        // Without permission, connect returns null at once and leaves a permission request
        // pending.
        assertNull(manager.connect("Any"));
        assertTrue(manager.isConnecting());

        // Connections opened while this is false have no adapter behind them. It is set back below
        // because the flag is static and later tests rely on it being true.
        UsbAdapterConnection.adapterPlugged = false;
        // The package is set so that the broadcast reaches only this app's receiver, carrying a
        // denial.
        activity.sendBroadcast(new Intent("com.cyderix.obd.GRANT_USB").setPackage(activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertFalse(manager.isConnecting());
        assertFalse(manager.getSerialDevice("Any").isConnected());
        // A second connect after the denial neither connects nor starts another request. This is
        // the "asked once" in the test's name.
        assertNull(manager.connect("Any"));
        assertFalse(manager.isConnecting());
        UsbAdapterConnection.adapterPlugged = true;

        // A fresh manager for the granted path, so nothing left from the denied request can affect
        // it.
        UsbSerialManager granted = new UsbSerialManager(activity, core);
        assertNull(granted.connect("Any"));
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        // The system answers through the manager's own PendingIntent, which it can fill in with the
        // device and the grant only when it is mutable.
        PendingIntent.getBroadcast(activity, 0, new Intent("com.cyderix.obd.GRANT_USB").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(activity, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertTrue(granted.getSerialDevice("Any").isConnected());
    }

    @Test
    public void connectExtRaisesTheBaudRateAsFarAsTheAdapterGoes() throws Exception {
        start();
        UsbDevice device = usbDevice(UsbConstants.USB_CLASS_CDC_DATA);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        // The list is static and collects rates across tests, so it is emptied before it is
        // checked.
        UsbAdapterConnection.baudRates.clear();
        UsbSerialDevice serial = new UsbSerialDevice(device, driver, 0, false);
        assertTrue(serial.connectExt(usbManager().openDevice(device)));
        assertEquals(Arrays.asList(38400, 57600, 115200, 57600), UsbAdapterConnection.baudRates);

        UsbSerialDevice controlled = new UsbSerialDevice(device, driver, 0, true);
        assertTrue(controlled.connect(usbManager().openDevice(device)));
        // With nothing received yet, the input stream gives -1 instead of blocking.
        assertEquals(-1, controlled.getInputStream().read());
        assertEquals("AUTO, ISO 15765-4 (CAN 11/500)\r\r", oneReply(controlled, "ATDP\r"));
        assertEquals("A6\r\r", oneReply(controlled, "ATDPN\r"));
        // A reply that comes after a pause in the adapter's answer is still collected whole.
        assertEquals("OK\rELM327 v1.5\r\r", oneReply(controlled, "AT BRD 45\r"));
    }

    /**
     * Writes the command, then polls read() every 10 ms for up to 100 tries (about one second)
     * until it reports a nonzero length. The reply is then taken from the input stream in a single
     * read of at most 64 bytes.
     */
    private static String oneReply(UsbSerialDevice serial, String command) throws Exception {
        serial.write(command.getBytes(StandardCharsets.US_ASCII));
        int length = 0;
        for (int i = 0; i < 100 && length == 0; i++) {
            Thread.sleep(10);
            length = serial.read();
        }
        byte[] reply = new byte[64];
        return new String(reply, 0, serial.getInputStream().read(reply), StandardCharsets.US_ASCII);
    }

    @Test
    public void usbErrors() throws Exception {
        start();
        MotordataCore core = MotordataELM.MDCore;
        core.changeConnectionSettings(0, "");
        String[] str = new String[1];
        // With no USB device attached, connecting fails and reports a communication error through
        // the out-parameter.
        assertFalse(core.btConnect(str));
        assertEquals(MotordataCore.COMMUNICATION_ERROR, str[0]);

        // An HID-class interface has no CDC data interface, so the prober returns no driver and
        // the device never appears in the list, even with permission.
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice(UsbConstants.USB_CLASS_HID), true);
        assertEquals(0, managerOf(core).getDeviceList().length());
    }
}
