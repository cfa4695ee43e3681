package com.weldenor.aladdincore.model;

import android.os.Bundle;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * A device of the gateway: its meta and state fields, read as one flat list, kept up to date from
 * the event-11 messages for its ID. After applying one it sends its change event with
 * "EXTRA_BUNDLED_ID". Commands go to the gateway through RedisInterface.
 */
public abstract class Device implements EventListener {

    // For each ID, the one device object that applies its messages: the newest one, or the one that
    // took over a newer one's data with copyData.
    private static final Map<String, Device> listeningDevices = new HashMap<>();

    protected final RedisInterface redis;
    private final String id;
    private final Map<String, String> fields = new HashMap<>();
    private int listenerId = -1;

    protected Device(String id, Map<String, String> fields, RedisInterface redis) {
        this.id = id;
        this.redis = redis;
        this.fields.putAll(fields);
        listen();
    }

    /**
     * The event sent after a field changed: 101 cameras, 102 switches and bulbs, 103 climate
     * sensors, 104 media players, 105 locations, 106 the others.
     */
    protected abstract int getChangeEvent();

    public abstract DeviceType getDeviceType();

    public String getID() {
        return id;
    }

    public String getName() {
        return fields.get("name");
    }

    public String getDeviceClass() {
        return fields.get("class");
    }

    public boolean isOnline() {
        return "1".equals(fields.get("online"));
    }

    /**
     * INACTIVE when the device reports no known status.
     */
    public DeviceStatus getStatus() {
        String status = fields.get("status");
        if (status != null) {
            for (DeviceStatus s : DeviceStatus.values()) {
                if (s.name().equalsIgnoreCase(status))
                    return s;
            }
        }
        return DeviceStatus.INACTIVE;
    }

    /**
     * Null when no app runs.
     */
    public String getActiveAppID() {
        String app = fields.get("app");
        return app == null || app.isEmpty() ? null : app;
    }

    /**
     * The command set the device takes from the box; null for devices that take none.
     */
    public String getCommand() {
        return fields.get("command");
    }

    public String getUpgradeState() {
        return fields.get("upgrade");
    }

    public void setUpgradeState(String upgradeState) {
        fields.put("upgrade", upgradeState);
    }

    /**
     * Takes over the fields of a freshly loaded copy of this device, which stops listening.
     */
    public void copyData(Device fresh) {
        fields.clear();
        fields.putAll(fresh.fields);
        listen();
    }

    protected String getField(String name) {
        return fields.get(name);
    }

    /**
     * NaN when the field is missing or not a number.
     */
    protected double getNumber(String name) {
        String value = fields.get(name);
        if (value != null) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return Double.NaN;
    }

    protected boolean isOn(String name) {
        return "1".equals(fields.get(name));
    }

    protected void sendCommand(String command) {
        redis.sendCommand(id, command);
    }

    private void listen() {
        Device previous;
        synchronized (listeningDevices) {
            previous = listeningDevices.put(id, this);
        }
        if (previous != null && previous != this) {
            previous.stopListening();
        }
        if (listenerId < 0) {
            listenerId = AladdinEventBus.register(this);
        }
    }

    private void stopListening() {
        if (listenerId >= 0) {
            AladdinEventBus.unregister(listenerId);
            listenerId = -1;
        }
    }

    @Override
    public void onEvent(int eventId, Bundle extras, boolean broadcast) {
        if (eventId == 11) {
            RedisSubscribeMessage message = (RedisSubscribeMessage) extras.getSerializable("EXTRA_BUNDLED_MESSAGE");
            if (message != null && id.equals(message.getID()) && message.getKey() != null) {
                if (message.getValue() == null) {
                    fields.remove(message.getKey());
                } else {
                    fields.put(message.getKey(), message.getValue());
                }
                Bundle b = new Bundle();
                b.putString("EXTRA_BUNDLED_ID", id);
                AladdinEventBus.send(getChangeEvent(), b);
            }
        } else if (eventId == 13) {
            RedisDeleteMessage message = (RedisDeleteMessage) extras.getSerializable("EXTRA_BUNDLED_MESSAGE");
            if (message != null && "device".equals(message.getKey()) && id.equals(message.getID())) {
                synchronized (listeningDevices) {
                    if (listeningDevices.get(id) == this)
                        listeningDevices.remove(id);
                }
                stopListening();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && id.equals(((Device) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
