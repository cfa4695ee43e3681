/*
 * Runs the remote-pairing flow of the input devices page with Robolectric's Bluetooth shadows. The
 * test fakes two nearby devices and starts pairing from the page. It then sends the found and
 * bond-changed broadcasts itself, checking the notification header and the page state after each
 * one. The helpers build shadow devices, send each broadcast, and read the current dialog's header
 * after a short wait. Order matters, because each step relies on the adapter and bond state that
 * the previous step left.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairing the remote from the input devices page; Robolectric's Bluetooth shadows stand in for the
 * radio, and the test sends the broadcasts the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePairingTest {

    @Test
    public void inputDevicesPairsTheFoundRemoteAndTellsWhenItIsUnpaired() throws Exception {
        AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only the second device carries the application's remote name; the first shows that
        // finding other devices leaves discovery running.
        BluetoothDevice other = device("00:1A:7D:DA:71:01", "Keyboard");
        BluetoothDevice remote = device("00:1A:7D:DA:71:13", AladdinApplication.REMOTE_NAME);
        View page = Remote.openSettings(R.id.gateway_devices);
        // With nothing bonded yet, the Bluetooth input row starts hidden.
        assertEquals(View.GONE, page.findViewById(R.id.input_bluetooth).getVisibility());

        // Pressing pair must both show the pairing notification and start discovery.
        page.findViewById(R.id.input_pair).performClick();
        assertEquals(app.getString(R.string.NotificationRemotePairingTitle), notification());
        assertTrue(adapter.isDiscovering());
        found(app, other);
        assertTrue(adapter.isDiscovering());
        // A find whose name matches the remote ends discovery and leaves that device bonded.
        found(app, remote);
        assertFalse(adapter.isDiscovering());
        assertEquals(BluetoothDevice.BOND_BONDED, remote.getBondState());

        // The bonded set is changed before the broadcast, so the adapter already lists the remote
        // when the broadcast is handled; bondChanged takes the new state first, then the previous
        // one.
        shadowOf(adapter).setBondedDevices(Collections.singleton(remote));
        bondChanged(app, remote, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        assertEquals(app.getString(R.string.NotificationRemotePairedTitle), notification());
        assertEquals(View.VISIBLE, page.findViewById(R.id.input_bluetooth).getVisibility());
        // Once a remote is bonded, the pair button offers to add another one.
        assertEquals(app.getString(R.string.SettingsInputAddRemoteAdditional), Remote.text(page, R.id.input_pair));

        // Unpairing mirrors pairing: the bonded set is emptied first, then BONDED to NONE is
        // announced, and the row hides again.
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        bondChanged(app, remote, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
        assertEquals(app.getString(R.string.NotificationRemoteUnpairedTitle), notification());
        assertEquals(View.GONE, page.findViewById(R.id.input_bluetooth).getVisibility());
    }

    /**
     * Makes a shadow device with the given address and name; setCreatedBond(true) lets a bond
     * request on it report success.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    /**
     * Waits briefly so queued work can run, then reads the header text of the current dialog
     * window; it is called after each broadcast because bondChanged itself does not wait.
     */
    private static String notification() throws Exception {
        Wait.run(100);
        return Remote.text(Remote.dialogWindow(), R.id.notification_header);
    }

    /**
     * Announces a discovered device the way the system would, then gives the receiver time to act
     * before the next assertion.
     */
    private static void found(AladdinApplication app, BluetoothDevice device) throws Exception {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Wait.run(100);
    }

    private static void bondChanged(AladdinApplication app, BluetoothDevice device, int state, int previous) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
