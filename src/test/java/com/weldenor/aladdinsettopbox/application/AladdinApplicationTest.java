/*
 * Boots the application under Robolectric and sends it two Redis messages through onEvent while
 * its first load may still be running. It then waits until device, scene and custom tiles all
 * exist. It checks the loaded device and camera counts, the kinds of device tile built, and the
 * number of scene and custom tiles.
 */
package com.weldenor.aladdinsettopbox.application;

import android.os.Bundle;

import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisSetMessage;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.tile.TileType;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The boot against the gateway stand-in's sample home.
 */
@RunWith(RobolectricTestRunner.class)
public class AladdinApplicationTest {

    @Test
    public void bootLoadsDevicesScenesAndCustomTilesAndBuildsTheirTiles() throws Exception {
        // RuntimeEnvironment.getApplication() returns the application Robolectric built from the
        // manifest, so the cast holds only if the manifest names AladdinApplication.
        final AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();
        // A scene change and a device deletion that come before the first load are taken in.
        app.onEvent(14, message(new RedisSetMessage("scene", "movie", "name")), false);
        // Both messages go in before the wait below, so they arrive while loading may still be
        // under way.
        app.onEvent(13, message(new RedisDeleteMessage("device", "plug-tv")), false);
        // A null device or scene tile list, or an empty custom list, counts as not loaded yet, so
        // the asserts run only once all three are filled.
        Wait.until(() -> app.getDeviceTiles() != null && app.getSceneTiles() != null && !app.getCustomTiles().isEmpty());

        assertEquals(10, app.getDevices().size());
        assertNotNull(app.getGatewayDevice());
        assertNotNull(app.getMediaDevice());
        assertEquals(2, app.getCameras().size());

        // Putting each device tile's int type into a set makes the loop below check only that each
        // kind is present; its count and order do not matter.
        Set<Integer> types = new HashSet<>();
        for (Tile tile : app.getDeviceTiles()) {
            types.add(((BasicTile) tile).getType());
        }
        for (TileType type : new TileType[]{TileType.cameraDeviceTile, TileType.climateDeviceTile, TileType.toggleDeviceTile,
                TileType.hueBulbTile, TileType.mediaTile, TileType.locationTile, TileType.totalPowerTile}) {
            // The enum name is the failure message, so a missing kind of tile is reported by name.
            assertTrue(type.name(), types.contains(type.getType()));
        }
        assertEquals(3, app.getSceneTiles().size());
        assertEquals(2, app.getCustomTiles().size());
    }

    /**
     * Wraps a message in a Bundle under EXTRA_BUNDLED_MESSAGE, the form in which onEvent receives
     * it above as its second argument.
     */
    private static Bundle message(Serializable message) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_BUNDLED_MESSAGE", message);
        return bundle;
    }
}
