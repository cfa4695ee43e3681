package com.weldenor.aladdincore.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Application-wide event bus. Every sent event goes to every listener registered at the time it
 * is delivered, in registration order.
 *
 * Delivery rules:
 * - Delivery always happens later on the main thread, also when send is called on the main
 *   thread, so events arrive in the order they were sent.
 * - The listeners of one delivery are a snapshot taken when delivery starts. A listener
 *   registered during a delivery gets only later events. A listener unregistered before its turn
 *   (also by another listener of the same delivery) is not called.
 */
public class AladdinEventBus {

    private static final Object LOCK = new Object();
    private static final Map<Integer, Registration> registrations = new LinkedHashMap<>();
    private static int lastId = 0;
    private static Handler mainHandler;

    private static class Registration {
        final EventListener listener;
        volatile boolean active = true;

        Registration(EventListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Binds delivery to the main looper and drops every registration. Called once when the
     * application starts, before anything registers.
     */
    public static void init() {
        synchronized (LOCK) {
            mainHandler = new Handler(Looper.getMainLooper());
            for (Registration r : registrations.values()) {
                r.active = false;
            }
            registrations.clear();
        }
    }

    /**
     * @return the registration id, the handle for {@link #unregister(int)}
     */
    public static int register(EventListener listener) {
        return register(listener.getClass().getName(), listener);
    }

    /**
     * @param name the caller's name for the registration
     * @return the registration id, the handle for {@link #unregister(int)}
     */
    public static int register(String name, EventListener listener) {
        synchronized (LOCK) {
            int id = ++lastId;
            registrations.put(id, new Registration(listener));
            return id;
        }
    }

    /**
     * Unknown or already removed ids are ignored.
     */
    public static void unregister(int id) {
        synchronized (LOCK) {
            Registration r = registrations.remove(id);
            if (r != null) {
                r.active = false;
            }
        }
    }

    public static void send(int eventId) {
        send(eventId, null);
    }

    /**
     * Queues the event for delivery on the main thread; may be called from any thread.
     */
    public static void send(final int eventId, final Bundle extras) {
        Handler handler;
        synchronized (LOCK) {
            handler = mainHandler;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(eventId, extras);
            }
        });
    }

    private static void deliver(int eventId, Bundle extras) {
        List<Registration> snapshot;
        synchronized (LOCK) {
            snapshot = new ArrayList<>(registrations.values());
        }
        for (Registration r : snapshot) {
            if (r.active) {
                r.listener.onEvent(eventId, extras, true);
            }
        }
    }
}
