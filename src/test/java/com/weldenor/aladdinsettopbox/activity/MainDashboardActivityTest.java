/*
 * Opens the home screen and checks its first layout, six tiles in all. The connected-home
 * navigation tile comes first, then welcome, media and favourites. Weather (location) and media
 * tiles fill the last two places, compared as a set of types because their order is not fixed.
 */
package com.weldenor.aladdinsettopbox.activity;

import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.tile.TileType;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The home screen against the gateway stand-in's sample home.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDashboardActivityTest {

    @Test
    public void firstLayoutShowsNavigationThenWeatherAndMediaTiles() throws Exception {
        final MainDashboardActivity home = Remote.openHome().get();
        // Tiles arrive in stages, so the test waits until more than the four navigation tiles are
        // present.
        Wait.until(() -> home.manager.getTiles().size() > 4);

        List<String> ids = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        for (Tile tile : home.manager.getTiles()) {
            ids.add(tile.getId());
            types.add(((BasicTile) tile).getType());
        }
        assertEquals(Arrays.asList(AladdinApplication.TILE_ID_WELCOME, "Nav-Media", AladdinApplication.TILE_ID_FAVORITES),
                ids.subList(1, 4));
        assertEquals("Nav-ConnHome", ids.get(0));
        assertEquals(new HashSet<>(Arrays.asList(TileType.locationTile.getType(), TileType.mediaTile.getType())),
                new HashSet<>(types.subList(4, 6)));
        // An exact count of six rules out any extra tile after the two checked types.
        assertEquals(6, ids.size());
    }
}
