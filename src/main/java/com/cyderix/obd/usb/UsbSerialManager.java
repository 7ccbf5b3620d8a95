/*
 * Keeps a name-keyed map of the serial ports on attached USB devices and opens them on request,
 * asking the user for USB permission first when needed. scanDevices rebuilds the map;
 * getDeviceList exports it as JSON, and connect and getSerialDevice read from it. The constructor
 * registers two broadcast receivers on the activity, which stay there until unregisterReceivers is
 * called. A permission request makes connect return null at once, and the grant receiver then
 * retries the connection, so callers see a pending connection through isConnecting. Attach and
 * detach broadcasts are passed on to the core.
 */
package com.cyderix.obd.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.cyderix.obd.MotordataCore;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages USB serial connections.
 */
public class UsbSerialManager {
    private static final String TAG = "UsbSerialMgr";
    /**
     * Handles the answer to the permission request that connect sends; it locks on the receiver
     * object itself, not on the manager.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (INTENT_ACTION_GRANT_USB.equals(intent.getAction())) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // connect(device) runs while usbPermission is still Requested, so it makes
                        // no new request and opens the device directly; the state is updated only
                        // afterwards.
                        if (device != null) {
                            // call method to set up device communication
                            connect(device);
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                    // Recorded whether or not permission was granted, so later connect calls no
                    // longer request permission and go straight to openDevice.
                    usbPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? UsbPermission.Granted : UsbPermission.Denied;
                    Log.d(TAG, "permission  for device: " + usbPermission);
                    // Retries by name; if no entry is keyed "Any", connect falls back to the first
                    // port in key order, so a grant can lead to a second open attempt after the
                    // one above.
                    connect("Any");
                }
            }
        }
    };
    /**
     * Serial ports keyed by driver name and port index: a driver class XSerialDriver with two
     * ports gives "X, Port 0" and "X, Port 1". The map is sorted, so firstEntry is the
     * alphabetically first key. Two devices with the same driver class share keys, and the later
     * put replaces the earlier one.
     */
    private final TreeMap<String, UsbSerialDevice> usbSerialDevices;
    private Activity currentActivity;
    /**
     * Goes from Unknown to Requested on the first request, then to Granted or Denied in the grant
     * receiver; only Unknown leads to a request.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;
    private UsbReadStream readStream = null;
    private UsbWriteStream writeStream = null;
    private UsbManager usbManager = null;
    /**
     * True only while a permission request started by connect(String) is pending; each connect
     * call resets it first.
     */
    private boolean connecting;
    private UsbConnectionReceiver usbConnectionReceiver = null;
    private MotordataCore motordataCore;
    private static final String INTENT_ACTION_GRANT_USB = "com.cyderix.obd.GRANT_USB";

    /**
     * Forwards attach and detach broadcasts that carry a device to the manager's handlers;
     * broadcasts without a device are ignored.
     */
    public class UsbConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    onDeviceAttached(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    onDeviceDetached(device);
                }
            }
        }
    }


    public UsbSerialManager(Activity currentActivity, MotordataCore motordataCore) {
        usbSerialDevices = new TreeMap<String, UsbSerialDevice>();

        if (currentActivity == null) {
            throw new InvalidParameterException("invalid Activity");
        }
        if (motordataCore == null) {
            throw new InvalidParameterException("invalid Core");
        }

        this.currentActivity = currentActivity;
        this.motordataCore = motordataCore;

        try {
            this.usbManager = (UsbManager) currentActivity.getSystemService(Context.USB_SERVICE);

            // The grant broadcast is addressed to this package only (see connect), so on newer
            // platforms the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                currentActivity.registerReceiver(usbReceiver,
                        new IntentFilter(INTENT_ACTION_GRANT_USB),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                currentActivity.registerReceiver(usbReceiver,
                        new IntentFilter(INTENT_ACTION_GRANT_USB));
            }

            usbConnectionReceiver = new UsbConnectionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            // Registered with no export flag, unlike the grant receiver.
            currentActivity.registerReceiver(usbConnectionReceiver, filter);

        } catch (Exception ex) {
            Log.i(TAG, "UsbSerialManager construction failed" + ex.getMessage());
            // Construction fails with the same exception, after it has been logged.
            throw ex; // rethrow exception
        }
    }

    /**
     * Adds one map entry per port of the new device without clearing the map, then notifies the
     * core once; a device that no driver claims is only logged.
     */
    public void onDeviceAttached(UsbDevice usbDevice) {
        Log.d(TAG, "... onDeviceAttached: " + usbDevice.getDeviceName());

        UsbSerialProber prober = UsbSerialProber.getDefaultProber();

        UsbSerialDriver driver = prober.probeDevice(usbDevice);
        if (driver != null) {
            for (int port = 0; port < driver.getPorts().size(); port++)
            {
                String name = driver.getClass().getSimpleName().replace("SerialDriver", "") +
                        ", Port " + port;

                UsbSerialDevice usbSerialDevice = new UsbSerialDevice(usbDevice, driver, port, false);

                Log.d(TAG,
                        "... driver for device:" + usbDevice.getDeviceId() +
                                String.format(Locale.US, ", Vendor %04X, Product %04X, ",
                                        usbDevice.getVendorId(), usbDevice.getProductId())
                                + name);
                usbSerialDevices.put(name, usbSerialDevice);
            }
            motordataCore.onUSBDeviceAttached();
        } else {
            Log.d(TAG, "... no driver for device" + usbDevice.getDeviceId());
        }
    }

    /**
     * Unregisters the two receivers that the constructor registered on the activity, when that
     * activity is destroyed; a second call changes nothing.
     */
    public void unregisterReceivers() {
        try {
            currentActivity.unregisterReceiver(usbReceiver);
            currentActivity.unregisterReceiver(usbConnectionReceiver);
        } catch (Exception e) {
        }
    }

    public void onDeviceDetached(UsbDevice usbDevice) {
        Log.d(TAG, "... onDeviceDetached: " + usbDevice.getDeviceName());
        // Only notifies the core; the ports of the detached device stay in the map until the next
        // scanDevices.
        motordataCore.onUSBDeviceDetached();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public JSONArray getDeviceList() {
        // Rescans first, so the list shows the devices attached now, and every entry is a newly
        // built object.
        scanDevices();  // refresh list

        JSONArray deviceList = new JSONArray();

        try {
            for (Map.Entry<String, UsbSerialDevice> entry : usbSerialDevices.entrySet()) {
                String key = entry.getKey();
                UsbSerialDevice value = entry.getValue();
                if (key != null) {
                    JSONObject deviceJSON = new JSONObject();
                    // The key is returned as the address, which can be passed back to
                    // connect(String) or getSerialDevice to pick this port; the name is the
                    // device's own text form.
                    deviceJSON.put("address", key);
                    deviceJSON.put("name", value.toString());
                    deviceList.put(deviceJSON);

                }
                Log.d(TAG, "... USB Device name: " + key + " Device: " + value.toString());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "... usbSerialDevices: " + usbSerialDevices.toString());

        return deviceList;
    }

    /**
     * Looks up without scanning or opening anything. Returns null only when the map is empty;
     * otherwise it returns the named port or, for an unknown name, the first one in key order.
     */
    public UsbSerialDevice getSerialDevice(String name) {
        if (usbSerialDevices.isEmpty()) {
            return null;
        }

        // check for named device
        UsbSerialDevice device = usbSerialDevices.get(name);
        if (device == null) { // else connect to first available
            device = usbSerialDevices.firstEntry().getValue();
        }
        return device;
    }

    /**
     * Opens the named port, or the first one if the name is unknown, and rescans only when the map
     * is empty. Returns null when nothing is attached, when permission has just been requested
     * (isConnecting then reports true), or when opening fails; otherwise it returns the connected
     * device.
     */
    public UsbSerialDevice connect(String name) {
        connecting = false;
        if (usbSerialDevices.isEmpty()) {
            scanDevices();
            if (usbSerialDevices.isEmpty()) {
                return null;
            }
        }

        // does this app have permission to access the named/first device?
        UsbSerialDevice device = usbSerialDevices.get(name);
        if (device == null) {
            device = usbSerialDevices.firstEntry().getValue();
        }
        if (device == null) {
            // Device not present
            return null;
        }
        UsbDevice usbDevice = device.getDevice();
        if (usbDevice == null) {
            return null;
        }
        // A request is made only while the state is Unknown and the app lacks permission. Once the
        // state is Requested, Granted or Denied, later calls go straight to openDevice, which
        // returns null if permission is still missing.
        if (usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(usbDevice)) {
            connecting = true;
            usbPermission = UsbPermission.Requested;

            // The system adds the device and the answer to this intent, so from Android 12 on it
            // has to be mutable, and explicit for this package. Request code 0 with the same
            // action reuses one PendingIntent for every request.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(currentActivity, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(currentActivity.getPackageName()), flags);
            usbManager.requestPermission(usbDevice, usbPermissionIntent);
            return null;  // connection is pending
        }
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            // openDevice returns null both when permission is missing and on other failures;
            // checking permission again tells the two cases apart for the log.
            if (!usbManager.hasPermission(usbDevice)) {
                Log.i(TAG, "connection failed: permission denied");
            } else {
                Log.i(TAG, "connection failed: open failed");
            }
            connecting = false;
            return null;
        }

        Log.i(TAG, "connecting to device:" + device.getDevice().getDeviceName() + " pending: " + connecting);

        // open the serial connection
        if (!device.connect(connection)) {
            Log.i(TAG, "connection to" + name + " failed, pending: " + connecting);
            return null;
        }
        return device;
    }

    /**
     * Called from the grant receiver with the device the system answered for. It opens that device
     * but connects through the first map entry in key order. It returns null without scanning when
     * the map is empty, and it never sets connecting to true.
     */
    public UsbSerialDevice connect(UsbDevice usbDevice) {
        connecting = false;
        if (usbSerialDevices.isEmpty()) {
            return null;
        }

        // use the first available serial device
        UsbSerialDevice device = usbSerialDevices.firstEntry().getValue();

        if (device == null) {
            return null;
        }
        if (usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(usbDevice)) {
            usbPermission = UsbPermission.Requested;

            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(currentActivity, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(currentActivity.getPackageName()), flags);
            usbManager.requestPermission(usbDevice, usbPermissionIntent);
            return null;
        }
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            if (!usbManager.hasPermission(usbDevice)) {
                Log.d(TAG, "connection failed: permission denied");
            } else {
                Log.d(TAG, "connection failed: open failed");
            }
            return null;
        }

        Log.d(TAG, "connecting to device:" + usbDevice.getDeviceName() + " pending: " + connecting);

        // open the serial connection
        if (!device.connect(connection)) {
            Log.i(TAG, "connection to device:" + usbDevice.getDeviceName() + " failed, pending: " + connecting);
            return null;
        }
        return device;
    }

    /**
     * True when any USB device at all is attached, whether or not a serial driver claims it; the
     * UsbManager reference is refreshed first.
     */
    public boolean hasConnection() {
        usbManager = (UsbManager) currentActivity.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        return usbDeviceList.size() > 0;
    }

    /**
     * Rebuilds the map from scratch on each call, so entries for detached devices disappear. The
     * first pass over the device list only logs IDs; the second probes each device for a driver
     * and uses the same key scheme as onDeviceAttached.
     */
    private void scanDevices() {
        Log.d(TAG, "... List USB devices ...");

        usbSerialDevices.clear();
        usbManager = (UsbManager) currentActivity.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        for (UsbDevice usbDevice : usbDeviceList.values()) {
            Log.d(TAG, "... USB Device : " + usbDevice.getDeviceId());
        }

        UsbSerialProber prober = UsbSerialProber.getDefaultProber();

        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = prober.probeDevice(usbDevice);

            if (driver != null) {
                for (int port = 0; port < driver.getPorts().size(); port++) {

                    // Name - driver - port
                    String uniqueName =
                            driver.getClass().getSimpleName().replace("SerialDriver", "") + ", Port " + port;

                    UsbSerialDevice usbSerialDevice = new UsbSerialDevice(usbDevice, driver, port, false);

                    Log.d(TAG, "... driver for device:" + usbDevice.getDeviceId() + String.format(Locale.US, ", Vendor %04X, Product %04X, ", usbDevice.getVendorId(), usbDevice.getProductId()) + uniqueName);
                    usbSerialDevices.put(uniqueName, usbSerialDevice);
                }
            } else {
                Log.d(TAG, "... no driver for device" + usbDevice.getDeviceId());
            }
        }
    }

    private enum UsbPermission {
        Unknown,
        Requested,
        Granted,
        Denied
    }
}
