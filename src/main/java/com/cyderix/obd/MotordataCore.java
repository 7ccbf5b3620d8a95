/*
 * Connects the app's native core to an OBD adapter over one of four links chosen by
 * connectionType: 0 USB serial, 1 classic Bluetooth RFCOMM, 2 Wi-Fi TCP or 3 Bluetooth LE.
 * changeConnectionSettings picks the link and target address, and startDeviceSearch publishes
 * found devices to the activity as JSON. btConnect opens the link, fills inStream, outStream and
 * inBuf, and sends AT probe commands. The native core then exchanges bytes through WriteFile and
 * ReadFile. The class also forwards logging, analytics, billing, permission, location and
 * storage-path requests between the native core and the static MainActivity, which must be
 * assigned before an instance is built.
 */
package com.cyderix.obd;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.cyderix.obd.ble.Peripheral;
import com.cyderix.obd.ble.PeripheralSensor;
import com.cyderix.obd.usb.UsbSerialDevice;
import com.cyderix.obd.usb.UsbSerialManager;

import io.appmetrica.analytics.AppMetrica;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotordataCore {
	static {
	    // Both libraries load once, when the class is initialized and before any native method
	    // below can run; if either is missing, class initialization fails with
	    // UnsatisfiedLinkError.
	    System.loadLibrary("sqlite3");
		System.loadLibrary("MDCore");
	}

	/**
	 * Shared by every instance and dereferenced by the constructor and almost every method for
	 * contexts, permissions, dialogs and UI updates, so it must be set before the first instance
	 * is created.
	 */
	public static MotordataELM MainActivity;
	public DataService DS;
	private MtdLocation mtdLocation = null;

	/**
	 * These three streams belong to whichever link btConnect opened last; inBuf wraps inStream,
	 * ReadFile reads only through inBuf and WriteFile writes only to outStream.
	 */
	public InputStream inStream = null;
	public OutputStream outStream = null;
	public BufferedInputStream inBuf = null;
	/**
	 * Remote classic Bluetooth device used by btConnect1, btConnect2 and btConnect3; deviceChange
	 * resolves it from an address, and changeConnectionSettings sets it to null so btConnect
	 * resolves it again from classicBlueToothAddress.
	 */
	public BluetoothDevice device = null;

	private final String TAG = "service.motordataobd";

	/**
	 * Event code posted on the default EventBus by sendToMainActivityUnbind.
	 */
	public static final int MSG_UNBIND=24723;
	public static boolean interfaceState = false;

	// BT or WiFi
	public int connectionType = 1; // 0 -USB, 1 - Bluetooth, 2 - WiFi, 3 - Bluetooth LE
	/**
	 * Holds the previous link type, but changes only when leaving a non-USB type. Example:
	 * switching 1 to 0 stores 1, and then 0 to 2 leaves it at 1, because the current type at that
	 * moment is USB.
	 */
	private int lastConnectionType = 1;

	/**
	 * When true, every logX helper also mirrors its message to the native writeLog; Logcat output
	 * does not depend on it.
	 */
	private boolean mDebugLog = true;

	/**
	 * Filled by onCompanionDeviceLE with the device the user picked in the companion chooser.
	 */
	public static BluetoothDevice deviceToPair = null;

	// BT
	public BluetoothSocket btSocket = null;
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord in btConnect1 and
	 * createInsecureRfcommSocketToServiceRecord in btConnect3; btConnect2 ignores it and uses a
	 * fixed channel.
	 */
	private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * safeEnableBluetooth spins while this equals RESULT_UNKNOWN after asking the activity to
	 * enable the adapter, and its later poll continues only while the value is Activity.RESULT_OK.
	 */
	public static int btRequestEnableState = MotordataELM.RESULT_UNKNOWN;

	/**
	 * Checked inside the bond wait loop in btConnect1 and before the retry chains in btConnect and
	 * btConnectLE, so those long sequences can stop early; startDeviceSearch, btConnect and
	 * btConnectLE clear it on entry.
	 */
	private boolean aborting = false;

	/**
	 * Each native method is synchronized on this instance, so calls from scan threads, probe
	 * threads and the caller of ReadFile or WriteFile into the native core run one at a time.
	 */
	public synchronized native void InitCoreThread(Context activity, Context application);
	public synchronized native void writeLog(String fileName, String data);
	/**
	 * Takes a JSON command as a string; destroy, for example, sends
	 * {"Name":"Destroy","Params":{}}.
	 */
	public synchronized native void InterfaceMsgReceiver(String event);
	public synchronized native void backButtonPressed();
	public synchronized native void setGoogleAccountName(String accountName);
	public synchronized native boolean deactivateExpiredSubscriptions(List<Purchase> purchases);
	public synchronized native boolean verifyAllPurchases(List<Purchase> purchases);
	public synchronized native String generateDeveloperPayload(String gmail);
	public synchronized native boolean verifyPurchase(String purchase, String signature);
	public synchronized native boolean verifyDeveloperPayload(String purchase, Purchase productPurchase);

	/**
	 * Null means no classic device is chosen; both deviceChange and changeConnectionSettings pass
	 * the value through emptyIsNull, so an empty string is stored as null.
	 */
	public String classicBlueToothAddress = null;

	// Wi-Fi
	public String ipAddress = "192.168.0.10";
	/**
	 * Default TCP port; changeConnectionSettings replaces it only when its parameter carries a
	 * ":port" part.
	 */
	public int wifiPort = 35000;
	/**
	 * Replaced with a new Socket on every attempt in wifiInitSocket; btDisconnect closes it for
	 * link type 2.
	 */
	public Socket wifiSocket = null;

	/**
	 * Copied from the latest Wi-Fi Direct peer list by peerListListener.
	 */
	private List<WifiP2pDevice> peers = new ArrayList<>();

	/**
	 * Written only by getBTState for link type 2; the Wi-Fi branch of btConnect refuses to connect
	 * while it is false, so getBTState has to run with type 2 before a Wi-Fi connect.
	 */
	public static boolean wifiAdapterState = false;
	/**
	 * Not assigned in this class, yet getBTState and btConnect dereference it for link type 2, so
	 * it must be set before either runs with that type.
	 */
	public static WifiManager wifiManager;
	public static WifiP2pManager.Channel wifiChannel;

	// Bluetooth LE
	private BluetoothLeScanner bluetoothLeScanner = null;
	/**
	 * Address of the selected LE device and the key into peripherals; leScanDevice keeps the probe
	 * connection open for this address, and btConnectLE connects to it.
	 */
	private String bleDeviceAddress = null;

	/**
	 * Static flag that discoverLeCompanionUnpairedDevices polls; either the companion failure
	 * callback or onCompanionDeviceLE clears it.
	 */
	public static boolean bleIsScanning = false;

	/**
	 * Null when UsbSerialManager construction threw; getBTState, getUSBDeviceJSON and the USB
	 * branch of btConnect each try to create it again.
	 */
	private UsbSerialManager usbSerialManager = null;
	private UsbSerialDevice usbSerialDevice = null;

	/**
	 * btConnect sets it to 2 and each btConnect1 call decrements it; btConnect1 sets it to 0 when
	 * bonding ends in BOND_NONE. Example: 2 becomes 1 after the first attempt, and the retries run
	 * because 1 > 0; after a bond rejection it is 0 and the retries are skipped.
	 */
	private int btConnectAttempts = 0;
	/**
	 * Set by btConnect1 when an unbonded device reports DEVICE_TYPE_LE; btConnect then returns
	 * REMOTE_DEVICE_IS_LE_ONLY without retrying.
	 */
	private boolean deviceOnlyLE = false;

	/**
	 * Stored by checkBTState only when the adapter is off.
	 */
	public static boolean autoConnect = false;

	/**
	 * These user messages are not final, so other code can replace them; btConnect writes several
	 * of them into str[0] as its status text.
	 */
	public static String GOOGLE_ACCOUNT_IS_REQUIRED = "This application requires a Google account.";
	public static String FAILED_TO_QUERY_INVENTORY = "Failed to query inventory: ";
	public static String ERROR_PURCHASING = "Error purchasing: ";
	public static String VERIFICATION_FAILED = "Error purchasing. Authenticity verification failed.";
	public static String PROBLEM_SETTING_UP_IAB = "Problem setting up in-app billing:";

	public static String FATAL_ERROR = "Fatal Error";
	public static String BLUETOOTH_IS_NOT_SUPPORTED = "Bluetooth не поддерживается";
	public static String BLUETOOTH_ADAPTER_IS_SWITCHED_OFF = "Bluetooth адаптер не включен!";
	public static String WIFI_ADAPTER_IS_SWITCHED_OFF = "Wi-Fi адаптер не включен!";

	public static String REMOTE_DEVICE_IS_NOT_CHOSEN = "Удалённое устройство не выбрано";
	/**
	 * btConnect replaces %device% with the device name and address, followed by the HTML
	 * left-to-right mark entity.
	 */
	public static String REMOTE_DEVICE_IS_LE_ONLY = "Удалённое устройство %device% работает только по Bluetooth 4.0 (LE)";
	public static String REMOTE_DEVICE_IS_NOT_BONDED = "Удалённое устройство не спарено";
	public static String REMOTE_DEVICE = "Удалённое устройство";
	public static String REMOTE_DEVICE_IS_NOT_OBD = "Удалённое устройство не поддерживает OBD";
	public static String CAN_NOT_BE_OPENED = "не может быть открыто для чтения и записи. Возможно оно занято другим приложением.";

	public static String COMMUNICATION_ERROR = "Ошибка соединения. Устройство может быть занято другим приложением.";
	public static String CONNECTION_TO_INTERFACE_ESTABLISHED = "Соединение с устройством установлено.";
	public static String NETWORK_CONNECTION_IS_NOT_AVAILABLE = "Подключение к Wi-Fi сети отсутствует.";
	public static String NETWORK_CONNECTION_ERROR = "Ошибка связи с устройством.";

	public static String QUERY_INVENTORY_WAS_SUCCESSFUL = "Восстановление покупок <BR><BR>успешно завершено";
	public static String PLUGIN_ACTIVATED = "Purchase successful!<BR>%1 plugin activated!";
	public static String LIGHTS_PLUGIN_ACTIVATED = "Purchase successful!<BR>%1 lights plugin activated!";
	public static String SUBS_PLUGIN_ACTIVATED = "Purchase successful!<BR>The subscription for %1 activated!";

	public static String ILLEGAL_STATE_EXCEPTION = "Can't start purchase/restore inventory operation because another operation is in progress";

	/**
	 * Bonded-device set cached by getBTDeviceCount and refreshed again by getBTDeviceList.
	 */
	private Set<BluetoothDevice>  deviceSet = null;

	/**
	 * A custom array list that disallows duplicates based on the equals method.
	 */
	private class DeviceArrayList extends ArrayList<BluetoothDeviceTag> {
		/**
		 * contains relies on BluetoothDeviceTag.equals, which compares only addresses, so a second
		 * ACTION_FOUND for the same address is dropped and the first tag, with its first rssi,
		 * stays in the list.
		 */
		@Override
		public boolean add(BluetoothDeviceTag object) {
			return (contains(object)) ? false : super.add(object);
		}
	}

	/**
	 * A class to associate a BluetoothDevice object with some information.
	 * Two BluetoothDeviceTag objects are equal if their addresses are equal.
	 */
	private class BluetoothDeviceTag {

		public String address;
		public boolean bonded;
		/**
		 * Signal strength from EXTRA_RSSI, or Short.MIN_VALUE when the broadcast had none; such
		 * entries sort last inside their bonded group in publishBTDeviceList.
		 */
		public int rssi;
		public BluetoothDevice device;

		/**
		 * Constructor.
		 * @param address the address of the Bluetooth device
		 * @param isBonded whether the Bluetooth device is bonded
		 */
		BluetoothDeviceTag(String address, BluetoothDevice device, int rssi, boolean isBonded) {
			super();

			this.address = address;
			this.bonded = isBonded;
			this.rssi = rssi;
			this.device = device;
		}

		/**
		 * Equality depends on the address only, so tags built from the same device with different
		 * rssi or bond state are equal.
		 */
		@Override
		public boolean equals(Object object) {
			return (object instanceof BluetoothDeviceTag) && address.equals(((BluetoothDeviceTag) object).address);
		}
	}

	/**
	 * Filled by receiverBT, cleared when classic discovery starts and re-sorted in place on every
	 * publishBTDeviceList call.
	 */
	private List<BluetoothDeviceTag> bluetoothDeviceTags = new DeviceArrayList();

	/**
	 * Reads the static MainActivity for the USB manager; any Throwable from that constructor is
	 * printed and swallowed, which leaves usbSerialManager null so later USB paths create it
	 * again.
	 */
	public MotordataCore() {
		this.inStream = null;
		this.outStream = null;
		this.inBuf = null;
	    this.device = null;

	    this.connectionType = 1;
		this.classicBlueToothAddress = null;

		//Initialize USB
        try {
			usbSerialManager = new UsbSerialManager(MainActivity, this);
		} catch (Throwable e) {
			e.printStackTrace();
			usbSerialManager = null;
		}
	}

	/**
	 * The unbind request travels as a MainActivityEvent on the default EventBus instead of a
	 * direct call on the activity.
	 */
	private void sendToMainActivityUnbind() { EventBus.getDefault().post(new MainActivityEvent(MSG_UNBIND, "")); }
	
	/**
	 * Tells the native core to shut down before posting the unbind event, so the core receives
	 * Destroy while the activity is still bound; any Throwable along the way is only printed.
	 */
	public void destroy() {
		try {
			JSONObject obj = new JSONObject();
			JSONObject jParams = new JSONObject();
			obj.put("Name","Destroy");
			obj.put("Params",jParams);
			InterfaceMsgReceiver(obj.toString());
			sendToMainActivityUnbind();
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}

    /**
     * Each log helper always writes to Logcat and, while mDebugLog is true, also passes the
     * message to the native writeLog with the level letter in front of the tag: logD("x", "y")
     * gives writeLog("D/x", "y").
     */
    public void logD(String tag, String msg)  {
		Log.d(tag, msg);
		if (mDebugLog) {
			writeLog("D/"+tag, msg);
		}
	}
	public void logE(String tag, String msg)  {
		Log.e(tag, msg);
		if (mDebugLog) {
			writeLog("E/"+tag, msg);
		}	
	}
	public void logI(String tag, String msg)  {
		Log.i(tag, msg);
		if (mDebugLog) {
			writeLog("I/"+tag, msg);
		}	
	}
	public void logV(String tag, String msg)  {
		Log.v(tag, msg);
		if (mDebugLog) {
			writeLog("V/"+tag, msg);
		}	
	}
	public void logW(String tag, String msg) {
		Log.w(tag, msg);
		if (mDebugLog) {
			writeLog("W/"+tag, msg);
		}	
	}

	/**
	 * The warning goes through logW after the flag changes, so it reaches the native log only when
	 * logging is being switched on.
	 */
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
		logW(TAG, "check enableDebugLogging");
	}

	/**
	 * Функция проверки включения Bluetooth.
	 * Если он не включен, то запоминает флаг автоподключения.
	 *
	 */
	public void checkBTState(boolean autoConnect)
	{
		// On Android 12 and later a missing BLUETOOTH_CONNECT permission ends the check silently,
		// without a toast and without touching autoConnect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		
	    // A null default adapter means the device has no Bluetooth hardware, which is reported as
	    // a fatal-error toast.
	    BluetoothAdapter mBTAdapter =  BluetoothAdapter.getDefaultAdapter();
	    if(mBTAdapter==null) {
	    	MainActivity.toastMessage(FATAL_ERROR, BLUETOOTH_IS_NOT_SUPPORTED, Gravity.CENTER,0);
	    }
	    else{
	    	if (mBTAdapter.isEnabled()) {
		    	logD(TAG,"...Bluetooth включен...");
	    	}
	    	else{
	    		// Only an adapter that is off stores the flag, so with the adapter on, autoConnect
	    		// keeps whatever value it had before.
	    		MotordataCore.autoConnect = autoConnect;
	    	}
	    }
	}

	/**
	 * Returns a status word for the current link type: "Permission required", "Disabled" (no
	 * adapter), "On" or "Off" for the Bluetooth types, "On" or "Off" for Wi-Fi and USB, and
	 * "Unknown" for any other type value.
	 */
	public String getBTState() {			
		int connection_type = this.connectionType;
		if (connection_type == 1 || connection_type == 3) { // BT & BTLE	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				return "Permission required";
			}
			else {
				BluetoothAdapter mBTAdapter =  BluetoothAdapter.getDefaultAdapter();
				if(mBTAdapter == null) {
					return "Disabled";
				}
				else if (mBTAdapter.isEnabled()) {
					return "On";
				} else {
					return "Off";
				}
			}
		}
		else if (connection_type == 2) //Wi-Fi
		{
			// Besides returning the state, this branch updates the static wifiAdapterState that
			// the Wi-Fi branch of btConnect checks.
			if (wifiManager.isWifiEnabled()) {
				wifiAdapterState = true;
				return "On";
			} else {
				wifiAdapterState = false;
				return "Off";
			}
		}
		else if (connection_type == 0) // USB
		{
			// The USB manager is created lazily here; "On" requires both a manager and
			// hasConnection() returning true.
			if (this.usbSerialManager == null) {
				try {
					usbSerialManager = new UsbSerialManager(MainActivity, this);
				} catch (Throwable e) {
					e.printStackTrace();
					usbSerialManager = null;
				}
			}
			if (usbSerialManager != null) {
				if (usbSerialManager.hasConnection()) {
					return "On";
				}
			}
			return "Off";
		}
		else
		{
			return "Unknown";
		}
	}

	public void consumeProducts(String goods) {
		MainActivity.mtdBilling.consumeProducts(goods);
	}

	/**
	 * Retries the USB manager creation if it is missing, then hands its device list as a JSON
	 * array to the activity's discovered-device list.
	 */
	public void getUSBDeviceJSON()
	{
		if (this.usbSerialManager == null) {
			try {
				usbSerialManager = new UsbSerialManager(MainActivity, this);
			} catch (Throwable e) {
				e.printStackTrace();
				usbSerialManager = null;
			}
		}
		JSONArray usbDeviceListJSON = usbSerialManager.getDeviceList();
		MainActivity.updateDiscoveredDeviceList(usbDeviceListJSON);
	}

	/**
	 * Always returns a new empty list.
	 */
	public List<String> getUSBDeviceList()
	{
		return new ArrayList<String>();
	}

	/**
	 * Only an empty string becomes null; null stays null and a blank string such as " " is
	 * returned unchanged.
	 */
	private String emptyIsNull(String s) {
		if (s!=null && s.isEmpty()) {
			s = null;
		}
		return s;
	}

	/**
	 * Acts only for the Bluetooth types. For classic it disconnects and resolves device again
	 * whenever the stored address is null or differs: stored "A" with new "A" does nothing, while
	 * new "B" disconnects and looks up B. A null address also leaves device null.
	 */
	public void deviceChange(String address) {
		int connection_type = this.connectionType;
		if (connection_type == 1 || connection_type == 3) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				return;
			}
			address = emptyIsNull(address);
			if (connection_type == 1) { // BT
				if (this.classicBlueToothAddress == null ||
						(this.classicBlueToothAddress != null && !this.classicBlueToothAddress.equals(address)) ) {
					btDisconnect();
					this.classicBlueToothAddress = address;
					// Without an adapter the new address is still stored but device keeps its old
					// value.
					BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter(); // Получение устройства Bluetooth адаптера
					if (mBTAdapter != null) {
						device = (address == null) ? null : mBTAdapter.getRemoteDevice(address); // Получение удалённого устройства по адресу
						logD(TAG, "... Функция deviceChange, адрес устройства - " + address + " ...");
					}
				}
			}
			else if (connection_type == 3) { // BT LE
				// For LE only the address changes here; btConnectLE looks up or creates the
				// matching Peripheral when it next connects.
				if (this.bleDeviceAddress == null || (this.bleDeviceAddress != null && !this.bleDeviceAddress.equals(address)) ) {
					this.bleDeviceAddress = address;
					btDisconnect();
				}
			}
		}
	}

	/**
	 * Returns 0 when the permission is missing, there is no adapter or the adapter is off;
	 * otherwise it caches the bonded set and returns its size.
	 */
	public int getBTDeviceCount() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
				Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			return 0;
		}

		BluetoothAdapter mBTAdapter =  BluetoothAdapter.getDefaultAdapter();
		if(mBTAdapter != null)
		{
			if(!mBTAdapter.isEnabled())
			{
				logD(TAG,"... Отмена соединения - bluetooth адаптер выключен ...");
				return 0;
			}
			else {
				deviceSet = mBTAdapter.getBondedDevices();
	        	return deviceSet.size();
			}
		}
		return 0;
	}

	/**
	 * Writes name and address pairs into the caller's array: the i-th bonded device goes to
	 * indexes 2i and 2i+1, so two devices fill indexes 0 to 3 and the array needs twice the
	 * getBTDeviceCount result. A device name may be null.
	 */
	public void getBTDeviceList (String[] BTDeviceList)
	{
		logD(TAG,"... getBTDeviceList ..." + connectionType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
				Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			return;
		}
		BluetoothAdapter mBTAdapter =  BluetoothAdapter.getDefaultAdapter();
		if(mBTAdapter != null)
		{
			if(!mBTAdapter.isEnabled())
			{
				logD(TAG,"... Отмена соединения - bluetooth адаптер выключен ...");
				return;
			}
			else
			{
				deviceSet = mBTAdapter.getBondedDevices(); // список парных bluetooth устройств
				int i = 0;
				for (BluetoothDevice bt : deviceSet)
			    {
				    BTDeviceList[i] = bt.getName();
				    BTDeviceList[i+1] = bt.getAddress();
				    i = i+2;
                }
			}
		}
	}

	/**
	 * Shows the system companion chooser for LE devices and blocks the calling thread, polling
	 * every 100 ms, until onFailure or onCompanionDeviceLE clears bleIsScanning.
	 */
	private void discoverLeCompanionUnpairedDevices(int req) {
		bleIsScanning = true;
		CompanionDeviceManager deviceManager = (CompanionDeviceManager) MainActivity.getSystemService(
				Context.COMPANION_DEVICE_SERVICE);

		// The lookahead demands at least one non-whitespace character, so a name like " OBD"
		// matches while an all-space name does not.
		BluetoothLeDeviceFilter deviceFilter = new BluetoothLeDeviceFilter.Builder()
				.setNamePattern(Pattern.compile("^(?=\\s*\\S).*$"))
				.build();
		// setSingleDevice(false) lets the chooser list several matching devices instead of
		// offering just one.
		AssociationRequest pairingRequest = new AssociationRequest.Builder()
				.addDeviceFilter(deviceFilter)
				.setSingleDevice(false)
				.build();


		// When the app tries to pair with a Bluetooth device, show the
		// corresponding dialog box to the user.
		deviceManager.associate(pairingRequest,
				new CompanionDeviceManager.Callback() {
					@Override
					public void onDeviceFound(final IntentSender chooserLauncher) {
						try {
							// The request code routes the chooser's result to the activity, which
							// is expected to hand it to onCompanionDeviceLE.
							logD(TAG, "onDeviceFound ");
							// The request code routes the chooser's result to the activity, which
							// is expected to pass it on to onCompanionDeviceLE.
							MainActivity.startIntentSenderForResult(chooserLauncher,
									MotordataELM.SELECT_DEVICE_LE_REQUEST_CODE, null, 0, 0, 0);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(CharSequence errorMessage) {
						logE(TAG, "onFailure called.");
						bleIsScanning = false;
					}
				}, null);

		while (bleIsScanning) {
			SystemClock.sleep(100);
		}
	}

	/**
	 * Clears bleIsScanning even when data is null, so cancelling the chooser still releases the
	 * waiting thread; only a real selection sets deviceToPair.
	 */
	public static void onCompanionDeviceLE(int req, Intent data) {
		if (data != null) {
			// User has chosen to pair with the Bluetooth device.
			ScanResult scanResult = data
					.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
			deviceToPair = scanResult.getDevice();
		}
		bleIsScanning = false;
	}

	/**
	 * stopScan receives the same leScanCallback object that startDeviceSearch passed to startScan,
	 * which is how the scanner identifies the scan to stop; classic discovery is cancelled
	 * afterwards, and any exception is only printed.
	 */
	private void bluetoothCancelDiscovery() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
				Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			return;
		}
		try {
			BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothLeScanner!=null) {
				bluetoothLeScanner.stopScan(leScanCallback);
				bluetoothLeScanner = null;
			}

			if (mBTAdapter.isDiscovering()) {
				mBTAdapter.cancelDiscovery();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns a new empty list; LE devices reach the UI through publishLowEnergyDevices.
	 */
	public List<String> getBTLEDeviceList()
	{
		return new ArrayList<String>();
	}

	/**
	 * Keyed by device address in insertion order; the scan callback, probe threads, btConnectLE,
	 * startDeviceSearch and btDisconnect all touch it, and a synchronized map needs an explicit
	 * lock on the map while iterating, as publishLowEnergyDevices does.
	 */
	private Map<String, Peripheral> peripherals = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Holds accelerometer peripherals that passed testSensor, keyed by address.
	 */
	private Map<String, PeripheralSensor> sensors = new LinkedHashMap<>();

	/**
	 * Handles one scan result. Names containing both "BLE" and "accelerometer" take the sensor
	 * path, and every other device takes the OBD path. New devices get a background thread that
	 * connects and probes, while devices already known only have their RSSI and advertising data
	 * updated.
	 */
	private void leScanDevice(int callbackType, ScanResult scanResult) {
		BluetoothDevice device = scanResult.getDevice();
		String address = device.getAddress();
		String name = device.getName();

		if (name!=null && name.contains("BLE") && name.contains("accelerometer")) {
			// A sensor enters the map only after a successful test, so a sensor that failed is
			// connected and tested again on each later scan result.
			if (sensors.containsKey(address) && !sensors.get(address).isUnscanned()) {
				// Device is scanned already
			} else {
				float txPower = scanResult.getScanRecord().getTxPowerLevel();
				logD(TAG, name + ", Scan Result RSSI:" + (double) scanResult.getRssi());
				logD(TAG, name + ", Scan Result TxPower:" + txPower);

				PeripheralSensor peripheral = new PeripheralSensor(device, scanResult.getRssi(), scanResult.getScanRecord().getBytes(), scanResult.getScanRecord().getServiceUuids());
				// The probe thread polls every 50 ms while connecting and waits 1024 ms after
				// connecting before testSensor. It stores the sensor only on success and
				// disconnects in both cases.
				new Thread(() -> {
					peripheral.connect(MainActivity, false);
					while (peripheral.isConnecting()) {
						SystemClock.sleep(50);
					}
					try {
						if (peripheral.isConnected()) {
							SystemClock.sleep(1024);
							if (peripheral.testSensor()) {
								logI(TAG, name + ", Scan Sensor: OK");
								sensors.put(device.getAddress(), peripheral);
							} else {
								logI(TAG, name + ", Scan Sensor failed");
							}
							peripheral.disconnect();
						}
					} catch (Exception e) {
						logD(TAG, "...Ошибка в findOBD: " + e.getMessage() + " ...");
					}
				}).start();
			}
		}
		else {
			// For a known peripheral, unless isUnscanned reports true, only RSSI and raw
			// advertising bytes are refreshed and no new connection is made.
			if (peripherals.containsKey(address) && !peripherals.get(address).isUnscanned()) {
				// Device is scanned already
				Peripheral peripheral = peripherals.get(address);
				if (peripheral != null) {
					peripheral.update(scanResult.getRssi(), scanResult.getScanRecord().getBytes());
				}
			} else {

				float txPower = scanResult.getScanRecord().getTxPowerLevel();
				logD(TAG, name + ", Scan Result RSSI:" + (double) scanResult.getRssi());
				logD(TAG, name + ", Scan Result TxPower:" + txPower);

				Peripheral peripheral = new Peripheral(device, scanResult.getRssi(), scanResult.getScanRecord().getBytes(), scanResult.getScanRecord().getServiceUuids());
				// The entry goes into the map before the probe thread starts, so further results
				// for the same address arrive while the probe runs and take the update branch.
				peripherals.put(device.getAddress(), peripheral);

				logI(TAG, name + ", BLE Scan Result:" + scanResult.getScanRecord().toString());

				// Unnamed devices are stored but never probed, and publishLowEnergyDevices leaves
				// them out of the list as well.
				if (name!=null) {
				new Thread(() -> {
					peripheral.connect(MainActivity,false);
					while (peripheral.isConnecting()) {
						SystemClock.sleep(64);
					}
					try {
						if (peripheral.isConnected()) {
							peripheral.findOBD(true);
							if (peripheral.isOBDDevice()) {
								logI(TAG, name + ", Scan OBD: OK");
							} else {
								logI(TAG, name + ", Scan OBD failed");
							}
							// Every probed device is disconnected except the currently selected
							// one, which stays connected for btConnectLE to reuse.
							if (bleDeviceAddress==null || !bleDeviceAddress.equals(peripheral.getDevice().getAddress())) {
								peripheral.disconnect();
							}
							// Republishes after each probe, so the ", (OBD)" marker and the
							// OBD-first order appear once findOBD has classified the device.
							publishLowEnergyDevices();
						}
					} catch (Exception e) {
						e.printStackTrace();
						logD(TAG, "...Ошибка в findOBD: " + e.getMessage() + " ...");
					}
				}).start();
				}
			}
		}
	}

	/**
	 * One instance serves both startScan and stopScan; batched results go through the same
	 * leScanDevice path with callbackType 0.
	 */
	private ScanCallback leScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			leScanDevice(callbackType, result);
		}
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			for (ScanResult result:results) {
				leScanDevice(0, result);
			}
		}
		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}
	};

	/**
	 * Registered by changeConnectionSettings for link type 1. Each ACTION_FOUND adds a tag, which
	 * DeviceArrayList ignores for an address already listed, and then republishes the whole sorted
	 * list.
	 */
	private final BroadcastReceiver receiverBT = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // Получаем из Intent найденное устройство
			String name = device.getName(); // Получаем имя
			short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
			String address = device.getAddress(); // Получаем адрес
			bluetoothDeviceTags.add(new BluetoothDeviceTag(address,device,rssi, device.getBondState() == BluetoothDevice.BOND_BONDED));

			publishBTDeviceList();

		}
	}};

	/**
	 * Builds one debug line from the device class: each advertised service adds a word followed by
	 * ", ", and a major class not in the switch stays "UNKNOWN".
	 */
	private void describeClass(BluetoothClass bC, String deviceName) {
		int deviceClassInt = bC.getMajorDeviceClass();
		String properties = "";
		String majorClass = "UNKNOWN";

		if (bC.hasService(BluetoothClass.Service.AUDIO))
			properties += "Audio, ";
		if (bC.hasService(BluetoothClass.Service.CAPTURE))
			properties += "Capture, ";
		if (bC.hasService(BluetoothClass.Service.INFORMATION))
			properties += "Info, ";
		if (bC.hasService(BluetoothClass.Service.LIMITED_DISCOVERABILITY))
			properties += "Limited Discovery, ";
		if (bC.hasService(BluetoothClass.Service.NETWORKING))
			properties += "Network, ";
		if (bC.hasService(BluetoothClass.Service.OBJECT_TRANSFER))
			properties += "Object Transfer, ";
		if (bC.hasService(BluetoothClass.Service.POSITIONING))
			properties += "Positioning, ";
		if (bC.hasService(BluetoothClass.Service.RENDER))
			properties += "Render, ";
		if (bC.hasService(BluetoothClass.Service.TELEPHONY))
			properties += "Telephony, ";

		switch (deviceClassInt) {
			case BluetoothClass.Device.Major.AUDIO_VIDEO:
				majorClass = "AUDIO_VIDEO";
				break;
			case BluetoothClass.Device.Major.COMPUTER:
				majorClass = "COMPUTER";
				break;
			case BluetoothClass.Device.Major.HEALTH:
				majorClass = "HEALTH";
				break;
			case BluetoothClass.Device.Major.IMAGING:
				majorClass = "IMAGING";
				break;
			case BluetoothClass.Device.Major.MISC:
				majorClass = "MISC";
				break;
			case BluetoothClass.Device.Major.NETWORKING:
				majorClass = "NETWORKING";
				break;
			case BluetoothClass.Device.Major.PERIPHERAL:
				majorClass = "PERIPHERAL";
				break;
			case BluetoothClass.Device.Major.PHONE:
				majorClass = "PHONE";
				break;
			case BluetoothClass.Device.Major.TOY:
				majorClass = "TOY";
				break;
			case BluetoothClass.Device.Major.UNCATEGORIZED:
				majorClass = "UNCATEGORIZED";
				break;
			case BluetoothClass.Device.Major.WEARABLE:
				majorClass = "WEARABLE";
				break;
		}

		logD(TAG, deviceName + ", Scan Result BluetoothClass:" + majorClass + "\n Services:\n" + properties);
	}

	/**
	 * Two successive stable sorts give the final order, since Collections.sort is stable: first by
	 * RSSI descending, then bonded first. Example: A unbonded at -50, B bonded at -80 and C bonded
	 * at -60 end as C, B, A. Devices without a name are dropped, and bonded names get " (*)".
	 */
	private void publishBTDeviceList() {
		try {
			JSONArray discoveredDeviceListJSON = new JSONArray();
			Collections.sort(bluetoothDeviceTags, new Comparator<BluetoothDeviceTag>() {
				@Override
				public int compare(BluetoothDeviceTag o1, BluetoothDeviceTag o2) {
					return (o2.rssi - o1.rssi);
				}
			});
			Collections.sort(bluetoothDeviceTags, new Comparator<BluetoothDeviceTag>() {
				@Override
				public int compare(BluetoothDeviceTag o1, BluetoothDeviceTag o2) {
					return ((o2.bonded ? 1 : 0) - (o1.bonded ? 1 : 0));
				}
			});
			for (BluetoothDeviceTag bluetoothDeviceTag: bluetoothDeviceTags) {
				BluetoothDevice bluetoothDevice = bluetoothDeviceTag.device;
				String address = bluetoothDeviceTag.address;

				String deviceName = bluetoothDevice.getName();
				if (deviceName != null) {
					if (bluetoothDeviceTag.bonded) {
						deviceName = deviceName + " (*)";
					}
					JSONObject deviceJSON = new JSONObject();
					deviceJSON.put("address", address);
					deviceJSON.put("name", deviceName);
					discoveredDeviceListJSON.put(deviceJSON);
				}
			}
			MainActivity.updateDiscoveredDeviceList(discoveredDeviceListJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the peripherals under the map's lock, because probe threads call this while the scan
	 * callback may still add entries, then sorts outside the lock. The two stable sorts put OBD
	 * devices first, each group by RSSI descending, and every exception is caught because this
	 * also runs on probe threads.
	 */
	private void publishLowEnergyDevices() {
		try {
			JSONArray discoveredDeviceListJSON = new JSONArray();
			List<Peripheral> arrayList = new ArrayList<>();
			// The probe threads publish while the scan callback may still add entries.
			synchronized (peripherals) {
				for (Map.Entry<String, Peripheral> peripheralEntrySet : peripherals.entrySet()) {
					arrayList.add(peripheralEntrySet.getValue());
				}
			}
			Collections.sort(arrayList, new Comparator<Peripheral>() {
				@Override
				public int compare(Peripheral o1, Peripheral o2) {
					return (o2.getRSSI() - o1.getRSSI());
				}
			});
			Collections.sort(arrayList, new Comparator<Peripheral>() {
				@Override
				public int compare(Peripheral o1, Peripheral o2) {
					return ((o2.isOBDDevice() ? 1 : 0) - (o1.isOBDDevice() ? 1 : 0));
				}
			});
			for (Peripheral peripheral: arrayList) {
				BluetoothDevice bluetoothDevice = peripheral.getDevice();
				String address = bluetoothDevice.getAddress();

				String deviceName = bluetoothDevice.getName();
				if (deviceName != null) {
					if (peripheral.isOBDDevice()) {
						deviceName = deviceName + ", (OBD)";
					}
					JSONObject deviceJSON = new JSONObject();
					deviceJSON.put("address", address);
					deviceJSON.put("name", deviceName);
					discoveredDeviceListJSON.put(deviceJSON);
				}
			}
			MainActivity.updateDiscoveredDeviceList(discoveredDeviceListJSON);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the adapter's real state after trying to turn it on. Below Android 12 it needs
	 * BLUETOOTH_ADMIN; it then asks the activity to show the enable request and blocks the calling
	 * thread until btRequestEnableState leaves RESULT_UNKNOWN.
	 */
	private boolean safeEnableBluetooth()
	{
		BluetoothAdapter mBTAdapter =  BluetoothAdapter.getDefaultAdapter();
		if (!mBTAdapter.isEnabled()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)) {
				logW(TAG, "... BLUETOOTH_ADMIN разрешение не предоставлено ...");
				return false;
			}
			MainActivity.btAdapterRequestEnable();
			// ждём ответа пользователя на запрос включения
			while (btRequestEnableState == MotordataELM.RESULT_UNKNOWN) {
				SystemClock.sleep(10);
			}
			// With RESULT_OK it waits for the adapter in 64 ms steps from a budget of 8192, which
			// is 128 polls, or about 8.2 s.
			int count = 8192;
			while (!mBTAdapter.isEnabled() && count > 0 && btRequestEnableState == Activity.RESULT_OK) {
				SystemClock.sleep(64);
				count = count - 64;
			}
		}
		return mBTAdapter.isEnabled();
	}

	/**
	 * Starts a search for the current link type; results reach the activity asynchronously through
	 * receiverBT (classic), leScanCallback (LE) or right away for USB. Wi-Fi has no branch here.
	 */
	public void startDeviceSearch()
	{
		aborting = false;
		int connection_type = this.connectionType;
		if (connection_type==0) { // USB
			getUSBDeviceJSON();
		}
		if (connection_type == 1) { // BT

			BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
			boolean enabled = safeEnableBluetooth();
			if (!enabled) {
				logW(TAG, "... не удалось включить BLUETOOTH ...");
			}
			else { // BT
				// Scanning needs BLUETOOTH_SCAN on Android 12 and later and ACCESS_FINE_LOCATION
				// below it; a missing permission is only logged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
					logW(TAG, "... BLUETOOTH_SCAN разрешение не предоставлено ...");
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					logW(TAG, "... ACCESS_FINE_LOCATION разрешение не предоставлено ...");
				} else {
					if (mBTAdapter.isDiscovering()) {
						logW(TAG, "... повторная попытка запустить сканирование BT...");
					} else {
						// Clearing and then publishing the empty list makes the UI drop the
						// previous results before new ACTION_FOUND broadcasts arrive.
						bluetoothDeviceTags.clear();
						publishBTDeviceList();
						logW(TAG, "... повторная попытка запустить сканирование BT..." + mBTAdapter.startDiscovery());
					}
				}
			}
		}
		if (connection_type == 3) { // BT LE
			boolean enabled = false;
			BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

			enabled = safeEnableBluetooth();
			if (!enabled) {
				logW(TAG, "... не удалось включить BLUETOOTH ...");
			}
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
					logW(TAG, "... BLUETOOTH_SCAN разрешение не предоставлено ...");
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					logW(TAG, "... ACCESS_FINE_LOCATION разрешение не предоставлено ...");
				} else {
					if (mBTAdapter.isDiscovering()) {
						logW(TAG, "... повторная попытка запустить сканирование BLE...");
					} else {
						bluetoothLeScanner = mBTAdapter.getBluetoothLeScanner();
						if (bluetoothLeScanner != null) {

							// remove Peripherals if not connected
							Iterator<Map.Entry<String, Peripheral>> iter = peripherals.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<String, Peripheral> pair = iter.next();
								Peripheral p = pair.getValue();
								boolean isConnecting = p.isConnecting();
								if (isConnecting) {
									logD(TAG, "Not removing connecting device: " + p.getDevice().getAddress());
								}
								if (!pair.getValue().isConnected() && !isConnecting) {
									iter.remove();
								}
							}

							// The filter sets no criteria, so it matches every advertisement.
							ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
							filterBuilder.setServiceSolicitationUuid(null, null);

							List<ScanFilter> filterList = new ArrayList<>();
							filterList.add(filterBuilder.build());

							// Low-latency scanning with aggressive matching, every PHY, all
							// matches and report delay 0 sends each advertisement to onScanResult
							// at once instead of in batches.
							ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
							settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
							settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
							settingsBuilder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
							settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
							settingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
							settingsBuilder.setReportDelay(0L);
							bluetoothLeScanner.startScan(filterList, settingsBuilder.build(), leScanCallback);
						}
						else {
							logI(TAG, "... не удалось запустить сканирование BLE...");
						}
					}
				}
			}

		}
	}

	/**
	 * Only the Bluetooth types have a search to stop; for USB and Wi-Fi this does nothing.
	 */
	public void stopDeviceSearch()
	{
		int connection_type = this.connectionType;
		if (connection_type == 3 || connection_type == 1) { //BLE or BT
			bluetoothCancelDiscovery();
		}
	}

	/**
	 * Probes the open link with AT commands and decides whether an ELM327-style adapter answered.
	 * The result is true if the ATI reply holds both "ELM" and "327", if the ATDP reply holds
	 * AUTO, ISO or SAE, or if the ATDPN reply has a digit or 'A' at the checked position. An
	 * exception in a step returns what was known up to that step.
	 */
	private boolean btVerifyOBD() {
		boolean elm327_found = false;
		boolean proto_found = false;
		boolean proto_num_found = false;
		final int MAX_INPUT_BYTES = 256;
		byte[] buffer;
		try {
			SystemClock.sleep(128);
			buffer = new byte[MAX_INPUT_BYTES]; // получаем массив байтов
			String cmd = "ATI\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST request info...");
			// Each read waits up to 1024 ms for the first byte and 1024 ms after each later chunk,
			// and takes at most 256 bytes.
			int pos = ReadFile(buffer, MAX_INPUT_BYTES, 1024, 1024);
			String output = new String(Arrays.copyOf(buffer, pos));
			logI(TAG, "...  OBD TEST info data: " + output);

			if (output.contains("ELM") && output.contains("327")) {
				elm327_found = true;
			}
		} catch (Exception e) {
			return false;
		}

		try {
			String cmd = "AT D\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST request info...");
			ReadFile(buffer, MAX_INPUT_BYTES, 1024, 1024);

			cmd = "AT D\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST request info...");
			int pos = ReadFile(buffer, MAX_INPUT_BYTES, 1024, 1024);
			logI(TAG, "...  OBD TEST info data: " + new String(Arrays.copyOf(buffer, pos)));

			cmd = "AT WS\r"; //AT WS Warm Start
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST request info...");
			pos = ReadFile(buffer, MAX_INPUT_BYTES, 1024, 1024);
			logI(TAG, "...  OBD TEST info data: " + new String(Arrays.copyOf(buffer, pos)));

			cmd = "AT CV 0000\r"; // AT CV hhhh, Calibrate the Voltage to be as shown
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST request info...");
			pos = ReadFile(buffer, MAX_INPUT_BYTES, 1024, 1024);
			logI(TAG, "...  OBD TEST info data: " + new String(Arrays.copyOf(buffer, pos)));

			// AT DP - текущий протокол
			cmd = "ATDP\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST protocol info...");
			pos = ReadFile(buffer, MAX_INPUT_BYTES, 1024, 1024);
			String protocol_d_Reply = new String(Arrays.copyOf(buffer, pos));

			logI(TAG, "...  OBD TEST protocol data: " + protocol_d_Reply);

			if (protocol_d_Reply.contains("AUTO") || protocol_d_Reply.contains("ISO") || protocol_d_Reply.contains("SAE")) {
				proto_found = true;
			}
			proto_found =  proto_found | elm327_found;
		} catch (Exception e) {
			return elm327_found;
		}

		try {
			// AT DPN - номер текущего протокола
			String cmd = "ATDPN\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST request protocol #...");
			int pos = ReadFile(buffer, MAX_INPUT_BYTES, 1024, 1024);
			String protocolNumberReply = new String(Arrays.copyOf(buffer, pos));

			logI(TAG, "...  OBD TEST protocol #: " + protocolNumberReply);
			// Position 5 is checked when more than 6 bytes came back, otherwise position 0: pos 10
			// checks the sixth character and pos 4 the first. An empty reply throws
			// StringIndexOutOfBoundsException, which the catch turns into the result so far.
			int b = pos > 6 ? 5 : 0;
			if (protocolNumberReply.charAt(b) == 'A' || protocolNumberReply.charAt(b) == 'a') {
				proto_num_found = true;
			} else if (protocolNumberReply.charAt(b) >= '0' && protocolNumberReply.charAt(b) <= '9') {
				proto_num_found = true;
			}

			proto_found =  proto_found | proto_num_found;
		} catch (Exception e) {
			return proto_found;
		}
		logI(TAG, "...  OBD TEST result: " + proto_found);
		return proto_found;
	}

	/**
	 * Sends AT PPS and AT BRD 45, then reads twice with short timeouts of 100 ms for the first
	 * byte and 50 ms after that. It reports true when the second reply holds "ELM" and "327". Only
	 * then does it send a bare carriage return, before repeating the PPS, ATDP and ATDPN checks,
	 * whose exceptions are swallowed.
	 */
	private boolean btSpeedTest() {
		boolean proto_found = false;
		byte[] buffer;
		int pos;
		try {
			SystemClock.sleep(128);

			buffer = new byte[1024]; // получаем массив байтов
			String cmd = "AT PPS\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD PPS request info...");
			pos = ReadFile(buffer, 512, 1024, 1024);
			logI(TAG, "...  OBD PPS data: " + new String(Arrays.copyOf(buffer, pos)));

			cmd = "AT BRD 45\r";
			WriteFile(cmd.getBytes());
			pos = ReadFile(buffer, 64, 100, 50);
			logI(TAG, "...  OBD BRD reply: " + new String(Arrays.copyOf(buffer, pos)));
			pos = ReadFile(buffer, 64, 100, 50);
			String RcvReply = new String(Arrays.copyOf(buffer, pos));
			logI(TAG, "...  OBD TEST BRD data: " + RcvReply);
			if(RcvReply.contains("ELM")){
				if(RcvReply.contains("327")){
					proto_found = true;
				} else
					proto_found = false;
			} else
				proto_found = false;
		} catch (Exception e) {
			return false;
		}

		try {
			String cmd = "\r";
			if(proto_found == true){
				WriteFile(cmd.getBytes());
			}
			ReadFile(buffer, 64, 100, 50);

			cmd = "AT PPS\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD PPS request info...");
			ReadFile(buffer, 512, 1024, 1024);
			
			logI(TAG, "...  OBD TEST request info...");
			pos = ReadFile(buffer, 16, 100, 100);
			logI(TAG, "...  OBD TEST info data: " + new String(Arrays.copyOf(buffer, pos)));
			cmd = "ATDP\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST protocol info...");
			pos = ReadFile(buffer, 256, 1024, 1024);
			String protocol_d_Reply = new String(Arrays.copyOf(buffer, pos));
			logI(TAG, "...  OBD TEST protocol data: " + protocol_d_Reply);
			if (protocol_d_Reply.contains("AUTO") || 
					protocol_d_Reply.contains("ISO") || 
					protocol_d_Reply.contains("SAE")) {
				proto_found = true;
			}
		
			cmd = "ATDPN\r";
			WriteFile(cmd.getBytes());
			logI(TAG, "...  OBD TEST request protocol #...");
			pos = ReadFile(buffer, 256, 1024, 1024);
			String protocolNumberReply = new String(Arrays.copyOf(buffer, pos));
			logI(TAG, "...  OBD TEST protocol #: " + protocolNumberReply);
			int b = pos > 6 ? 5 : 0;
			if (protocolNumberReply.charAt(b) == 'A' || protocolNumberReply.charAt(b) == 'a') {
				proto_found = true;
			} else if(protocolNumberReply.charAt(b) >= '0' && protocolNumberReply.charAt(b) <= '9'){
				proto_found = true;
			}
			logI(TAG, "...  OBD TEST result: " + proto_found);
		} catch (Exception e) {
		}

		return proto_found;
	}	
	
	/**
	 * Always returns true.
	 */
	public boolean btConnectSensorsLE() {
		return true;
	}
	
	/**
	 * Opens the link for the current connectionType and returns whether it is usable. str is an
	 * output parameter: str[0] gets the status message for the user. Any existing link is closed
	 * first, and for Bluetooth, Wi-Fi and USB success also sets the three stream fields.
	 */
	public boolean btConnect(String[] str)
    {
		boolean connection = false;
		int connection_type = this.connectionType;
		boolean enabled = false;
		aborting = false;
		logD(TAG,"... btConnect ..." + connection_type);

		btDisconnect();
						
	    if(connection_type == 1) // BT
	    {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				// A missing BLUETOOTH_CONNECT permission is reported with the adapter-off message.
				str[0] = BLUETOOTH_ADAPTER_IS_SWITCHED_OFF;
				return connection;
			}

			enabled = safeEnableBluetooth();

			if (!enabled) { // это состояние bluetooth адаптера
				str[0] = BLUETOOTH_ADAPTER_IS_SWITCHED_OFF;
				logD(TAG,"... Отмена соединения - bluetooth адаптер выключен ...");
				logD(TAG,"... str = " + str + " ...");
				return connection;
			}

			// With no device chosen through deviceChange, the device is resolved from the saved
			// classic address; no address gives the not-chosen message.
			if(device == null) { // Если удалённое устройство не выбрано
				BluetoothAdapter mBTAdapter =  BluetoothAdapter.getDefaultAdapter(); // Получение адаптеров устройств Bluetooth
				if (classicBlueToothAddress!=null) {
			   		device = mBTAdapter.getRemoteDevice(classicBlueToothAddress); // Получение удалённого устройства по адресу
			   		logD(TAG, "... Функция btConnect, адрес устройства - " + classicBlueToothAddress + " ...");
				}
  		
				if(device == null) { // Если удалённое устройство не выбрано
					str[0] = REMOTE_DEVICE_IS_NOT_CHOSEN;
					logD(TAG,"... Отмена соединения - удалённое устройство не выбрано ...");
					return connection;
				}
			}
			// The success text is written before the attempt and overwritten on each failure path.
			str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;
			bluetoothCancelDiscovery(); // Отмена сканирования устройств

			// Set to 2 so that after the first btConnect1 decrement the retry chain below still
			// runs, unless bonding ended in BOND_NONE and zeroed it.
			btConnectAttempts = 2;

            deviceOnlyLE = false;

			connection = btConnect1();

			if (!connection && deviceOnlyLE) {
				str[0] = REMOTE_DEVICE_IS_LE_ONLY.replace("%device%", device.getName() + "   (" + device.getAddress() + ")&lrm;");
				return connection;
			}
	    	
			// Повторные попытки соединения разными способами
			if(!aborting && !connection && btConnectAttempts > 0){
				SystemClock.sleep(2048);
				connection = btConnect1();
				if (!connection) {
					SystemClock.sleep(2048);
					connection = btConnect2();
				}
				if (!connection) {
					SystemClock.sleep(2048);
					connection = btConnect2();
				}
				if (!connection) {
					SystemClock.sleep(2048);
					connection = btConnect3();
				}
			}

			if(connection == false){
				str[0] = REMOTE_DEVICE + " " + device.getName() + "   (" + device.getAddress() + ")&lrm; " + CAN_NOT_BE_OPENED;
			} else {
				try {
					// The streams come from the connected socket, and btVerifyOBD then talks to
					// the adapter through them via WriteFile and ReadFile.
					inStream = btSocket.getInputStream();
					outStream = btSocket.getOutputStream();
					inBuf = new BufferedInputStream(inStream);
					btVerifyOBD();
				} catch (IOException e) {
					str[0] = COMMUNICATION_ERROR;
					return false;
				}
			}
	    }
	    else if(connection_type == 2) { // WI-FI
	    	// The Wi-Fi branch trusts the cached flag from getBTState rather than asking
	    	// WifiManager again.
	    	if(wifiAdapterState == false){
				str[0] = WIFI_ADAPTER_IS_SWITCHED_OFF;
		    	logD(TAG,"... Отмена соединения - Wi-Fi адаптер выключен ...");
		    	logD(TAG,"... str = " + str + " ...");
		    	return connection;
	    	}
	    	// The current SSID is read before connecting so the failure message can name the
	    	// network.
	    	WifiInfo wi = wifiManager.getConnectionInfo();
	    	connection = wifiInitSocket();
	    	if(connection == false) {
				str[0] = NETWORK_CONNECTION_ERROR + " " + wi.getSSID();
	    	}
	    	else {
				str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;

		    	try {
					inStream = wifiSocket.getInputStream();
					outStream = wifiSocket.getOutputStream();
					inBuf = new BufferedInputStream(inStream);
				} catch (IOException e) {
					str[0] = COMMUNICATION_ERROR;
					return false;
				}
	    	}
	    }
	    else if(connection_type == 3) {// Bluetooth LE
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				str[0] = BLUETOOTH_ADAPTER_IS_SWITCHED_OFF;
				return connection;
			}
			boolean bEnabled = safeEnableBluetooth();
			if (!bEnabled) {
				str[0] = BLUETOOTH_ADAPTER_IS_SWITCHED_OFF;
				logD(TAG,"... Отмена соединения - bluetooth адаптер выключен ...");
				logD(TAG,"... str = " + str + " ...");
				return connection;
			}

			if (this.bleDeviceAddress == null) {
				str[0] = REMOTE_DEVICE_IS_NOT_CHOSEN;
		    	logI(TAG,"... Отмена соединения - удалённое устройство не выбрано ...");
				return connection;
			}

	    	str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;
			bluetoothCancelDiscovery(); // Отмена сканирования устройств
	    	// On success peripheralConnectBLE has already set the stream fields, so btVerifyOBD
	    	// can run straight away.
	    	connection = btConnectLE();

	    	if (!connection) {
	    		if (this.bleDeviceAddress == null) {
					str[0] = REMOTE_DEVICE + " " + CAN_NOT_BE_OPENED;
				} else {
					str[0] = REMOTE_DEVICE + "   (" + this.bleDeviceAddress + ")&lrm; " + CAN_NOT_BE_OPENED;
				}
			} else {
				btVerifyOBD();
			}
		} else if(connection_type == 0) {// USB
			if(usbSerialManager == null){
				logD(TAG,"... usbSerialManager - пересоздание ...");
				try {
					usbSerialManager = new UsbSerialManager(MainActivity, this);
				} catch (Throwable e) {
					usbSerialManager = null;
					e.printStackTrace();
					return false;
				}
	    	}
			logD(TAG,"... usbSerialManager.connect ...");
	    	// Asks the manager for any USB serial device, then polls every 128 ms while it is
	    	// still connecting, from a budget of 16384, which is 128 polls, or about 16 s.
	    	usbSerialDevice = usbSerialManager.connect("Any");
	    	SystemClock.sleep(128);
	    	int count = 16384;
	    	while(usbSerialManager.isConnecting() && count > 0){
				SystemClock.sleep(128);
				count = count - 128;
			}
			// Fetches the device again after the wait, and if it is not connected yet, issues one
			// more connect before fetching it a final time.
			usbSerialDevice = usbSerialManager.getSerialDevice("Any");
			if(usbSerialDevice != null) {
				logD(TAG, "... usbSerialDevice - connect ..." + usbSerialDevice.isConnected());
				if (usbSerialDevice.isConnected() == false) {
					usbSerialDevice = usbSerialManager.connect("Any");
				}
				SystemClock.sleep(128);
				usbSerialDevice = usbSerialManager.getSerialDevice("Any");
				if (usbSerialDevice != null) {
					logD(TAG, "... usbSerialDevice - connect ..." + usbSerialDevice.isConnected());
				}
			}
			// A fixed 4 s pause runs after the connect attempts, before the device state is
			// checked.
			SystemClock.sleep(4000);
			if(usbSerialDevice == null){
				str[0] = COMMUNICATION_ERROR;
	    		return false;
	    	}

	       	connection = usbSerialDevice.isConnected();
	       	if (connection == true) {
		    	SystemClock.sleep(100);

				inStream = usbSerialDevice.getInputStream();
				outStream = usbSerialDevice.getOutputStream();
				inBuf = new BufferedInputStream(inStream);
				btVerifyOBD();
				str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;
	       	}
	    	else
	    	{
	    		str[0] = COMMUNICATION_ERROR;
	    	}
	    }
		return connection;
    }
	
    /**
     * First classic attempt: it bonds if needed, then opens a secure RFCOMM socket to the MY_UUID
     * service record. The attempt counter drops by one on every call, even when the permission
     * check returns right away.
     */
    public boolean btConnect1()
    {
    	boolean connection = false;
    	btConnectAttempts--;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				return connection;
			}
    		logD(TAG,"... Первая попытка. Функция btConnect() - начало соединения ...");
    		logI(TAG,"... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");

			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				int type = device.getType();
				logI(TAG,"...getBluetoothType: " + type);
				// A device that reports LE-only transport cannot take an RFCOMM socket, so the
				// attempt ends here and btConnect reports it via deviceOnlyLE.
				if (type == BluetoothDevice.DEVICE_TYPE_LE) {
					deviceOnlyLE = true;
					logI(TAG, "...Выбранное устройство : " + device.getName() + " не поддерживает Bluetooth Classic...");
					return connection;
				}
				boolean result = false;
				try {
					// Bonding is first requested over BR/EDR transport through createBond(int),
					// looked up by reflection; any reflection failure leaves result false, so the
					// public createBond() is tried next.
					Method m = Class.forName("android.bluetooth.BluetoothDevice").getMethod("createBond", int.class);
					result = (Boolean) m.invoke(device, BluetoothDevice.TRANSPORT_BREDR);
					logI(TAG,"...createBond: " + result);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}

				if (!result) {
					result = device.createBond();
					logI(TAG,"...createBond classic: " + result);
				}
				if (result) {
					SystemClock.sleep(128);
					// Polls every 128 ms from a budget of 65536, which is 512 polls, or about 65
					// s, while the bond is in progress, and returns false at once when aborting is
					// set.
					int count = 65536;
					while((device.getBondState() == BluetoothDevice.BOND_BONDING) && count > 0) {
						if (aborting) {
							return false;
						}
						SystemClock.sleep(128);
						count = count - 128;
					}
				} else {
					logI(TAG,"...createBond failed");
				}

				int bondState = device.getBondState();
				if (bondState != BluetoothDevice.BOND_BONDED) {
					// A bond that ended in BOND_NONE zeroes btConnectAttempts, so btConnect skips
					// its retry chain for this device.
					if (bondState == BluetoothDevice.BOND_NONE) {
						btConnectAttempts = 0;
					}
					logI(TAG, "...Ошибка в функции createBond: " + device.getName() + " ...");
					return connection;
				}
			}
    		
    		try {
    			//Создание сокета для соединения
    			SystemClock.sleep(256);
	    		// The 256 ms pauses before socket creation and before connect give the stack time
	    		// to settle between steps; a failed connect closes the socket.
	    		btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
	    		logD(TAG,"...Функция createRfcommSocketToServiceRecord отработала ...");
	    	} catch (IOException e) {
	    		logI(TAG, "...Ошибка в функции createRfcommSocketToServiceRecord: " + e.getMessage() + " ...");
	    	}

    		try {
    		    //Тут собственно, происходит соединение!
    			SystemClock.sleep(256);
    			btSocket.connect();
    			connection = true;
    			logD(TAG,"...Соединение установлено и готово к передачи данных...");
    		} 
    		catch (IOException e) {
    			e.printStackTrace();
    			logI(TAG, "...Ошибка в функции btSocket.connect(): " + e.getMessage() + " ...");
    			connection = false;
				logD(TAG,"...Переменная connection: " + connection + " ...");
    			try {
    				btSocket.close();
    			} catch (IOException e1) {
    				e1.printStackTrace();
   					logD(TAG, "... Ошибка в функции btSocket.close(): " + e1.getMessage() + " ...");
    			}
    		}

    	logD(TAG,"...Переменная connection: " + connection + " ...");
   	    return connection;
    }

    public boolean btConnect2()
    {
    	boolean connection = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
				Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			return connection;
		}
    	logD(TAG,"... Вторая попытка. Функция btConnect() - начало соединения ...");
    	logD(TAG,"... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");
    	
    	try {
    		// Calls createRfcommSocket(int) by reflection with channel 1, which connects to that
    		// fixed channel instead of looking up MY_UUID; reflection failures are printed and
    		// leave connection false.
    		btSocket = (BluetoothSocket)device.getClass().getMethod("createRfcommSocket", new Class[] {int.class}).invoke(device, 1);

    	    //Тут собственно, происходит соединение!
    		SystemClock.sleep(256);
    		btSocket.connect();
    	    connection = true;
    		logD(TAG,"... Соединение установлено и готово к передачи данных ...");
    	} catch (IOException e) {
		    e.printStackTrace();
			logD(TAG, "... Ошибка в функции btSocket.connect(): " + e.getMessage() + " ...");
			try {
				btSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				logD(TAG, "... Ошибка в функции btSocket.close(): " + e1.getMessage() + " ...");
			}
    	} catch (SecurityException e) {
	    	e.printStackTrace();
    	} catch (NoSuchMethodException e) {
	    	e.printStackTrace();
    	} catch (IllegalArgumentException e) {
	    	e.printStackTrace();
    	} catch (IllegalAccessException e) {
	    	e.printStackTrace();
    	} catch (InvocationTargetException e) {
	    	e.printStackTrace();
    	}
    	
   	    return connection;
    }

	// Третья попытка: небезопасный RFCOMM сокет
	public boolean btConnect3()
    {
    	boolean connection = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
				Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			return connection;
		}
    	logD(TAG,"... Третья попытка. Функция btConnect() - начало соединения ...");
    	logD(TAG,"... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");
    	
    	try 
    	{
    		SystemClock.sleep(256);
    		// The insecure variant does not require an authenticated link key, which can let
    		// adapters without proper pairing accept the connection.
    		btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
	    	logD(TAG,"...Функция createInsecureRfcommSocketToServiceRecord  отработала ...");
    	} 
    	catch (IOException e) {
    		logI(TAG, "...Ошибка в функции createRfcommSocketToServiceRecord: " + e.getMessage() + " ...");
		}

    	try 
    	{
    	    //Тут собственно, происходит соединение!
    		SystemClock.sleep(256);
    		btSocket.connect();
    	    logD(TAG,"...Соединение установлено и готово к передачи данных...");
   	        connection = true;
    	} 
    	catch (IOException e) 
    	{
    		e.printStackTrace();
   			logI(TAG, "...Ошибка в функции btSocket.connect(): " + e.getMessage() + " ...");
   			logD(TAG,"...Переменная connection: " + connection + " ...");
    		try 
    		{
    			btSocket.close();
    		} 
    		catch (IOException e1) 
    		{
    			e1.printStackTrace();
   				logD(TAG, "... Ошибка в функции btSocket.close(): " + e1.getMessage() + " ...");	
    		}
    	}
    	
   	    return connection;
    }

	/**
	 * Connects the peripheral and polls every 64 ms while isConnecting() holds; this method sets
	 * no timeout of its own. Only a connected peripheral that findOBD classifies as OBD replaces
	 * the shared stream fields, and only then does it return true.
	 */
	public boolean peripheralConnectBLE(Peripheral peripheral, boolean useCache) {
		peripheral.connect(MainActivity, useCache);
		while (peripheral.isConnecting()) {
			SystemClock.sleep(64);
		}

		boolean connection = false;
		if (peripheral.isConnected()) {
			peripheral.findOBD(false);
			if (peripheral.isOBDDevice()) {
				try {
					inStream = peripheral.getInputStream();
					outStream = peripheral.getOutputStream();
					inBuf = new BufferedInputStream(inStream);
					connection = true;
				} catch (Exception e) {
					logI(TAG, "... Ошибка в функции btConnectLE: " + e.getMessage() + " ...");
				}
			}
		}
		return connection;
	}

	/**
	 * Up to three tries for the selected LE address: the stored Peripheral, the same one again
	 * after disconnect, 512 ms and useCache true, and finally a new Peripheral that replaces the
	 * map entry. An exception anywhere leads straight to the recreate-and-connect path.
	 */
	public boolean btConnectLE()
	{
		aborting = false;
    	boolean connection = false;
    	logI(TAG,"... Первая попытка. Функция btConnectLE() - начало соединения ...");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
			Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			return connection;
		}

		if (this.bleDeviceAddress == null) {
			return connection;
		}

    	logI(TAG,"... BLE Удалённое устройство: " + this.bleDeviceAddress + " ...");

		boolean connected = false;
		try {
			BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter(); // Получение адаптеров устройств Bluetooth

			// A missing entry is created only for a well-formed address; otherwise the lookup
			// below finds nothing and the result is "not found".
			if (!peripherals.containsKey(this.bleDeviceAddress) && (BluetoothAdapter.checkBluetoothAddress(this.bleDeviceAddress))) {
				BluetoothDevice deviceBT = mBTAdapter.getRemoteDevice(this.bleDeviceAddress); // Получение удалённого устройства по адресу
				Peripheral peripheral = new Peripheral(deviceBT);
				peripherals.put(this.bleDeviceAddress, peripheral);
			}

			Peripheral peripheralToConnect = peripherals.get(this.bleDeviceAddress);
			if (peripheralToConnect != null) {
				connected = peripheralConnectBLE(peripheralToConnect, false);
				if (connected) {
					logI(TAG, "Peripheral " + this.bleDeviceAddress + " connected.");
				} else {
					if (!aborting) {
						logI(TAG, "Peripheral " + this.bleDeviceAddress + " connect failed... retry...");
						peripheralToConnect.disconnect();
						SystemClock.sleep(512);
						connected = peripheralConnectBLE(peripheralToConnect, true);
						if (connected) {
							logI(TAG, "Peripheral " + this.bleDeviceAddress + " connected.");
						} else {
							if (!aborting) {
								// re-create peripheral
								logI(TAG, "... Re-Create device: " + " ...");
								BluetoothDevice deviceBT = mBTAdapter.getRemoteDevice(this.bleDeviceAddress); // Получение удалённого устройства по адресу
								Peripheral peripheral = new Peripheral(deviceBT);
								peripherals.put(this.bleDeviceAddress, peripheral);
								try {
									connected = peripheralConnectBLE(peripheral, false);
								} catch (Exception e) {
									e.printStackTrace();
									logI(TAG, "...FINAL Ошибка в функции  BLE.connect(): " + e.getMessage() + " ...");
								}

								if (connected) {
									logI(TAG, "Peripheral " + this.bleDeviceAddress + " connected.");
								} else {
									logI(TAG, "Peripheral " + this.bleDeviceAddress + " connect 2 failed... aborting...");
								}
							}
						}
					}
				}
			} else {
				logI(TAG, "Peripheral " + this.bleDeviceAddress + " not found.");
				connected = false;
			}

			connection = connected;
			if (connection) {
				logI(TAG, "... BLE Соединение установлено и готово к передачи данных...");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logI(TAG, "...Ошибка в функции  BLE.connect(): " + e.getMessage() + " ...");
			if (!aborting) {
				// re-create peripheral
				logI(TAG, "... Re-Create device: " + " ...");
				BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter(); // Получение адаптеров устройств Bluetooth
				BluetoothDevice deviceBT = mBTAdapter.getRemoteDevice(this.bleDeviceAddress); // Получение удалённого устройства по адресу
				Peripheral peripheral = new Peripheral(deviceBT);
				peripherals.put(this.bleDeviceAddress, peripheral);
				try {
					connected = peripheralConnectBLE(peripheral, false);
				} catch (Exception e1) {
					e1.printStackTrace();
					logI(TAG, "...FINAL Ошибка в функции  BLE.connect(): " + e1.getMessage() + " ...");
				}
			}
			connection = connected;
		}

    	logD(TAG,"...Переменная connection: " + connection + " ...");
   	    return connection;
    }
	
    /**
     * Closes the link of the current connectionType. For the Bluetooth types that means the RFCOMM
     * socket and every peripheral that is connected or connecting, with disconnect(true), because
     * the two types share this branch. Close errors are ignored.
     */
    public void btDisconnect()
    {
	    int connection_type = this.connectionType;
	    if (connection_type == 1 || connection_type == 3) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				return;
			}
			if (btSocket != null) {
				try {
					btSocket.close();
				} catch (IOException ignored) {
				}
			}
			if (!peripherals.isEmpty()) {
				try {
					for (Peripheral peripheral : peripherals.values()) {
						if (peripheral.isConnected() || peripheral.isConnecting()) {
							peripheral.disconnect(true);
						}
					}
				} catch (Exception ignored) {
				}
			}
    	}
    	else if(connection_type == 2) {
    		try 
	   		{
    			if(wifiSocket != null) {
        			wifiSocket.close();
	    		}
	   		} catch (IOException e) {
	   		}	
    	}
    	else {
    		try {
	    		// USB falls into the final branch; any exception, including a null
	    		// usbSerialDevice, is swallowed.
	    		if(connection_type == 0){
	    			if(usbSerialDevice.isConnected()){
	    				usbSerialDevice.disconnect();
	    			}
	    		}

			} catch (Exception e) {
			}
    	}
    	logD(TAG,"...function btDisconnect ...");
    }
    
    /**
     * For the Bluetooth types it first closes the current link and then switches the adapter off
     * if it is on; other link types only log.
     */
    public void btTurnOff()
    {
	    int connection_type = this.connectionType;
	    if (connection_type == 1 || connection_type == 3) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				return;
			}
			btDisconnect();  // Отключение текущего соединения
			BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	    	if(mBTAdapter != null) {
    			if(mBTAdapter.isEnabled()) {
					mBTAdapter.disable(); // выключаем модуль Bluetooth
    			}
			}
    	}
    	logD(TAG,"...function btTurnOff ...");
    }

	public void wifiConnect() {

		WifiP2pDevice device = peers.get(0);
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = device.deviceAddress;
		config.wps.setup = WpsInfo.PBC;
	}

	private WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {
		@Override
		public void onSuccess() {

		}

		@Override
		public void onFailure(int reason) {
		}
	};

	public void discoverPeers() {
	}

	/**
	 * Replaces peers with the refreshed peer collection when it differs, and logs when no peers
	 * remain.
	 */
	public WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
		@Override
		public void onPeersAvailable(WifiP2pDeviceList peerList) {

			Collection<WifiP2pDevice> refreshedPeers = peerList.getDeviceList();
			if (!refreshedPeers.equals(peers)) {
				peers.clear();
				peers.addAll(refreshedPeers);
			}

			if (peers.size() == 0) {
				logD(TAG, "No WiFi devices found");
				return;
			}
		}
	};

	public WifiP2pManager.ConnectionInfoListener connectionListener = new WifiP2pManager.ConnectionInfoListener() {

		@Override
		public void onConnectionInfoAvailable(WifiP2pInfo info) {
			if (info.groupFormed && info.isGroupOwner) {
			} else if (info.groupFormed) {
			}
		}
	};

	/**
	 * Makes up to 10 connection attempts to ipAddress:wifiPort and stops at the first success.
	 * Each attempt uses a new socket bound to an ephemeral local port with a 1000 ms connect
	 * timeout, so total failure takes roughly 10 s or more. A failed attempt closes its socket.
	 */
	public boolean wifiInitSocket()
    {
		InetSocketAddress socketAddress = new InetSocketAddress(ipAddress,wifiPort);
		int i = 0;
	    boolean result = false;
	    do
	    {
	    	try
			{
                this.wifiSocket = null;
				this.wifiSocket = new Socket(); 
				this.wifiSocket.bind(null);
				this.wifiSocket.connect(socketAddress, 1000);
				result = this.wifiSocket.isConnected(); // Пытаемся создать сокет
			}
			// В случае удачи возвращаем true и выходим из цикла,
			// иначе пытаемся создать сокет еще раз
			catch(IOException e){
				logD(TAG,"... Сокет не был создан ...");
	    		logD(TAG, "... Ошибка в функции wifiInitSocket: " + e.getMessage() + " ...");
				try {
					this.wifiSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			i++;
	    }
	    while((result == false) && (i < 10));		

	    return(result);
    } 

	/**
	 * Parses params as JSON and forwards it to the JSONObject overload; a malformed string drops
	 * the event silently.
	 */
	public void logCoreEvent(String eventName, String params)
	{
		try {
			logCoreEvent(eventName, new JSONObject(params));
		} catch (JSONException e) {
		}
	}

	public void onUSBDeviceAttached()
	{
	}

	/**
	 * btDisconnect acts on the current connectionType, so the USB device is closed only while USB
	 * is the selected link.
	 */
	public void onUSBDeviceDetached()
	{
		btDisconnect();
	}

	/** The USB receivers are registered on the activity, so they go when it is destroyed. */
	public void unregisterUSBReceivers()
	{
		if (usbSerialManager != null) {
			usbSerialManager.unregisterReceivers();
		}
	}

	public void changeConnectionSettings(int connectionType, String param1)
	{
		btDisconnect();
		if (this.connectionType != 0) {
			lastConnectionType = this.connectionType;
		}
		this.connectionType = connectionType;
	    if(connectionType == 1)
	    {
	    	IntentFilter intentBT = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    	MainActivity.registerReceiver(receiverBT, intentBT);
			this.classicBlueToothAddress = emptyIsNull(param1);
			// btConnect looks the device up again from the new address.
			this.device = null;
	    }
	    else
	    {
			try {
		    	MainActivity.unregisterReceiver(receiverBT);
			} catch (Exception e) {
			}
	    }
		if (connectionType == 2) {
			String[] temp = param1.split(":");
			this.ipAddress = temp[0];
			if (temp.length > 1) {
				// A non-numeric port part throws NumberFormatException to the caller after the
				// type has already changed.
				this.wifiPort = Integer.parseInt(temp[1]);
			}
		}
		if (connectionType == 3) { // BT LE
			this.bleDeviceAddress = emptyIsNull(param1);
		}
	    	    
	}
	
    /**
     * The second event argument is true only when param has non-whitespace text, so "  " and null
     * both give false; any nonzero block value gives true.
     */
    public void InterfaceMessage(String FunctionName, String param, int block) {
		if ((param == null) || param.trim().isEmpty()) {
			EventBus.getDefault().post(new Core2InterfaceEvent(0, false, (block!=0), param, FunctionName));
		} else {
			EventBus.getDefault().post(new Core2InterfaceEvent(0, true, (block!=0), param, FunctionName));
		}
    }

	/**
	 * Serializes params on the analytics executor, not at call time, so changes made to the object
	 * after this call can reach the report. Activation is repeated for every event, and a failure
	 * is reported as an error, with a failure in that report ignored as well.
	 */
	public void logCoreEvent(final String eventName, final JSONObject params) throws JSONException
	{
        AppMetricaActivator.getAppMetricaExecutor().execute(new Runnable()
        {
                @Override
                public void run()
                {
                    try {
                        AppMetricaActivator.activate(MainActivity.getApplicationContext());
                        AppMetrica.reportEvent(eventName, params.toString());
                    } catch (Exception e)
                    {
                        try {
                            AppMetrica.reportError("Cannot send core appmetrica event", e);
                        } catch (Exception a){}
                    }
                }
        });
	}

    public void requestPermissions(String permission, int permission_res_code)
	{
        // The answer arrives through the activity's onRequestPermissionsResult with
        // permission_res_code as the request code.
        ActivityCompat.requestPermissions(MainActivity, new String[]{permission}, permission_res_code);
	}

	public void showAuthentificationDialog(int permission_res_code)
	{
		MainActivity.showAccountPicker(permission_res_code);
	}

	public void startQueryingInventory() {
		MainActivity.showAccountPicker(MotordataELM.INVENTORY_REQUEST);
	}

	/**
	 * Sticky subscription: registering delivers an already posted SubsEvent at once on the main
	 * thread, and this handler then removes the event and unregisters, so each
	 * queryInventorySilently call handles exactly one event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onSubsEvent(SubsEvent event){
		MainActivity.queryInventorySilently();
		EventBus.getDefault().removeStickyEvent(event);
		EventBus.getDefault().unregister(this);
	}

	public void queryInventorySilently() {
		// EventBus throws when this object is already registered, so a second call before a
		// SubsEvent arrives fails.
		EventBus.getDefault().register(this);
	}

	public void startQueryingPrices(int price_index) {
		logD(TAG, "startQueryingPrices");
		MainActivity.getPrices(price_index);
	}

	public String getIntMotordataStorageDirectory()
	{
		// getDir creates the private directory if needed; Android stores it with an "app_" prefix
		// inside the app data directory.
		return MainActivity.getApplicationContext().getDir("Motordata", Context.MODE_PRIVATE).getPath();
	}

	public void onBackPressed() {
		logD(TAG, "... onBackPressed: ..." );
		backButtonPressed();
	}

	/**
	 * Returns 1 when either fine or coarse location is granted, and 0 only when both are missing.
	 */
	public int isNavigationEnabled() {
		if (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * MtdLocation is created on first use and reused afterwards.
	 */
	public String getLastLocation() {
		if (mtdLocation == null) {
			mtdLocation = new MtdLocation(MainActivity);
		}
		return mtdLocation.getLastLocation();
	}
	
	/**
	 * On Android 10 and below this is the public "Motordata" directory at the top of external
	 * storage; later versions use the app-specific external files directory. An empty string is
	 * returned when storage is not mounted or a lookup throws.
	 */
	public String getExtMotordataStorageDirectory()
	{
		File exDir = null;
		String externStoragePath = null;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    exDir = Environment.getExternalStoragePublicDirectory("Motordata");
                    externStoragePath = exDir.getPath();
                } else {
                    exDir = MainActivity.getApplicationContext().getExternalFilesDir(null);
                    externStoragePath = exDir.getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace( );
            logE(TAG,"... ReadFile, IOException #2: " + e.getMessage() + " ...");
        }
        if (externStoragePath == null) externStoragePath = "";
		logD(TAG, "... Путь к внешнему хранилищу: " + externStoragePath + " ...");
		return externStoragePath;
	}
	
	/**
	 * Returns 1 when WRITE_EXTERNAL_STORAGE is granted, otherwise 0.
	 */
	public int getStorageAccessStatus() {
		if (ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return 1;
		}
		return 0;
	}

    /**
     * Writes the raw bytes to the current link and returns nothing. A null outStream drops the
     * data silently. A write error on any link but USB closes and reopens the link through
     * btConnect, whose status message is discarded, and the failed buffer is not sent again.
     */
    public void WriteFile(byte[] buffer) {
        String[] msg = new String[1];
        Log.d(TAG,"... Данные для отправки: " + new String(buffer) + " ...");
        
        try {
            if(outStream != null) {
                outStream.write(buffer);
            }
        } catch (IOException e) {
            logE(TAG,"... Ошибка отправки данных: " + e.getMessage() + " ...");
			if(this.connectionType != 0) {
	            btDisconnect();
    	        btConnect(msg);
			}            
        }
    }

	/**
	 * Reads one adapter reply into buffer and returns the byte count, at most maxBytes.
	 * firstByteTimeout is the wait for the first byte in milliseconds; every successful read pushes
	 * the deadline to now + nextByteTimeout. Returns early once the last byte read is '>' and
	 * nothing more is available, or once maxBytes bytes are in. On timeout it returns what it has,
	 * possibly 0.
	 */
	public int ReadFile(byte[] buffer,int maxBytes, int firstByteTimeout, int nextByteTimeout)
    {			
		      // The deadline is an absolute elapsedRealtime value. With firstByteTimeout = 1024 and
		      // nextByteTimeout = 1024, a reply that keeps trickling in can take longer than 1024 ms
		      // in total, because each chunk re-arms the deadline.
		      long deadline = SystemClock.elapsedRealtime() + firstByteTimeout;
		      int bytes = 0;
			  // Without an open link this returns 0 at once and never waits out the timeout.
			  if(inBuf == null){
				  return 0;
			  }
		      String[] msg = new String[1];
		      int available = 0;
		      boolean endFound = false;
		      while(SystemClock.elapsedRealtime() < deadline){
				try {
					// If available() fails, the link is reopened through btConnect and polling
					// continues until the deadline.
					available = inBuf.available();
				} catch (IOException | NullPointerException e) {
					e.printStackTrace( );
					logE(TAG,"... ReadFile, IOException #1: " + e.getMessage() + " ...");
					btConnect(msg);
				}
				// Clamps the read so buffer never holds more than maxBytes bytes. Example: with
				// maxBytes = 64, bytes = 60 and available = 10, only 4 bytes are read.
				if(bytes + available > maxBytes){
					available = maxBytes - bytes;
				}
				if(available > 0) {
					try {
						int read = inBuf.read(buffer, bytes, available);
						if (read > 0) {
							bytes = bytes + read;
							// Only the last byte of the bytes read so far is checked, so a '>' in
							// the middle of a chunk does not end the reply.
							if (bytes > 0 && buffer[bytes - 1] == '>') {
								endFound = true;
							}
							if (bytes >= maxBytes) {
								Log.d(TAG,"... Считано " + bytes + " байт");
								return bytes;
							}
							// Each chunk moves the deadline to nextByteTimeout from now, replacing
							// the first-byte timeout.
							deadline = SystemClock.elapsedRealtime() + nextByteTimeout; //new extend loop for another cycle
						}
						else
							break;
					} catch (IOException e) {
						logE(TAG,"... ReadFile, IOException #2: " + e.getMessage() + " ...");
						break;
					}
				} else {
					// Stops early only after a prompt has been seen. Without this, every complete
					// reply would wait out the full nextByteTimeout before returning.
					if (endFound) {  // ответ уже завершён символом '>', новых данных нет
						Log.d(TAG,"... Считано " + bytes + " байт");
						return bytes;
					}
				}
			}
			// Reaching the deadline without a '>' prompt returns whatever arrived, which may be 0
			// bytes, and callers such as btVerifyOBD decode that partial count as it is.
			logD(TAG,"... Неполное сообщение. Считано " + bytes + " байт.");
			return bytes;
    }
}
