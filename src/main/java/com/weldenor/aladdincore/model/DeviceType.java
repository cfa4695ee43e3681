package com.weldenor.aladdincore.model;

/**
 * One per device class of the gateway (see DeviceFactory).
 */
public enum DeviceType {
    CAMERA, SWITCH, HUE_BULB, CLIMATE_SENSOR, MEDIA_DEVICE, LOCATION_DEVICE, TOTAL_POWER, GATEWAY
}
