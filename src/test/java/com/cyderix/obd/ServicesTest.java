/*
 * Starts DataService and CommandService through Robolectric's service controllers, as the system
 * would start them. DataService registers with EventBus, asks for its own start action and hosts a
 * static MotordataCore shared by every instance. It relays messages between the core and the UI
 * and shows a foreground notification. CommandService answers a single action with a broadcast
 * reply.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 16 and 17: the services from another version of the app, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppHarness {

    @Test
    public void dataServiceHostsItsOwnCore() throws Exception {
        // loadCnr is static and survives between tests in the same JVM, so it is zeroed before the
        // first create.
        DataService.loadCnr = 0;
        ServiceController<DataService> controller = Robolectric.buildService(DataService.class).create();
        DataService service = controller.get();
        assertTrue(EventBus.getDefault().isRegistered(service));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(DataService.ACTION_MOTORDATA_SERVICE_START, app.getNextStartedService().getAction());
        MotordataCore core = DataService.MDCore;
        assertSame(service, core.DS);
        // A second instance reuses the same static core instead of making another one.
        ServiceController<DataService> second = Robolectric.buildService(DataService.class).create();
        assertSame(core, DataService.MDCore);
        second.destroy();

        // An interface-data event posted on EventBus is handed to the core unchanged.
        EventBus.getDefault().post(new ServiceEvent(DataService.ACTION_MOTORDATA_INTERFACE_DATA, "{\"Name\":\"x\"}"));
        assertEquals(Collections.singletonList("{\"Name\":\"x\"}"), toCore());

        // A blank key with 0 yields an entry whose message is "showPage", with both part flags
        // false. Key "p" with 2 yields an entry keyed "p", with both flags true.
        service.InterfaceMessage("showPage", "  ", 0);
        service.InterfaceMessage("showPage", "p", 2);
        assertEquals("showPage", toUi.get(0).message);
        assertFalse(toUi.get(0).intentHasBeenSentInParts);
        assertFalse(toUi.get(0).isLastPart);
        assertEquals("p", toUi.get(1).key);
        assertTrue(toUi.get(1).intentHasBeenSentInParts);
        assertTrue(toUi.get(1).isLastPart);

        service.showStatusBarNotification("obd", "Title", "Text", 0);
        // A second call replaces the foreground notification rather than adding one, and only one
        // low-importance channel exists.
        service.showStatusBarNotification("obd", "Title 2", "Text 2", 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title 2", shadowOf(notification).getContentTitle().toString());
        assertEquals("Text 2", shadowOf(notification).getContentText().toString());
        assertEquals(DataService.DEFAULT_NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, manager.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel(DataService.DEFAULT_NOTIFICATION_CHANNEL_ID).getImportance());
        service.hideStatusBarNotification();
        assertTrue(shadowOf(service).isForegroundStopped());

        // Ints, doubles, strings and booleans are mixed in one object; the call is only required
        // not to throw.
        service.logCoreEvent("event", new JSONObject("{\"i\":3,\"d\":1.5,\"s\":\"x\",\"b\":true}"));

        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(service));
        // Even a service created and destroyed at once becomes core.DS, so the core follows the
        // most recently created service.
        ServiceController<DataService> restarted = Robolectric.buildService(DataService.class).create().destroy();
        assertSame(restarted.get(), core.DS);
    }

    @Test
    public void commandServiceAnswersOnlyItsCommand() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Robolectric.buildIntentService(CommandService.class, new Intent("other")).create().handleIntent();
        assertTrue(app.getBroadcastIntents().isEmpty());

        Robolectric.buildIntentService(CommandService.class, new Intent("com.cyderix.interface.command"))
                .create().handleIntent();
        Intent reply = app.getBroadcastIntents().get(0);
        assertEquals("com.cyderix.service.command", reply.getAction());
        assertEquals("Проверка CommandService", reply.getStringExtra("extra.string"));
    }
}
