/*
 * Turns the items of a Lua app result into DeviceApp objects, one per item that has an "id".
 */
package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.LUAResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds apps from the results of get_apps_lua and get_app_lua.
 */
public class DeviceAppFactory {

    public static List<DeviceApp> getDeviceAppsFromLUA(List<LUAResponse> responses) {
        List<DeviceApp> apps = new ArrayList<>();
        for (LUAResponse response : responses) {
            // Items without an "id" are dropped, so the list can be shorter than the responses; a
            // missing name or icon stays null.
            if (response.get("id") != null) {
                apps.add(new DeviceApp(response.get("id"), response.get("name"), response.get("icon")));
            }
        }
        return apps;
    }
}
