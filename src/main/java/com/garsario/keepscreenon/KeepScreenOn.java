/*
 * Cordova plugin entry point that turns the activity's keep-screen-on window flag on or off by
 * action name. Any other action reports an error to the callback and returns false.
 */
package com.garsario.keepscreenon;

import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that controls whether or not the screen can dim and go to sleep.
 */
public class KeepScreenOn extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {

		// The match ignores case, so "ENABLE" and "Enable" both work.
		if( action.equalsIgnoreCase("enable") ) {
			// Window flags must be changed on the UI thread, so the change is posted there.
			cordova.getActivity().runOnUiThread( new Runnable() {
				public void run() {
					cordova.getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
			} );
			// Returns true once the change is queued, without calling the callback.
			return true;
		}
		else if( action.equalsIgnoreCase("disable") ) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					cordova.getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
			} );
			return true;
		}
		else {
			// Sends an error to the JavaScript side. The false return also tells Cordova the
			// action was not handled.
			callbackContext.error( "Unknown Action: "+action );
			return false;
		}
	}
}
