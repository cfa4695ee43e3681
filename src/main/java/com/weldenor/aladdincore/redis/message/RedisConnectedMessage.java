package com.weldenor.aladdincore.redis.message;

import java.io.Serializable;

/**
 * A subscription that Redis confirmed; the key is its pattern, e.g. "device:*:state:*". Sent as
 * event 12.
 */
public class RedisConnectedMessage implements Serializable {

    private final String key;

    public RedisConnectedMessage(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
