/*
 * Drives MotordataELM under Robolectric through the jobs it handles around the native core: the
 * send-logcat shortcut, back-button routing, saving and loading expense records, activity results
 * and messages built for the UI. Each test starts the activity through AppHarness. It then checks
 * what reached the native core with toCore() and what was posted for the UI with uiMessages(), and
 * both of those first idle the main looper. Some tests set static MotordataCore flags and reset
 * them at the end so that later tests start from known values.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaStoreProvider;

/** Jobs 2 to 7: MotordataELM's own jobs around the core. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest extends AppHarness {

    /**
     * Back-button message from the connection-log page; other tests swap the page id to build the
     * same message for other pages.
     */
    private static final String BACK_FROM_LOG =
            "{\"Name\":\"backButtonPressed\",\"Params\":{\"activePageId\":\"page-elm-connection-log\"}}";

    @Test
    public void sendLogShortcutDumpsLogcatAndMailsIt() throws Exception {
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // Polls up to 200 × 10 ms = 2 s for the dynamic shortcut to appear; get(0) below throws if
        // none appears in that time.
        for (int i = 0; i < 200 && shortcuts.getDynamicShortcuts().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Intent shortcutIntent = shortcuts.getDynamicShortcuts().get(0).getIntent();
        assertEquals("com.cyderix.obd.intent.action.sendLogcat", shortcutIntent.getAction());
        // A first launch with Bluetooth off is torn down, then the permission is granted, the
        // adapter is enabled and MDCore is cleared, so the shortcut launch starts with no core.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        controller.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MotordataELM.MDCore = null;

        start(shortcutIntent);

        File dump = new File(activity.getFilesDir(), "Debug/logcat.txt");
        assertTrue(dump.isFile());
        // The shortcut launch writes the dump and finishes without creating a core.
        assertNull(MotordataELM.MDCore);
        assertTrue(activity.isFinishing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Exactly one recipient address is set.
        assertEquals(1, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertEquals("Logcat 1.0", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(new JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)).has("MODEL"));
        Uri attached = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(FileProvider.getUriForFile(activity, "com.cyderix.obd.fileprovider", dump), attached);
        controller.destroy();
        // The adapter enabled before the shortcut launch is still on after the activity is
        // destroyed.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void backButtonReachesTheCoreOnlyOnLogAndDtcPages() {
        start();
        String backFromDtc = BACK_FROM_LOG.replace("page-elm-connection-log", "elm_dtc_all");
        String backFromOther = BACK_FROM_LOG.replace("page-elm-connection-log", "page-main");
        // Messages from the log and DTC pages each reach the core as "backButtonPressed" followed
        // by the raw JSON. The same message from page-main, arriving as a service event, reaches
        // it only as the raw JSON, which gives five entries in all.
        activity.sendToCore(BACK_FROM_LOG);
        activity.sendToCore(backFromDtc);
        activity.onServiceEvent(new ServiceEvent(MotordataELM.ACTION_MOTORDATA_INTERFACE_DATA, backFromOther));
        assertEquals(Arrays.asList("backButtonPressed", BACK_FROM_LOG, "backButtonPressed", backFromDtc,
                backFromOther), toCore());
    }

    @Test
    public void expenseRecordsAreSavedIntoDownloads() throws Exception {
        // Registers the MediaStore stub under the "media" authority so that the inserts and
        // queries below have a provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        start();
        // A request with both Filename and Data is answered with Result 1.
        activity.sendToCore("{\"Name\":\"expenseRecordsSaveAllV10\",\"Params\":{\"Filename\":\"r.json\",\"Data\":\"{\\\"a\\\":1}\"}}");
        assertEquals("{\"Name\":\"expenseRecordsSaveAllV10\",\"Params\":{\"Result\":1}}", uiMessages().get(0));

        // The file is expected under Download/MotorData/ERBackup/ in some sub-path, found by its
        // display name.
        String[] where = {Environment.DIRECTORY_DOWNLOADS + "/MotorData/ERBackup/%", "r.json"};
        try (Cursor row = activity.getContentResolver().query(MediaStore.Files.getContentUri("external_primary"),
                null, "RELATIVE_PATH LIKE ? AND DISPLAY_NAME = ?", where, null)) {
            assertTrue(row.moveToFirst());
            // Column 0 of the row is taken as the id for the Downloads content URI.
            Uri saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(0));
            try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
                assertEquals("{\"a\":1}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Without a Filename the save answers Result 0, and no message goes to the core for any
        // save.
        activity.sendToCore("{\"Name\":\"expenseRecordsSaveAllV10\",\"Params\":{\"Data\":\"x\"}}");
        assertEquals("{\"Name\":\"expenseRecordsSaveAllV10\",\"Params\":{\"Result\":0}}", uiMessages().get(1));
        assertEquals(Collections.emptyList(), toCore());

        // Below Android 10 the file goes into the Downloads folder through the file system.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            activity.sendToCore("{\"Name\":\"expenseRecordsSaveAllV10\",\"Params\":{\"Filename\":\"old.json\",\"Data\":\"o\"}}");
            assertEquals("{\"Name\":\"expenseRecordsSaveAllV10\",\"Params\":{\"Result\":1}}", uiMessages().get(2));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // On the older path the file sits in the public Downloads folder under ERBackup/, with no
        // MotorData level.
        File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ERBackup/old.json");
        assertEquals("o", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void expenseRecordsAreLoadedFromThePickedDocument() throws Exception {
        start();
        // The load request opens a document picker for any octet-stream file marked openable.
        activity.sendToCore("{\"Name\":\"expenseRecordsLoadV10\"}");
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/octet-stream", picker.intent.getType());

        File records = File.createTempFile("records", ".json");
        // The records are split over two lines with a trailing newline, and the Records value sent
        // back has both line breaks removed.
        Files.write(records.toPath(), "[{\"a\":1},\n{\"b\":2}]\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(records)));
        JSONObject params = new JSONObject(uiMessages().get(0)).getJSONObject("Params");
        assertEquals(1, params.getInt("Result"));
        assertEquals("[{\"a\":1},{\"b\":2}]", params.getString("Records"));

        // openJsonFile() starts the same picker directly, and cancelling it gives Result 0 with no
        // Records.
        activity.openJsonFile();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("{\"Name\":\"expenseRecordsLoadV10\",\"Params\":{\"Result\":0}}", uiMessages().get(1));
    }

    @Test
    public void activityResultsReachTheCore() throws Exception {
        start();
        activity.openFolder();
        Intent folderPicker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A tree URI "primary:Download/Logs" is turned into a path under the external storage
        // directory and sent as saveLogFiles.
        shadowOf(activity).receiveResult(folderPicker, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload%2FLogs")));
        String saveLogs = "{\"Name\":\"saveLogFiles\",\"Params\":{\"Path\":\""
                + Environment.getExternalStorageDirectory() + "/Download/Logs\"}}";
        // The expected text escapes every slash as "\/", as the JSON sent to the core does.
        assertEquals(saveLogs.replace("/", "\\/"), toCore().get(0));
        activity.openFolder();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        String saveRoot = "{\"Name\":\"saveLogFiles\",\"Params\":{\"Path\":\"" + Environment.getExternalStorageDirectory() + "\"}}";
        assertEquals(saveRoot.replace("/", "\\/"), toCore().get(1));

        String enter = "{\"Name\":\"InterfaceEnter\",\"Params\":{}}";
        // With autoConnect on, each accepted enable result also sends InterfaceEnter.
        MotordataCore.autoConnect = true;
        activity.btAdapterRequestEnable();
        // The state is 1 while the request is pending and is then replaced by the result code, −1
        // for RESULT_OK and 0 for RESULT_CANCELED.
        assertEquals(1, MotordataCore.btRequestEnableState);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, MotordataCore.btRequestEnableState);
        activity.btAdapterRequestEnable();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, MotordataCore.btRequestEnableState);
        // A direct RESULT_OK call with the enable request code also sends InterfaceEnter. The
        // cancelled request sends nothing, which leaves two InterfaceEnter entries.
        activity.onActivityResult(MotordataELM.ENABLE_BT_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(saveLogs.replace("/", "\\/"), saveRoot.replace("/", "\\/"), enter, enter), toCore());
        // Resets the static flag so that other tests start with autoConnect off.
        MotordataCore.autoConnect = false;

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The companion device picker returns its choice as a ScanResult in EXTRA_DEVICE.
        Intent chosen = new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE,
                new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
        MotordataCore.bleIsScanning = true;
        activity.onActivityResult(MotordataELM.SELECT_DEVICE_LE_REQUEST_CODE, Activity.RESULT_OK, chosen);
        // An accepted choice stores that very BluetoothDevice for pairing and clears the scanning
        // flag. A cancelled one clears the flag as well.
        assertSame(device, MotordataCore.deviceToPair);
        assertFalse(MotordataCore.bleIsScanning);
        MotordataCore.bleIsScanning = true;
        activity.onActivityResult(MotordataELM.SELECT_DEVICE_LE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertFalse(MotordataCore.bleIsScanning);
    }

    @Test
    public void messagesForTheUi() throws Exception {
        start();
        activity.getUserConfirmation("m", "t", "f", new JSONObject("{\"a\":1}"));
        assertEquals("{\"Name\":\"Information\",\"Params\":{\"Message\":\"m\",\"dialogType\":\"t\","
                + "\"ifYesFunctionName\":\"f\",\"JO_ifYesFunctionParams\":{\"a\":1}}}", uiMessages().get(0));

        JSONObject prices = new JSONObject("{\"bmw.data\":\"1 EUR\"}");
        // Four calls produce three core messages, so one of the two device-list updates sends
        // nothing.
        activity.refreshInventoryState(prices);
        activity.refreshPrice(null);
        activity.updateDiscoveredDeviceList(new JSONArray("[{\"address\":\"a\",\"name\":\"n\"}]"));
        activity.updateDiscoveredDeviceList(null);
        List<String> toCore = toCore();
        assertEquals(3, toCore.size());
        // The prices object goes to the core inside getExtensions as a JSON string, not as a
        // nested object.
        assertEquals(prices.toString(), new JSONObject(toCore.get(0)).getJSONObject("Params").getString("prices"));
        assertEquals("getExtensions", new JSONObject(toCore.get(0)).getString("Name"));
        assertEquals("{\"Name\":\"refreshPrices\",\"Params\":{}}", toCore.get(1));
        assertEquals("onDeviceFound", new JSONObject(toCore.get(2)).getString("Name"));

        // The list is cleared so that the two InterfaceMessage events below are at indexes 0 and
        // 1.
        toUi.clear();
        // With a third argument of 0 both part flags are false, and with 1 both are true.
        MotordataELM.MDCore.InterfaceMessage("showPage", "  ", 0);
        MotordataELM.MDCore.InterfaceMessage("showPage", "p", 1);
        List<Core2InterfaceEvent> events = new ArrayList<>(toUi);
        assertFalse(events.get(0).intentHasBeenSentInParts);
        assertFalse(events.get(0).isLastPart);
        assertEquals("showPage", events.get(1).message);
        assertEquals("p", events.get(1).key);
        assertTrue(events.get(1).intentHasBeenSentInParts);
        assertTrue(events.get(1).isLastPart);
    }
}
