package com.weldenor.aladdincore.redis.message;

import java.io.Serializable;

/**
 * A device or scene that the gateway deleted. The key is the kind ("device" or "scene"). Sent as
 * event 13.
 */
public class RedisDeleteMessage implements Serializable {

    private final String key;
    private final String id;

    public RedisDeleteMessage(String key, String id) {
        this.key = key;
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public String getID() {
        return id;
    }
}
