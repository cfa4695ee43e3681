/*
 * The gateway as a device; it adds no commands and reports changes with the shared event 106.
 */
package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.Map;

/**
 * Class "gateway": the gateway itself.
 */
public class DeviceGateway extends Device {

    DeviceGateway(String id, Map<String, String> fields, RedisInterface redis) {
        super(id, fields, redis);
    }

    @Override
    protected int getChangeEvent() {
        // Shared with DeviceTotalPower, so listeners tell them apart by "EXTRA_BUNDLED_ID".
        return 106;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.GATEWAY;
    }
}
