/*
 * Hosts the Cordova web interface and links it to the Motordata core through EventBus. Messages
 * for the core are posted as ServiceEvent by sendToCore, come back into onServiceEvent while the
 * activity is registered between onStart and onStop, and are handed to
 * MDCore.InterfaceMsgReceiver; replies meant for the page are posted as Core2InterfaceEvent.
 * onCreate either exports a logcat dump and closes, or fills the shared statics, starts the core,
 * loads the page and sets up billing, Wi-Fi and the recorded Bluetooth state. Activity results
 * from pickers, Bluetooth enabling and account or purchase flows become JSON messages shaped as
 * {"Name":...,"Params":{...}}, and onDestroy sends the core a Destroy message and restores
 * Bluetooth to its state at creation.
 */
package com.cyderix.obd;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.AccountPicker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotordataELM extends CordovaActivity {
	
	//Motordata application package name
	public static String PACKAGE_NAME;
	
	//Вводим переменную, в которую будем помещать получаемое значение
	public static TelephonyManager tManager;
	
	public static int loadCnr;
	/**
	 * Set in onCreate to the app-private directory returned by getDir("Motordata"), which Android
	 * names with an app_ prefix.
	 */
	public static String debugDir;
	public static String filesDirInternal;
	
	/**
	 * Static, so it outlives a single activity instance; the log-export launch never assigns it,
	 * which is why onDestroy checks it for null.
	 */
	public static MotordataCore MDCore;
	
	TextView txtPluginInfo;
	
	//For elm auto connect to bluetooth
	static final int ENABLE_BT_REQUEST_CODE = 200;
	
	MtdBilling mtdBilling;
	String Msg;
	String base64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
	
	/**
	 * These request codes are matched in onActivityResult before the SKU loop in its default
	 * branch, so a SKU core id equal to one of them would be handled by the named case instead.
	 */
	static final int INVENTORY_REQUEST = 102;
	static final int OPEN_DIRECTORY = 103;
	static final int OPEN_DOCUMENT = 127;
	static final int CLOSE_DIRECTORY = 109;
	/**
	 * A single fixed id means showing the status notification again replaces the earlier one, and
	 * hideStatusBarNotification cancels it by the same id.
	 */
	private static final int SERVICE_IS_RUNNING_NOTIFICATION_ID = 45349;
	public static final int ACTION_MOTORDATA_INTERFACE_DATA = 24346;
	
	/**
	 * Once a channel with this id exists, its user settings stay with it; changing the id creates
	 * a separate channel.
	 */
	public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "defnotifchnl";
	
	// Debug tag, for logging
	static final String TAG = "PurchaseActivity";
	
	/**
	 * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so btRequestEnableState holding it
	 * means no answer has arrived yet.
	 */
	static final int RESULT_UNKNOWN = 1;
	
	static final int SELECT_DEVICE_LE_REQUEST_CODE = 243;
	
	private ServiceConnection mConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	/**
	 * The attachment Uri in sendLogcatLog spells out the same folder alias and file name, so these
	 * values and that Uri must change together.
	 */
	static final String logsDir = "Debug";
	static final String logcatFileName = "logcat.txt";
	
	/**
	 * Recorded in onCreate before anything here can turn Bluetooth on; onDestroy reads it to
	 * decide whether to switch Bluetooth off again.
	 */
	private static boolean btStateOnCreate;
	
	/**
	 * Registered as a field initializer, so registration happens during construction, before the
	 * activity is started, as the Activity Result API requires; requests launched by
	 * btAdapterRequestEnable return here rather than to onActivityResult.
	 */
	private ActivityResultLauncher<Intent> btActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			
			// Stores the raw result code for the core; btAdapterRequestEnable sets it to
			// RESULT_UNKNOWN beforehand, so the core can tell a pending request from a finished
			// one.
			MotordataCore.btRequestEnableState = result.getResultCode();
			// The InterfaceEnter message, with empty Params, is sent only when the user enabled
			// Bluetooth and the core has autoConnect set; a refusal only updates
			// btRequestEnableState.
			if (MotordataCore.btRequestEnableState == Activity.RESULT_OK && MotordataCore.autoConnect){
				String message = null;
				JSONObject messageObject = new JSONObject();
				JSONObject messageParams = new JSONObject();
				try {
					messageObject.put("Name", "InterfaceEnter");
					messageObject.put("Params", messageParams);
					message = messageObject.toString();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendToCore(message);
			}
		}
	});
	
	private static void copyFile(File source, File destination) throws IOException {
		try (InputStream in = new FileInputStream(source)) {
			try (OutputStream out = new FileOutputStream(destination)) {
				byte[] buf = new byte[1024];
				int length;
				while ((length = in.read(buf)) > 0) {
					out.write(buf, 0, length);
				}
			}
		}
	}
	
	/**
	 * Deletes the logcat file left by an earlier export; when the Debug folder or the file is
	 * absent it does nothing and creates nothing.
	 */
	private void clearLogcat() {
		String logs = this.getFilesDir().getPath() + "/" + logsDir;
		File folder = new File(logs);
		if (folder.exists()) {
			
			logs = logs + "/" + logcatFileName;
			File file = new File(logs);
			if (file.exists()) {
				file.delete();
			}
		}
		
	}
	
	/**
	 * Runs instead of the normal start when the launch intent carries the sendLogcat action: it
	 * dumps the current log into the Debug folder, opens a share chooser with the file attached,
	 * then closes the task.
	 */
	private void sendLogcatLog() {
		try {
			Process logcat;
			String logs = this.getFilesDir().getPath() + "/" + logsDir;
			File folder = new File(logs);
			if (!folder.exists()) {
				folder.mkdir();
			}
			logs = logs + "/" + logcatFileName;
			File file = new File(logs);
			// The earlier file is removed first, so the attachment holds only this dump.
			if (file.exists()) {
				file.delete();
			}

			// With -d logcat writes what is already buffered and exits rather than following the
			// log.
			logcat = Runtime.getRuntime().exec("logcat -d -f" + logs);
			// Android O and above
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				logcat.waitFor(3, TimeUnit.SECONDS);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("text/html");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
			String appVersion = "";
			try {
				appVersion = " " + getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Logcat" + appVersion);
			// The body text is a JSON object holding the device, model and product names from
			// Build.
			JSONObject deviceInfo = new JSONObject();
			
			try {
				deviceInfo.put("DEVICE", android.os.Build.DEVICE);
				deviceInfo.put("MODEL", android.os.Build.MODEL);
				deviceInfo.put("PRODUCT", android.os.Build.PRODUCT);
				sendIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ArrayList<Uri> attachments = new ArrayList<Uri>();
			attachments.add(Uri.parse("content://com.cyderix.obd.fileprovider/logs/logcat.txt"));
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			
			startActivity(Intent.createChooser(sendIntent, "Send Email"));
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached after the chooser starts and also after a caught exception, so this launch
		// always ends by finishing the task.
		this.finishAffinity();
	}
	
	/**
	 * Any ServiceEvent subscriber receives the message, including onServiceEvent in this class
	 * while it is registered, which forwards it to MDCore.InterfaceMsgReceiver unless it names a
	 * save or load request.
	 */
	public void sendToCore(String message) {
		EventBus.getDefault().post(new ServiceEvent(ACTION_MOTORDATA_INTERFACE_DATA, message));
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as with a cancelled request, logs nothing; only the first
		// permission of the request is reported.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			MDCore.logV(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
		}
	}
	
	/**
	 * Dispatch is by substring search over the whole message text, so a name appearing anywhere,
	 * even inside a value, selects the branch; the save name is tested before the load name.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onServiceEvent(ServiceEvent event) {
		switch (event.what) {
			case ACTION_MOTORDATA_INTERFACE_DATA:
				String event_message = event.message;
				try {
					String responseName;
					// Expects
					// {"Name":"expenseRecordsSaveAllV10","Params":{"Filename":...,"Data":...}};
					// Data is written as UTF-8 bytes, and the reply to the page carries the same
					// Name with Result 1 on success or 0 when parsing or writing throws.
					if (event_message.contains("expenseRecordsSaveAllV10")) {
						JSONObject messageObject = new JSONObject();
						JSONObject messageParams = new JSONObject();
						responseName = "expenseRecordsSaveAllV10";
						try {
							JSONObject jsonResults = new JSONObject(event_message);
							
							JSONObject jsonParams = jsonResults.getJSONObject("Params");
							
							String filename = jsonParams.getString("Filename");
							String data = jsonParams.getString("Data");
							saveJsonFileToDownloads(filename, data.getBytes(StandardCharsets.UTF_8));
							messageParams.put("Result", 1);
						} catch (Exception e) {
							messageParams.put("Result", 0);
							Log.d(TAG, "...expenseRecordsSaveAllV10: " + e.getMessage());
						}
						messageObject.put("Name", responseName);
						messageObject.put("Params", messageParams);
						EventBus.getDefault().post(new Core2InterfaceEvent
								(0, false, true, null, messageObject.toString()));
						MDCore.logD(TAG,"... expenseRecordsSaveAllV10: " + event_message + " ...");
					} else if (event_message.contains("expenseRecordsLoadV10")) {
						openJsonFile();
						MDCore.logD(TAG,"... expenseRecordsLoadV10 ...");
					} else {
						// Messages containing readyForNext are still forwarded below but are not
						// logged.
						if (!event_message.contains("readyForNext")) {
							MDCore.logD(TAG, "... Строка из Интерфейса: " + event_message + " ...");
						}
						// Back Key on Android and Windows Phones
						if(event_message.contains("backButtonPressed") && event_message.contains("activePageId") &&
								(event_message.contains("page-elm-connection-log") || event_message.contains("elm_dtc_all"))) {
							MDCore.onBackPressed();
						}
						MDCore.InterfaceMsgReceiver(event_message);
					}
				} catch (Exception e) {
					Log.d(TAG, "...onServiceEvent: " + e.getMessage());
				}
				break;
		}
	}
	
	// Create and show toast message
	public void toastMessage(String title, String message, int severity, int toast_length) {
		// Shows title and message joined by " - " for toast_length; severity does not change the
		// toast.
		Toast toast = Toast.makeText(getBaseContext(), title + " - " + message, toast_length);
		toast.show();
	}
	
	/**
	 * Calls createNotificationChannel first so that on Android 8+ the channel named in the builder
	 * exists before the notification is posted.
	 */
	private Notification buildNotification(String title, String msg) {
		// Create creates the notification channel if it doesn't already exist for OS versions
		// that require notification channels.  Uses channel DEFAULT_NOTIFICATION_CHANNEL_ID
		this.createNotificationChannel();
		// Create a builder for notification contents
		Notification.Builder notificationBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Ensure created notifications are displayed by the Notification Manager.  See above comments.
			notificationBuilder = new Notification.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_ID);
		} else {
			notificationBuilder = new Notification.Builder(this);
		}
		notificationBuilder.setSmallIcon(android.R.drawable.ic_notification_overlay);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(msg);
		
		notificationBuilder.setAutoCancel(true);
		
		// Set up call back intent for Notification.
		Intent activityIntent = new Intent(this, MotordataELM.class);
		Context appContext = this.getApplicationContext();
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; with request code
		// 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent that reopens this
		// activity.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				appContext,
				0,
				activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notificationBuilder.setContentIntent(resultPendingIntent);
		// build and return the notification
		return notificationBuilder.build();
	}
	
	private void showNotification(int id, String title, String msg) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			Notification notification = buildNotification(title, msg);
			notificationManager.notify(id,notification);
		}
	}
	
	/**
	 * Calling this again with the same id does not create a second channel, so it can run before
	 * each notification; IMPORTANCE_LOW posts without sound.
	 */
	public void createNotificationChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Notification channels exist only on Android O and above
			return;
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}
		//
		// Create channel
		//
		String name = "Notifications";
		NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
		channel.enableLights(false);
		channel.enableVibration(false);
		channel.setShowBadge(false);
		// Register channel with notification manager
		notificationManager.createNotificationChannel(channel);
	}
	
	public void showPurchaseNotification(String appName, String title, String text, int milestone) {
	}
	
	public void hidePurchaseNotification () {
	}
	
	public void showStatusBarNotification(String appName, String title, String text, int milestone) {
		showNotification(SERVICE_IS_RUNNING_NOTIFICATION_ID, title, text);
	}
	
	public void hideStatusBarNotification () {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(SERVICE_IS_RUNNING_NOTIFICATION_ID);
		}
	}
	
	/**
	 * This method receive events from Core
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMainActivityEvent(MainActivityEvent event) {
		// Runs on the main thread and receives only while the activity is registered between
		// onStart and onStop.
		switch (event.what) {
			// Core asks to unbind the service
			case MotordataCore.MSG_UNBIND:
				this.doUnBindService();
				break;
		}
	}
	
	public void queryInventorySilently() {
		mtdBilling.queryInventorySilently();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Queries inventory each time the activity returns to the foreground, using the billing
		// object created in onCreate.
		mtdBilling.queryInventoryOnResume();
	}
		
	@Override
	public void onStart() {
		super.onStart();
		// Subscription is paired with the unregister in onStop; EventBus rejects a second register
		// of the same subscriber, so the pair must stay balanced.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		String action = intent.getAction();
		
		// The log-export launch skips all core, billing and interface setup and ends in
		// sendLogcatLog.
		if ("com.cyderix.obd.intent.action.sendLogcat".equals(action)) {
			sendLogcatLog();
		} else {
			// Clear logcat file before MDCore initialization
			clearLogcat();
			// Get a package name
			PACKAGE_NAME = getApplicationContext().getPackageName();
			// Get path to internal storage
			File dirInternal = getDir("Motordata", MODE_PRIVATE);
			debugDir = dirInternal.getPath();
			File fileDir = getFilesDir();
			filesDirInternal = fileDir.getPath();
			// The shared statics and the core's back references are filled before the core is
			// built and InitCoreThread is given this activity.
			MotordataCore.MainActivity = this;
			//Turn on the interface flag
			MotordataCore.interfaceState = true;
			//Create a Motordata core
			MDCore = new MotordataCore();
			//Init Motordata core
			MDCore.InitCoreThread(getApplicationContext(), this);
			
			//For correct start
			SystemClock.sleep(32);
			MDCore.logD(TAG,"...Путь к внутреннему хранилищу: " + debugDir + "...");
			MDCore.logD(TAG,"...log files: " + filesDirInternal + "...");
			
			//Check hardware acceleration state
			PackageManager m = getPackageManager();
			String s = getPackageName();
			try {
				PackageInfo p = m.getPackageInfo(s, 0);
				s = p.applicationInfo.dataDir;
				// Without the hardware_accelerated_manual marker file in the data directory
				// acceleration is always turned on; with it, acceleration is turned on only if
				// hardware_accelerated_on also exists. For example, a data directory holding only
				// the manual marker leaves acceleration at the default.
				File fileHard = new File(s + "/hardware_accelerated_manual");
				if (fileHard.isFile()) {
					fileHard = new File(s + "/hardware_accelerated_on");
					if (fileHard.isFile()) {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					}
				} else
				{
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				}
			} catch (PackageManager.NameNotFoundException e) {
				MDCore.logW("hardwareaccel","Error Package name not found, Exception: " + e.getMessage());
			}
			this.doBindService();
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The cdvStartInBackground extra sends the task to the back right after creation
				// while setup continues.
				if (extras.getBoolean("cdvStartInBackground", false)) {
					moveTaskToBack(true);
				}
			}
			// Loads the Cordova start page, which becomes the web interface exchanging messages
			// with the core.
			loadUrl(this.launchUrl);
			MDCore.logD(TAG,"Creating IAB helper.");
			// mtdBilling is created only on this branch; onResume and the purchase paths use it
			// afterwards.
			mtdBilling = new MtdBilling();
			getBluetoothState();
			mtdBilling.initialize(this);
			initializeWiFi();
			MDCore.logD(TAG,"DSmanager 1");
		}
	}
	
	/**
	 * Queries MediaStore on the primary external volume for an entry whose relative path starts
	 * with Download/MotorData/ and whose display name equals folderName, returning true if any row
	 * matches; a failed query or a null cursor gives false. The volume name requires Android 10,
	 * and it is called only from that branch.
	 */
	public boolean checkDownloadsDirectory (String folderName)
	{
		Uri relativeLocation = MediaStore.Files.getContentUri("external_primary");
		String[] projection = new String[] { MediaStore.Files.FileColumns._ID };
		String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ? AND " +
				MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?";
		String[] selectionArgs = new String[] { Environment.DIRECTORY_DOWNLOADS + "/MotorData/%", folderName };

		try (Cursor cursor = getContentResolver().query(relativeLocation, projection, selection, selectionArgs, null)) {
			return cursor != null && cursor.moveToFirst();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * On Android 10+ an existing folder returns a Uri parsed from the plain relative path, while a
	 * new one is inserted as a directory entry under Download/MotorData and its content Uri
	 * returned, which may be null. Below 10 the folder is made directly in the public Downloads
	 * directory, with no MotorData level, and a file Uri is returned.
	 */
	public Uri createDownloadsDirectory(String folderName) {
		ContentResolver resolver = getContentResolver();
		Uri folderUri = null;
		
		// Check if running on Android 10 (API Level 29) or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues values = null;
			
			if (checkDownloadsDirectory(folderName)) {
				
				return Uri.parse(Environment.DIRECTORY_DOWNLOADS + "/MotorData/" + folderName);
			} else {
				values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, folderName);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "vnd.android.document/directory");
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/MotorData/" + folderName);
				
				folderUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
			}
		} else {
			// For Android versions lower than 10, use File API
			File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File folder = new File(downloadsDir, folderName);
			
			if (!folder.exists()) {
				folder.mkdirs();
			}
			
			// No FileName param in this Uri
			folderUri = Uri.fromFile(folder);
		}
		
		return folderUri; // returns the URI to the folder
	}
	/**
	 * Writes data to a file named filename in the ERBackup folder and throws IOException when no
	 * Uri can be made; callers such as onServiceEvent turn that into Result 0. A null output
	 * stream writes nothing and raises no error.
	 */
	private void saveJsonFileToDownloads(String filename, byte[] data) throws IOException {
		ContentResolver resolver = getContentResolver();
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
		
		
		Uri uri = null;
		// Creates the folder entry. From Android 10 the returned Uri is not used because the file is
		// placed through RELATIVE_PATH below; before that it is the folder the file is written to.
		Uri folderUri = createDownloadsDirectory("ERBackup");
		// The method for Android 10 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/MotorData/ERBackup/");
		}
		// Below Android 10 no MediaStore entry is made; the file goes into the folder by its name
		// alone, so a name with a path in it stays in that folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// On Android 10+ each call inserts a new MediaStore entry, so saving twice creates two
			// entries.
			uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
		} else {
			uri = Uri.fromFile(new File(folderUri.getPath(), new File(filename).getName()));
		}
		// If the URI object is null, it means the MediaStore API is not supported by the device
		if (uri == null) {
			throw new IOException("Failed to create new MediaStore entry.");
		}
		
		try (OutputStream outputStream = resolver.openOutputStream(uri)) {
			if (outputStream != null) {
				outputStream.write(data);
				outputStream.flush();
			}
		}
	}
	
	/**
	 * The chosen tree comes back in onActivityResult under OPEN_DIRECTORY, which sends the path to
	 * the core as saveLogFiles.
	 */
	public void openFolder() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivityForResult(intent, OPEN_DIRECTORY);
	}
	
	public void openJsonFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Filters on the same MIME type saveJsonFileToDownloads writes, so the picker lists such
		// backups; the result arrives under OPEN_DOCUMENT.
		intent.setType("application/octet-stream");
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(Environment.DIRECTORY_DOWNLOADS + "/MotorData/ERBackup"));
		startActivityForResult(intent, OPEN_DOCUMENT);
	}
	
	public void btAdapterRequestEnable() {
		//Initialise Bluetooth Adapter
		Intent btState = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Android 12+ needs BLUETOOTH_CONNECT for this request; the state is set to RESULT_UNKNOWN
		// before launching so the core sees the request as pending until the callback replaces it.
		btState.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		//for Android 12+
		MotordataCore.btRequestEnableState = RESULT_UNKNOWN;
		// The launcher's callback replaces btRequestEnableState with the real result code and may
		// send InterfaceEnter.
		btActivityResultLauncher.launch(btState);
	}
	
	public void initializeWiFi() {
		// The core reads wifiManager from this static; it comes from the application context so it
		// does not hold this activity.
		MotordataCore.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	@SuppressLint("MissingPermission")
	private void getBluetoothState() {
		// Stays false on a device with no Bluetooth adapter, so onDestroy then looks for an
		// adapter, finds none and does nothing.
		MotordataELM.btStateOnCreate = false;
		// Get the default adapter
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {// Check for Bluetooth support on this device
			MotordataELM.btStateOnCreate = btAdapter.isEnabled();
		}
	}
	
	@Override
	public void onDestroy () {
		// Cleared before the rest of teardown; the core then gets a Destroy message with empty
		// Params and unregisters its USB receivers.
		MotordataCore.interfaceState = false;
		super.onDestroy();
		String messageStr = null;
		JSONObject messageObject = new JSONObject();
		JSONObject messageParams = new JSONObject();
		try {
			messageObject.put("Name", "Destroy");
			messageObject.put("Params", messageParams);
			messageStr = messageObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (MDCore!=null) {
			MDCore.InterfaceMsgReceiver(messageStr);
			MDCore.unregisterUSBReceivers();
		}
		// Turn Bluetooth back off if it was off when the activity was created; the log export
		// launch recorded no state, so it leaves Bluetooth alone.
		if (!MotordataELM.btStateOnCreate && !"com.cyderix.obd.intent.action.sendLogcat".equals(getIntent().getAction())) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {// Check for Bluetooth support on this device
				if (btAdapter.isEnabled()) {
					// Disabling the adapter needs BLUETOOTH_CONNECT; when it is not granted the
					// method returns with Bluetooth left on.
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					btAdapter.disable();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MDCore.logD(TAG,"onBackPressed");
	}
	
	@SuppressLint({"Range", "MissingPermission"})
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		String message = null;
		
		JSONObject messageObject = new JSONObject();
		JSONObject messageParams = new JSONObject();
		
		try {
			switch (requestCode){
				case INVENTORY_REQUEST:
					if (resultCode == Activity.RESULT_OK) {
						// The account picker started by showAccountPicker puts the chosen name
						// under KEY_ACCOUNT_NAME; the core stores it before inventory is queried.
						String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
						MDCore.setGoogleAccountName(accountName);
						if (mtdBilling == null) return;
						mtdBilling.queryInventoryAsync(this);
					} else if (resultCode == Activity.RESULT_CANCELED) {
						Toast.makeText(this, MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, Toast.LENGTH_SHORT).show();
					}
					break;
				case OPEN_DIRECTORY:
					if (resultCode == Activity.RESULT_OK && null != data) {
						String dirPath = null;
						// The tree Uri is decoded and split on ':'; the third piece is taken as
						// the path under external storage. For example, a decoded Uri ending in
						// primary:Download/Logs gives the external storage root plus
						// /Download/Logs. The root of the volume (nothing after primary:) gives
						// the external storage root itself.
						String dir = Uri.decode( data.getData().toString());//cut off the beginning
						String[] dirArr = dir.split( ":" );
						dirPath = Environment.getExternalStorageDirectory().toString();
						if (dirArr.length > 2) {
							dirPath += ("/" + dirArr[2]);
						}
						try {
							messageParams.put("Path", dirPath);
							messageObject.put("Name", "saveLogFiles");
							messageObject.put("Params", messageParams);
							message = messageObject.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendToCore(message);
					}
					break;
				case ENABLE_BT_REQUEST_CODE:
					if (resultCode == Activity.RESULT_OK && MotordataCore.autoConnect){
						message = null;
						messageParams = new JSONObject();
						try {
							messageObject.put("Name", "InterfaceEnter");
							messageObject.put("Params", messageParams);
							message = messageObject.toString();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendToCore(message);
					}
					break;
				case SELECT_DEVICE_LE_REQUEST_CODE:
					// Result code and data go unchanged to the core's companion-device handler,
					// whatever the result.
					MotordataCore.onCompanionDeviceLE(resultCode, data);
					break;
				case OPEN_DOCUMENT:
					messageParams = new JSONObject();
					// Starts as 1; the branches below set 0 on cancel or when the file cannot be
					// opened or read.
					try {
						messageParams.put("Result", 1);
					} catch (Exception e) {
						messageParams.put("Result", 0);
						Log.d(TAG, "...expenseRecordsLoadV10: " + e.getMessage());
					}

					if (resultCode == Activity.RESULT_OK) {
						if (data != null && data.getData() != null) {
							Uri contentUri = data.getData();
							try {
								MDCore.logD(TAG,"OPEN_DOCUMENT contentUri:" + contentUri.toString());
								InputStream inputStream = getContentResolver().openInputStream(contentUri);
								StringBuilder stringBuilder = new StringBuilder();
								// Lines are joined without their line breaks, which keeps JSON
								// valid but merges text across lines; a read error goes to the
								// handler below, which answers Result 0 without Records.
								try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
									String line;
									while ((line = reader.readLine()) != null) {
										stringBuilder.append(line);
									}
								}
								try {
									messageParams.put("Records", stringBuilder.toString());
									messageParams.put("Result", 1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} catch (IOException e) {
								messageParams.put("Result", 0);
								e.printStackTrace();
							}
						}
					} else {
						messageParams.put("Result", 0);
						MDCore.logD(TAG,"OPEN_DOCUMENT canceled:");
					}
					try {
						messageObject.put("Name", "expenseRecordsLoadV10");
						messageObject.put("Params", messageParams);
						message = messageObject.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					EventBus.getDefault().post(new Core2InterfaceEvent
							(0, false, true, null, message));
					break;
				default:
					// Any other request code is matched against each SKU's core id, as set by
					// showAccountPicker for a purchase. OK starts the purchase flow with a payload
					// from the core, cancel refreshes inventory with no prices, and other codes
					// end silently; only an unmatched code reaches super, where Cordova passes it
					// on.
					for (MtdBilling.SKUConstants skuConstants : MtdBilling.SKUConstants.values()) {
						if (skuConstants.getCoreId() == requestCode) {
							if (resultCode == Activity.RESULT_OK) {
								String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
								MDCore.setGoogleAccountName(accountName);
								String payload = MDCore.generateDeveloperPayload(skuConstants.getId());
								if (mtdBilling == null) return;
								mtdBilling.launchPurchaseFlow(this, skuConstants.getId(), payload);
								return;
							} else if (resultCode == Activity.RESULT_CANCELED){
								refreshInventoryState(null);
								Toast.makeText(this, MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, Toast.LENGTH_SHORT).show();
							}
							return;
						}
					}
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		} catch (IllegalStateException | JSONException e) {
			Toast.makeText(this, MotordataCore.ILLEGAL_STATE_EXCEPTION, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends getExtensions to the core; prices is embedded as a JSON string, not a nested object,
	 * so the receiver parses it again, and null prices give empty Params.
	 */
	public void refreshInventoryState(JSONObject prices){
		String message = null;
		JSONObject messageObject = new JSONObject();
		JSONObject messageParams = new JSONObject();
		if (prices!=null) {
			try {
				messageParams.put("prices", prices.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			messageObject.put("Name", "getExtensions");
			messageObject.put("Params", messageParams);
			message = messageObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendToCore(message);
	}
	
	/**
	 * Same shape as refreshInventoryState but named refreshPrices.
	 */
	public void refreshPrice(JSONObject prices){
		String message = null;
		JSONObject messageObject = new JSONObject();
		JSONObject messageParams = new JSONObject();
		if (prices!=null) {
			try {
				messageParams.put("prices", prices.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			messageObject.put("Name", "refreshPrices");
			messageObject.put("Params", messageParams);
			message = messageObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendToCore(message);
	}
	
	/**
	 * A null list sends nothing; otherwise onDeviceFound carries the array as a JSON string under
	 * devices.
	 */
	public void updateDiscoveredDeviceList(JSONArray devices) {
		String message = null;
		JSONObject messageObject = new JSONObject();
		JSONObject messageParams = new JSONObject();
		if (devices!=null) {
			try {
				messageParams.put("devices", devices.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				messageObject.put("Name", "onDeviceFound");
				messageObject.put("Params", messageParams);
				message = messageObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendToCore(message);
		}
	}
	
	/**
	 * Posts an Information message straight to the page; only non-null arguments become fields,
	 * and functionParams stays a nested object, unlike the string-encoded prices. The log line
	 * runs even when building failed, showing null.
	 */
	public void getUserConfirmation(String message, String dialogType,
			String functionName, JSONObject functionParams) {
		String messageStr = null;
		JSONObject messageObject = new JSONObject();
		JSONObject messageParams = new JSONObject();
		try {
			if (message!=null) {
				messageParams.put("Message", message);
			}
			if (dialogType!=null) {
				messageParams.put("dialogType", dialogType);
			}
			if (functionName!=null) {
				messageParams.put("ifYesFunctionName", functionName);
			}
			if (functionParams!=null) {
				messageParams.put("JO_ifYesFunctionParams", functionParams);
			}
			messageObject.put("Name", "Information");
			messageObject.put("Params", messageParams);
			messageStr = messageObject.toString();
			EventBus.getDefault().post(new Core2InterfaceEvent
					(0, false, true, null, messageStr));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		MDCore.logD(TAG,"getUserConfirmation: "  + messageStr);
	}
	
	/**
	 * Offers only accounts of type com.google; requestCode decides where onActivityResult sends
	 * the result, INVENTORY_REQUEST for inventory or a SKU core id for a purchase.
	 */
	public void showAccountPicker(int requestCode) {
		Intent googleAccountPickerIntent =
				AccountPicker.newChooseAccountIntent(null, null,
						new String[]{"com.google"},
						false, null, null, null, null);
		startActivityForResult(googleAccountPickerIntent, requestCode);
	}
	
	void doBindService() {
	}
	
	public void doUnBindService() {
	}
	
	/**
	 * Logs at error level and then shows the same text in a dialog through alert.
	 */
	void complain( String message ) {
		MDCore.logE(TAG,"*** Error: " + message + " ***");
		alert( "Error: " + message );
	}
	
	void alert( String message ) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener means the OK button only dismisses the dialog.
		bld.setNeutralButton("OK", null);
		MDCore.logD(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	/**
	 * Passes this activity to the billing object, which fetches prices for the given id.
	 */
	public void getPrices(int id){
		mtdBilling.getPricesDev(id, this);
	}
	
	public void onCoreInitFinished() {
		MDCore.logD(TAG,"onCoreInitFinished... ");
	}
}
