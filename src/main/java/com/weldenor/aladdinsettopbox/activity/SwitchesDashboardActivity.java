/*
 * Switches dashboard: shows only toggle device tiles taken from the application's device tiles.
 * Loading all devices rebuilds the grid from scratch through the base initDashboard, while loading
 * one device appends that device's toggle tiles. Nothing is saved and no saved layout is read, so
 * the grid always follows the current device tiles.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.os.Bundle;

import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.BasicDeviceTile;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.aladdinsettopbox.tile.TileType;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class SwitchesDashboardActivity extends DashboardActivity
{
    @Override
    protected void populateDashboard()
    {
        AladdinApplication aladdinApplication = (AladdinApplication) getApplication();

        // Nothing is built until the application's device tiles are loaded; devicesLoaded then
        // does the full rebuild.
        if (aladdinApplication.getDeviceTiles() != null)
        {
            devicesLoaded();
        }
    }

    @Override
    protected void deviceLoaded(Bundle params)
    {
        super.deviceLoaded(params);

        AladdinApplication aladdinApplication = (AladdinApplication) getApplication();
        String id = params.getString("EXTRA_BUNDLED_ID");
        // Narrowed in place to the device's toggle tiles; a device without any adds nothing.
        List<Tile> tiles = aladdinApplication.findDeviceTilesByDeviceId(id);

        // Add only toggle switches
        Iterator<Tile> iterator = tiles.iterator();

        while (iterator.hasNext())
        {
            BasicDeviceTile tile = (BasicDeviceTile) iterator.next();

            if (tile.getType() != TileType.toggleDeviceTile.getType())
            {
                iterator.remove();
            }
        }

        if (!tiles.isEmpty())
        {
            for (int i = 0; i < tiles.size(); i++)
            {
                setTileContext((BasicTile) tiles.get(i));
            }

            manager.addTiles(tiles);
        }
    }

    @Override
    protected void devicesLoaded()
    {
        super.devicesLoaded();

        // The grid is cleared before rebuilding, so repeated load callbacks do not duplicate
        // tiles.
        manager.removeAllTiles();

        AladdinApplication aladdinApplication = (AladdinApplication) getApplication();
        List<Tile> tiles = getDashboardTiles(aladdinApplication);
        initDashboard(tiles);
        restoreFocus();
    }

    @Override
    protected boolean shouldAddTile(Tile tile)
    {
        // Accepts only toggle device tiles, the same type test deviceLoaded applies.
        return ((BasicTile) tile).getType() == TileType.toggleDeviceTile.getType();
    }

    @Override
    protected void clearTilesContext(List<Tile> tiles) {}

    /**
     * Saving is a no-op, so the layout is never persisted.
     */
    @Override
    protected void saveDashboardToPrefs(TileHelper tileHelper, List<Tile> tiles) {}

    @Override
    protected JSONArray getDashboardData(TileHelper tileHelper)
    {
        // Always null, so there is never a saved layout to restore.
        return null;
    }

    @Override
    protected List<Tile> getDashboardTiles(AladdinApplication aladdinApplication)
    {
        return aladdinApplication.getDeviceTiles();
    }
}
