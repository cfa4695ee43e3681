/*
 * A climate sensor whose readings are numbers parsed from its cached fields, NaN when missing or
 * unparsable.
 */
package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.Arrays;
import java.util.Map;

/**
 * Class "climate": temperature, humidity and light; it has a temperature when its capabilities
 * name one.
 */
public class DeviceClimateSensor extends Device implements ClimateMonitor {

    DeviceClimateSensor(String id, Map<String, String> fields, RedisInterface redis) {
        super(id, fields, redis);
    }

    @Override
    protected int getChangeEvent() {
        return 103;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.CLIMATE_SENSOR;
    }

    @Override
    public boolean hasTemperature() {
        String capabilities = getField("capabilities");
        // The list is split on "," with no trimming and compared whole, so "humidity,temperature"
        // gives true but "humidity, temperature" gives false.
        return capabilities != null && Arrays.asList(capabilities.split(",")).contains("temperature");
    }

    @Override
    public double getTemperature() {
        return getNumber("temperature");
    }

    @Override
    public double getHumidity() {
        return getNumber("humidity");
    }

    @Override
    public double getLightIntensity() {
        return getNumber("light");
    }
}
