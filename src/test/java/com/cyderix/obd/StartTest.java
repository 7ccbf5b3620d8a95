/*
 * Starts the app under Robolectric and checks three things in one pass: the core object exists,
 * the activity's WebView last loaded the local index page, and a JSON message sent through the
 * activity reaches the core unchanged and as the only message.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void launcherCreatesTheCoreLoadsThePageAndRoutesUiMessages() {
        start();
        assertNotNull(MotordataELM.MDCore);
        assertEquals("https://localhost/index.html",
                shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl());

        activity.sendToCore("{\"Name\":\"InterfaceEnter\",\"Params\":{}}");
        assertEquals(Collections.singletonList("{\"Name\":\"InterfaceEnter\",\"Params\":{}}"), toCore());
    }
}
