package com.weldenor.aladdincore.redis;

/**
 * What tiles, screens and devices ask of the gateway's Redis.
 */
public interface RedisInterface {

    void executeScript(String script, RedisListener listener);

    void setField(String key, String value);

    void activateScene(String sceneID);

    void runApp(String deviceID, String appID);

    void stopApps(String deviceID);

    /**
     * Publishes a command for one device (see DeviceCamera, DeviceSwitch, ... for the names).
     */
    void sendCommand(String deviceID, String command);
}
