/*
 * Cordova plugin that answers JavaScript calls by action name. execute first registers the plugin
 * as Cordova's activity result callback. It then compares the action string against a fixed set of
 * accepted names and returns whether it matched, and Cordova reports a false return as an unknown
 * action. For canUseCompanion it also sends an error back to JavaScript, and that is the only
 * result execute itself sends. Callback contexts, request codes and the permission list are kept
 * at class level for the result hooks.
 */
package com.cyderix;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class BluetoothHelper extends CordovaPlugin {
    private static final String TAG = "BluetoothHelperPlugin";

    /**
     * Action names as sent from JavaScript. execute accepts only the subset listed in validAction,
     * so names such as connect, write or subscribe make it return false.
     */
    private static final String LIST = "list";
    private static final String IS_ENABLED = "isEnabled";
    private static final String IS_CONNECTED = "isConnected";
    private static final String CONNECT = "connect";
    private static final String CONNECT_INSECURE = "connectInsecure";
    private static final String DISCONNECT = "disconnect";
    private static final String WRITE = "write";
    private static final String AVAILABLE = "available";
    private static final String READ = "read";
    private static final String READ_UNTIL = "readUntil";
    private static final String SUBSCRIBE = "subscribe";
    private static final String UNSUBSCRIBE = "unsubscribe";
    private static final String SUBSCRIBE_RAW = "subscribeRaw";
    private static final String UNSUBSCRIBE_RAW = "unsubscribeRaw";
    private static final String CLEAR = "clear";
    private static final String SETTINGS = "showBluetoothSettings";
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    private static final String DISCOVER_UNPAIRED = "discoverUnpaired";
    private static final String SET_DEVICE_DISCOVERED_LISTENER = "setDeviceDiscoveredListener";
    private static final String CLEAR_DEVICE_DISCOVERED_LISTENER = "clearDeviceDiscoveredListener";
    private static final String DISCOVER_COMPANION_UNPAIRED = "discoverCompanionUnpaired";
    private static final String DISCOVER_LE_COMPANION_UNPAIRED = "discoverLECompanionUnpaired";
    private static final String SET_COMPANION_DISCOVER_LISTENER = "setCompanionDiscoverListener";
    private static final String CAN_USE_COMPANION = "canUseCompanion";
    private static final String SET_COMPANION_PAIRING_LISTENER = "setCompanionPairingListener";
    private static final String CANCEL_COMPANION_PAIRING = "cancelCompanionPairing";
    private static final String SET_BLUETOOTH_STATE_LISTENER = "setBluetoothStateListener";
    private static final String CLEAR_BLUETOOTH_STATE_LISTENER = "clearBluetoothStateListener";

    /**
     * Neither of these names is in the accepted set, so execute returns false for them.
     */
    private static final String SET_NAME = "setName";
    private static final String SET_DISCOVERABLE = "setDiscoverable";

    /**
     * Held as fields because a CallbackContext can still receive a result after execute has
     * returned.
     */
    private CallbackContext enableBluetoothCallback;

    private CallbackContext permissionCallback;

    private CallbackContext companionDiscoverCallback;
    private CallbackContext companionPairingCallback;
    private CallbackContext companionResultCallback;
    private CallbackContext bluetoothStateCallback = null;
    private CallbackContext deviceDiscoveredCallback;

    private CountDownTimer countDownTimer;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Request codes for activities started for a result. They differ from each other so that
     * onActivityResult can tell which request a result answers.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 40001;
    private static final int SELECT_DEVICE_REQUEST_CODE = 40042;
    private static final int SELECT_DEVICE_LE_REQUEST_CODE = 40043;
    private static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Permission request code, kept apart from the activity request codes above.
     */
    private static final int CHECK_PERMISSIONS_REQ_CODE = 41001;
    /**
     * When this array is passed to a permission request, grantResults comes back with one entry
     * per name in the same order: fine first, then coarse.
     */
    private static final String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        Log.i(TAG, "action = " + action);
        // Runs on every call, before the action is checked, so activity results reach this
        // plugin's onActivityResult even when execute rejects the action.
        cordova.setActivityResultCallback(this);
        // Companion device pairing is not supported by this plugin
        if (action.equals(CAN_USE_COMPANION)) {
            // No return follows, so control falls through. canUseCompanion is also in the accepted
            // set, so execute still returns true after sending the error.
            callbackContext.error("Companion unavailable.");
        }
        // Exact, case-sensitive comparison: isenabled would not match isEnabled and would give
        // false.
        boolean validAction =
                action.equals(LIST) ||
                action.equals(IS_ENABLED) ||
                action.equals(SETTINGS) ||
                action.equals(ENABLE) ||
                action.equals(DISCOVER_UNPAIRED) ||
                        action.equals(CAN_USE_COMPANION) ||
                        action.equals(DISCOVER_COMPANION_UNPAIRED) ||
                        action.equals(CANCEL_COMPANION_PAIRING) ||
                        action.equals(DISCOVER_LE_COMPANION_UNPAIRED) ||
                        action.equals(SET_DEVICE_DISCOVERED_LISTENER) ||
                        action.equals(SET_COMPANION_DISCOVER_LISTENER) ||
                        action.equals(SET_COMPANION_PAIRING_LISTENER) ||
                        action.equals(SET_BLUETOOTH_STATE_LISTENER) ||
                        action.equals(CLEAR_BLUETOOTH_STATE_LISTENER) ||
                        action.equals(CLEAR_DEVICE_DISCOVERED_LISTENER);

        return validAction;
    }

    private void discoverUnpairedDevices(final CallbackContext callbackContext) throws JSONException {

    }
    private void discoverCompanionUnpairedDevices(int sdkInt, CallbackContext callbackContext) throws JSONException {

    }
    private void discoverLeCompanionUnpairedDevices(CallbackContext callbackContext) throws JSONException {

    }


    private void cancelCompanionPairing(CallbackContext callbackContext) throws JSONException {

    }

    /**
     * Cordova delivers results here for activities started while this plugin is the activity
     * result callback, which execute sets on every call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void listBondedDevices(CallbackContext callbackContext) throws JSONException {

    }
    public void showAlertMsgDlg(String msgval,int msgType){

    }
    /**
     * Cordova routes permission results here with the request code that was used to ask, such as
     * CHECK_PERMISSIONS_REQ_CODE.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

    }
}
