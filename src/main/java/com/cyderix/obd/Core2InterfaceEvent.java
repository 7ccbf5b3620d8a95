/*
 * Immutable event object that carries a message code, two flags about split delivery, and an
 * optional key and message. The fields are public and final, and the constructor sets them once.
 */
package com.cyderix.obd;

import androidx.annotation.Nullable;

public class Core2InterfaceEvent {
    public final int what;
    /**
     * Tells whether the payload came in several parts. isLastPart then marks the final part.
     */
    public final boolean intentHasBeenSentInParts;
    public final boolean isLastPart;
    public final String key;
    public final String message;

    public Core2InterfaceEvent(final int what,
                               final boolean intentHasBeenSentInParts,
                               final boolean isLastPart,
                               @Nullable final String key,
                               @Nullable final String message) {
        this.what = what;
        this.intentHasBeenSentInParts = intentHasBeenSentInParts;
        this.isLastPart = isLastPart;
        this.key = key;
        this.message = message;
    }
}
