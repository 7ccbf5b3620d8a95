/*
 * Turns on AppMetrica analytics for the app at most once per process and hands out one shared
 * background executor. The first activate call builds the config and activates the SDK; later
 * calls return at once. The flag and the executor are static, so every caller in the process
 * shares them.
 */
package com.cyderix.obd;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppMetricaActivator {

    /**
     * A single worker thread, so tasks submitted here run one at a time in the order they were
     * submitted.
     */
    @NonNull
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Read and written only inside the synchronized activate, so the class lock guards it.
     */
    private static boolean mAppMetricaActivated = false;

    @MainThread
    public static synchronized void activate(@NonNull final Context context) {
        if (mAppMetricaActivated) {
            return;
        }

        // The flag is set only after AppMetrica.activate returns, so a call that throws leaves it
        // false and a later call tries again.
        final AppMetricaConfig config = buildAppMetricaConfig();
        AppMetrica.activate(context, config);
        mAppMetricaActivated = true;
    }

    @NonNull
    @WorkerThread
    public static ExecutorService getAppMetricaExecutor() {
        return mExecutor;
    }

    @NonNull
    @MainThread
    private static AppMetricaConfig buildAppMetricaConfig() {
        // Location tracking is on, and the session timeout is 60.
        final AppMetricaConfig.Builder builder = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY");
        builder.withLocationTracking(true);
        builder.withSessionTimeout(60);
        return builder.build();
    }
}
