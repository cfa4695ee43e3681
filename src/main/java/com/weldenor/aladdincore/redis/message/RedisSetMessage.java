package com.weldenor.aladdincore.redis.message;

import java.io.Serializable;

/**
 * A meta field of a device or scene that the gateway set (or removed). The key is the kind
 * ("device" or "scene"). Sent as event 14.
 */
public class RedisSetMessage implements Serializable {

    private final String key;
    private final String id;
    private final String field;

    public RedisSetMessage(String key, String id, String field) {
        this.key = key;
        this.id = id;
        this.field = field;
    }

    public String getKey() {
        return key;
    }

    public String getID() {
        return id;
    }

    public String getField() {
        return field;
    }
}
