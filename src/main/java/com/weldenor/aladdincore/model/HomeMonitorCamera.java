package com.weldenor.aladdincore.model;

/**
 * Something whose video plays through the home monitor viewer, under the stream ID it returned.
 */
public interface HomeMonitorCamera {

    void setHMId(int hmId);

    int getHMId();
}
