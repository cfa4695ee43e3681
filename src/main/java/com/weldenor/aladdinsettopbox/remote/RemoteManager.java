package com.weldenor.aladdinsettopbox.remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;

/**
 * Pairs, watches and unpairs the Bluetooth remote control, the device named
 * AladdinApplication.REMOTE_NAME. AladdinApplication registers the single instance for the bond,
 * ACL and adapter state broadcasts; pairing adds the discovery broadcasts.
 *
 * Bus event 90 tells that the remote's bond changed or that a pairing attempt ended (listeners
 * read isRemoteBonded and isPairing). Event 92 follows once a bonded remote has been unpaired.
 * The ACL broadcasts need no action: the bond alone decides whether the remote is paired.
 */
public class RemoteManager extends BroadcastReceiver {

    private static final String TAG = "RemoteManager";

    private static final int PAIRING_NONE = 0;
    /**
     * Waiting for the adapter to turn on before the discovery starts.
     */
    private static final int PAIRING_ENABLING = 1;
    private static final int PAIRING_DISCOVERING = 2;
    /**
     * The remote was found and createBond was called; the bond state broadcast ends this state.
     */
    private static final int PAIRING_BONDING = 3;

    private static RemoteManager instance;

    private final Context context;
    private int pairingState = PAIRING_NONE;
    private boolean discoveryReceiverRegistered;

    private RemoteManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RemoteManager getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteManager(context);
        }
        return instance;
    }

    /**
     * True when a device named REMOTE_NAME is among the adapter's bonded devices. Without a
     * Bluetooth adapter no remote can be bonded.
     */
    public boolean isRemoteBonded() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (isRemote(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True from pairRemote until the remote is bonded, the bonding fails or the discovery ends
     * without finding it.
     */
    public boolean isPairing() {
        return pairingState != PAIRING_NONE;
    }

    /**
     * Turns the adapter on if needed, discovers the remote and bonds with the first not yet bonded
     * device named REMOTE_NAME. The end of the attempt is reported with event 90.
     */
    public void pairRemote() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.w(TAG, "No Bluetooth adapter, the remote cannot be paired");
            endPairing();
            return;
        }
        // A found remote is being bonded already; a new discovery would only slow that down.
        if (pairingState == PAIRING_BONDING) {
            return;
        }
        if (!discoveryReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(this, filter);
            discoveryReceiverRegistered = true;
        }

        if (adapter.isEnabled()) {
            startDiscovery(adapter);
        } else {
            pairingState = PAIRING_ENABLING;
            if (!adapter.enable()) {
                Log.w(TAG, "Bluetooth could not be turned on");
                endPairing();
            } else if (adapter.isEnabled()) {
                // Already on when enable returns; otherwise ACTION_STATE_CHANGED continues.
                startDiscovery(adapter);
            }
        }
    }

    /**
     * Removes the bond of every bonded remote. The bond state broadcast that follows sends 92.
     */
    public void unpair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (isRemote(device) && !device.removeBond()) {
                Log.w(TAG, "Could not remove the bond of " + device.getAddress());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            if (isRemote(device)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                // Bonded or back to none ends the bonding this class started.
                if (pairingState == PAIRING_BONDING && state != BluetoothDevice.BOND_BONDING) {
                    pairingState = PAIRING_NONE;
                }
                AladdinEventBus.send(90);
                if (state == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDED) {
                    AladdinEventBus.send(92);
                }
            }
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            if (pairingState == PAIRING_DISCOVERING && isRemote(device)
                    && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                pairingState = PAIRING_BONDING;
                // A running discovery slows the bonding down.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                if (!device.createBond()) {
                    Log.w(TAG, "Bonding with " + device.getAddress() + " could not start");
                    endPairing();
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Still discovering means the remote was not found.
            if (pairingState == PAIRING_DISCOVERING) {
                endPairing();
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                if (pairingState == PAIRING_ENABLING) {
                    startDiscovery(BluetoothAdapter.getDefaultAdapter());
                }
                // The bonded devices are listed again once the adapter is on.
                AladdinEventBus.send(90);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                pairingState = PAIRING_NONE;
                AladdinEventBus.send(90);
            }
        }
    }

    /**
     * A discovery that is already running (started by anyone) is used as it is.
     */
    private void startDiscovery(BluetoothAdapter adapter) {
        pairingState = PAIRING_DISCOVERING;
        if (!adapter.isDiscovering() && !adapter.startDiscovery()) {
            Log.w(TAG, "Bluetooth discovery could not start");
            endPairing();
        }
    }

    private void endPairing() {
        pairingState = PAIRING_NONE;
        AladdinEventBus.send(90);
    }

    private boolean isRemote(BluetoothDevice device) {
        return device != null && AladdinApplication.REMOTE_NAME.equals(device.getName());
    }
}
