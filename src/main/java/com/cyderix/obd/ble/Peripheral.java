/*
 * Manages one Bluetooth LE GATT link to an OBD adapter. It connects, discovers services, and finds
 * a characteristic pair: one that notifies or indicates, and one that accepts writes. It confirms
 * that pair by sending up to three AT commands and checking the replies. The platform callbacks
 * set boolean fields for connection, discovery and disconnect progress, and findOBD, verifyOBD and
 * disconnect poll those fields with SystemClock.sleep, so these methods block their caller. Once
 * verification succeeds, incoming notification bytes feed an input stream, and the output stream
 * is built around this peripheral. Queued reads, writes, notification changes and RSSI reads run
 * one at a time: processCommands starts one, and the matching callback or a failed start calls
 * commandCompleted to start the next.
 */
package com.cyderix.obd.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as its own BluetoothGattCallback, so every connectGatt call made here routes platform
 * events back into this object's fields.
 */
public class Peripheral extends BluetoothGattCallback {

    // Client Characteristic Configuration Descriptor
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID =
            UUIDHelper.uuidFromString("2902");
    private static final String TAG = "Peripheral";
    /**
     * Used as the RSSI of peripherals built without a scan record, so getRSSI returns
     * Integer.MAX_VALUE until update or updateRssi supplies a reading.
     */
    private static final int FAKE_PERIPHERAL_RSSI = Integer.MAX_VALUE;
    /**
     * Keyed by the exact advertised device name; findOBD uses only the service UUID of a matching
     * entry, not its reader or writer UUIDs.
     */
    private final Map<String, ServiceDescriptor> knownServices = createMap();
    private BluetoothDevice device;
    private int advertisingRSSI;
    private byte[] advertisingData;
    /**
     * Only chooses which connectGatt overload gattConnect calls; the platform's own autoConnect
     * argument is false in both calls.
     */
    private boolean autoconnect = false;
    private boolean connected = false;
    /**
     * Set by gattConnect and cleared by either connection callback or by disconnect; findOBD polls
     * it while waiting for a link.
     */
    private boolean connecting = false;
    /**
     * Set while disconnect waits; peripheralDisconnected clears it to end that wait early.
     */
    private boolean disconnecting = false;
    /**
     * Set only by disconnect(true) and cleared by connect or a non-forced disconnect; the polling
     * loops in findOBD and testServiceOBD return as soon as they see it.
     */
    private boolean aborting = false;
    /**
     * True from the connected callback until onServicesDiscovered runs, whatever its status.
     */
    private boolean discovering = false;
    /**
     * Written false by verifyOBD and true only by OnVerifiedOBD; verifyOBD polls it to learn
     * whether a reply matched.
     */
    private boolean isOBD = false;
    private boolean verifyingOBD = false;   // to handle update callbacks while connect->isOBD
    /**
     * Tells verifyOBDReply which reply rule applies; verifyOBD sets it before each probe write.
     */
    private eCmdOBD cmdOBD = eCmdOBD.INFO;
    /**
     * 23 bytes is the BLE default ATT MTU; only a successful onMtuChanged replaces it.
     */
    private int mtu = 23;
    /**
     * The scan constructor may replace this list with null, which findOBD checks before iterating.
     */
    private List<ParcelUuid> serviceUUIDs = new ArrayList<ParcelUuid>();
    private BluetoothGatt gatt;
    private ConcurrentLinkedQueue<BLECommand> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * Marks one GATT operation in flight. It is volatile so that queueCommand's unlocked check
     * sees changes made under the processCommands lock or from callbacks.
     */
    private volatile boolean bleProcessing;
    private Activity currentActivity;
    /**
     * testServiceOBD fills these three as it scans characteristics; findOBD resets the two
     * characteristics at the start of each search.
     */
    private BluetoothGattService serviceOBD = null;
    private BluetoothGattCharacteristic charReadOBD = null;
    private BluetoothGattCharacteristic charWriteOBD = null;
    /**
     * Both streams stay null until OnVerifiedOBD creates fresh instances, so the getters return
     * null before verification.
     */
    private PeripherialReadStream readStream = null;
    private PeripherialWriteStream writeStream = null;
    private Map<String, SequentialCallbackContext> notificationCallbacks = new HashMap<>();

    /**
     * Identifies which of verifyOBD's three probe commands was sent last.
     */
    private enum eCmdOBD {
        INFO,
        PROTO,
        PROTO_N
    }

    /**
     * For a device known only by its address: advertisingData stays null, so isUnscanned is true
     * and the RSSI holds the marker value.
     */
    public Peripheral(BluetoothDevice device) {
        this.device = device;
        this.advertisingRSSI = FAKE_PERIPHERAL_RSSI;
        this.advertisingData = null;
        Log.i(TAG, "Creating un-scanned peripheral entry for address: " + device.getAddress());
    }


    /**
     * Built from a scan result; the serviceUUIDs argument is stored as given and may be null.
     */
    public Peripheral(BluetoothDevice device, int advertisingRSSI, byte[] scanRecord,
                      List<ParcelUuid> serviceUUIDs) {
        this.device = device;
        this.advertisingRSSI = advertisingRSSI;
        this.advertisingData = scanRecord;
        this.serviceUUIDs = serviceUUIDs;
    }

    public InputStream getInputStream() {
        return readStream;
    }

    public OutputStream getOutputStream() {
        return writeStream;
    }

    /**
     * Two entries share one set of service and characteristic UUIDs under different names; the
     * third uses a different set.
     */
    private Map<String, ServiceDescriptor> createMap() {
        Map<String, ServiceDescriptor> p2s = new HashMap<String, ServiceDescriptor>();
        p2s.put("Viecar", new ServiceDescriptor("0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb",            // UUID for receive
                "0000fff2-0000-1000-8000-00805f9b34fb"));          // UUID for transmit

        p2s.put("KONNWEI", new ServiceDescriptor("0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb",            // UUID for receive
                "0000fff2-0000-1000-8000-00805f9b34fb"));          // UUID for transmit

        p2s.put("vLinker MC-IOS", new ServiceDescriptor( "000018f0-0000-1000-8000-00805f9b34fb",
                "00002af0-0000-1000-8000-00805f9b34fb",            // UUID for receive
                "00002af1-0000-1000-8000-00805f9b34fb"));          // UUID for transmit

        return p2s;
    }

    /**
     * Runs under the object lock, so concurrent callers open links one at a time. An existing link
     * is torn down first through disconnect(), which clears aborting, so a leftover forced abort
     * can stop the connect only when no link existed. connectGatt returns at once, and the outcome
     * arrives in onConnectionStateChange.
     */
    private void gattConnect() {
        synchronized (this) {
            if (gatt != null) {
                // close existing connection
                disconnect();
            }
            if (aborting) return;

            connected = false;
            connecting = true;
            // Pending commands belong to the old link, so they are dropped before the new one
            // starts.
            queueCleanup();
            BluetoothDevice btDevice = getDevice();

            if (autoconnect) {
                gatt = btDevice.connectGatt(currentActivity, false, this, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
            } else {
                gatt = btDevice.connectGatt(currentActivity, false, this, BluetoothDevice.TRANSPORT_LE);
            }
        }
    }

    /**
     * Stores the context that connectGatt needs and clears any earlier forced abort before
     * connecting.
     */
    public void connect(Activity currentActivity, boolean autoconnect) {

        this.currentActivity = currentActivity;
        aborting = false;
        this.autoconnect = autoconnect;
        gattConnect();
    }

    public void disconnect() {
        disconnect(false);
    }

    /**
     * Waits briefly for the disconnect callback: 256 ms in 64 ms steps gives at most four polls.
     * If peripheralDisconnected has not cleared disconnecting by then, the link is closed here and
     * the field cleared. With force set, aborting makes the loops in findOBD return.
     */
    public void disconnect(boolean force) {
        aborting = force;
        if (force)
            Log.w(TAG, "Forced disconnect!");

        if (verifyingOBD)
            Log.w(TAG, "disconnect while OBD verify");

        // Flags drop before the wait so isConnected and isConnecting read false at once.
        connected = false;
        connecting = false;
        if (gatt != null) {
            disconnecting = true;
            gatt.disconnect();
            int timeout = 256;
            while (disconnecting && timeout > 0) {
                SystemClock.sleep(64L);
                timeout -= 64;
            }

            if (disconnecting) {
                gatt.close();
                gatt = null;
                disconnecting = false;
            }
        }
        // Pending commands are dropped on every call, including when no link existed.
        queueCleanup();
    }

    /**
     * Runs from the disconnect callback. Clearing disconnecting ends the wait loop in
     * disconnect(boolean). The link that reported is closed; the field is cleared only when it
     * still holds that link, so a link opened meanwhile stays.
     */
    private void peripheralDisconnected(BluetoothGatt disconnectedGatt) {
        connected = false;
        connecting = false;

        synchronized (this) {
            disconnecting = false;
            disconnectedGatt.close();
            if (gatt == disconnectedGatt) {
                gatt = null;
            }
        }

        // Operations queued for the closed link can never complete, so the queue is emptied and
        // bleProcessing cleared.
        queueCleanup();

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        super.onMtuChanged(gatt, mtu, status);
        Log.i(TAG, "mtu = " + mtu + ", status= " + status);

        // A failed negotiation keeps the previous value.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.mtu = mtu;
        }
    }

    /**
     * Only starts the exchange; the agreed size arrives later in onMtuChanged.
     */
    public void requestMtu(int mtu) {
        Log.i(TAG, "requestMtu mtu = " + mtu);

        if (gatt == null) {
            Log.i(TAG, "No GATT");
            return;
        }

        if (!gatt.requestMtu(mtu)) {
            Log.i(TAG, "Could not initiate MTU request");
        }
    }

    /**
     * Does nothing without a link; the platform's boolean result is not checked.
     */
    public void requestConnectionPriority(int priority) {
        if (gatt != null) {
            Log.i(TAG, "requestConnectionPriority priority=" + priority);
            gatt.requestConnectionPriority(priority);
        }
    }

    /**
     * Refresh device cache and then re-discover services
     *
     * @param timeoutMillis timeout in milliseconds
     */
    public void refreshDeviceCache(final long timeoutMillis) {

        Log.i(TAG, "refreshDeviceCache");
        boolean result = false;

        synchronized (this) {
            if (gatt != null) {
                try {
                    BluetoothGatt localGatt = gatt;
                    // BluetoothGatt.refresh is hidden API reached by reflection; a missing method
                    // or a failed invoke lands in the catch, leaving result false.
                    Method refreshMethod = localGatt.getClass().getMethod("refresh");
                    if (refreshMethod != null) {
                        result = (boolean) refreshMethod.invoke(gatt);
                        if (result) {
                            // Handler() binds to the calling thread's Looper, so this must be
                            // called from a thread that has one. The Runnable reads the gatt field
                            // when it runs, not localGatt, and skips discovery if the link has
                            // dropped meanwhile.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "Waiting " + timeoutMillis + " milliseconds before discovering services");
                                    BluetoothGatt currentGatt = gatt;
                                    if (currentGatt != null) {
                                        currentGatt.discoverServices();
                                    }
                                }
                            }, timeoutMillis);
                        }
                    } else {
                        Log.w(TAG, "Refresh method not found on gatt");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "refreshDeviceCache Failed", e);
                }
            }
        }

        // Also logged when there was no link to refresh.
        if (!result) {
            Log.i(TAG, "Service refresh failed");
        }
    }

    /**
     * Becomes false once update supplies a non-null scan record.
     */
    public boolean isUnscanned() {
        return advertisingData == null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isOBDDevice() {
        return (isOBD);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Sends directly rather than through the queue, and only after both characteristics have been
     * found; writeCharacteristic reports its failures through commandCompleted.
     */
    public void writeOBD(byte[] data) {

        Log.i(TAG, "writeOBD" + " BLE " + "string: " + new String(data, StandardCharsets.US_ASCII));

        if ((charWriteOBD != null) && (charReadOBD != null)) {
            writeCharacteristic(serviceOBD.getUuid(), charWriteOBD.getUuid(), data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * Applies the rule for the command last sent. A match calls OnVerifiedOBD, which ends
     * verifyOBD's polling; any other reply is ignored, so the wait continues. Each call sees one
     * notification value, so a reply split across notifications is judged piece by piece.
     */
    void verifyOBDReply(String replyOBD) {

        switch (cmdOBD) {
            case INFO:
                // INFO needs both identifying substrings within the same reply.
                if (replyOBD.contains("ELM") && replyOBD.contains("327")) {
                    OnVerifiedOBD();
                    Log.i(TAG, " verifyOBD BLE: OBD sevice verified (info)!");
                }
                break;
            case PROTO:
                // PROTO needs any one of three protocol keywords.
                if (replyOBD.contains("AUTO") || replyOBD.contains("ISO") || replyOBD.contains("SAE")) {
                    OnVerifiedOBD();
                    Log.i(TAG, " verifyOBD BLE: OBD sevice verified (protocol)!");
                }
                break;
            case PROTO_N:
                // PROTO_N reads a single character: index 5 for replies longer than six
                // characters, otherwise index 0. For "A6" (length 2), index 0 is 'A' and passes;
                // for "0123456" (length 7), index 5 is '5' and passes.
                int indx = 0;
                if (replyOBD.length() > 6) {
                    indx = 5;
                }

                if ((replyOBD.charAt(indx) == 'A') || (replyOBD.charAt(indx) == 'a') || ((replyOBD.charAt(indx) >= '0') && (replyOBD.charAt(indx) <= '9'))) {
                    OnVerifiedOBD();
                    Log.i(TAG, " verifyOBD BLE: OBD service verified (protocol Num)!");
                }
                break;
        }
    }

    /**
     * Runs on the callback thread. onCharacteristicChanged holds the same lock while pushing, so a
     * push never overlaps the stream swap. Clearing verifyingOBD here sends later values to the
     * new read stream.
     */
    void OnVerifiedOBD() {
        synchronized (this) {
            isOBD = true;
            verifyingOBD = false;
            readStream = new PeripherialReadStream();
            writeStream = new PeripherialWriteStream(this);
        }
    }

    /**
     * Blocks the caller while probing. It enables notifications on the read characteristic, then
     * sends up to three commands, each followed by up to 4096 ms of 64 ms polls (64 polls) for
     * isOBD, which the callback thread sets through verifyOBDReply. The worst case is three full
     * waits plus two 128 ms pauses: 3 × 4096 + 256 = 12544 ms.
     */
    boolean verifyOBD() {
        isOBD = false;
        SystemClock.sleep(128L);
        if ((charWriteOBD != null) && (charReadOBD != null)) {

            Log.i(TAG, " verifyOBD BLE:" + serviceOBD.getUuid().toString() + "  read/notify:" +
                    charReadOBD.getUuid().toString() + "/n write:" + charWriteOBD.getUuid().toString());

            if (registerNotifyCallback(serviceOBD.getUuid(), charReadOBD.getUuid())) {

                // Set before any probe write so the first reply is routed to verifyOBDReply rather
                // than dropped.
                verifyingOBD = true;

                Log.i(TAG, " set Notification characteristic to device, write:" + charWriteOBD.getUuid().toString());
                // The descriptor write started by registerNotifyCallback may still be pending.
                // Android GATT runs one operation at a time, and a characteristic write started
                // too early returns false.
                SystemClock.sleep(128L);
                int indx = 0;
                // cmdOBD is set before each write so that a quick reply is judged by the right
                // rule.
                cmdOBD = eCmdOBD.INFO;
                String data = "ATI" + '\r';
                writeCharacteristic(serviceOBD.getUuid(), charWriteOBD.getUuid(), data.getBytes(StandardCharsets.US_ASCII), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                while (!isOBD && indx < 4096) {
                    SystemClock.sleep(64L);
                    indx += 64;
                }
                if (isOBD) {
                    return true;
                }

                cmdOBD = eCmdOBD.PROTO;
                data = "ATDP" + '\r';
                writeCharacteristic(serviceOBD.getUuid(), charWriteOBD.getUuid(), data.getBytes(StandardCharsets.US_ASCII), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                indx = 0;
                while (!isOBD && indx < 4096) {
                    SystemClock.sleep(64L);
                    indx += 64;
                }
                if (isOBD) {
                    return true;
                }

                cmdOBD = eCmdOBD.PROTO_N;
                data = "ATDPN" + '\r';
                writeCharacteristic(serviceOBD.getUuid(), charWriteOBD.getUuid(), data.getBytes(StandardCharsets.US_ASCII), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                indx = 0;
                while (!isOBD && indx < 4096) {
                    SystemClock.sleep(64L);
                    indx += 64;
                }
                if (isOBD) {
                    return true;
                }

            }

        }

        // Reached when notifications could not be enabled, when a characteristic is missing, or
        // when all three waits ended without a match.
        return isOBD;
    }

    /**
     * Scans the service's characteristics in order. One with notify or indicate becomes the read
     * side, and one with write or write-without-response becomes the write side; a single
     * characteristic with both kinds fills both. verifyOBD runs as soon as both are set. A null
     * service makes getCharacteristics throw, and the catch turns that, like any other exception,
     * into false.
     */
    private boolean testServiceOBD(BluetoothGattService service) {
        try {
            List<BluetoothGattCharacteristic> charList = service.getCharacteristics();

            Log.i(TAG, "... probe service: " + service.toString());
            Log.i(TAG, "... charList: " + charList.toString());
            if (aborting) return false;

            for (BluetoothGattCharacteristic ch : charList) {

                int prop = ch.getProperties();
                if (aborting) return false;

                if ((prop & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    Log.i(TAG, "Service BLE: " + service.getUuid().toString());
                    Log.i(TAG, " BLE Read char:  " + ch.getUuid().toString());
                    serviceOBD = service;
                    charReadOBD = ch;
                }

                if ((prop & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    Log.i(TAG, "Service BLE: " + service.getUuid().toString());
                    Log.i(TAG, "Write BLE char:  " + ch.getUuid().toString());
                    serviceOBD = service;
                    charWriteOBD = ch;
                }

                if ((charWriteOBD != null) && (charReadOBD != null)) {
                    if (verifyOBD()) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Service OBD test failed....  " );
        }

        return false;
    }

    public void findOBD(boolean lookupOnly) {

        // Gives a discovery already under way up to 2048 ms (16 polls of 128 ms) before probing.
        int timeout = 2048;
        while (discovering && timeout > 0) {
            if (aborting) return;
            SystemClock.sleep(128L);
            timeout -= 128;
        }

        // Cleared so that testServiceOBD verifies only characteristics found during this call.
        charWriteOBD = null;
        charReadOBD = null;
        // getName can return null; a null name matches no entry in knownServices.
        String devName = getDevice().getName();
        Log.i(TAG, "...findOBD BLE: " + devName);
        int indx = 0;

        // With no link, this connects and waits up to 4096 ms (64 polls) for connecting and
        // discovering to clear; the platform callbacks reset both.
        if (gatt == null) {
            Log.d(TAG, "No GATT #1");
            gattConnect();
            indx = 4096;
            while ((connecting || discovering) && indx > 0) {
                if (aborting) return;
                SystemClock.sleep(64L);
                indx -= 64;
            }

            if (gatt == null) {
                Log.d(TAG, "No GATT #2!");
                return;
            }
        }

        boolean known = knownServices.containsKey(devName);
        // Every path through the body returns, so the loop runs once.
        while (true) {

            // The targeted lookups need either a known adapter name or advertised service UUIDs.
            if (known || ((serviceUUIDs != null) && !serviceUUIDs.isEmpty())) {
                List<BluetoothGattService> serviceList = gatt.getServices();
                // An empty service list means discovery has produced nothing, so the link is
                // reopened and the wait repeated; indx is reset to 4096 only when a wait is
                // pending.
                if (serviceList.isEmpty()) {
                    gattConnect();
                    if (connecting || discovering) {
                        indx = 4096;
                    }
                    while ((connecting || discovering) && indx > 0) {
                        SystemClock.sleep(64L);
                        indx -= 64;
                    }
                    // A forced disconnect meanwhile leaves no link to probe.
                    if (gatt == null) return;
                    serviceList = gatt.getServices();
                }
                if (known) // known adapter name
                {
                    ServiceDescriptor serviceKnown = knownServices.get(devName);
                    // Within the known service, the characteristics are chosen by property, not by
                    // the descriptor's reader and writer UUIDs.
                    if (testServiceOBD(gatt.getService(serviceKnown.service.getUuid()))) {
                        return;
                    }
                    // Each failed service test is followed by a 512 ms pause before the next
                    // candidate.
                    SystemClock.sleep(512L);
                }

                if (serviceUUIDs != null) {
                    for (ParcelUuid uuid : serviceUUIDs) {  // advertised service UUIDs
                        // getService returns null for a UUID the device lacks, and testServiceOBD
                        // then returns false.
                        BluetoothGattService serv = gatt.getService(uuid.getUuid());
                        if (testServiceOBD(serv)) {
                            return;
                        }
                        SystemClock.sleep(512L);
                    }
                }
            }

            // lookupOnly stops after the known and advertised services, without probing every
            // service.
            if (lookupOnly) return;

            // -------------- if unknown use probe method ------------

            List<BluetoothGattService> serviceList = gatt.getServices();
            if (serviceList.isEmpty()) {
                gattConnect();
                if (connecting || discovering) {
                    indx = 4096;
                }
                while ((connecting || discovering) && indx > 0) {
                    if (aborting) return;
                    SystemClock.sleep(64L);
                    indx -= 64;
                }
                // After a forced disconnect gattConnect opens no new link.
                if (aborting || gatt == null) return;
                serviceList = gatt.getServices();
            }
            if (aborting) return;

            // Probes services from the last in the list to the first, stopping at the first that
            // verifies.
            ListIterator<BluetoothGattService> litr = serviceList.listIterator(serviceList.size());
            while (litr.hasPrevious()) {
                if (aborting) return;
                BluetoothGattService service = litr.previous();
                if (testServiceOBD(service)) {
                    return;
                }
                SystemClock.sleep(512L);
            }
            return;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        super.onServicesDiscovered(gatt, status);
        // Cleared even on failure so that findOBD's waits end; a failed discovery also
        // disconnects.
        discovering = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, "BLE Services discovered ");
        } else {
            Log.e(TAG, "Service discovery failed. status = " + status);
            disconnect();
        }
    }

    /**
     * Triggered when Bluetooth peripheral connects, disconnects, etc.
     *
     * @param gatt the affected Gatt
     * @param status the operation status
     * @param newState the peripheral's new state
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Any state other than connected, including intermediate transitions, is treated as a
        // disconnect and closes the GATT that reports it.
        if (newState == BluetoothGatt.STATE_CONNECTED) {

            // Takes over the callback's GATT instance so the field matches the connected link.
            this.gatt = gatt;
            Log.i(TAG, "BLE onConnectionStateChange CONNECTED");
            connected = true;
            connecting = false;
            // Set before discovery starts so findOBD waits through it; onServicesDiscovered clears
            // it.
            discovering = true;
            SystemClock.sleep(64L);
            // If discovery cannot start, one retry follows after 1024 ms. If that also fails,
            // discovering stays true and findOBD's waits end only by timeout.
            if(!gatt.discoverServices())
            {
                //Try again!
                SystemClock.sleep(1024L);
                gatt.discoverServices();
            }

        } else {
            Log.i(TAG, "onConnectionStateChange DISCONNECTED");
            connected = false;
            peripheralDisconnected(gatt);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        super.onCharacteristicChanged(gatt, characteristic);

        // During verification, values are judged as probe replies; after verification they go to
        // the read stream as raw bytes; before either, they are dropped.
        if (verifyingOBD) {
            String replyOBD = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            Log.i(TAG, "onCharacteristicChanged" + " BLE " + "string: " + replyOBD);
            verifyOBDReply(replyOBD);
        } else if (isOBD) {
            synchronized (this) {
                readStream.pushBuffer(characteristic.getValue());
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        super.onCharacteristicRead(gatt, characteristic, status);
        Log.i(TAG, "onCharacteristicRead " + characteristic);

        // Routed like onCharacteristicChanged, but only when the read succeeded.
        synchronized (this) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (verifyingOBD) {
                    String replyOBD = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
                    Log.i(TAG, "onCharacteristicRead" + " BLE " + "string: " + replyOBD);
                    verifyOBDReply(replyOBD);
                } else {
                    if (isOBD) {
                        String replyOBD = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
                        Log.i(TAG, "onCharacteristicRead" + " BLE " + "string: " + replyOBD);
                        readStream.pushBuffer(characteristic.getValue());
                    }
                }
            } else {
                Log.e(TAG, "Error reading " + characteristic.getUuid() + " status=" + status);
            }
        }

        // Frees the queue slot whether or not the read succeeded, so the next queued operation
        // starts.
        commandCompleted();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // may handle like onCharacteristicRead
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.i(TAG, "onCharacteristicWrite " + characteristic);

        synchronized (this) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onCharacteristicWrite error " + status);
            }
        }

        // Also runs for writes sent directly by verifyOBD and writeOBD, clearing bleProcessing
        // even when no queued command was in flight.
        commandCompleted();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        // may handle like onCharacteristicRead
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.i(TAG, "onDescriptorWrite " + descriptor);
        // Completes the descriptor write started by registerNotifyCallback or
        // removeNotifyCallback.
        commandCompleted();
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        super.onReadRemoteRssi(gatt, rssi, status);

        synchronized (this) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "ReadRemoteRssi: " + rssi);
                // Overwrites advertisingRSSI, so getRSSI then reports the connected reading.
                updateRssi(rssi);
            } else {
                Log.e(TAG, "Error reading RSSI status=" + status);
            }
        }

        commandCompleted();
    }

    /**
     * A null scanRecord makes isUnscanned true again.
     */
    public void update(int rssi, byte[] scanRecord) {
        this.advertisingRSSI = rssi;
        this.advertisingData = scanRecord;
    }

    public int getRSSI() {
        return advertisingRSSI;
    }

    public void updateRssi(int rssi) {
        advertisingRSSI = rssi;
    }

    /**
     * Works in two steps: setCharacteristicNotification routes changes locally, then writing the
     * configuration descriptor asks the peripheral to send them. It returns true once the
     * descriptor write has started and leaves commandCompleted to onDescriptorWrite. Every failure
     * calls commandCompleted here so the queue does not stall.
     */
    private boolean registerNotifyCallback(UUID serviceUUID, UUID characteristicUUID) {

        boolean success = true;
        if (gatt == null) {
            Log.e(TAG, "BluetoothGatt is null");
            commandCompleted();
            return false;
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = (service == null) ? null : findNotifyCharacteristic(service, characteristicUUID);

        if (characteristic != null) {
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
                if (descriptor != null) {
                    // Notification is preferred when a characteristic offers both notification and
                    // indication.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    } else {
                        Log.w(TAG, "Characteristic does not have NOTIFY or INDICATE property set " + characteristicUUID);
                    }

                    if (!gatt.writeDescriptor(descriptor)) {
                        Log.e(TAG, "Failed to set client characteristic notification for " + characteristicUUID);
                        success = false;
                    }
                } else {
                    Log.e(TAG, "Set notification failed for " + characteristicUUID);
                    success = false;
                }
            } else {
                Log.e(TAG, "Failed to register notification for " + characteristicUUID);
                success = false;
            }
        } else {
            Log.e(TAG, "Characteristic " + characteristicUUID + " not found");
            success = false;
        }

        if (!success) {
            commandCompleted();
        }

        return success;
    }

    /**
     * Calls commandCompleted on every path, including after starting the descriptor write, so
     * onDescriptorWrite later calls it a second time.
     */
    private void removeNotifyCallback(UUID serviceUUID, UUID characteristicUUID) {

        if (gatt == null) {
            Log.e(TAG, "BluetoothGatt is null");
            commandCompleted();
            return;
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = (service == null) ? null : findNotifyCharacteristic(service, characteristicUUID);

        if (characteristic != null) {
            // Built from the found characteristic's instance id, so the key matches the exact
            // characteristic rather than just its UUID.
            String hashKey = generateHashKey(serviceUUID, characteristic);
            notificationCallbacks.remove(hashKey);
            if (gatt.setCharacteristicNotification(characteristic, false)) {
                //Then disable the client configuration descriptor
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else {
                Log.e(TAG, "Failed to stop notification for " + characteristicUUID);
            }
        } else {
            Log.e(TAG, "Characteristic " + characteristicUUID + " not found");
        }
        commandCompleted();
    }

    /**
     * Several characteristics can share a UUID, so the search prefers one that notifies, then one
     * that indicates. It falls back to getCharacteristic, which ignores properties and may return
     * null.
     */
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService service, UUID characteristicUUID) {

        BluetoothGattCharacteristic characteristic = null;
        List<BluetoothGattCharacteristic> chList = service.getCharacteristics();

        // check for characteristic with NOTIFY property first
        for (BluetoothGattCharacteristic ch : chList) {
            if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                if (characteristicUUID.equals(ch.getUuid())) {
                    characteristic = ch;
                    break;
                }
            }
        }

        if (characteristic != null) {
            return characteristic;
        }

        //Characteristic with INDICATE property
        for (BluetoothGattCharacteristic ch : chList) {
            if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                if (characteristicUUID.equals(ch.getUuid())) {
                    characteristic = ch;
                    break;
                }
            }
        }

        //As a last resort, try and find ANY characteristic with this UUID, even if it doesn't have the correct properties
        if (characteristic == null) {
            characteristic = service.getCharacteristic(characteristicUUID);
        }

        return characteristic;
    }


    /**
     * Completes the queue slot itself on each failure; on success, onCharacteristicRead does so.
     */
    private void readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {

        boolean success = false;
        if (gatt == null) {
            Log.e(TAG, "BluetoothGatt is null");
            commandCompleted();
            return;
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "Service " + serviceUUID + " not found.");
            commandCompleted();
            return;
        }

        BluetoothGattCharacteristic characteristic = findReadableCharacteristic(service, characteristicUUID);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic " + characteristicUUID + " not found.");
        } else {
            synchronized (this) {
                if (gatt.readCharacteristic(characteristic)) {
                    success = true;
                } else {
                    Log.e(TAG, "Read failed");
                }
            }
        }

        if (!success) {
            commandCompleted();
        }
    }

    /**
     * On success the reading arrives in onReadRemoteRssi, which also frees the queue slot.
     */
    private void readRSSI() {

        boolean success = false;
        if (gatt == null) {
            Log.e(TAG, "BluetoothGatt is null");
            commandCompleted();
            return;
        }

        synchronized (this) {
            if (gatt.readRemoteRssi()) {
                success = true;
            } else {
                Log.e(TAG, "Read RSSI failed");
            }
        }

        if (!success) {
            commandCompleted();
        }
    }

    /**
     * Prefers a readable characteristic with the UUID, then any characteristic with that UUID.
     */
    private BluetoothGattCharacteristic findReadableCharacteristic(BluetoothGattService service, UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = null;

        //Check for readable characteristic
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                if (characteristicUUID.equals(c.getUuid())) {
                    characteristic = c;
                    break;
                }
            }
        }

        //As a last resort, find and return ANY characteristic with this UUID, even if it doesn't have the correct properties
        if (characteristic == null) {
            characteristic = service.getCharacteristic(characteristicUUID);
        }

        return characteristic;
    }

    /**
     * Used both by the queue and directly. The value and write type are set on the characteristic
     * object just before the write starts, and every failure path calls commandCompleted.
     */
    private void writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] data, int writeType) {

        boolean success = false;
        if (gatt == null) {
            Log.e(TAG, "BluetoothGatt is null");
            commandCompleted();
            return;
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "Service " + serviceUUID + " not found.");
            commandCompleted();
            return;
        }

        BluetoothGattCharacteristic characteristic = findWritableCharacteristic(service, characteristicUUID, writeType);
        if (characteristic == null) {
            Log.e(TAG, "Characteristic " + characteristicUUID + " not found.");
        } else {
            characteristic.setValue(data);
            characteristic.setWriteType(writeType);
            synchronized (this) {
                if (gatt.writeCharacteristic(characteristic)) {
                    success = true;
                } else {
                    Log.e(TAG, "Write failed");
                }
            }
        }

        if (!success) {
            commandCompleted();
        }
    }

    /**
     * Finds a characteristic that can be written to
     *
     * @param service Gatt service
     * @param characteristicUUID Characteristic UUID
     * @param writeType Gatt Write Type
     * @return null if the characteristic is not found
     */
    private BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGattService service, UUID characteristicUUID, int writeType) {

        BluetoothGattCharacteristic characteristic = null;

        //get write property
        int writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
        // Only the no-response type changes the property sought; every other write type looks for
        // PROPERTY_WRITE.
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        }

        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & writeProperty) != 0) {
                if (characteristicUUID.equals(c.getUuid())) {
                    characteristic = c;
                    break;
                }
            }
        }

        //As a last resort, find and return ANY characteristic with this UUID,
        //even if it doesn't have the correct properties
        if (characteristic == null) {
            characteristic = service.getCharacteristic(characteristicUUID);
        }

        return characteristic;
    }

    /**
     * Queues a read of a characteristic
     *
     * @param serviceUUID UUID of the service
     * @param characteristicUUID UUID of the characteristic
     */
    public void queueRead(UUID serviceUUID, UUID characteristicUUID) {

        queueCommand(new BLECommand(serviceUUID, characteristicUUID, BLECommand.READ));
    }

    public void queueWrite(UUID serviceUUID, UUID characteristicUUID, byte[] data, int writeType) {

        queueCommand(new BLECommand(serviceUUID, characteristicUUID, data, writeType));
    }

    //UUID of service, UUID of characteristic having the notifications
    public void queueRegisterNotifyCallback(UUID serviceUUID, UUID characteristicUUID) {

        queueCommand(new BLECommand(serviceUUID, characteristicUUID, BLECommand.REGISTER_NOTIFY));
    }

    public void queueRemoveNotifyCallback(UUID serviceUUID, UUID characteristicUUID) {

        queueCommand(new BLECommand(serviceUUID, characteristicUUID,
                BLECommand.REMOVE_NOTIFY));
    }

    public void queueReadRSSI() {

        // Service and characteristic are null because an RSSI read needs neither.
        queueCommand(new BLECommand(null, null, BLECommand.READ_RSSI));
    }


    /**
     * Clears the in-flight flag and drops every pending command, logging one line per dropped
     * command; connect, disconnect and the disconnect callback all call it.
     */
    public  void queueCleanup() {

        bleProcessing = false;

        BLECommand command;

        while ((command = commandQueue.poll()) != null) {
            Log.e(TAG, "Peripheral Disconnected");
        }
    }

    /**
     * Add command to the queue and process the queue if it is idle
     *
     * @param command The BLE command to be added
     */
    private void queueCommand(BLECommand command) {

        Log.i(TAG, "Queuing Command %s" + command);
        commandQueue.add(command);
        // The unlocked check only skips a call; processCommands checks again under the lock.
        if (!bleProcessing) {
            processCommands();
        }
    }

    /**
     * Command has been completed, move on to next command
     */
    private void commandCompleted() {

        Log.d(TAG, "Processing Complete");
        bleProcessing = false;
        // Starting the next command from here chains the queue, because a failed start calls back
        // into this method. With no link, three queued writes each fail and drain one after
        // another in a single call chain.
        processCommands();
    }

    /**
     * Process the commands in the commands queue
     */
    private synchronized void processCommands() {

        // Only one GATT operation is outstanding at a time. bleProcessing is set before each
        // operation starts and cleared by commandCompleted. commandCompleted is called either from
        // the matching callback or directly when starting the operation fails. The check and the
        // set run under the lock, so two threads never start an operation each.
        Log.d(TAG, "Processing Commands");
        if (bleProcessing) {
            return;
        }

        // poll removes the command before dispatch, so a command of unknown type is gone once the
        // exception is thrown, and bleProcessing is still false.
        BLECommand command = commandQueue.poll();
        if (command != null) {

            if (command.getType() == BLECommand.READ) {
                Log.i(TAG, "Read %s" + command.getCharacteristicUUID());
                bleProcessing = true;
                readCharacteristic(command.getServiceUUID(), command.getCharacteristicUUID());
            } else if (command.getType() == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                Log.i(TAG, "Write %s" + command.getCharacteristicUUID());
                bleProcessing = true;
                writeCharacteristic(command.getServiceUUID(), command.getCharacteristicUUID(),
                        command.getData(), command.getType());
            } else if (command.getType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                Log.i(TAG, "Write No Response " + command.getCharacteristicUUID());
                bleProcessing = true;
                writeCharacteristic(command.getServiceUUID(), command.getCharacteristicUUID(),
                        command.getData(), command.getType());
            } else if (command.getType() == BLECommand.REGISTER_NOTIFY) {
                Log.i(TAG, "Register Notify " + command.getCharacteristicUUID());
                bleProcessing = true;
                registerNotifyCallback(command.getServiceUUID(), command.getCharacteristicUUID());
            } else if (command.getType() == BLECommand.REMOVE_NOTIFY) {
                Log.i(TAG, "Remove Notify" + command.getCharacteristicUUID());
                bleProcessing = true;
                removeNotifyCallback(command.getServiceUUID(), command.getCharacteristicUUID());
            } else if (command.getType() == BLECommand.READ_RSSI) {
                Log.i(TAG, "Read RSSI");
                bleProcessing = true;
                readRSSI();
            } else {
                throw new RuntimeException("Unexpected BLE Command type " + command.getType());
            }
        } else {
            Log.d(TAG, "Command Queue is empty.");
        }
    }

    // Creates a hashKey for pairing of a service and a characteristic
    private String generateHashKey(BluetoothGattCharacteristic characteristic) {

        return generateHashKey(characteristic.getService().getUuid(), characteristic);
    }

    private String generateHashKey(UUID serviceUUID, BluetoothGattCharacteristic characteristic) {

        // Joins the service UUID, the characteristic UUID and the instance id with "|"; the
        // instance id separates characteristics that share a UUID within one service.
        return serviceUUID + "|" + characteristic.getUuid() + "|" + characteristic.getInstanceId();
    }

    /**
     * Service, read and write characteristic UUIDs of a known OBD adapter.
     */
    public class ServiceDescriptor {

        public ParcelUuid service;
        public ParcelUuid reader;
        public ParcelUuid writer;

        /**
         * UUID.fromString throws IllegalArgumentException on a malformed string, so every entry in
         * createMap must be a full UUID.
         */
        public ServiceDescriptor(String service, String reader, String writer) {
            this.service = new ParcelUuid(UUID.fromString(service));
            this.reader = new ParcelUuid(UUID.fromString(reader));
            this.writer = new ParcelUuid(UUID.fromString(writer));
        }
    }
}
