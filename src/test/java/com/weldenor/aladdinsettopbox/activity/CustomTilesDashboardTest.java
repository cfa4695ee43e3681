/*
 * Checks the Additional tiles screen, whose custom tiles are added to or removed from the home
 * screen with OK. The first test keeps the home screen and the additional screen open side by side
 * and pauses one before resuming the other, so each change is read on the home screen after it is
 * resumed. The second test checks the saved home layout directly through TileHelper after a single
 * OK.
 */
package com.weldenor.aladdinsettopbox.activity;

import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Additional tiles: OK on a custom tile puts it on the home screen or takes it off.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomTilesDashboardTest {

    /**
     * Both tests wait for the application's two custom tiles before they open the additional
     * screen.
     */
    private final AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();

    @Test
    public void okOnATileTogglesItOnTheHomeScreen() throws Exception {
        final ActivityController<MainDashboardActivity> home = Remote.openHome();
        // More than four tiles means the home screen has been built; the custom tiles come
        // separately, so both counts are awaited.
        Wait.until(() -> home.get().manager.getTiles().size() > 4 && app.getCustomTiles().size() == 2);
        assertFalse(ids(home.get().manager.getTiles()).contains("tile-tvguide"));

        // The home screen is paused before the additional screen opens and resumed only after that
        // screen pauses, the way one screen replaces the other on the box.
        home.pause();
        ActivityController<CustomTilesDashboard> additional = Robolectric.buildActivity(CustomTilesDashboard.class).setup();
        Tile tvGuide = additional.get().manager.getTiles().get(0);
        // The first custom tile is the TV guide, which the home screen did not show at the start.
        assertEquals("tile-tvguide", tvGuide.getId());
        tvGuide.getRootView().performClick();
        additional.pause();
        home.resume();
        // The home screen is checked after its resume, which is where the test expects it to pick
        // up the changed layout.
        assertTrue(ids(home.get().manager.getTiles()).contains("tile-tvguide"));

        home.pause();
        additional.resume();
        // A second OK on the same tile takes it off the home screen again.
        additional.get().manager.getTiles().get(0).getRootView().performClick();
        additional.pause();
        home.resume();
        assertFalse(ids(home.get().manager.getTiles()).contains("tile-tvguide"));
    }

    @Test
    public void okOnATileBeforeTheHomeLayoutWasEverSavedPutsItOnTheHomeScreen() throws Exception {
        Wait.until(() -> app.getCustomTiles().size() == 2);
        CustomTilesDashboard additional = Robolectric.buildActivity(CustomTilesDashboard.class).setup().get();

        // The second custom tile is the news tile.
        additional.manager.getTiles().get(1).getRootView().performClick();

        // With no home layout saved before, the saved data holds only the news tile's entry, with
        // tile type 10.
        assertEquals("[{\"TileType\":10,\"CustomTileID\":\"tile-news\"}]", new TileHelper(app).getMainDashboardData().toString());
    }

    private static List<String> ids(List<Tile> tiles) {
        List<String> ids = new ArrayList<>();
        for (Tile tile : tiles) {
            ids.add(tile.getId());
        }
        return ids;
    }
}
