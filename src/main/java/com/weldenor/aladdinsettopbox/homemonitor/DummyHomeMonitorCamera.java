/*
 * A minimal HomeMonitorCamera that only stores a camera id, set by the constructor or by setHMId
 * and returned by getHMId.
 */
package com.weldenor.aladdinsettopbox.homemonitor;

import com.weldenor.aladdincore.model.HomeMonitorCamera;

/**
 * Dummy implementation of HomeMonitorCamera interface.
 */
public class DummyHomeMonitorCamera implements HomeMonitorCamera {
    private int hmId;

    public DummyHomeMonitorCamera(int hmId) {
        this.hmId = hmId;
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
