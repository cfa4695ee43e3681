/*
 * Shows the apps of one device as tiles so the user can pick which to run. The device class,
 * device ID and active app come from intent extras. A redis Lua script lists the apps, and the
 * tiles are built from its reply with a leading "none" entry. Picking an app runs it, or stops all
 * apps for the empty entry, and then closes the screen. The base class's stored-order, saving and
 * context hooks are turned off, so the tiles come only from the script.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.GridLayout;

import com.weldenor.aladdincore.model.DeviceApp;
import com.weldenor.aladdincore.model.DeviceAppFactory;
import com.weldenor.aladdincore.redis.LUAResponse;
import com.weldenor.aladdincore.redis.RedisListener;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.tile.DeviceAppTile;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DeviceAppsDashboard extends DashboardActivity
        implements RedisListener {

    private static final String TAG = "DeviceAppsDashboard";

    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_CLASS = "device_class";
    public static final String EXTRA_ACTIVE_APP_ID = "active_app_id";

    private String deviceID;
    private String activeAppID;

    private List<DeviceApp> apps;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras, device class or device ID close the screen before any script runs.
        Bundle b = getIntent().getExtras();
        if(b == null) {
            finish();
            return;
        }

        String deviceClass = b.getString(EXTRA_DEVICE_CLASS);
        deviceID = b.getString(EXTRA_DEVICE_ID);
        activeAppID = b.getString(EXTRA_ACTIVE_APP_ID);

        if(deviceClass == null || deviceID == null) {
            finish();
            return;
        }

        // The script text is a string resource formatted with the device class; the result arrives
        // in scriptExecuted or scriptError.
        String script = getString(R.string.get_apps_lua, deviceClass);
        redis.executeScript(script, this);
    }

    @Override
    public void scriptExecuted(List<LUAResponse> responses, String script) {
        apps = DeviceAppFactory.getDeviceAppsFromLUA(responses);
        showAppTiles();
    }

    @Override
    public void scriptError(Exception e, String script) {
        Log.e(TAG, "Error getting device apps", e);
        finish();
    }

    /**
     * The active app ID may arrive before or after the app list.
     */
    @Override
    public void gotValue(String value, String field) {
        // Tiles are rebuilt only once the app list has arrived; before that only the ID is stored.
        // No value means that no app is active.
        activeAppID = value == null ? "" : value;
        if(apps != null) {
            showAppTiles();
        }
    }

    @Override
    public void gotValueError(Exception e, String field) {
        Log.e(TAG, "Error getting active app id", e);
        finish();
    }

    /**
     * The "none" entry has an empty ID and is marked active when activeAppID is null or empty.
     * Each app is marked active when its ID equals activeAppID. All existing tiles are replaced.
     */
    private void showAppTiles() {
        List<Tile> tiles = new ArrayList<>();

        GridLayout grid = new GridLayout(this);
        DeviceApp none = new DeviceApp("");
        none.setName(getString(R.string.ApplicationNone));
        tiles.add(new DeviceAppTile(this, grid, none, TextUtils.isEmpty(activeAppID)));

        for(DeviceApp app : apps) {
            tiles.add(new DeviceAppTile(this, grid, app, app.getID().equals(activeAppID)));
        }

        manager.removeAllTiles();
        manager.addTiles(tiles);

        restoreFocus();
    }

    /**
     * An empty package name, as carried by the "none" entry, stops apps on the device; the screen
     * closes in both cases.
     */
    public void runApp(String packageName) {
        if(packageName.isEmpty()) {
            redis.stopApps(deviceID);
        } else {
            redis.runApp(deviceID, packageName);
        }
        finish();
    }

    /**
     * Turned off so the base onResume does not build tiles from prefs; the base calls the getters
     * below only from here, so their null returns are never used.
     */
    @Override
    protected void populateDashboard() {}

    @Override
    protected void clearTilesContext(List<Tile> tiles) {
        // NO OP
    }


    @Override
    protected void saveDashboardToPrefs(TileHelper helper, List<Tile> list) {
        //NO OP
    }

    @Override
    protected JSONArray getDashboardData(TileHelper helper) {
        return null;
    }

    @Override
    protected List<Tile> getDashboardTiles(AladdinApplication application) {
        return null;
    }
}
