/*
 * Immutable event holding a message code and an optional message string.
 */
package com.cyderix.obd;

import androidx.annotation.Nullable;

public class ServiceEvent {
    public final int what;
    @Nullable
    public final String message;

    public ServiceEvent(final int what, @Nullable final String message ) {
        this.what = what;
        this.message = message;
    }
}
