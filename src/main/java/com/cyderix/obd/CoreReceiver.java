/*
 * Broadcast receiver whose onReceive gets the context and intent of each matching broadcast.
 */
package com.cyderix.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CoreReceiver extends BroadcastReceiver {
    private final String TAG = "CoreReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
