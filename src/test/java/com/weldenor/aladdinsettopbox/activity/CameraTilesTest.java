/*
 * Checks the camera tiles on the Connected Home dashboard: the tests wait for the two camera
 * tiles, then read their views to see whether they stream, show an overlay, or open a camera
 * screen on OK. The helper tile finds a tile by device id among the dashboard's tiles, streaming
 * looks for a visible TextureView among the content view's direct children, and shown checks an
 * overlay's visibility. The first test changes the gateway's privacy and online keys and the tile
 * menu; the @After hook announces both keys back so the next test sees two online cameras without
 * privacy.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.content.Intent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.weldenor.aladdincore.model.DeviceCamera;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorController;
import com.weldenor.aladdinsettopbox.tile.BasicDeviceTile;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera tiles on Connected Home against the gateway stand-in's two cameras (Front door, Garden,
 * which records). States changed at the gateway are set back.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTilesTest {

    /**
     * Set by each test before the helpers run; tile reads this dashboard's tile manager.
     */
    private DeviceDashboardActivity dashboard;

    @After
    public void putBack() throws Exception {
        // Both tests rely on the door camera without privacy and the garden camera online, so
        // these keys are announced back after each test.
        Remote.announce("device:cam-door:state:privacy", "0");
        Remote.announce("device:cam-garden:state:online", "1");
    }

    @Test
    public void tilesStreamOrShowOverlaysAndTheMenuTogglesPrivacy() throws Exception {
        dashboard = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        // Tiles appear only once the devices have loaded, and tile returns null until then.
        Wait.until(() -> tile("cam-door") != null && tile("cam-garden") != null);
        final View door = tile("cam-door").getRootView();
        final View garden = tile("cam-garden").getRootView();
        final DeviceCamera doorCamera = (DeviceCamera) tile("cam-door").getDevice();

        assertTrue(streaming(door));
        // While the door tile streams, a hardware H.264 renderer is available for its camera (the
        // request does not return 0); after privacy is turned on, the same request returns 0.
        assertNotEquals(0, HomeMonitorController.getInstance().requestHwH264Renderer(doorCamera.getHMId()));
        // The garden camera records, so its tile shows the record indicator while it is online.
        assertEquals(View.VISIBLE, garden.findViewById(R.id.record_indicator).getVisibility());

        Remote.announce("device:cam-door:state:privacy", "1");
        Remote.announce("device:cam-garden:state:online", "0");
        Wait.until(() -> shown(door, R.id.tile_privacy) && shown(garden, R.id.tile_offline));
        assertTrue(!streaming(door) && !streaming(garden));
        // With privacy on, the door tile's content view holds no TextureView at all, so the video
        // view is removed and not only hidden.
        assertNull(Remote.find(door.findViewById(R.id.content), TextureView.class));
        assertEquals(0, HomeMonitorController.getInstance().requestHwH264Renderer(doorCamera.getHMId()));
        // An offline camera's tile hides the record indicator even though the camera records.
        assertEquals(View.GONE, garden.findViewById(R.id.record_indicator).getVisibility());

        door.performLongClick();
        // The menu's grid gets its children only after layout, so the test waits for at least one
        // cell before reading labels.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_grid)).getChildCount() > 0);
        GridView menu = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_grid);
        int position = 0;
        // Scans the cells by their label text, because the menu's item order is not fixed here;
        // the loop stops at the Turn privacy off item.
        while (!((TextView) menu.getChildAt(position).findViewById(R.id.dialog_label)).getText().toString()
                .equals(dashboard.getString(R.string.TurnPrivacyOff))) {
            position++;
        }
        // The position is also passed as the item id.
        menu.performItemClick(menu.getChildAt(position), position, position);
        // Checks both the camera model and the tile, so the menu action has to reach the device
        // and the view has to stream again.
        Wait.until(() -> !doorCamera.isPrivacyOn() && streaming(door));
        assertEquals(View.GONE, door.findViewById(R.id.tile_privacy).getVisibility());
    }

    @Test
    public void okOpensFullScreenOrTheGridAsPreferred() throws Exception {
        dashboard = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        Wait.until(() -> tile("cam-garden") != null);
        View garden = tile("cam-garden").getRootView();
        // The application's shadow queues every activity started; each getNextStartedActivity call
        // takes the oldest one.
        ShadowApplication started = shadowOf(dashboard.getApplication());

        // With the default preference, OK opens the garden camera full screen on its main RTSP
        // stream.
        garden.performClick();
        Intent intent = started.getNextStartedActivity();
        assertEquals(FullscreenCameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:8554/garden/main", intent.getStringExtra(FullscreenCameraActivity.EXTRA_URI));

        // After the full-screen default is turned off, OK on the same tile opens the grid with the
        // garden camera selected.
        new Prefs(dashboard).saveFullscreenDefault(false);
        garden.performClick();
        intent = started.getNextStartedActivity();
        assertEquals(CameraGridActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cam-garden", intent.getStringExtra("selected_camera_id"));
    }

    /**
     * Returns null while no BasicDeviceTile for the id exists yet, which the waits above rely on.
     */
    private BasicDeviceTile tile(String deviceId) {
        for (Tile tile : dashboard.manager.getTiles()) {
            if (tile instanceof BasicDeviceTile && ((BasicDeviceTile) tile).getDevice().getID().equals(deviceId)) {
                return (BasicDeviceTile) tile;
            }
        }
        return null;
    }

    private static boolean shown(View tile, int id) {
        return tile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A streaming tile shows its texture view. */
    private static boolean streaming(View tile) {
        // Only direct children of the content view are checked, and a TextureView counts only
        // while it is visible.
        ViewGroup content = (ViewGroup) tile.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextureView && content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
