/*
 * Runs on the IntentService worker thread and answers one command action. An intent with the
 * interface command action gets a broadcast back with the service command action and a fixed text
 * extra. It ignores any other action.
 */
package com.cyderix.obd;

import android.app.IntentService;
import android.content.Intent;

public class CommandService extends IntentService {

    private final String ACTION_MOTORDATA_INTERFACE_COMMAND = "com.cyderix.interface.command";
    private final String ACTION_MOTORDATA_SERVICE_COMMAND = "com.cyderix.service.command";
    private final String EXTRA_STRING = "extra.string";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public CommandService() {
        super("Command");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null action makes equals return false, so the intent is dropped.
        if (ACTION_MOTORDATA_INTERFACE_COMMAND.equals(workIntent.getAction())) {
            Intent intent = new Intent(ACTION_MOTORDATA_SERVICE_COMMAND);
            intent.putExtra(EXTRA_STRING, "Проверка CommandService");
            sendBroadcast(intent);
        }
    }
}
