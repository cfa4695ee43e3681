package com.weldenor.aladdinsettopbox;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.weldenor.aladdinsettopbox.application.AladdinApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-ins, under Robolectric, for what the box has around the app, used by RemoteControl and the
 * tests: the Bluetooth remote and the box's own network (see tick), and two shadows where Robolectric
 * differs from the box (list them in @Config(shadows = ...)).
 */
public final class BoxStandIns {

    private static BluetoothDevice remote;

    private BoxStandIns() {
    }

    /**
     * Called while the app runs. The remote in range answers a running discovery (found, then bonded
     * once the app bonds with it); with -Dremote=absent the discovery ends without it. With
     * -Dnetwork=none the box has no active network.
     */
    public static void tick(Context app) {
        if ("none".equals(System.getProperty("network"))) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            if ("absent".equals(System.getProperty("remote"))) {
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            } else {
                remote = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13");
                shadowOf(remote).setName(AladdinApplication.REMOTE_NAME);
                shadowOf(remote).setCreatedBond(true);
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
            }
        } else if (remote != null && remote.getBondState() == BluetoothDevice.BOND_BONDED
                && !adapter.getBondedDevices().contains(remote)) {
            shadowOf(adapter).setBondedDevices(Collections.singleton(remote));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        } else if (remote != null && remote.getBondState() == BluetoothDevice.BOND_NONE
                && adapter.getBondedDevices().contains(remote)) {
            shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED));
        }
    }

    /**
     * A PendingIntent keeps a copy of its intent, as the system does; ShadowPendingIntent keeps the
     * caller's object, which the app goes on to change for its next media tile.
     */
    @Implements(PendingIntent.class)
    public static class PendingIntentCopies extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getActivity(context, requestCode, new Intent(intent), flags);
        }
    }

    /**
     * Back pops the activity's fragment back stack before it finishes the activity, as on the box;
     * ShadowActivity only finishes.
     */
    @Implements(Activity.class)
    public static class FragmentBack extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            FragmentManager fragments = activity.getFragmentManager();
            if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
                activity.finish();
            }
        }
    }

    /**
     * The box's framework config is a TV's, without touch mode by default: a view outside a window is
     * not in touch mode, so a step's view can take focus before it is added. Robolectric uses the
     * phone default of Android 15's framework.
     */
    @Implements(Resources.class)
    public static class NoTouchScreen extends ShadowResources {
        @RealObject
        private Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            return id != com.android.internal.R.bool.config_defaultInTouchMode
                    && reflector(ResourcesReflector.class, resources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
