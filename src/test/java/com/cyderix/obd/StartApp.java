package com.cyderix.obd;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.MediaStoreProvider;

/**
 * Starts the app under Robolectric, as the host would: `mvn -B test -Dtest=StartApp`, with
 * `-Dui=FILE` to post each line of FILE (one JSON UI message a line) to the core. It prints the
 * app's log, every message for the (absent) web UI and what the core stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        start();
        System.out.println("== started: " + activity.getClass().getName() + ", core " + MotordataELM.MDCore);
        String ui = System.getProperty("ui", "");
        // An unexpanded "${ui}" placeholder counts as no file, the same as an empty value.
        if (!ui.isEmpty() && !ui.equals("${ui}")) {
            for (String line : Files.readAllLines(Paths.get(ui), StandardCharsets.UTF_8)) {
                // Blank lines are skipped, so a message file may be spaced out.
                if (!line.trim().isEmpty()) {
                    activity.sendToCore(line);
                    idle();
                }
            }
        }
        for (String message : uiMessages()) {
            System.out.println("== to UI: " + message);
        }
        for (String message : toCore()) {
            System.out.println("== to core: " + message);
        }
    }
}
