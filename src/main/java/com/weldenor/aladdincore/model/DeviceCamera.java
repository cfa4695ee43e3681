/*
 * A camera device whose switches (privacy, recording, siren) and stream addresses are read from
 * its cached fields. Its toggles pick the command from the cached state and only send it; the
 * state itself changes when the gateway's message for that field comes back and Device applies it.
 */
package com.weldenor.aladdincore.model;

import android.net.Uri;

import com.weldenor.aladdincore.redis.RedisInterface;

import java.util.Map;

/**
 * Class "camera". Commands: privacy_on, privacy_off, siren_on, siren_off, record_start,
 * record_stop, snapshot.
 */
public class DeviceCamera extends Device implements Camera, HomeMonitorCamera {

    /**
     * 0 until setHMId stores the ID returned by the home monitor viewer.
     */
    private int hmId;

    DeviceCamera(String id, Map<String, String> fields, RedisInterface redis) {
        super(id, fields, redis);
    }

    @Override
    protected int getChangeEvent() {
        return 101;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.CAMERA;
    }

    public boolean isPrivacyOn() {
        return isOn("privacy");
    }

    public boolean isRecording() {
        return isOn("recording");
    }

    public boolean isSirenOn() {
        return isOn("siren");
    }

    @Override
    public Uri getFullscreenStreamUri() {
        // A missing "stream" field gives Uri.parse the empty string rather than null, so callers
        // get an empty Uri.
        return Uri.parse(emptyIfNull(getField("stream")));
    }

    public Uri getThumbStreamUri() {
        return Uri.parse(emptyIfNull(getField("thumb_stream")));
    }

    private static String emptyIfNull(String uri) {
        return uri == null ? "" : uri;
    }

    /**
     * Nothing changes locally here: two quick calls before the gateway's update arrives both send
     * the same command, e.g. both "privacy_on".
     */
    public void togglePrivacy() {
        sendCommand(isPrivacyOn() ? "privacy_off" : "privacy_on");
    }

    public void toggleSiren() {
        sendCommand(isSirenOn() ? "siren_off" : "siren_on");
    }

    public void toggleRecord() {
        sendCommand(isRecording() ? "record_stop" : "record_start");
    }

    public void takeSnapshot() {
        sendCommand("snapshot");
    }

    @Override
    public void setHMId(int hmId) {
        this.hmId = hmId;
    }

    @Override
    public int getHMId() {
        return hmId;
    }
}
