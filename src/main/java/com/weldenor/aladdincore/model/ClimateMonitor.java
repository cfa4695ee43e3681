package com.weldenor.aladdincore.model;

public interface ClimateMonitor {

    boolean hasTemperature();

    /**
     * In degrees Celsius.
     */
    double getTemperature();

    /**
     * In percent.
     */
    double getHumidity();

    /**
     * In lux.
     */
    double getLightIntensity();
}
