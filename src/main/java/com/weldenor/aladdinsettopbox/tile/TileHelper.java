/*
 * Persists and restores the tile layouts of five dashboards (main, favourites, media, devices and
 * scenes) as JSON array strings in Prefs. The save methods either turn a tile list into a
 * JSONArray through jsonifyTiles or take an array that is already built, and they write its string
 * form under the matching Prefs entry. The get methods read that string back and parse it. Each
 * dashboard has its own Prefs getter and saver, so a layout saved by one save method is read back
 * only by the matching get method.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;

import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class TileHelper {

    /**
     * A single Prefs built from the constructor's context, shared by every read and write in this
     * helper.
     */
    private final Prefs mPrefs;

    public TileHelper(Context context) {
        mPrefs = new Prefs(context);
    }

    /**
     * Null entries are skipped, so a list with gaps stores only real tiles. Every other entry must
     * be a BasicTile, or the cast throws ClassCastException. An empty list gives an empty array,
     * which is saved as "[]".
     */
    private JSONArray jsonifyTiles(List<Tile> tiles) {
        JSONArray jsonArray = new JSONArray();

        for (Tile genericTile : tiles) {
            if (genericTile == null) {
                continue;
            }

            BasicTile tile = (BasicTile) genericTile;
            jsonArray.put(tile.toJSON());
        }

        return jsonArray;
    }

    /**
     * Returns null both when nothing was stored and when the stored text is not a valid JSON
     * array, because the JSONException is only printed. Callers can't tell these two cases apart
     * and must check for null. The other four getters follow the same steps with their own Prefs
     * entry.
     */
    public JSONArray getDeviceDashboardData() {
        JSONArray dashboardDataArray = null;
        String dashboardData = mPrefs.getDeviceDashboard();

        if (dashboardData != null) {
            JSONTokener dataTokener = new JSONTokener(dashboardData);

            try {
                dashboardDataArray = new JSONArray(dataTokener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dashboardDataArray;
    }

    public JSONArray getMediaDashboardData() {
        JSONArray dashboardDataArray = null;
        String dashboardData = mPrefs.getMediaDashboard();

        if (dashboardData != null) {
            JSONTokener dataTokener = new JSONTokener(dashboardData);

            try {
                dashboardDataArray = new JSONArray(dataTokener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dashboardDataArray;
    }

    public JSONArray getScenesDashboardData() {
        JSONArray dashboardDataArray = null;
        String dashboardData = mPrefs.getSceneDashboard();

        if (dashboardData != null) {
            JSONTokener dataTokener = new JSONTokener(dashboardData);

            try {
                dashboardDataArray = new JSONArray(dataTokener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dashboardDataArray;
    }


    public JSONArray getMainDashboardData() {
        JSONArray dashboardDataArray = null;
        String dashboardData = mPrefs.getMainDashboard();

        if (dashboardData != null) {
            JSONTokener dataTokener = new JSONTokener(dashboardData);

            try {
                dashboardDataArray = new JSONArray(dataTokener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dashboardDataArray;
    }

    public JSONArray getFavouritesDashboardData() {
        JSONArray dashboardDataArray = null;
        String dashboardData = mPrefs.getFavouritesDashboard();

        if (dashboardData != null) {
            JSONTokener dataTokener = new JSONTokener(dashboardData);

            try {
                dashboardDataArray = new JSONArray(dataTokener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dashboardDataArray;
    }

    public void saveMainDashboardTilesToPrefs(List<Tile> tiles) {
        JSONArray jsonArray = jsonifyTiles(tiles);
        mPrefs.saveMainDashboard(jsonArray.toString());
    }

    /**
     * Stores the array as given, without going through jsonifyTiles, for example an array read
     * earlier by getMainDashboardData.
     */
    public void saveMainDashboardTilesToPrefs(JSONArray jsonArray) {
        mPrefs.saveMainDashboard(jsonArray.toString());
    }

    public void saveFavouritesDashboardToPrefs(List<Tile> tiles) {
        JSONArray jsonArray = jsonifyTiles(tiles);
        mPrefs.saveFavouritesDashboard(jsonArray.toString());
    }

    public void saveFavouritesDashboardToPrefs(JSONArray jsonArray) {
        mPrefs.saveFavouritesDashboard(jsonArray.toString());
    }

    public void saveMediaDashboardTilesToPrefs(List<Tile> tiles) {
        JSONArray jsonArray = jsonifyTiles(tiles);
        mPrefs.saveMediaDashboard(jsonArray.toString());
    }

    public void saveDeviceDashboardTilesToPrefs(List<Tile> tiles) {
        JSONArray jsonArray = jsonifyTiles(tiles);
        mPrefs.saveDeviceDashboard(jsonArray.toString());
    }

    public void saveScenesDashboardTilesToPrefs(List<Tile> tiles) {
        JSONArray jsonArray = jsonifyTiles(tiles);
        mPrefs.saveSceneDashboard(jsonArray.toString());
    }

}
