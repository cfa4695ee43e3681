/*
 * Scenes dashboard: rebuilds the grid from the application's scene tiles whenever they are
 * available or a scene changes, emptying it first each time. It saves the current grid to the
 * scenes prefs slot and sends bus event 60 when destroyed.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.os.Bundle;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.List;

import org.json.JSONArray;

public class ScenesDashboardActivity extends DashboardActivity
{
    @Override
    protected void populateDashboard()
    {
        AladdinApplication aladdinApplication = (AladdinApplication) getApplication();

        // Nothing is built until the application's scene tiles are loaded.
        if (aladdinApplication.getSceneTiles() != null)
        {
            scenesLoaded();
        }
    }

    @Override
    protected void scenesLoaded()
    {
        // Clears the grid before the shared population runs, so each reload starts from an empty
        // grid instead of adding to old tiles.
        manager.removeAllTiles();
        super.populateDashboard();
    }

    @Override
    protected void sceneLoaded(Bundle params)
    {
        // remove scenes tiles and populate them again
        manager.removeAllTiles();

        scenesLoaded();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Event 60 is sent after the base teardown has run.
        AladdinEventBus.send(60);
    }

    @Override
    protected void saveDashboardToPrefs(TileHelper tileHelper, List<Tile> tiles)
    {
        // Saves the grid contents and ignores the list argument.
        tileHelper.saveScenesDashboardTilesToPrefs(manager.getTiles());
    }

    @Override
    protected void clearTilesContext(List<Tile> tiles) {}

    @Override
    protected JSONArray getDashboardData(TileHelper tileHelper)
    {
        return tileHelper.getScenesDashboardData();
    }

    @Override
    protected List<Tile> getDashboardTiles(AladdinApplication aladdinApplication)
    {
        return aladdinApplication.getSceneTiles();
    }
}
