package com.weldenor.aladdincore.model;

/**
 * The "status" state of a device, stored lower-case ("active", "play", ...).
 */
public enum DeviceStatus {
    ACTIVE, INACTIVE, ALARM, ERROR, PLAY, PAUSE
}
