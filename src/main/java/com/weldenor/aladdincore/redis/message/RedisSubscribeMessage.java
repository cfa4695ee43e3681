package com.weldenor.aladdincore.redis.message;

import java.io.Serializable;

/**
 * A field of a device and its new value: a state change published on channel
 * "device:&lt;id&gt;:state:&lt;key&gt;", or a meta value read again after a set notification. Sent
 * as event 11.
 */
public class RedisSubscribeMessage implements Serializable {

    private final String id;
    private final String key;
    private final String value;

    public RedisSubscribeMessage(String id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public String getID() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null when the field no longer exists.
     */
    public String getValue() {
        return value;
    }
}
