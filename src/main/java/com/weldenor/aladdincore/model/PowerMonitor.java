/*
 * Reports a device's current power draw in watts, as DeviceSwitch does.
 */
package com.weldenor.aladdincore.model;

public interface PowerMonitor {

    /**
     * In watts.
     */
    double getPowerConsumption();
}
