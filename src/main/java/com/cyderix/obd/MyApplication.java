/*
 * When the process starts on Android 8.0 or later, registers one app shortcut. The shortcut opens
 * MotordataELM with the sendLogcat action. Older versions skip it because ShortcutManager exists
 * only from API 26.
 */
package com.cyderix.obd;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Arrays;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // ярлыки на андроид 8 +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built on a plain background thread, so application startup does not wait for it.
            new Thread()
            {
                @Override
                public void run() {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

                    Intent itemIntent = new Intent(MyApplication.this, MotordataELM.class);
                    // This action string is what the target activity receives when the user taps
                    // the shortcut.
                    itemIntent.setAction("com.cyderix.obd.intent.action.sendLogcat");
                    ShortcutInfo item1 = new ShortcutInfo.Builder(MyApplication.this, "id1")
                            .setShortLabel("Send log").setLongLabel("Send the debug log")
                            .setIcon(Icon.createWithResource(MyApplication.this, R.drawable.icon))
                            .setIntent(itemIntent).build();
                    // setDynamicShortcuts replaces the whole dynamic set, so each start leaves
                    // just this one entry with id "id1".
                    shortcutManager.setDynamicShortcuts(Arrays.asList(item1));
                }
            }.start();
        }
    }

}
