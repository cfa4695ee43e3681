/*
 * A bulb switched on and off by command, reporting changes with event 102 like switches.
 */
package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.Map;

/**
 * Class "bulb": a Hue bulb. Commands: on, off.
 */
public class DeviceHueBulb extends Device {

    DeviceHueBulb(String id, Map<String, String> fields, RedisInterface redis) {
        super(id, fields, redis);
    }

    @Override
    protected int getChangeEvent() {
        return 102;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.HUE_BULB;
    }

    public void toggle() {
        // Only ACTIVE sends "off"; any other status, including a missing one read as INACTIVE,
        // sends "on".
        sendCommand(getStatus() == DeviceStatus.ACTIVE ? "off" : "on");
    }
}
