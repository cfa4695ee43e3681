package com.weldenor.aladdincore.redis;

import java.util.List;

/**
 * Results of RedisConnection requests, delivered on the main thread with the script or key that was
 * asked for.
 */
public interface RedisListener {

    void scriptExecuted(List<LUAResponse> responses, String script);

    void scriptError(Exception e, String script);

    void gotValue(String value, String key);

    void gotValueError(Exception e, String key);
}
