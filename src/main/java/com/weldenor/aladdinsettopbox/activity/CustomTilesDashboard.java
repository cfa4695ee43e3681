package com.weldenor.aladdinsettopbox.activity;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.CustomURLTile;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.List;

import org.json.JSONArray;

/**
 * "Additional tiles" dashboard. It shows every custom URL tile in choosing mode, so OK puts a
 * tile on the main dashboard or takes it off again. It keeps no saved layout.
 */
public class CustomTilesDashboard extends DashboardActivity
{
    @Override
    protected void initDashboard(List<Tile> tiles)
    {
        if (tiles.isEmpty())
        {
            showNotification(R.string.NotificationNoCustomTilesTitle, R.string.NotificationNoCustomTilesMessage, true);
        }
        else
        {
            super.initDashboard(tiles);
        }
    }

    @Override
    protected void saveDashboardToPrefs(TileHelper tileHelper, List<Tile> tiles) {}

    @Override
    protected JSONArray getDashboardData(TileHelper tileHelper)
    {
        // Null means there is never a saved order for this dashboard.
        return null;
    }

    /**
     * The custom tiles are shared with the other dashboards, which take them out of choosing mode
     * again when they show them.
     */
    @Override
    protected List<Tile> getDashboardTiles(AladdinApplication aladdinApplication)
    {
        List<Tile> tiles = aladdinApplication.getCustomTiles();
        for (Tile tile : tiles)
        {
            ((CustomURLTile) tile).setChoosingMode(true);
        }
        return tiles;
    }
}
