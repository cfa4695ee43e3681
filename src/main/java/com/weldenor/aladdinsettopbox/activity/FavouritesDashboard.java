/*
 * Builds the favourites dashboard only from the saved favourites JSON and never saves a layout
 * back. orderTiles clears the board, pools every navigation, media, device, scene and custom tile
 * plus the scenes tile, and walks the JSON entries in order, moving each matching tile out of the
 * pool and onto the board. initDashboard adds no tiles; it shows the no-favourites notice and
 * makes dismissing it finish the activity. Event 300 recreates the activity so the board is built
 * again from the saved data.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.os.Bundle;

import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.tile.CustomURLTile;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.aladdinsettopbox.tile.TileType;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesDashboard extends DashboardActivity {

    @Override
    protected void initDashboard(List<Tile> tiles) {
        showNoFavoritesNotification();
        dialog.setFinishOnDismiss(true);
    }

    @Override
    public void onEvent(int eventType, Bundle extras, boolean broadcasted) {
        super.onEvent(eventType, extras, broadcasted);
        switch (eventType) {
            case 300:
                recreate();
                break;
        }
    }

    @Override
    protected void saveDashboardToPrefs(TileHelper helper, List<Tile> tiles) {
        //do nothing
    }

    @Override
    protected JSONArray getDashboardData(TileHelper helper) {
        return helper.getFavouritesDashboardData();
    }

    @Override
    protected List<Tile> getDashboardTiles(AladdinApplication app) {
        // No default tiles; the favourites come only from the saved JSON.
        return null;
    }

    @Override
    protected boolean shouldAddTile(JSONObject json, BasicTile tile) {
        int tileType = json.optInt(BasicTile.TILE_TYPE);

        if (tile.getType() == tileType) {
            if (tile.hasId(json)) {
                // A matched custom URL tile is taken out of choosing mode before it is shown.
                if (tile.getType() == TileType.customURLTile.getType()) {
                    ((CustomURLTile) tile).setChoosingMode(false);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void orderTiles(JSONArray json, AladdinApplication app) {
        manager.removeAllTiles();
        List<Tile> tilesToChooseFrom = new ArrayList<>();
        List<Tile> tilesToAdd = new ArrayList<>();

        tilesToChooseFrom.addAll(app.getNavigationTiles());
        tilesToChooseFrom.addAll(app.getMediaTiles());
        tilesToChooseFrom.addAll(app.getDeviceTiles());
        tilesToChooseFrom.addAll(app.getSceneTiles());
        tilesToChooseFrom.addAll(app.getCustomTiles());
        tilesToChooseFrom.add(getScenesTile());

        try {
            // Board order follows the JSON order; a matched tile leaves the pool so no later entry
            // can add it again.
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                Iterator<Tile> iterator = tilesToChooseFrom.iterator();
                // The scan continues after a match, so one entry can pick up every pooled tile
                // that matches it.
                while (iterator.hasNext()) {
                    BasicTile tile = (BasicTile)iterator.next();
                    if (shouldAddTile(jsonObject, tile)) {
                        setTileContext(tile);
                        tilesToAdd.add(tile);
                        iterator.remove();
                    }
                }
            }
        } catch (JSONException e) {
            // A bad entry ends the loop; tiles matched before it are still added below.
            e.printStackTrace();
        }
        manager.addTiles(tilesToAdd);
        restoreFocus();
    }
}
