/*
 * Opens the home screen and waits for device tiles. It then sets the gateway device's bluetooth
 * state key to 1 and publishes it through Remote.announce. The app must start remote pairing and
 * show the pairing notification in a dialog window. The @After method deletes the key so later
 * tests start without it.
 */
package com.weldenor.aladdinsettopbox.settings;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.remote.RemoteManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The gateway asks the box to pair its remote: a device's bluetooth state set to 1 and published.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRequestTest {

    private static final String KEY = "device:home-gw:state:bluetooth";

    @After
    public void putBack() throws Exception {
        Remote.webdis("DEL/" + KEY);
    }

    @Test
    public void aBluetoothRequestStartsRemotePairing() throws Exception {
        final AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();
        Remote.openHome();
        // Waiting for device tiles first ensures that devices are loaded before the state change
        // arrives.
        Wait.until(() -> app.getDeviceTiles() != null);

        Remote.announce(KEY, "1");
        // Pairing must start, and the notification header must read the pairing title string.
        Wait.until(() -> RemoteManager.getInstance(app).isPairing());
        assertEquals(app.getString(R.string.NotificationRemotePairingTitle), Remote.text(Remote.dialogWindow(), R.id.notification_header));
    }
}
