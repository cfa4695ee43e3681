/*
 * Builds and maintains the main dashboard grid of tiles: navigation tiles, location and media
 * device tiles, plus update and firmware upgrade tiles when an update configuration is stored in
 * Prefs. After each resume, a LoadHandler polls every HANDLE_DELAY ms until the application holds
 * device, scene and custom tile lists, then either builds a default dashboard (initDashboard) or
 * rebuilds the saved one (orderTiles). The device and scene load callbacks and populateDashboard
 * lead to the same two builders, and both act on the shared manager grid. Bus events add or remove
 * the update tiles or recreate the activity. On first creation it can also hand off to an external
 * component and finish.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.tile.CustomURLTile;
import com.weldenor.aladdinsettopbox.tile.FirmwareUpgradeTile;
import com.weldenor.aladdinsettopbox.tile.LocationDeviceTile;
import com.weldenor.aladdinsettopbox.tile.MediaDeviceTile;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.aladdinsettopbox.tile.TileType;
import com.weldenor.aladdinsettopbox.tile.UpdateTile;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main dashboard; unlike the other dashboards it persists only navigation, device and firmware
 * tiles, and never the update tile, which is always put back in front when a configuration exists.
 */
public class MainDashboardActivity extends DashboardActivity
{
    private static final String TAG = "MainDashboardActivity ";

    /**
     * Sole message id that LoadHandler acts on; onDestroy removes pending messages with this id.
     */
    private static final int HANDLE_CODE = 865543;
    /**
     * Retry interval in milliseconds while the application's tile lists are still null.
     */
    private static final long HANDLE_DELAY = 500;

    /**
     * Non-null from onCreate until onDestroy; onResume and populateDashboard treat null as a
     * destroyed instance.
     */
    private Handler loadHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AladdinApplication aladdinApplication = (AladdinApplication) getApplication();

        // The flag lives on the application object, so the external launch is attempted at most
        // once for as long as that object lives, not on every onCreate.
        if (!aladdinApplication.wasKodiLaunched())
        {
            aladdinApplication.setKodiLaunched();

            // Delayed by 100 ms; if the launch succeeds, KodiLauncher finishes this activity.
            new Handler().postDelayed(new KodiLauncher(this), 100);
        }

        Prefs prefs = new Prefs(this);

        // Without a completed wizard the activity finishes and WizardActivity takes over; the code
        // below still runs before the finish takes effect.
        if (!prefs.wasWizardCompleted())
        {
            Intent i = new Intent(this, WizardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

        loadHandler = new LoadHandler(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (loadHandler != null)
        {
            loadHandler.removeMessages(HANDLE_CODE);
            loadHandler = null;
        }
    }

    @Override
    protected void onResume()
    {
        // Only onDestroy sets loadHandler to null; in that case the activity finishes and restarts
        // itself from its current intent instead of loading tiles.
        if (loadHandler == null)
        {
            Intent i = getIntent();
            finish();
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else
        {
            // Starts the load loop immediately; LoadHandler reschedules itself until the tile
            // lists are ready.
            loadHandler.sendEmptyMessage(HANDLE_CODE);

            // Reads the intent stored by onNewIntent, so a pairing request delivered to an already
            // running instance is also honoured.
            if (getIntent().getBooleanExtra(START_REMOTE_PAIRING, false))
            {
                pairRemote();
            }

            super.onResume();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the intent that first
        // created the activity.
        setIntent(intent);
    }

    @Override
    protected void populateDashboard()
    {
        if (loadHandler != null)
        {
            // The recreate flag is only cleared here; building goes ahead either way.
            if (mPrefs.isDashboardRecreate())
            {
                mPrefs.saveDashboardRecreate(false);
            }

            AladdinApplication aladdinApplication = (AladdinApplication) getApplication();
            TileHelper tileHelper = new TileHelper(this);

            JSONArray data = getDashboardData(tileHelper);

            // Device tiles loaded but no saved layout (null or empty array): build the default
            // dashboard. Saved layout plus device and scene tiles: rebuild in saved order. Any
            // other combination does nothing and waits for a later callback.
            if (aladdinApplication.getDeviceTiles() != null && (data == null || data.length() == 0))
            {
                initDashboard();
            }
            else if (data != null && data.length() > 0 && aladdinApplication.getDeviceTiles() != null && aladdinApplication.getSceneTiles() !=null)
            {
                orderTiles(data, aladdinApplication);
            }
        }
    }

    @Override
    public void onEvent(int event, Bundle data, boolean broadcasted)
    {
        super.onEvent(event, data, broadcasted);

        switch (event)
        {
            // Event 418 carries the update configuration under EXTRA_VERSION_CONF.
            case 418:
            {
                String updateConf = data.getString("EXTRA_VERSION_CONF");
                addUpdateTileIfNotPresent(updateConf);
                break;
            }
            case 421:
            {
                removeUpdateTileIfPresent();
                break;
            }

            case 6:
            {
                Log.w(TAG, "recreate");
                recreate();
                break;
            }
        }

    }

    /**
     * Removes both the update tile and the firmware upgrade tile; either may be missing on its
     * own.
     */
    private void removeUpdateTileIfPresent()
    {
        UpdateTile updateTile = (UpdateTile) getTileByType(TileType.updateTile);

        if (updateTile != null)
        {
            manager.removeTile(updateTile, true);
        }

        BasicTile firmwareUpgradeTile = getTileByType(TileType.fwUpgradeTile);

        if (firmwareUpgradeTile != null)
        {
            manager.removeTile(firmwareUpgradeTile, true);
        }
    }

    private void addUpdateTileIfNotPresent(String updateConf)
    {
        UpdateTile updateTile = (UpdateTile) getTileByType(TileType.updateTile);

        // To put the new update tile first, the grid is emptied, the update tile added, and the
        // previous tiles re-added after it. A firmware upgrade tile is appended only if none was
        // among them.
        if (updateTile == null)
        {
            List<Tile> tiles = manager.getTiles();
            manager.removeAllTiles();

            manager.addTile(new UpdateTile(this, grid, updateConf), true);

            manager.addTiles(tiles);

            if (getTileByType(TileType.fwUpgradeTile) == null)
            {
                manager.addTile(new FirmwareUpgradeTile(getApplicationContext(), grid), true);
            }
        }
        else
        {
            // An existing update tile keeps its grid position and only receives the new
            // configuration.
            updateTile.setUpdateConf(updateConf);
        }
    }

    /**
     * Runs only on an empty grid, so repeated load callbacks do not add tiles twice. Saved entries
     * place matching tiles in saved order. Location, media, welcome and firmware upgrade tiles
     * missing from the saved data are appended afterwards. On a JSONException, the tiles matched so
     * far are still saved and shown.
     */
    @Override
    protected synchronized void orderTiles(JSONArray data, AladdinApplication application)
    {
        // The grid is never cleared here, which is why sceneLoaded and ScenesDashboardActivity
        // empty it before calling back in.
        if (manager.getTiles().isEmpty())
        {
            manager.removeAllTiles();

            // restOfTiles is the pool of candidate tiles; each tile matched by a saved entry moves
            // from the pool into dashboardTiles, so no tile is placed twice.
            List<Tile> restOfTiles = new ArrayList<Tile>();
            List<Tile> dashboardTiles = new ArrayList<Tile>();

            restOfTiles.addAll(application.getNavigationTiles());
            restOfTiles.addAll(application.getMediaTiles());
            restOfTiles.addAll(application.getDeviceTiles());
            restOfTiles.addAll(application.getSceneTiles());
            restOfTiles.addAll(application.getCustomTiles());
            restOfTiles.add(getScenesTile());

            // A firmware upgrade tile is created only while an update configuration is stored, so
            // a saved firmware entry has nothing to match when none exists.
            if (new Prefs(this).getUpdateConf() != null)
            {
                restOfTiles.add(new FirmwareUpgradeTile(getApplicationContext(), grid));
            }

            try
            {
                // Saved entries are taken in order. For example, entries [{type A, id 1}, {type B,
                // id 2}] place tile A1 and then B2, whatever their order in the pool. The loop
                // does not stop at the first match: every pool tile that matches an entry is
                // added.
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject tileData = data.getJSONObject(i);
                    int tileType = tileData.getInt(BasicTile.TILE_TYPE);

                    Iterator<Tile> iterator = restOfTiles.iterator();

                    while (iterator.hasNext())
                    {
                        BasicTile tile = (BasicTile) iterator.next();

                        if (shouldAddTile(tileData, tile, tileType))
                        {
                            // Custom URL tiles shown on the dashboard must leave choosing mode.
                            if (tileType == TileType.customURLTile.getType())
                            {
                                ((CustomURLTile) tile).setChoosingMode(false);
                            }

                            setTileContext(tile);

                            dashboardTiles.add(tile);
                            iterator.remove();
                        }
                    }
                }

                // Pool tiles left over are added only for these four types; other unmatched
                // navigation, scene, custom and scene-group tiles stay off the main dashboard.
                for (Tile tile : restOfTiles)
                {
                    int tileType = ((BasicTile) tile).getType();

                    if (tileType == TileType.locationTile.getType()
                            || tileType == TileType.mediaTile.getType()
                            || tileType == TileType.welcomeTile.getType()
                            || tileType == TileType.fwUpgradeTile.getType())
                    {
                        setTileContext((BasicTile) tile);
                        dashboardTiles.add(tile);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            TileHelper tileHelper = new TileHelper(this);
            // Saved before the update tile is prepended, so the update tile never becomes part of
            // the stored layout.
            saveDashboardToPrefs(tileHelper, dashboardTiles);

            Prefs prefs = new Prefs(this);
            String updateConf = prefs.getUpdateConf();

            if (updateConf != null)
            {
                dashboardTiles.add(0, new UpdateTile(this, grid, updateConf));
            }

            manager.addTiles(dashboardTiles);
            restoreFocus();
        }
    }

    /**
     * Default layout used when no saved layout exists: navigation tiles plus location and media
     * device tiles, with a firmware upgrade tile when an update configuration exists.
     */
    private synchronized void initDashboard()
    {
        manager.removeAllTiles();

        AladdinApplication aladdinApplication = (AladdinApplication) getApplication();
        List<Tile> tilesToBePopulated = getDashboardTiles(aladdinApplication);

        TileHelper tileHelper = new TileHelper(this);
        // getDashboardTiles already saved the list once, before adding the firmware tile; this
        // second save stores the list including that tile.
        saveDashboardToPrefs(tileHelper, tilesToBePopulated);

        // Navigation tiles too need this activity for their menus, as in orderTiles.
        for (Tile tile : tilesToBePopulated)
        {
            setTileContext((BasicTile) tile);
        }

        Prefs prefs = new Prefs(this);
        String updateConf = prefs.getUpdateConf();

        if (updateConf != null)
        {
            // As in orderTiles, the update tile goes in front after saving and is not stored.
            tilesToBePopulated.add(0, new UpdateTile(this, grid, updateConf));
        }

        manager.addTiles(tilesToBePopulated);
        restoreFocus();
    }

    /**
     * Keeps only location and media device tiles from the application's device tiles and sets
     * their context to this activity.
     */
    private List<Tile> initDeviceTiles()
    {
        AladdinApplication aladdinApplication = (AladdinApplication) getApplication();
        List<Tile> tiles = new ArrayList<Tile>();

        for (Tile tile : aladdinApplication.getDeviceTiles())
        {
            if (tile instanceof LocationDeviceTile)
            {
                tiles.add(tile);
                // Set tile context too.
                setTileContext((BasicTile) tile);
            }
            else if (tile instanceof MediaDeviceTile)
            {
                tiles.add(tile);
                // Set tile context too.
                setTileContext((BasicTile) tile);
            }
        }

        return tiles;
    }

    @Override
    protected void saveDashboardToPrefs(TileHelper tileHelper, List<Tile> tiles)
    {
        // Writes to the main dashboard's own prefs slot, separate from the media and scenes
        // dashboards.
        tileHelper.saveMainDashboardTilesToPrefs(tiles);
    }

    @Override
    public void onBackPressed() {}

    @Override
    protected void devicesLoaded()
    {
        super.devicesLoaded();
        // Once devices are loaded, the dashboard is rebuilt through the same path as a resume.
        populateDashboard();
    }

    @Override
    protected void deviceLoaded(Bundle params)
    {
        super.deviceLoaded(params);

        if (params != null)
        {
            String id = params.getString("EXTRA_BUNDLED_ID");
            AladdinApplication aladdinApplication = (AladdinApplication) getApplication();

            Device device = aladdinApplication.findDeviceByID(id);
            // Only location and media devices get tiles here, matching the types kept by
            // initDeviceTiles.
            DeviceType deviceType = device.getDeviceType();

            if (DeviceType.LOCATION_DEVICE.equals(deviceType) || DeviceType.MEDIA_DEVICE.equals(deviceType))
            {
                List<Tile> tiles = aladdinApplication.findDeviceTilesByDeviceId(id);
                manager.addTiles(tiles);
            }
        }
    }

    @Override
    protected void scenesLoaded()
    {
        super.scenesLoaded();
        populateDashboard();
    }

    @Override
    protected void sceneLoaded(Bundle params)
    {
        // remove all tiles and populate them again
        manager.removeAllTiles();

        scenesLoaded();
    }

    @Override
    protected JSONArray getDashboardData(TileHelper tileHelper)
    {
        return tileHelper.getMainDashboardData();
    }

    @Override
    protected List<Tile> getDashboardTiles(AladdinApplication aladdinApplication)
    {
        // Copied into a new list so the inserts below do not change the application's navigation
        // tile list.
        List<Tile> tilesToBePopulated = new ArrayList<Tile>(aladdinApplication.getNavigationTiles());
        tilesToBePopulated.addAll(initDeviceTiles());

        TileHelper tileHelper = new TileHelper(this);
        // Saved at this point without the firmware upgrade tile; initDashboard later saves again
        // with it.
        saveDashboardToPrefs(tileHelper, tilesToBePopulated);

        Prefs prefs = new Prefs(this);
        String updateConf = prefs.getUpdateConf();

        if (updateConf != null)
        {
            Tile firmwareUpgradeTile = new FirmwareUpgradeTile(getApplicationContext(), grid);

            // The first time, the firmware upgrade tile goes first; otherwise it goes last.
            if (prefs.isFWUpgradeFirstTime())
            {
                tilesToBePopulated.add(0, firmwareUpgradeTile);
            }
            else
            {
                tilesToBePopulated.add(firmwareUpgradeTile);
            }
        }

        return tilesToBePopulated;
    }

    private boolean shouldAddTile(JSONObject tileData, BasicTile tile, int tileType)
    {
        // A tile matches a saved entry only when its type equals the entry's type and hasId
        // confirms the entry's id.
        return tile.getType() == tileType && tile.hasId(tileData);
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity alive; a collected activity just ends the loop.
     */
    private static class LoadHandler extends Handler
    {
        private final WeakReference<MainDashboardActivity> activity;

        private LoadHandler(MainDashboardActivity activity)
        {
            this.activity = new WeakReference<MainDashboardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (activity.get() != null && msg.what == HANDLE_CODE)
            {
                MainDashboardActivity mainDashboardActivity = activity.get();
                AladdinApplication aladdinApplication = (AladdinApplication) mainDashboardActivity.getApplication();

                // Retry later until devices, scenes and custom tiles are available.
                if (aladdinApplication.getDeviceTiles() == null
                        || aladdinApplication.getSceneTiles() == null
                        || aladdinApplication.getCustomTiles() == null)
                {
                    sendEmptyMessageDelayed(HANDLE_CODE, HANDLE_DELAY);
                }
                else
                {
                    TileHelper tileHelper = new TileHelper(mainDashboardActivity);
                    JSONArray data = mainDashboardActivity.getDashboardData(tileHelper);

                    // Only null means no saved layout here; an empty array goes to orderTiles,
                    // which then adds just the location, media, welcome and firmware upgrade
                    // tiles.
                    if (data == null)
                    {
                        // No saved dashboard in the prefs.
                        mainDashboardActivity.initDashboard();
                    }
                    else
                    {
                        mainDashboardActivity.orderTiles(data, aladdinApplication);
                    }
                }
            }
        }
    }

    /**
     * Starts the component given by AladdinApplication.getKodiComponent and finishes the
     * dashboard; the weak reference skips the launch if the activity is already gone.
     */
    private static class KodiLauncher implements Runnable
    {
        final WeakReference<Activity> activityRef;

        public KodiLauncher(Activity activity)
        {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run()
        {
            Activity activity = activityRef.get();

            if (activity != null)
            {
                Intent intent = new Intent();
                intent.setComponent(AladdinApplication.getKodiComponent());

                try
                {
                    activity.startActivity(intent);
                    activity.finish();
                }
                catch (RuntimeException ex)
                {
                    Log.e(TAG, "Cannot launch kodi:" + ex.getMessage());
                }
            }
        }
    }
}
