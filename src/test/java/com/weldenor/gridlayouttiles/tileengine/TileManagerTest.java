/*
 * Checks that a list of tiles taken from TileManager before removeAllTiles still holds those tiles
 * afterwards and can be added back. Each test starts from a two-column grid inside a scroll view
 * and three small tiles. The helper compares the grid's children with the tiles' root views, by
 * identity and in order.
 */
package com.weldenor.gridlayouttiles.tileengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.weldenor.gridlayouttiles.tile.SimpleTile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TileManagerTest {

    private GridLayout grid;
    private TileManager manager;
    private Tile a, b, c;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ScrollView scroll = new ScrollView(context);
        grid = new GridLayout(context);
        scroll.addView(grid);
        // The manager is given both the grid and the scroll view that wraps it.
        manager = new TileManager(grid, scroll, true, true);
        manager.setAspectRatio(0.741f);
        manager.setColumnNumber(2);
        manager.setTileMargins((WindowManager) context.getSystemService(Context.WINDOW_SERVICE), 4, 24);
        LayoutInflater inflater = LayoutInflater.from(context);
        a = new SimpleTile("a", "A", Color.RED, SimpleTile.SMALL, grid, inflater);
        b = new SimpleTile("b", "B", Color.GREEN, SimpleTile.SMALL, grid, inflater);
        c = new SimpleTile("c", "C", Color.BLUE, SimpleTile.SMALL, grid, inflater);
    }

    /**
     * Passes only if the grid's children are exactly these tiles' root views, in this order;
     * calling it with no arguments checks for an empty grid.
     */
    private void assertGridShows(Tile... tiles) {
        assertEquals(tiles.length, grid.getChildCount());
        for (int i = 0; i < tiles.length; i++) {
            assertSame(tiles[i].getRootView(), grid.getChildAt(i));
        }
    }

    @Test
    public void listHeldBeforeRemoveAllTilesKeepsItsTiles() {
        manager.addTile(a, false);
        manager.addTile(b, false);
        manager.redrawViews();
        List<Tile> held = manager.getTiles();

        // Removal must empty the manager and the grid, while the list taken earlier still names a
        // and b.
        manager.removeAllTiles();
        assertEquals(Arrays.<Tile>asList(a, b), held);
        assertEquals(0, manager.getTiles().size());
        assertGridShows();

        // c is added first and the held list after it, giving c, a, b both in the manager and in
        // the grid.
        manager.addTile(c, true);
        manager.addTiles(held);
        assertEquals(Arrays.<Tile>asList(c, a, b), manager.getTiles());
        assertGridShows(c, a, b);
    }
}
