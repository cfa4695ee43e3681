package com.weldenor.aladdincore.redis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One device, scene or app of a Lua result: its fields and values, "id" first.
 */
public class LUAResponse {

    private final Map<String, String> fields = new LinkedHashMap<>();

    void put(String field, String value) {
        fields.put(field, value);
    }

    public String get(String field) {
        return fields.get(field);
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
