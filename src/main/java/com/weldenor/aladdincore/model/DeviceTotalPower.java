/*
 * The home's power meter, reading watts from its "power" field and reporting changes with event
 * 106.
 */
package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.Map;

/**
 * Class "totalpower": the home's power meter.
 */
public class DeviceTotalPower extends Device {

    DeviceTotalPower(String id, Map<String, String> fields, RedisInterface redis) {
        super(id, fields, redis);
    }

    @Override
    protected int getChangeEvent() {
        return 106;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.TOTAL_POWER;
    }

    /**
     * In watts; 0 without a reading.
     */
    public double getTotalPowerConsumption() {
        double power = getNumber("power");
        // A missing or non-numeric value, e.g. "n/a", parses to NaN and is returned as 0.
        return Double.isNaN(power) ? 0 : power;
    }
}
