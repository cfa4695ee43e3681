/*
 * Turns each Lua device item into the Device subclass named by its "class" field. Building a
 * device has side effects: its constructor registers it on the event bus and makes it the one
 * object applying messages for its ID, so any earlier object for that ID stops listening. Callers
 * that keep older objects take over fresh data with copyData.
 */
package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.LUAResponse;
import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds devices from the results of get_devices_lua, by the "class" meta field.
 */
public class DeviceFactory {

    /**
     * One entry per response; null for a device without an ID or of a class the box does not know.
     */
    public static List<Device> getDevicesFromLUAResponses(List<LUAResponse> responses, RedisInterface redis) {
        // One entry per response, in order, so index i of the result belongs to response i.
        List<Device> devices = new ArrayList<>();
        for (LUAResponse response : responses) {
            devices.add(getDevice(response, redis));
        }
        return devices;
    }

    private static Device getDevice(LUAResponse response, RedisInterface redis) {
        String id = response.get("id");
        String deviceClass = response.get("class");
        // Device copies this map into its own, so later changes to the response do not reach the
        // device.
        Map<String, String> fields = response.getFields();
        // Such items are returned as null and still added, keeping the list aligned with the
        // responses.
        if (id == null || deviceClass == null) {
            return null;
        }
        switch (deviceClass) {
            case "camera":
                return new DeviceCamera(id, fields, redis);
            case "switch":
                return new DeviceSwitch(id, fields, redis);
            case "bulb":
                return new DeviceHueBulb(id, fields, redis);
            case "climate":
                return new DeviceClimateSensor(id, fields, redis);
            case "media":
                return new MediaDevice(id, fields, redis);
            case "location":
                return new LocationDevice(id, fields, redis);
            case "totalpower":
                return new DeviceTotalPower(id, fields, redis);
            case "gateway":
                return new DeviceGateway(id, fields, redis);
            // An unknown class, e.g. "thermostat", gives null and builds no device.
            default:
                return null;
        }
    }
}
