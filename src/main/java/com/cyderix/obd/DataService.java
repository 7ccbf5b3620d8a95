/*
 * Android service that holds one MotordataCore per process and connects it to the interface
 * through EventBus. onCreate registers for events, sends a start intent to itself, and builds the
 * core only on the first creation. ServiceEvent messages tagged ACTION_MOTORDATA_INTERFACE_DATA
 * are handed to the core as strings. The core answers through InterfaceMessage, which posts a
 * Core2InterfaceEvent. The remaining methods serve the core: foreground notifications, toasts, the
 * Bluetooth enable request, and analytics events sent to Firebase.
 */
package com.cyderix.obd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DataService extends Service {
    public static final String ACTION_MOTORDATA_SERVICE_START = "com.cyderix.service.start";
    public static final String ACTION_MOTORDATA_SERVICE_DATA = "com.cyderix.service.data";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "defnotifchnl";

    /**
     * Static, so every service instance in the process shares the same core. It is assigned only
     * in onCreate.
     */
    public static MotordataCore MDCore;

    public static int PluginIndex = 0;
    public static String PluginName;

    private final String TAG = "service.motordataobd";
    /**
     * Counts onCreate calls in this process. Zero means no core exists yet; after the first create
     * it is 1, so later creates take the else branch.
     */
    public static int loadCnr = 0;
    /**
     * The only event.what value that onServiceEvent forwards to the core; events with any other
     * value are ignored.
     */
    public static final int ACTION_MOTORDATA_INTERFACE_DATA = 24346;

    public static final String EXTRA_STRING = "extra.string";

    public static final String ACTION_PURCHASE = "purchase";
    /**
     * Set by moveToStartedState and read by onStartCommand to decide whether startForeground must
     * be called.
     */
    private boolean serviceWasStartedAsForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be paired with the unregister in onDestroy, because EventBus refuses to register
        // the same subscriber twice.
        EventBus.getDefault().register(this);

        // Makes the service send ACTION_MOTORDATA_SERVICE_START to itself. onStartCommand receives
        // that intent after onCreate returns.
        moveToStartedState();
        // The core is created only on the first onCreate in this process. Later creates, for
        // example after a stop and restart, keep the existing core and point its DS at this
        // service instance.
        if (loadCnr == 0) {
            MDCore = new MotordataCore();

            MDCore.DS = this;

            MDCore.InitCoreThread(this.getApplicationContext(), this);
        } else {
            MDCore.DS = this;
        }

        // Incremented in both branches, and nothing shown resets it, so the core survives service
        // restarts within the process.
        loadCnr++;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            if (ACTION_MOTORDATA_SERVICE_START.equals(intent.getAction())){
                // After startForegroundService, Android requires startForeground to be called soon
                // or it stops the app. The notification is posted and then removed at once,
                // because stopForeground(true) also clears it.
                if(serviceWasStartedAsForeground == true) {
                    startForeground(SERVICE_IS_RUNNING_NOTIFICATION_ID, buildNotification("App is starting", "..."));
                    stopForeground(true);
                }
            }
        }

        // If the process is killed, the system does not recreate the service until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEvent(ServiceEvent event) {
        if (event.what == ACTION_MOTORDATA_INTERFACE_DATA){
            String inputString = event.message;

            Log.d(TAG, "...Строка из Интерфейса: "+inputString+"...");

            // The interface string is passed to the core unchanged.
            MDCore.InterfaceMsgReceiver(inputString);
        }
    }

    private void moveToStartedState() {
        Intent localIntent = new Intent(this, DataService.class);
        localIntent.setAction(ACTION_MOTORDATA_SERVICE_START);
        // Передаем на сервис состояние, в котором оно должно
        // находиться при запуске
        serviceWasStartedAsForeground = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startService(localIntent);
            } catch (IllegalArgumentException e) {
                // Background start refused: start as foreground service instead
                serviceWasStartedAsForeground = true;
                startForegroundService(localIntent);
            }
            catch (IllegalStateException e){
                serviceWasStartedAsForeground = true;
                startForegroundService(localIntent);
            }

        } else {
            // Before Android O, background starts are not restricted, so no fallback is needed.
            startService(localIntent);
        }
    }

    // Notification ID.
    public static final int ID_NOTIFY = 101;
    public static final int ID_PURCHASE_NOTIFY = 102;
    /**
     * Shared by onStartCommand and showStatusBarNotification, so each posting replaces the
     * previous one under this ID.
     */
    private static final int SERVICE_IS_RUNNING_NOTIFICATION_ID = 45349;

    private Notification buildNotification(
            final String title,
            final String message
    ) {
        // So that the NotificationManager can categorize notifications based on different types
        createNotificationChannel();

        Notification.Builder builder;
        // From Android O a notification must name a channel; the channel was created just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder
                .setSmallIcon(android.R.drawable.ic_notification_overlay)
                .setContentText(message)
                .setContentTitle(title)
                .setAutoCancel(true);

        // Tapping opens MotordataELM. Request code 0 with FLAG_UPDATE_CURRENT makes every
        // notification reuse one PendingIntent, updating it in place.
        Intent intent = new Intent(this, MotordataELM.class);

        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pIntent);
        return builder.build();
    }

    private void showNotification(
            final int id,
            final String title,
            final String message
    ) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same id replaces the earlier notification rather than adding
        // another.
        manager.notify(id, buildNotification(title, message));

        Log.d(TAG, title + " " + message + "... showStatusBarNotification ..." );
    }

    public void showPurchaseNotification(
            final String message,
            final String title,
            final String soundFileName,
            final int status) {
    }

    public void hidePurchaseNotification() {
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    // Util
    public void toastMessage(String title, String message, int type, int duration) {
        // The toast text joins both parts, so title "OBD" and message "ready" show as "OBD -
        // ready".
        Toast.makeText(getBaseContext(), title + " - " + message, duration).show();
    }

    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = "Notifications";
            // Low importance shows the notification without making a sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);

            manager.createNotificationChannel(channel);
        }
    }

    public void showStatusBarNotification(
            final String packageName,
            final String title,
            final String message,
            final int showRequests)
    {
        // Promotes the service to the foreground with this notification.
        startForeground(SERVICE_IS_RUNNING_NOTIFICATION_ID, buildNotification(title, message));
    }

    public void hideStatusBarNotification() {
        // true also removes the notification that startForeground posted.
        stopForeground(true);
    }

    public void btAdapterRequestEnable() {
        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        btIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result goes to MainActivity with its Bluetooth request code, not to this service.
        MotordataCore.MainActivity.startActivityForResult(btIntent, MotordataELM.ENABLE_BT_REQUEST_CODE);
    }


    public void InterfaceMessage(String action, String msg, int code) {
        Log.d(TAG, "...Native message: "+action+"...");
        Log.d(TAG, "...Native message: "+msg+"...");

        // The event carries 0, whether msg has non-blank text, whether code is nonzero, then msg
        // and action. For example, msg "  " with code 5 gives false and true.
        EventBus.getDefault().post(new Core2InterfaceEvent(0, (msg != null && !msg.trim().isEmpty()), code != 0, msg, action));
    }

    /**
     * Builds a Bundle from the JSON: Integer and Double values become floats, and anything else
     * becomes its toString. So {"rpm":900,"on":true} gives rpm 900.0f and on "true", while a Long
     * becomes a string.
     */
    public void logCoreEvent(String eventName, JSONObject jsonParams)  throws JSONException{
        final Bundle bundle = new Bundle();
        Iterator<String> keys = jsonParams.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = jsonParams.get(key);
            if (value instanceof Integer|| value instanceof Double) {
                float val = value instanceof Integer ? ((Integer)value).floatValue() : ((Double)value).floatValue();
                bundle.putFloat(key, val);
            } else {
                bundle.putString(key, value.toString());
            }
        }

        // Only the Firebase call runs off the calling thread, so a JSONException from reading the
        // params is still thrown to the caller.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, including a null MotordataCore.MainActivity, is caught, and
                    // the event is then dropped without notice.
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MotordataCore.MainActivity.getApplicationContext());
                    mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                    mFirebaseAnalytics.logEvent(eventName, bundle);
                }catch ( Exception ignored){}
            }
        });


    }
}
