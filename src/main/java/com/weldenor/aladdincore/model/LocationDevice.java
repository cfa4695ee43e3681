package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.Map;

/**
 * Class "location": the weather at a place.
 */
public class LocationDevice extends Device {

    LocationDevice(String id, Map<String, String> fields, RedisInterface redis) {
        super(id, fields, redis);
    }

    @Override
    protected int getChangeEvent() {
        return 105;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.LOCATION_DEVICE;
    }

    public String getLocation() {
        return getField("location");
    }

    /**
     * In degrees Celsius; NaN without weather data.
     */
    public double getTemperature() {
        return getNumber("temperature");
    }

    /**
     * The weather, e.g. "sunny" or "weather_night_clear".
     */
    public String getIconID() {
        return getField("weather");
    }
}
