package com.weldenor.aladdincore.event;

import android.os.Bundle;

/**
 * Receiver of events sent through {@link AladdinEventBus}.
 */
public interface EventListener {

    /**
     * Called on the main thread.
     *
     * @param eventId     the id the event was sent with
     * @param extras      the bundle sent with the event, or null when none was sent
     * @param broadcasted true when the event goes to every registered listener (always the case
     *                    for {@link AladdinEventBus#send})
     */
    void onEvent(int eventId, Bundle extras, boolean broadcasted);
}
