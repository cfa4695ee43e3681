package com.weldenor.aladdincore.redis.message;

import java.io.Serializable;

/**
 * A factory-reset request from the gateway; the key is the message's payload. Sent as event 17.
 */
public class RedisResetMessage implements Serializable {

    private final String key;

    public RedisResetMessage(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
