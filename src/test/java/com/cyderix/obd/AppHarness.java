package com.cyderix.obd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.NativeCoreShadow;

/**
 * Starts the app as Android does and stands where the absent web UI would: it collects the
 * Core2InterfaceEvents the app posts for the UI.
 */
public abstract class AppHarness {
    protected ActivityController<MotordataELM> controller;
    protected MotordataELM activity;
    /**
     * Synchronized because EventBus delivers on the posting thread, which may not be the test
     * thread. Readers iterate under its lock, as uiMessages does.
     */
    protected final List<Core2InterfaceEvent> toUi = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void listen() {
        // received is static and shared by all tests, so it is cleared before each one.
        NativeCoreShadow.received.clear();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // A test that already destroyed the activity skips this. A finishing one is destroyed
        // directly, and any other goes through pause and stop first.
        if (controller != null && !activity.isDestroyed()) {
            (activity.isFinishing() ? controller : controller.pause().stop()).destroy();
        }
    }

    @Subscribe
    public void onCore2InterfaceEvent(Core2InterfaceEvent event) {
        toUi.add(event);
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MotordataELM.class.getName());
    }

    protected MotordataELM start() {
        return start(launcherIntent());
    }

    protected MotordataELM start(Intent intent) {
        controller = Robolectric.buildActivity(MotordataELM.class, intent).create();
        // An activity that finishes in onCreate, as the shortcut launch does, is not taken through
        // start and resume.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        activity = controller.get();
        // Messages sent during start-up are dropped, so each test sees only what it causes.
        NativeCoreShadow.received.clear();
        return activity;
    }

    /** Starts the app with the Bluetooth adapter on and its permissions granted; returns the core. */
    protected MotordataCore startWithBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        return MotordataELM.MDCore;
    }

    /** Sends a command over the core's link as the native core does and returns the reply read. */
    protected static String ask(MotordataCore core, String command, int btpg) {
        core.WriteFile(command.getBytes(StandardCharsets.US_ASCII));
        byte[] buffer = new byte[1024];
        // ReadFile returns the number of bytes read, which sets the string's length.
        return new String(buffer, 0, core.ReadFile(buffer, btpg, 1024, 1024), StandardCharsets.US_ASCII);
    }

    /** What the core received once the main looper has delivered what was posted. */
    protected static List<String> toCore() {
        // Posted messages reach the core only once the main looper runs.
        idle();
        return new ArrayList<>(NativeCoreShadow.received);
    }

    /** The messages posted for the UI, as JSON text. */
    protected List<String> uiMessages() {
        idle();
        List<String> messages = new ArrayList<>();
        synchronized (toUi) {
            for (Core2InterfaceEvent event : toUi) {
                messages.add(event.message);
            }
        }
        return messages;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first. Returns the first WebView found, or null when there is none.
     */
    protected static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
