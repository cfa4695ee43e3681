/*
 * Checks factory reset with a bonded remote from three sides: OK on the settings page, a held
 * different key on the confirmation dialog, and reset messages published on stb:reset. @Before
 * marks the wizard done and gives the default adapter exactly one bonded device named REMOTE_NAME.
 * A reset shows as the wizard flag cleared and the bond state at BOND_NONE. The reboot is expected
 * only after a bond-state broadcast reports the remote unbonded, so the first test sends that
 * broadcast itself.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.dialog.ConfirmationDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Factory resets with a bonded remote: from the settings page, and asked for by the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetTest {

    private AladdinApplication app;
    private BluetoothDevice remote;
    private Prefs prefs;
    /**
     * Records every action the dialog reports, in order, so a second cancel would show up as a
     * second entry.
     */
    private final List<Integer> actions = new ArrayList<>();
    /**
     * The field holds the listener strongly, because the dialog receives it only through a
     * WeakReference and would otherwise lose it.
     */
    private final ConfirmationDialog.MessageDialogListener recorder = (dialog, action) -> actions.add(action);

    @Before
    public void bondTheRemote() {
        app = (AladdinApplication) RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
        prefs.setWizardCompleted(true);
        remote = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13");
        shadowOf(remote).setName(AladdinApplication.REMOTE_NAME);
        shadowOf(remote).setCreatedBond(true);
        shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
        // The adapter's bonded set holds only this device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(remote));
    }

    @Test
    public void holdingOkUnpairsTheRemoteThenRestoresTheGatewayAndReboots() throws Exception {
        Remote.noTouch();
        Remote.openSettings(R.id.gateway_factory_reset).findViewById(R.id.factory_reset).performClick();
        Remote.press(Remote.dialogWindow(), KeyEvent.KEYCODE_DPAD_CENTER, true);

        // The wizard flag and the bond clear at once, but the reboot must wait: 500 ms later there
        // has still been none.
        assertFalse(prefs.wasWizardCompleted());
        assertEquals(BluetoothDevice.BOND_NONE, remote.getBondState());
        Wait.run(500);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(0, shadowOf(power).getTimesRebooted());

        // the system announces the removed bond
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        // Reports the remote going from BOND_BONDED to BOND_NONE, after which exactly one reboot
        // must follow.
        bondChanged(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
        Wait.until(() -> shadowOf(power).getTimesRebooted() == 1);
    }

    @Test
    public void holdingAnotherKeyOnTheDialogCancelsItOnce() throws Exception {
        Remote.noTouch();
        Remote.openSettings(R.id.gateway_factory_reset).findViewById(R.id.factory_reset).performClick();
        View window = Remote.dialogWindow();
        ((ConfirmationDialog) ShadowDialog.getLatestDialog().getOwnerActivity().getFragmentManager().findFragmentByTag("Test"))
                .setListener(new WeakReference<>(recorder));
        // the remote repeats a held key every 100 ms
        window.getViewRootImpl().windowFocusChanged(true);
        // Sixty DPAD_DOWN events 100 ms apart, with the repeat count rising from 0 to 59, act like
        // a key held for six seconds.
        for (int repeat = 0; repeat < 60; repeat++) {
            window.getViewRootImpl().dispatchInputEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, repeat));
            // Advancing the main looper by 100 ms lets delayed main-thread work run between
            // repeats.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Only one ACTION_CANCEL may reach the listener, however long the key is held.
        assertEquals(Collections.singletonList(ConfirmationDialog.ACTION_CANCEL), actions);
    }

    @Test
    public void aResetMessageActsOnlyWithTheResetKey() throws Exception {
        // A one-element array lets the lambda store the extras it receives.
        final Bundle[] received = new Bundle[1];
        AladdinEventBus.register((id, extras, broadcasted) -> {
            // Keeps the extras of event 17; the wait below ends once such an event arrives.
            if (id == 17) {
                received[0] = extras;
            }
        });
        // published until the app's subscription has started
        Wait.until(() -> {
            // Publishing again on each poll covers messages sent before the app has subscribed;
            // this wrong key must leave the wizard flag and the bond untouched.
            Remote.webdis("PUBLISH/stb:reset/another-key");
            return received[0] != null;
        });
        assertTrue(prefs.wasWizardCompleted());
        assertEquals(BluetoothDevice.BOND_BONDED, remote.getBondState());

        // Only AladdinApplication.RESET_VALUE as the payload performs the reset.
        Remote.webdis("PUBLISH/stb:reset/" + AladdinApplication.RESET_VALUE);
        Wait.until(() -> !prefs.wasWizardCompleted());
        assertEquals(BluetoothDevice.BOND_NONE, remote.getBondState());
    }

    /**
     * Builds the broadcast sent when a bond changes, with the remote as EXTRA_DEVICE and the new
     * and previous states given by the caller.
     */
    private void bondChanged(int state, int previous) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}
