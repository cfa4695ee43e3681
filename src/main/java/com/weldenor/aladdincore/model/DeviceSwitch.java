package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.Map;

/**
 * Class "switch": a power-metering plug. Commands: on, off.
 */
public class DeviceSwitch extends Device implements PowerMonitor {

    DeviceSwitch(String id, Map<String, String> fields, RedisInterface redis) {
        super(id, fields, redis);
    }

    @Override
    protected int getChangeEvent() {
        return 102;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.SWITCH;
    }

    public void toggle() {
        sendCommand(getStatus() == DeviceStatus.ACTIVE ? "off" : "on");
    }

    /**
     * An icon name for DrawableUtils.
     */
    public String getIcon() {
        return getField("icon");
    }

    /**
     * 0 when the plug reports no reading.
     */
    @Override
    public double getPowerConsumption() {
        double power = getNumber("power");
        return Double.isNaN(power) ? 0 : power;
    }
}
