/*
 * Tests the Bluetooth LE link to an OBD adapter using Robolectric's Bluetooth shadows. present()
 * builds a GATT layout on a shadow device and wraps the app's GATT callback. Each characteristic
 * write is recorded in written and then completed, either at once or deferred into heldWrites.
 * Completing a write forwards the write callback and feeds the bytes to an Elm327, whose reply
 * returns as changes of the notify characteristic. advert() makes scan results for the discovery
 * test. The tests drive the link through MotordataCore and through Peripheral, PeripheralSensor
 * and PeripherialReadStream directly.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.cyderix.obd.ble.Peripheral;
import com.cyderix.obd.ble.PeripheralSensor;
import com.cyderix.obd.ble.PeripherialReadStream;
import com.cyderix.obd.ble.PeripherialWriteStream;
import com.cyderix.obd.ble.UUIDHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.Elm327;

/** Job 10: the adapter link over Bluetooth LE, the OBD probe and the sensor probe. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest extends AppHarness {
    /**
     * UUIDHelper places a short hex form into the Bluetooth base UUID, as obdProbeRules asserts:
     * "fff0" becomes 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID SERVICE = UUIDHelper.uuidFromString("fff0");
    private static final UUID NOTIFY = UUIDHelper.uuidFromString("fff1");
    private static final UUID WRITE = UUIDHelper.uuidFromString("fff2");

    /** GATT operations whose completion the test holds back, or null to complete them at once. */
    private List<Runnable> heldWrites;
    /**
     * Holds the ASCII text of each value written to any presented device, in the order the write
     * callback saw it and before that write completes. It is never cleared, so it accumulates over
     * the whole test. gattOperationsRunOneAtATime reads it to see whether a second write went out
     * before the first one finished.
     */
    private final List<String> written = new ArrayList<>();

    /**
     * Presents the ELM327 stand-in as a GATT peripheral: service fff0, notify characteristic fff1
     * (with its 2902 descriptor), write characteristic fff2. Each write to fff2 goes to the
     * adapter and its reply comes back as changes of fff1. A null adapter never answers; a device
     * that does not connect reports the failure a real stack reports (status 133).
     */
    private BluetoothDevice present(String address, String name, Elm327 adapter, boolean connects) {
        // The interceptor below runs on each GATT connect to this device, so every connection gets
        // its own service objects and callback wrapper.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(Peripheral.CLIENT_CHARACTERISTIC_CONFIGURATION_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            // The service is offered to discovery, and notifications on fff1 are allowed on the
            // shadow, so the peripheral can subscribe to replies.
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            // The app's callback is captured before setGattCallback replaces it, so that the
            // wrapper and the notification stream can both forward to it.
            BluetoothGattCallback app = shadow.getGattCallback();
            // Each chunk the adapter writes becomes one value of fff1 plus one
            // onCharacteristicChanged call, so a reply can reach the app split over several
            // notifications.
            OutputStream notifications = new OutputStream() {
                @Override
                public void write(int b) {
                    // A single byte is routed through the array form, so it becomes a notification
                    // of its own.
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    // The bytes are copied out of the range, so fff1 keeps a value of exactly len
                    // bytes.
                    notify.setValue(Arrays.copyOfRange(b, off, off + len));
                    app.onCharacteristicChanged(gatt, notify);
                }
            };
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // The value is read now and captured by the completion below, so a held write
                    // still serves its own bytes when it finally runs.
                    byte[] value = c.getValue();
                    written.add(new String(value, StandardCharsets.US_ASCII));
                    // The app hears that the write completed before the adapter answers, so the
                    // peripheral's queue moves on first and the reply notifications follow.
                    Runnable complete = () -> {
                        app.onCharacteristicWrite(g, c, status);
                        // With no adapter the write still completes, but no reply ever arrives.
                        if (adapter != null) {
                            try {
                                adapter.serve(new ByteArrayInputStream(value), notifications);
                            } catch (IOException e) {
                                // serve may throw a checked IOException, which a callback cannot
                                // pass on, so it is rethrown unchecked.
                                throw new IllegalStateException(e);
                            }
                        }
                    };
                    // While heldWrites is a list, completions wait there until the test runs them
                    // in order; otherwise each write completes inside its own callback.
                    if (heldWrites != null) {
                        heldWrites.add(complete);
                    } else {
                        complete.run();
                    }
                }
            });
            if (connects) {
                // notifyConnection reports the connected state to the wrapped callback; the else
                // branch sends the failure straight to the app's callback.
                shadow.notifyConnection(address);
            } else {
                app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        return device;
    }

    /**
     * Builds a raw advertising record as length-prefixed structures: a flags structure, then a
     * complete-local-name structure whose length byte counts the type byte as well as the name.
     * For a 6-byte name the record is 11 bytes long and record[3] is 7.
     */
    private static ScanResult advert(BluetoothDevice device, int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 5, name.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void scanProbesAndListsObdAdaptersFirst() throws Exception {
        MotordataCore core = startWithBluetooth();
        BluetoothDevice obd = present("00:00:00:00:0B:01", "Viecar", new Elm327(), true);
        BluetoothDevice silent = present("00:00:00:00:0B:02", "Viecar", null, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advert(obd, -80));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advert(silent, -40));
        // Connection setting 3 with an empty address is the same setting leLinkTalksToTheAdapter
        // uses to get the LE streams, here with no device chosen.
        core.changeConnectionSettings(3, "");
        core.startDeviceSearch();

        JSONArray devices = new JSONArray();
        // Polls for up to 500 × 10 ms = 5 s and stops once two devices are listed. Each
        // onDeviceFound carries the whole list as a JSON string inside Params, so the latest
        // message replaces the earlier list.
        for (int i = 0; i < 500 && devices.length() < 2; i++) {
            Thread.sleep(10);
            for (String message : toCore()) {
                if (message.contains("onDeviceFound")) {
                    devices = new JSONArray(new JSONObject(message).getJSONObject("Params").getString("devices"));
                }
            }
        }
        assertEquals("Viecar, (OBD)", devices.getJSONObject(0).getString("name"));
        assertEquals("00:00:00:00:0B:01", devices.getJSONObject(0).getString("address"));
        assertEquals("Viecar", devices.getJSONObject(1).getString("name"));
    }

    @Test
    public void leLinkTalksToTheAdapter() {
        MotordataCore core = startWithBluetooth();
        present("00:00:00:00:0B:03", "Viecar", new Elm327(), true);
        core.changeConnectionSettings(3, "00:00:00:00:0B:03");
        String[] str = new String[1];
        assertTrue(core.btConnect(str));
        assertEquals(MotordataCore.CONNECTION_TO_INTERFACE_ESTABLISHED, str[0]);
        assertTrue(core.inStream instanceof PeripherialReadStream);
        assertTrue(core.outStream instanceof PeripherialWriteStream);
        String reply = ask(core, "010C\r", 256);
        assertTrue(reply, reply.matches("41 0C [0-9A-F]{2} [0-9A-F]{2}\r\r>"));
    }

    @Test
    public void leLinkErrors() {
        MotordataCore core = startWithBluetooth();
        String[] str = new String[1];
        core.changeConnectionSettings(3, "");
        assertFalse(core.btConnect(str));
        assertEquals(MotordataCore.REMOTE_DEVICE_IS_NOT_CHOSEN, str[0]);

        present("00:00:00:00:0B:04", "Viecar", new Elm327(), false);
        core.changeConnectionSettings(3, "00:00:00:00:0B:04");
        assertFalse(core.btConnect(str));
        assertEquals(MotordataCore.REMOTE_DEVICE + "   (00:00:00:00:0B:04)&lrm; " + MotordataCore.CAN_NOT_BE_OPENED, str[0]);
    }

    /**
     * Any command missing from replies gets "?", so each case controls only the commands it names.
     * The probe connects, runs findOBD(true) and returns the peripheral's verdict.
     */
    private boolean probe(String address, Map<String, String> replies) {
        Peripheral peripheral = new Peripheral(present(address, "Viecar", new Elm327() {
            @Override
            public String reply(String command) {
                return replies.getOrDefault(command, "?");
            }
        }, true));
        peripheral.connect(activity, false);
        peripheral.findOBD(true);
        return peripheral.isOBDDevice();
    }

    @Test
    public void obdProbeRules() {
        startWithBluetooth();
        assertTrue(probe("00:00:00:00:0C:01", Map.of("ATI", "ELM327 v2.1")));
        assertTrue(probe("00:00:00:00:0C:02", Map.of("ATDP", "SAE J1850 PWM")));
        assertTrue(probe("00:00:00:00:0C:03", Map.of("ATDPN", "ATDPN6")));
        assertTrue(probe("00:00:00:00:0C:04", Map.of("ATDPN", "A")));
        assertFalse(probe("00:00:00:00:0C:05", Map.of("ATDPN", "ATDPNB")));
        assertFalse(probe("00:00:00:00:0C:06", Map.of("ATI", "OBDII", "ATDP", "NONE")));

        // A 4-digit and an 8-digit short form both land in the base UUID, and a full UUID string
        // is parsed as given.
        assertEquals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), UUIDHelper.uuidFromString("2902"));
        assertEquals(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), UUIDHelper.uuidFromString("0000fff0"));
        assertEquals(UUID.fromString("12345678-1234-1234-1234-123456789abc"),
                UUIDHelper.uuidFromString("12345678-1234-1234-1234-123456789abc"));
    }

    @Test
    public void gattOperationsRunOneAtATime() throws Exception {
        startWithBluetooth();
        BluetoothDevice device = present("00:00:00:00:0D:01", "Viecar", new Elm327(), true);
        Peripheral peripheral = new Peripheral(device);
        peripheral.connect(activity, false);
        heldWrites = new ArrayList<>();
        // With writes held, only the first write reaches the device; the second one is issued only
        // after the first completion runs.
        peripheral.queueWrite(SERVICE, WRITE, "ATI\r".getBytes(StandardCharsets.US_ASCII),
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        peripheral.queueWrite(SERVICE, WRITE, "ATDP\r".getBytes(StandardCharsets.US_ASCII),
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        assertEquals(List.of("ATI\r"), written);
        heldWrites.remove(0).run();
        assertEquals(List.of("ATI\r", "ATDP\r"), written);
        heldWrites.remove(0).run();
        // Writes from here on complete at once.
        heldWrites = null;

        // A disconnect reported by an earlier link leaves the live one in use, and commands for a
        // service the device lacks do not hold up the queue.
        peripheral.onConnectionStateChange(ShadowBluetoothGatt.newInstance(device), 0, BluetoothProfile.STATE_DISCONNECTED);
        UUID missing = UUIDHelper.uuidFromString("abcd");
        // The read, the write and the notify registration all name a service the device lacks. If
        // any of them waited for a completion, ATZ would never be written.
        peripheral.queueRead(missing, WRITE);
        peripheral.queueWrite(missing, WRITE, new byte[]{'x'}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        peripheral.queueRegisterNotifyCallback(missing, NOTIFY);
        peripheral.queueWrite(SERVICE, WRITE, "ATZ\r".getBytes(StandardCharsets.US_ASCII),
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        assertEquals(List.of("ATI\r", "ATDP\r", "ATZ\r"), written);

        // A forced disconnect while findOBD rebuilds the link ends the probe.
        BluetoothDevice bare = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:0D:02");
        // This device connects and reports discovery success with no services, and it has no write
        // hooks.
        shadowOf(bare).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).notifyConnection("00:00:00:00:0D:02");
            shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS); // none found
        });
        // disconnect() is routed to disconnect(true), so findOBD(false) meets a forced disconnect
        // and must return rather than wait, leaving isOBDDevice false.
        Peripheral forced = new Peripheral(bare) {
            @Override
            public void disconnect() {
                disconnect(true);
            }
        };
        forced.connect(activity, false);
        forced.findOBD(false);
        assertFalse(forced.isOBDDevice());

        PeripherialReadStream stream = new PeripherialReadStream();
        // An empty read stream returns -1 at once instead of blocking.
        assertEquals(-1, stream.read());
        stream.pushBuffer("AB".getBytes(StandardCharsets.US_ASCII));
        assertEquals('A', stream.read());
        stream.pushBuffer("CD".getBytes(StandardCharsets.US_ASCII));
        byte[] rest = new byte[8];
        // pushBuffer appends to what is left unread. One byte remains from "AB" and "CD" adds two,
        // so the bulk read fills 3 of the 8 bytes with "BCD".
        assertEquals("BCD", new String(rest, 0, stream.read(rest), StandardCharsets.US_ASCII));
    }

    @Test
    public void sensorProbeWantsAStreamingCharacteristic() {
        startWithBluetooth();
        BluetoothDevice device = present("00:00:00:00:0E:01", "BLE accelerometer", null, true);
        PeripheralSensor sensor = new PeripheralSensor(device, -50, new byte[0], null);
        assertFalse(sensor.testSensor());
        sensor.connect(activity, false);
        assertTrue(sensor.testSensor());

        BluetoothDevice plain = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:0E:02");
        shadowOf(plain).setGattConnectionInterceptor(gatt -> shadowOf(gatt).notifyConnection("00:00:00:00:0E:02"));
        PeripheralSensor silent = new PeripheralSensor(plain, -50, new byte[0], null);
        silent.connect(activity, false);
        assertFalse(silent.testSensor());
    }
}
