/*
 * Turns the items of a Lua scene result into Scene objects, one per item that has an "id".
 */
package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.LUAResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds scenes from the results of get_scenes_lua.
 */
public class SceneFactory {

    public static List<Scene> getScenesFromLUA(List<LUAResponse> responses) {
        List<Scene> scenes = new ArrayList<>();
        for (LUAResponse response : responses) {
            // Items without an "id" are dropped, so the list can be shorter; name and icon stay
            // null when absent.
            if (response.get("id") != null) {
                scenes.add(new Scene(response.get("id"), response.get("name"), response.get("icon")));
            }
        }
        return scenes;
    }
}
