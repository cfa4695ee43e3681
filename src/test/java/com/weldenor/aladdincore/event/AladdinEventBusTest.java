/*
 * Checks that AladdinEventBus posts deliveries to the main looper instead of calling listeners
 * inside send, calls listeners in the order they registered, and applies changes made before or
 * during delivery. Each test registers recording listeners that append to the shared lists, sends
 * events, then runs the queued tasks with deliverPending and compares what was recorded. setUp
 * calls AladdinEventBus.init before each test.
 */
package com.weldenor.aladdincore.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AladdinEventBusTest {

    /** Records each event as "name:id" and the looper it arrived on. */
    private final List<String> received = new ArrayList<>();
    /**
     * Kept in step with received: entry i of each list comes from the same onEvent call.
     */
    private final List<Looper> loopers = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();

    /**
     * The name tells the listeners apart in received, as "name:eventId".
     */
    private EventListener recorder(final String name) {
        return new EventListener() {
            @Override
            public void onEvent(int eventId, Bundle extras, boolean broadcasted) {
                received.add(name + ":" + eventId);
                loopers.add(Looper.myLooper());
                bundles.add(extras);
            }
        };
    }

    /**
     * Runs every task queued on the main looper, which is where the bus puts its deliveries; until
     * this runs, no listener has been called.
     */
    private static void deliverPending() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        AladdinEventBus.init();
    }

    @Test
    public void deliversToEveryListenerOnTheMainThreadAfterSend() {
        AladdinEventBus.register(recorder("a"));
        AladdinEventBus.register("named", recorder("b"));
        Bundle extras = new Bundle();

        AladdinEventBus.send(41, extras);
        assertTrue("delivery is posted, not immediate", received.isEmpty());
        deliverPending();

        // Both the unnamed and the named registration get the event, in the order they registered.
        assertEquals(Arrays.asList("a:41", "b:41"), received);
        assertSame(Looper.getMainLooper(), loopers.get(0));
        // assertSame checks that listeners get the very Bundle given to send.
        assertSame(extras, bundles.get(1));
    }

    @Test
    public void listenerUnregisteredBeforeDeliveryIsNotCalled() {
        // register returns the id that unregister takes.
        int id = AladdinEventBus.register(recorder("a"));
        AladdinEventBus.send(1);
        // Unregistering after send but before the looper runs still stops the call, so the
        // listener set is read at delivery time.
        AladdinEventBus.unregister(id);
        deliverPending();

        assertTrue(received.isEmpty());
    }

    @Test
    public void changesDuringDeliveryApplyToLaterListenersAndEvents() {
        // An array lets the anonymous listener read an id that is only assigned after the listener
        // is made.
        final int[] laterId = new int[1];
        AladdinEventBus.register(new EventListener() {
            @Override
            public void onEvent(int eventId, Bundle extras, boolean broadcasted) {
                received.add("first:" + eventId);
                if (eventId == 1) {
                    AladdinEventBus.unregister(laterId[0]);
                    AladdinEventBus.register(recorder("new"));
                }
            }
        });
        // Registered after "first", so it would be called second.
        laterId[0] = AladdinEventBus.register(recorder("later"));

        // Both events are queued before either is delivered.
        AladdinEventBus.send(1);
        AladdinEventBus.send(2);
        deliverPending();

        // "later" was unregistered before its turn; "new" joined after event 1 had started.
        assertEquals(Arrays.asList("first:1", "first:2", "new:2"), received);
    }
}
