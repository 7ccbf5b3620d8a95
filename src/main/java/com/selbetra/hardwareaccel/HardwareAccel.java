/*
 * Exposes a Cordova plugin that a web page calls by action name to read or change a saved
 * hardware-acceleration preference, and to open outside pages or copy text. The preference is
 * stored as two empty marker files in the app's data directory. One file records that a choice has
 * been made, and the other records that the choice is on. The enable and disable actions write
 * these files on the UI thread, and get reads them there and reports 1 or 0 through the callback,
 * with 1 as the default before any choice. The remaining actions build view intents from fixed
 * addresses or from caller arguments and start them straight away.
 */
package com.selbetra.hardwareaccel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HardwareAccel extends CordovaPlugin {


    /**
     * Matches the action name ignoring case and returns true for every recognised action, even
     * when its work is queued onto the UI thread and finishes later. Only an unknown action
     * returns false, after reporting an error. A JSONException from reading a missing argument
     * propagates out to Cordova.
     */
    public boolean execute(final String action, final JSONArray args, final CallbackContext callback) throws JSONException {

        if (action.equalsIgnoreCase("enable")) {

            Log.d("hardwareaccel", "enable");

            // The file work is handed to the UI thread, so execute can return true before the
            // markers have been written.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    PackageManager pm = cordova.getActivity().getPackageManager();
                    String packageName = cordova.getActivity().getPackageName();
                    try {
                        PackageInfo info = pm.getPackageInfo(packageName, 0);
                        // Both markers are resolved against the app's private data directory,
                        // taken from the package info. If the app's own package cannot be found,
                        // nothing is written and only a warning is logged.
                        String dir = info.applicationInfo.dataDir;

                        // Marker file: the setting was chosen by the user rather than left on auto
                        try {
                            File manualFile = new File(dir + "/hardware_accelerated_manual");
                            if (!manualFile.isFile()) {
                                // The isFile check skips creation when the marker already exists,
                                // so repeated calls leave it untouched.
                                manualFile.createNewFile();
                            }
                        } catch (IOException e) {
                            Log.d("hardwareaccel", "hardware_accelerated_manual IOException");
                        }


                        try {
                            File onFile = new File(dir, "hardware_accelerated_on");
                            // createNewFile returns false rather than throwing when the file
                            // already exists, so enabling twice does no harm. The on state is the
                            // mere presence of this file, not its contents.
                            onFile.createNewFile();

                            Log.d("hardwareaccel", "ON");

                        } catch (IOException e) {
                            Log.d("hardwareaccel", "hardware_accelerated_on IOException");
                        }


                    } catch (PackageManager.NameNotFoundException e) {
                        Log.w("hardwareaccel", "Error Package name not found ", e);
                    }


                }
            });
            return true;
        }

        else if (action.equalsIgnoreCase("disable")) {

            Log.d("hardwareaccel", "disable");

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    PackageManager pm = cordova.getActivity().getPackageManager();
                    String packageName = cordova.getActivity().getPackageName();
                    try {
                        PackageInfo info = pm.getPackageInfo(packageName, 0);
                        String dir = info.applicationInfo.dataDir;

                        // Disable also writes the manual marker. Without it, get would fall back
                        // to the auto default and report 1 even after the on marker is removed.
                        try {
                            File manualFile = new File(dir + "/hardware_accelerated_manual");
                            if (!manualFile.isFile()) {
                                manualFile.createNewFile();
                            }
                        } catch (IOException e) {
                            Log.d("hardwareaccel", "hardware_accelerated_manual IOException");
                        }

                        File onFile = new File(dir, "hardware_accelerated_on");
                        // Deletion is tried only when the marker is present, so disabling a
                        // setting that is already off logs nothing.
                        if(onFile.isFile()){
                            onFile.delete();
                            Log.d("hardwareaccel", "OFF");
                        }

                        

                    } catch (PackageManager.NameNotFoundException e) {
                        Log.w("hardwareaccel", "Error Package name not found ", e);
                    }



                }
            });
            return true;
        }


        else if (action.equalsIgnoreCase("get")) {

            Log.d("hardwareaccel", "get");

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {

	                PackageManager pm = cordova.getActivity().getPackageManager();
	                String packageName = cordova.getActivity().getPackageName();
	                try {
	                    PackageInfo info = pm.getPackageInfo(packageName, 0);
	                    String dir = info.applicationInfo.dataDir;

	                    File manualFile = new File(dir + "/hardware_accelerated_manual");

	                    // The result follows these cases: no manual marker gives 1, the manual
	                    // marker with the on marker gives 1, and the manual marker alone gives 0.
	                    // For example, after enable and then disable, only the manual marker
	                    // remains and the callback receives 0.
	                    if (manualFile.isFile()) {

		                    File onFile = new File(dir + "/hardware_accelerated_on");

		                   
	                        if (onFile.isFile()) {

		                		Log.d("hardwareaccel", "getOn");
		                        callback.success(1);

	                        }else{

	                        	Log.d("hardwareaccel", "getOff");
	                        	callback.success(0);
	                        }

	                    }else{

	                        // No manual choice yet: acceleration counts as on
	                        Log.d("hardwareaccel", "getOn auto");
	                        callback.success(1);

	                    }

	                    
	                } catch (PackageManager.NameNotFoundException e) {
	                    Log.w("hardwareaccel", "Error Package name not found ", e);
	                    // A failed package lookup is reported as 0, unlike the auto default of 1.
	                    callback.success(0);
	                }
	                
                }
            });
            return true;
        }


        else if (action.equalsIgnoreCase("gotomotordata")) {

            // Opens an outside page with campaign query parameters through whichever app handles
            // view intents for that address.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-site.example/?utm_medium=mobileapp&utm_campaign=vendorobd&utm_source=dtc_dict"));
        	cordova.getActivity().startActivity(browserIntent);

            return true;
        }

        else if (action.equalsIgnoreCase("gotostoreforrating")) {

            // The market scheme URI passes the request to whichever installed app is registered
            // for store links.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyderix.obd"));
        	cordova.getActivity().startActivity(browserIntent);

            return true;
        }

        else if (action.equalsIgnoreCase("gotoautodatarucopy")) {

	        // Copies a fixed text under the label shown. The clipboard service is null-checked
	        // before use, and nothing is copied when it is unavailable.
	        ClipboardManager clipboard = (ClipboardManager) this.cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

	        if (clipboard != null) {

                ClipData clip = ClipData.newPlainText( "simple text","CP-SWSLW-B0426S4" );

                if (clip != null) {
                	clipboard.setPrimaryClip(clip);
                }
            }
            

            return true;
        }

        else if (action.equalsIgnoreCase("gotoautodataru")) {

	        // Does the same copy as the previous action, then opens a page, so the text is set on
	        // the clipboard before the page is launched.
	        ClipboardManager clipboard = (ClipboardManager) this.cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

	        if (clipboard != null) {

                ClipData clip = ClipData.newPlainText( "simple text","CP-SWSLW-B0426S4" );

                if (clip != null) {
                	clipboard.setPrimaryClip(clip);
                }
            }

        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://partner-books.example/information/books/?utm_medium=mobileapp&utm_campaign=vendorobd&utm_source=dtc_dict"));
        	cordova.getActivity().startActivity(browserIntent);

            return true;
        }


        else if (action.equalsIgnoreCase("gotoBookShop")) {

        	// Optional third argument selects the link target
        	int type = 0;
        	// The link type is read only when exactly three arguments are passed; with two or four
        	// it stays 0 and the default branch runs. Types 1 and 5 and the default splice
        	// argument 0 into the path and argument 1 into utm_source. For example,
        	// ["catalog","dtc"] gives the default base followed by catalog and a query ending
        	// utm_source=dtc. Types 2 and 3 ignore both arguments.
        	if(args.length() == 3){
        		type = args.getInt(2);
        	}

        	Intent browserIntent;
        	if(type == 1){

            	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-site.example/"+args.getString(0)+"?utm_medium=mobileapp&utm_campaign=vendorobd&utm_source="+args.getString(1)));

            }else if(type == 2){

            	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.yandex.ru/shop/5844/reviews?page=1"));

            }else if(type == 3){

            	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/policies/privacy/"));

            }else if(type == 4){

            	// Type 4 treats argument 0 as a complete address and appends the campaign query
            	// only when argument 1 is non-empty. optString makes a missing argument 1 count as
            	// empty, so [url, "", 4] opens url unchanged.
            	String utmCampaign = args.optString(1,"").isEmpty() ? "" : "?utm_medium=mobileapp&utm_campaign=vendorobd&utm_source="+args.optString(1,"");
            	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(0)+utmCampaign));

            }else if(type == 5){

            	// Argument 0 is appended right after the fixed path with no separator, so the
            	// caller supplies whatever text must follow that path.
            	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-obd.example/vendorpro"+args.getString(0)+"/?utm_medium=mobileapp&utm_campaign=vendorobd&utm_source="+args.getString(1)));

            }else{

            	browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://partner-books.example/"+args.getString(0)+"?utm_medium=mobileapp&utm_campaign=vendorobd&utm_source="+args.getString(1)));

            }
        	cordova.getActivity().startActivity(browserIntent);

            return true;
        }


        else {
            // Unknown names are reported back, with the action text, through the error callback.
            callback.error("Unknown Action: " + action);
            return false;
        }

    }

}
