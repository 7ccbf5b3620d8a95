/*
 * Tests the core's adapter links the way the native core uses them: connect, WriteFile, then
 * ReadFile, then disconnect. The Wi-Fi link talks to an Elm327 stub behind a loopback
 * ServerSocket. The Bluetooth classic link talks to the stub through a Robolectric socket shadow.
 * Further tests cover discovery order and the status texts that btConnect writes into its
 * one-element out array on failure.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Elm327;

/** Jobs 8 and 9: the adapter links over Wi-Fi and Bluetooth classic, driven as the native core does. */
@RunWith(RobolectricTestRunner.class)
public class AdapterLinksTest extends AppHarness {
    /**
     * The Wi-Fi stub's listening socket, closed after each test.
     */
    private ServerSocket server;

    @After
    public void closeServer() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    private MotordataCore startWithWifiAdapter() throws IOException {
        start();
        MotordataCore.wifiManager.setWifiEnabled(true);
        // Port 0 takes any free port, the backlog is 1, and the socket is bound to loopback only.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Serves one client only; later connects are not accepted.
        Thread accept = new Thread(() -> {
            try {
                Socket client = server.accept();
                new Elm327().serve(client.getInputStream(), client.getOutputStream());
            } catch (IOException ignored) {
                // server closed
            }
        });
        // A daemon thread, so an accept still blocked cannot keep the test JVM alive.
        accept.setDaemon(true);
        accept.start();
        MotordataCore core = MotordataELM.MDCore;
        // Connection settings 2 with a "host:port" string point the core at the stub.
        core.changeConnectionSettings(2, "127.0.0.1:" + server.getLocalPort());
        return core;
    }

    @Test
    public void wifiLinkTalksToTheAdapter() throws Exception {
        MotordataCore core = startWithWifiAdapter();
        assertEquals("On", core.getBTState());
        String[] str = new String[1];
        // btConnect reports its status text through str[0].
        assertTrue(core.btConnect(str));
        assertEquals(MotordataCore.CONNECTION_TO_INTERFACE_ESTABLISHED, str[0]);
        long before = SystemClock.elapsedRealtime();
        assertEquals("ELM327 v1.5\r\r>", ask(core, "ATI\r", 256));
        // The simulated clock is unchanged, so the read finished without waiting on elapsed time.
        assertEquals(before, SystemClock.elapsedRealtime());
        // The 010C reply carries two hex data bytes after "41 0C".
        assertTrue(ask(core, "010C\r", 256).matches("41 0C [0-9A-F]{2} [0-9A-F]{2}\r\r>"));
        core.btDisconnect();
        assertTrue(core.wifiSocket.isClosed());
    }

    @Test
    public void readFileRules() throws Exception {
        MotordataCore core = startWithWifiAdapter();
        core.getBTState();
        assertTrue(core.btConnect(new String[1]));
        // The second ReadFile argument caps the bytes returned: 5 gives "ELM32", and the next
        // read, after writing nothing, returns the rest of the reply.
        assertEquals("ELM32", ask(core, "ATI\r", 5));
        assertEquals("7 v1.5\r\r>", ask(core, "", 256));

        // An adapter switching its baud rate answers "OK" and goes quiet: the read returns what it
        // has once the time is up.
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                SystemClock.sleep(10);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        core.WriteFile("AT BRD 45\r".getBytes(StandardCharsets.US_ASCII));
        byte[] buffer = new byte[64];
        // The read returns only the 3 bytes that arrived before the time ran out, not a full 64.
        assertEquals(3, core.ReadFile(buffer, 64, 100, 50));
        clock.interrupt();
        assertEquals("ELM327 v1.5\r\r>", ask(core, "", 64));

        // A core that was never connected has no link, so its read returns 0.
        MotordataCore unlinked = new MotordataCore();
        unlinked.WriteFile("ATI\r".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, unlinked.ReadFile(buffer, 64, 100, 50));
    }

    @Test
    public void wifiErrors() throws Exception {
        MotordataCore core = startWithWifiAdapter();
        int port = server.getLocalPort();
        String[] str = new String[1];
        // With Wi-Fi off the state reads "Off", and btConnect fails with the switched-off text.
        MotordataCore.wifiManager.setWifiEnabled(false);
        assertEquals("Off", core.getBTState());
        assertFalse(core.btConnect(str));
        assertEquals(MotordataCore.WIFI_ADAPTER_IS_SWITCHED_OFF, str[0]);

        MotordataCore.wifiManager.setWifiEnabled(true);
        // getBTState is called before btConnect again, as in the other tests after settings
        // change.
        core.getBTState();
        server.close();
        // The port stays bound but not listening: connects are refused, and no connecting socket
        // can be given this port and so reach itself.
        try (Socket refusing = new Socket()) {
            refusing.bind(new InetSocketAddress("127.0.0.1", port));
            assertFalse(core.btConnect(str));
        }
        // The failure text is the network error constant followed by the current SSID.
        assertEquals(MotordataCore.NETWORK_CONNECTION_ERROR + " "
                + MotordataCore.wifiManager.getConnectionInfo().getSSID(), str[0]);

        // A host with no ":port" keeps the port set earlier.
        core.changeConnectionSettings(2, "localhost");
        assertEquals("localhost", core.ipAddress);
        assertEquals(port, core.wifiPort);
    }

    private static BluetoothDevice device(String address, String name, int bondState) {
        // Robolectric shadow devices get their name and bond state set here.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    @Test
    public void bluetoothClassicLinkTalksToTheAdapter() throws Exception {
        MotordataCore core = startWithBluetooth();
        BluetoothDevice obd = device("00:11:22:33:44:55", "OBDII", BluetoothDevice.BOND_BONDED);
        BluetoothDevice phone = device("00:11:22:33:44:66", "Phone", BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(obd, phone)));
        // Both bonded devices are counted, not only the OBD adapter.
        assertEquals(2, core.getBTDeviceCount());
        String[] list = new String[4];
        // The list fills names and addresses into the array; their order is not checked.
        core.getBTDeviceList(list);
        assertTrue(Arrays.asList(list).containsAll(Arrays.asList("OBDII", "00:11:22:33:44:55", "Phone")));

        BluetoothSocket socket = obd.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The stub reads what the core writes to the socket and feeds its replies into the
        // socket's input stream.
        new Elm327().serveInBackground(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // Connection settings 1 with a MAC address select the classic device.
        core.changeConnectionSettings(1, "00:11:22:33:44:55");
        String[] str = new String[1];
        assertTrue(core.btConnect(str));
        assertEquals(MotordataCore.CONNECTION_TO_INTERFACE_ESTABLISHED, str[0]);
        assertEquals("A6\r\r>", ask(core, "ATDPN\r", 256));

        // btTurnOff disables the system adapter itself.
        core.btTurnOff();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void bluetoothDiscoveryListsBondedThenStrongest() throws Exception {
        MotordataCore core = startWithBluetooth();
        core.changeConnectionSettings(1, "");
        core.startDeviceSearch();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Four devices are found: three unbonded at −90, −40 and −10 dBm, one of them nameless,
        // and one bonded at −95.
        found(device("00:00:00:00:00:01", "Weak", BluetoothDevice.BOND_NONE), -90);
        found(device("00:00:00:00:00:02", "Strong", BluetoothDevice.BOND_NONE), -40);
        found(device("00:00:00:00:00:03", null, BluetoothDevice.BOND_NONE), -10);
        found(device("00:00:00:00:00:04", "Paired", BluetoothDevice.BOND_BONDED), -95);
        String last = toCore().get(toCore().size() - 1);
        JSONArray devices = new JSONArray(new JSONObject(last).getJSONObject("Params").getString("devices"));
        // The nameless device is left out. The bonded one comes first, marked " (*)", even though
        // it is the weakest; the others follow strongest first.
        assertEquals(3, devices.length());
        assertEquals("Paired (*)", devices.getJSONObject(0).getString("name"));
        assertEquals("Strong", devices.getJSONObject(1).getString("name"));
        assertEquals("Weak", devices.getJSONObject(2).getString("name"));
    }

    private void found(BluetoothDevice device, int rssi) {
        // The RSSI extra is put as a short.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        // Idles so the receiver handles each broadcast before the next one.
        idle();
    }

    @Test
    public void bluetoothClassicErrors() throws Exception {
        MotordataCore core = startWithBluetooth();
        String[] str = new String[1];
        core.changeConnectionSettings(1, "");
        core.deviceChange("");
        // An empty address gives the not-chosen text.
        assertFalse(core.btConnect(str));
        assertEquals(MotordataCore.REMOTE_DEVICE_IS_NOT_CHOSEN, str[0]);

        BluetoothDevice le = device("00:11:22:33:44:77", "LE OBD", BluetoothDevice.BOND_NONE);
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        core.deviceChange("00:11:22:33:44:77");
        // A device of type LE is refused, with a text naming the device and its address.
        assertFalse(core.btConnect(str));
        assertEquals("Удалённое устройство LE OBD   (00:11:22:33:44:77)&lrm; работает только по Bluetooth 4.0 (LE)", str[0]);

        // Pairing refused: no socket can be opened, and retrying an unpaired device is pointless.
        device("00:11:22:33:44:88", "Busy", BluetoothDevice.BOND_NONE);
        // An unbonded classic device cannot be opened, and the text names it by name and address.
        core.deviceChange("00:11:22:33:44:88");
        assertFalse(core.btConnect(str));
        assertEquals(MotordataCore.REMOTE_DEVICE + " Busy   (00:11:22:33:44:88)&lrm; " + MotordataCore.CAN_NOT_BE_OPENED, str[0]);

        // An address from the connection settings replaces the device chosen before.
        core.changeConnectionSettings(1, "00:11:22:33:44:77");
        // The address from the settings wins over the earlier deviceChange, so the LE device is
        // tried again.
        assertFalse(core.btConnect(str));
        assertTrue(str[0], str[0].contains("LE OBD"));
    }
}
