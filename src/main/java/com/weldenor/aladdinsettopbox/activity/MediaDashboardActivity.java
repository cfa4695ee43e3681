/*
 * Media dashboard: shows the application's media tiles and saves the tiles currently on the grid
 * to the media dashboard prefs. The tile context is never cleared, and back always returns to the
 * main dashboard.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.content.Intent;

import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.List;

import org.json.JSONArray;

public class MediaDashboardActivity extends DashboardActivity
{
    @Override
    protected void saveDashboardToPrefs(TileHelper tileHelper, List<Tile> tiles)
    {
        // The list argument is ignored; the current grid contents are saved instead.
        tileHelper.saveMediaDashboardTilesToPrefs(manager.getTiles());
    }

    @Override
    protected void clearTilesContext(List<Tile> tiles) {}

    @Override
    protected JSONArray getDashboardData(TileHelper tileHelper)
    {
        return tileHelper.getMediaDashboardData();
    }

    @Override
    protected List<Tile> getDashboardTiles(AladdinApplication aladdinApplication)
    {
        return aladdinApplication.getMediaTiles();
    }

    @Override
    public void onBackPressed()
    {
        // CLEAR_TOP brings back an existing main dashboard instance rather than stacking a new
        // one.
        Intent i = new Intent(this, MainDashboardActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
