/*
 * Exercises the Cordova plugins by calling execute() on the plugin instances registered with the
 * running activity's web view. It checks location tracking against the shadow LocationManager and
 * MotordataCore's storage, permission, logging and shutdown services. Plugin results are captured
 * by a CallbackContext subclass as "statusOrdinal:message" strings. The activity is restarted
 * through the harness controller where a setting has to survive a new activity.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.NativeCoreShadow;

/** Jobs 13, 14 and 15: the Cordova plugins, location and the core's other services. */
@RunWith(RobolectricTestRunner.class)
public class PluginsLocationAndServicesTest extends AppHarness {
    /**
     * Collects the what code of every MainActivityEvent delivered to this test object;
     * coreServices expects exactly one MSG_UNBIND after core.destroy().
     */
    private final List<Integer> mainActivityEvents = new ArrayList<>();

    @Subscribe
    public void onMainActivityEvent(MainActivityEvent event) {
        mainActivityEvents.add(event.what);
    }

    /** A plugin call as the web page makes it, with the results it gets back. */
    private static class Call extends CallbackContext {
        final List<String> results = new ArrayList<>();
        boolean returned;

        Call(CordovaWebView webView) {
            super("cb", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Produces the form "ordinal:message". The message is the JSON-encoded result, so
            // string results show up quoted, as in the Unknown Action assertions.
            results.add(result.getStatus() + ":" + result.getMessage());
        }
    }

    private Call exec(String feature, String action, JSONArray args) throws Exception {
        // appView is a field of CordovaActivity reached by reflection, because its plugin manager
        // is what maps a feature name to the live plugin instance.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(feature);
        Call call = new Call(webView);
        call.returned = plugin.execute(action, args, call);
        return call;
    }

    private Call exec(String feature, String action) throws Exception {
        return exec(feature, action, new JSONArray());
    }

    /**
     * The OK result carrying 1, which the HardwareAccel "get" action returns while acceleration is
     * on.
     */
    private static final String OK_1 = PluginResult.Status.OK.ordinal() + ":1";

    @Test
    public void hardwareAccelPlugin() throws Exception {
        start();
        assertEquals(OK_1, exec("HardwareAccel", "get").results.get(0));
        exec("HardwareAccel", "enable");
        File data = new File(activity.getApplicationInfo().dataDir);
        assertTrue(new File(data, "hardware_accelerated_manual").isFile());
        assertTrue(new File(data, "hardware_accelerated_on").isFile());
        assertEquals(OK_1, exec("HardwareAccel", "get").results.get(0));
        exec("HardwareAccel", "disable");
        assertTrue(new File(data, "hardware_accelerated_manual").isFile());
        assertEquals(PluginResult.Status.OK.ordinal() + ":0", exec("HardwareAccel", "get").results.get(0));
        controller.pause().stop().destroy();
        // start() builds a new activity after the old one is destroyed, so the flag is read from a
        // window created after the setting was changed.
        assertFalse(hardwareAccelerated(start()));
        exec("HardwareAccel", "enable");
        controller.pause().stop().destroy();
        assertTrue(hardwareAccelerated(start()));

        assertTrue(exec("HardwareAccel", "gotostoreforrating").returned);
        assertEquals("market://details?id=com.cyderix.obd", viewed());
        exec("HardwareAccel", "gotomotordata");
        assertTrue(viewed().startsWith("http://vendor-site.example/?"));
        // A path that begins with "/" is used as given, with tracking parameters appended; "src"
        // becomes utm_source and the third argument does not appear in the URL.
        exec("HardwareAccel", "gotoBookShop", new JSONArray("[\"/p\",\"src\",4]"));
        assertEquals("/p?utm_medium=mobileapp&utm_campaign=vendorobd&utm_source=src", viewed());
        // A path without a leading "/" is placed under a fixed host instead.
        exec("HardwareAccel", "gotoBookShop", new JSONArray("[\"p\",\"src\"]"));
        assertTrue(viewed().startsWith("http://partner-books.example/p?"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        exec("HardwareAccel", "gotoautodataru");
        assertTrue(viewed().startsWith("http://partner-books.example/information/books/"));
        // This action also copies a fixed code to the clipboard, read back here from the first
        // clip item.
        assertEquals("CP-SWSLW-B0426S4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // An unknown action returns false and reports an ERROR naming the action.
        Call unknown = exec("HardwareAccel", "x");
        assertFalse(unknown.returned);
        assertEquals(PluginResult.Status.ERROR.ordinal() + ":\"Unknown Action: x\"", unknown.results.get(0));
    }

    private static boolean hardwareAccelerated(MotordataELM activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    }

    /**
     * Takes the next started activity, which must be a VIEW intent, and consumes it, so
     * consecutive calls each see the next launch.
     */
    private String viewed() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void keepScreenOnAndBluetoothHelperPlugins() throws Exception {
        start();
        // The action matches regardless of case: both "ENABLE" and "disable" work.
        exec("KeepScreenOn", "ENABLE");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        exec("KeepScreenOn", "disable");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Call unknown = exec("KeepScreenOn", "x");
        assertFalse(unknown.returned);
        assertEquals(PluginResult.Status.ERROR.ordinal() + ":\"Unknown Action: x\"", unknown.results.get(0));

        // list and isEnabled are handled, while connect and setName return false. canUseCompanion
        // is handled but answers with an ERROR result.
        assertTrue(exec("BluetoothHelper", "list").returned);
        assertTrue(exec("BluetoothHelper", "isEnabled").returned);
        assertFalse(exec("BluetoothHelper", "connect").returned);
        assertFalse(exec("BluetoothHelper", "setName").returned);
        Call companion = exec("BluetoothHelper", "canUseCompanion");
        assertTrue(companion.returned);
        assertEquals(PluginResult.Status.ERROR.ordinal() + ":\"Companion unavailable.\"", companion.results.get(0));
    }

    @Test
    public void locationFollowsPermissionAndStopsWhenIdle() {
        start();
        MotordataCore core = MotordataELM.MDCore;
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(0, core.isNavigationEnabled());
        assertEquals("{}", core.getLastLocation());
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("{}", core.getLastLocation());
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAltitude(150);
        fix.setSpeed(10);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(1, core.isNavigationEnabled());
        // Speed is reported as 10 m/s × 3.6 = 36 km/h, and the altitude of 150 is written without
        // a fraction.
        assertEquals("{\"latitude\":55.75,\"longitude\":37.62,\"altitude\":150,\"speed\":36}", core.getLastLocation());
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // The request is still active after 20 s and gone after 24 s, so the idle stop falls in
        // between; getLastLocation then requests updates again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        core.getLastLocation();
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void coreServices() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        start();
        MotordataCore core = MotordataELM.MDCore;
        assertEquals(activity.getDir("Motordata", Context.MODE_PRIVATE).getPath(), core.getIntMotordataStorageDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalFilesDir(null).getPath(), core.getExtMotordataStorageDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // An unmounted external storage gives an empty path rather than the files directory.
        assertEquals("", core.getExtMotordataStorageDirectory());
        // The status is 0 until WRITE_EXTERNAL_STORAGE is granted and 1 afterwards.
        assertEquals(0, core.getStorageAccessStatus());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, core.getStorageAccessStatus());

        core.requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        core.startQueryingInventory();
        assertEquals(MotordataELM.INVENTORY_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        core.showAuthentificationDialog(5);
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        int logged = NativeCoreShadow.logLines.get();
        // The native log-line counter must not move while debug logging is off.
        core.enableDebugLogging(false);
        core.logD("t", "m");
        assertEquals(logged, NativeCoreShadow.logLines.get());

        // autoConnect is static, so it is reset both before and after the check to keep it from
        // carrying into other tests.
        MotordataCore.autoConnect = false;
        core.checkBTState(true);
        assertTrue(MotordataCore.autoConnect);
        MotordataCore.autoConnect = false;

        core.destroy();
        idle();
        // core.destroy() sends a Destroy message with empty Params to the core and posts
        // MSG_UNBIND to the activity.
        assertEquals("{\"Name\":\"Destroy\",\"Params\":{}}", toCore().get(0));
        assertEquals(List.of(MotordataCore.MSG_UNBIND), mainActivityEvents);

        // Destroying the activity sends Destroy again and turns off a Bluetooth adapter that was
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller.pause().stop().destroy();
        assertEquals("{\"Name\":\"Destroy\",\"Params\":{}}", toCore().get(1));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
