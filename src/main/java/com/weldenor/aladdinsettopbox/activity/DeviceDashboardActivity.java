/*
 * Shows the device tiles on a dashboard and keeps an upgrade-gateway tile shown or hidden to match
 * the gateway's upgrade state. When every device has loaded, the board is cleared and rebuilt by
 * the parent's populateDashboard. When a single device loads, its tiles are appended and the
 * layout is saved without the upgrade tile. That tile is instead added when the dashboard is
 * prepared, or on event 42 for the gateway, based on the same three states checked in
 * shouldPresentUpgradeState.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.os.Bundle;

import com.weldenor.aladdincore.model.DeviceGateway;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.aladdinsettopbox.tile.TileType;
import com.weldenor.aladdinsettopbox.tile.UpgradeGatewayTile;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceDashboardActivity extends DashboardActivity {

    private DeviceGateway deviceGateway;

    @Override
    protected void populateDashboard() {
        // Nothing is drawn until the application holds device tiles; devicesLoaded then clears the
        // board and builds it.
        if(((AladdinApplication)getApplication()).getDeviceTiles() != null) {
            devicesLoaded();
        }
    }

    @Override
    protected void deviceLoaded(Bundle extras) {
        super.deviceLoaded(extras);
        // Reads the device id from the extras, so extras must be non-null here.
        List<Tile> tilesToAdd = ((AladdinApplication) getApplication()).findDeviceTilesByDeviceId(extras.getString("EXTRA_BUNDLED_ID"));
        manager.addTiles(tilesToAdd);
        for (int i = 0; i < tilesToAdd.size(); i++) {
            setTileContext((BasicTile) tilesToAdd.get(i));
        }

        UpgradeGatewayTile updateTile = (UpgradeGatewayTile) getTileByType(TileType.gatewayUpdateTile);
        // A copy, so dropping the upgrade tile for saving leaves the manager's own list untouched;
        // the upgrade tile is never saved and is rebuilt from the gateway state instead.
        List<Tile> tiles = new ArrayList<>(manager.getTiles());
        if (updateTile != null) tiles.remove(updateTile);
        saveDashboardToPrefs(new TileHelper(this), tiles);
    }

    @Override
    protected void devicesLoaded() {
        super.devicesLoaded();
        // Cleared first so the parent's rebuild does not add tiles a second time.
        manager.removeAllTiles();
        super.populateDashboard();
    }

    @Override
    protected void initDashboard(List<Tile> tiles) {
        for (Tile tile :tiles) {
            // Skips tiles already on the board and media and location tiles; each tile is added
            // without redrawing and the board is redrawn once at the end.
            if (!manager.getTiles().contains(tile) &&
                    ((BasicTile)tile).getType() != TileType.mediaTile.getType() &&
                    ((BasicTile)tile).getType() != TileType.locationTile.getType()) {
                setTileContext((BasicTile) tile);
                manager.addTile(tile, false);
            }
        }
        manager.redrawViews();
    }

    @Override
    protected void saveDashboardToPrefs(TileHelper helper, List<Tile> tiles) {
        helper.saveDeviceDashboardTilesToPrefs(tiles);
    }

    @Override
    protected JSONArray getDashboardData(TileHelper helper) {
        return helper.getDeviceDashboardData();
    }

    @Override
    protected List<Tile> getDashboardTiles(AladdinApplication app) {
        List<Tile> tiles = app.getDeviceTiles();
        // The scenes tile is appended to the device tiles the application returns.
        tiles.add(getScenesTile());
        return tiles;
    }

    @Override
    protected boolean shouldAddTile(JSONObject json, BasicTile tile) {
        int tileType = json.optInt(BasicTile.TILE_TYPE);
        // Navigation tiles match on type alone; every other type also needs its id in the JSON
        // entry, e.g. a device tile of the right type but another id gives false.
        if (tile.getType() == tileType && (tileType == TileType.navigationTile.getType() || tile.hasId(json))) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDashboardPrepared() {
        if (shouldPresentUpgradeState(getGatewayDevice().getUpgradeState())) {
            addUpdateGatewayTileIfNotPresent();
        }
    }

    @Override
    public void onEvent(int eventType, Bundle extras, boolean broadcasted) {
        super.onEvent(eventType, extras, broadcasted);
        switch (eventType) {
            case 42:
                // Only events for the gateway's id count; a state outside the three shown states
                // removes the tile.
                if (extras.getString("EXTRA_BUNDLED_ID").equals(getGatewayDevice().getID())) {
                    String state = extras.getString("EXTRA_BUNDLED_MESSAGE");
                    if (shouldPresentUpgradeState(state)) {
                        addUpdateGatewayTileIfNotPresent();
                    } else {
                        removeUpdateGatewayTileIfPresent();
                    }
                }
                break;
            case 420:
                // Event 420 removes the upgrade tile whatever the state.
                removeUpdateGatewayTileIfPresent();
                break;
        }
    }

    private boolean shouldPresentUpgradeState(String state) {
        // Null gives false, so a missing state hides the tile.
        return (state != null && ("inprogress".equals(state) || "start".equals(state) || "failed".equals(state)));
    }

    private DeviceGateway getGatewayDevice() {
        // Fetched on first use and kept, so a later change to the application's gateway is not
        // seen here.
        if (deviceGateway == null) {
            deviceGateway = ((AladdinApplication)getApplication()).getGatewayDevice();
        }
        return deviceGateway;
    }

    private void removeUpdateGatewayTileIfPresent() {
        UpgradeGatewayTile updateTile = (UpgradeGatewayTile) getTileByType(TileType.gatewayUpdateTile);
        if (updateTile != null) {
            manager.removeTile(updateTile, true);
        }
    }

    private void addUpdateGatewayTileIfNotPresent() {
        UpgradeGatewayTile updateTile = (UpgradeGatewayTile) getTileByType(TileType.gatewayUpdateTile);
        // The type check keeps the board to a single upgrade tile.
        if (updateTile == null) {
            manager.addTile(new UpgradeGatewayTile(getGatewayDevice(), redis, getApplicationContext(), grid), true);
        }
    }
}
