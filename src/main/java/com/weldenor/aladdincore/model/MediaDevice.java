/*
 * A media player that plays or pauses by command and reports the current artist and title, null
 * when absent.
 */
package com.weldenor.aladdincore.model;

import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.Map;

/**
 * Class "media": the media player. Commands: play, pause.
 */
public class MediaDevice extends Device {

    MediaDevice(String id, Map<String, String> fields, RedisInterface redis) {
        super(id, fields, redis);
    }

    @Override
    protected int getChangeEvent() {
        return 104;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.MEDIA_DEVICE;
    }

    /**
     * Pauses a playing player, otherwise plays.
     */
    public void activate() {
        // Only PLAY sends "pause"; PAUSE, INACTIVE or any other status sends "play".
        sendCommand(getStatus() == DeviceStatus.PLAY ? "pause" : "play");
    }

    public String getPlayingArtist() {
        return getField("artist");
    }

    public String getPlayingTitle() {
        return getField("title");
    }
}
