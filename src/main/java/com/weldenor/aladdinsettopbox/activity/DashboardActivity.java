/*
 * Base screen for a set-top box dashboard that lays tiles out in a grid through a TileManager and
 * lets the user reorder them with the arrow keys. Subclasses supply the default tiles, the stored
 * order as JSON, and the way an order is saved. onResume builds the tiles in the stored order,
 * restores focus after a short delay and saves the order back. onPause saves focus and removes the
 * tiles. Integer event codes arriving in onEvent refresh tile status, drop deleted tiles or start
 * reordering, and the menu key opens a global menu whose actions launch other screens or send
 * events.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceGateway;
import com.weldenor.aladdincore.redis.RedisConnection;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.dialog.GlobalMenuDialog;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.settings.SettingsActivity;
import com.weldenor.aladdinsettopbox.tile.BasicNavigationTile;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.aladdinsettopbox.tile.TileType;
import com.weldenor.gridlayouttiles.tileengine.Tile;
import com.weldenor.gridlayouttiles.tileengine.TileManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DashboardActivity extends BaseActivity
        implements GlobalMenuDialog.GridDialogListener {

    private static final String TAG = "DashboardActivity";

    public static final long FOCUS_VISIBILITY_TIME = 10000;

    protected GridLayout grid;
    private ScrollView scroll;

    public static final int GLOBAL_ACTION_PLAYLISTS = 2;
    public static final int GLOBAL_ACTION_SCHEDULER = 8;
    public static final int GLOBAL_ACTION_POWER = 10;

    /**
     * Action codes handed to each GridDialogItem in showGlobalMenu and matched again in
     * onDialogActionClicked.
     */
    private static final int GLOBAL_ACTION_FAV = 0;
    private static final int GLOBAL_ACTION_PLAYER = 1;
    private static final int GLOBAL_ACTION_MEDIA = 3;
    private static final int GLOBAL_ACTION_CAMERAS = 4;
    private static final int GLOBAL_ACTION_SWITCHES = 5;
    private static final int GLOBAL_ACTION_SCENES = 6;
    private static final int GLOBAL_ACTION_APPS = 7;
    private static final int GLOBAL_ACTION_CUSTOM = 13;
    private static final int GLOBAL_ACTION_SETTINGS = 9;

    private static final String DIALOG_GLOBAL_MENU = "GlobalMenuTAG";
    public static final String DIALOG_GLOBAL_SETTINGS = "GlobalSettingsTAG";

    /**
     * Owns the tile list; every tile lookup, swap and redraw in this class goes through it.
     */
    protected TileManager manager;

    public static final String START_REMOTE_PAIRING = "start_remote_pairing";

    protected RedisInterface redis;
    protected Prefs mPrefs;

    /**
     * The tile being moved; it is kept after deactivateReorder so onResume can find its
     * replacement by ID.
     */
    private Tile reorderedTile;
    /**
     * Set in onPause from the app-wide reordering flag and read in onResume.
     */
    private boolean reorderOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, and mPrefs, grid and scroll must exist
        // before createTileManager reads them.
        setContentView(R.layout.dashboard_layout);

        mPrefs = new Prefs(this);
        grid = (GridLayout) findViewById(R.id.grid);
        scroll = (ScrollView) findViewById(R.id.scroll);

        redis = RedisConnection.getInstance();
        createTileManager();
    }

    private void createTileManager() {
        // Also called from onResume when prefs ask for a rebuild, so a changed column count takes
        // effect.
        manager = new TileManager(grid, scroll, true, true);
        manager.setAspectRatio(0.741f);
        manager.setColumnNumber(mPrefs.getDashboardTilesNumber());
        int m = getResources().getDimensionPixelSize(R.dimen.tile_margin);
        // The tile margin resource is passed as-is and times six, e.g. a margin of 8 px gives 8
        // and 48.
        manager.setTileMargins(getWindowManager(), m, 6*m);
    }

    /**
     * Tiles are identified by the same EXTRA_BUNDLED_ID key that onEvent reads for status updates.
     */
    protected void sendClickEvent(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_BUNDLED_ID", id);
        AladdinEventBus.send(21, bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs while the tiles are still in the grid, so the focused tile can still be found.
        saveFocus();
        // Reordering holds every screen's keys, so it ends (keeping the order so far) while this
        // screen is paused, and starts again on the same tile when it resumes.
        reorderOnResume = ((AladdinApplication)getApplication()).isReordering();
        if(reorderOnResume) {
            deactivateReorder();
        }
        // Tiles are moved to the application context before removal, so they no longer hold this
        // activity.
        clearTilesContext(manager.getTiles());
        manager.removeAllTiles();

        // dialog comes from the base activity and is closed so it does not outlive the pause.
        if(dialog != null) {
            dialog.dismiss();
        }

    }

    protected void clearTilesContext(List<Tile> tiles) {
        for(Tile t : tiles) {
            ((BasicTile) t).setContext(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mPrefs.isDashboardRecreate()) {
            createTileManager();
        }

        // Tiles are rebuilt here on every resume, since onPause removed them all.
        populateDashboard();
        if(reorderOnResume) {
            // Reordering restarts on the first tile whose ID contains the saved tile's ID, because
            // the old tile objects were discarded.
            List<BasicTile> tiles = getTilesById(reorderedTile.getId(), manager.getTiles());
            if(!tiles.isEmpty()) {
                activateReorder(tiles.get(0));
            }
        }

        // A colour of 0 counts as unset and falls back to the resource colour, so a fully
        // transparent colour cannot be chosen.
        if(mPrefs.getDashboardBackgroundColor() != 0) {
            scroll.setBackgroundColor(mPrefs.getDashboardBackgroundColor());
        } else {
            scroll.setBackgroundColor(getResources().getColor(R.color.dashboard_background));
        }
    }

    /**
     * Stored data with at least one entry is used to order the tiles; null or an empty array gives
     * the default list in its own order. Saving right after placement stores the defaults on a
     * first run, and it stores newly added tiles as well.
     */
    protected void populateDashboard() {
        AladdinApplication app = (AladdinApplication) getApplication();
        TileHelper helper = new TileHelper(this);
        JSONArray data = getDashboardData(helper);

        if(data != null && data.length() > 0) {
            orderTiles(data, app);
        } else {
            initDashboard(getDashboardTiles(app));
        }

        restoreFocus();
        saveDashboardToPrefs(helper, manager.getTiles());

        onDashboardPrepared();
    }

    /**
     * Hook for subclasses, called after tiles, focus and saved order are in place; does nothing by
     * default.
     */
    protected void onDashboardPrepared() {}

    protected abstract JSONArray getDashboardData(TileHelper helper);
    protected abstract void saveDashboardToPrefs(TileHelper helper, List<Tile> tiles);
    protected abstract List<Tile> getDashboardTiles(AladdinApplication application);

    /**
     * Tiles rejected by shouldAddTile are skipped, and the views are redrawn once after all adds.
     */
    protected void initDashboard(List<Tile> tiles) {
        for(Tile t : tiles) {
            if(shouldAddTile(t)) {
                setTileContext((BasicTile) t);
                manager.addTile(t, false);
            }
        }
        manager.redrawViews();
    }

    /**
     * Each stored entry, in order, takes the first remaining default tile that matches it, and
     * that tile is then removed from the candidates. As a result a tile is placed at most once,
     * and entries with no tile are skipped. Defaults left over are appended through initDashboard.
     * Example: stored [B, A] with defaults [A, B, C] gives B, A, C. On a JSONException the error
     * is logged and the loop stops.
     */
    protected void orderTiles(JSONArray data, AladdinApplication app) {
        try {
            List<Tile> remainingTiles = new ArrayList<>();
            remainingTiles.addAll(getDashboardTiles(app));

            for(int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                Iterator<Tile> tIt = remainingTiles.iterator();
                while(tIt.hasNext()) {
                    BasicTile t = (BasicTile) tIt.next();
                    if(shouldAddTile(obj, t)) {
                        setTileContext(t);
                        manager.addTile(t, false);
                        tIt.remove();
                        break;
                    }
                }
            }
            if(!remainingTiles.isEmpty()) {
                // Leftover tiles pass only the one-argument shouldAddTile filter, and
                // initDashboard also redraws.
                initDashboard(remainingTiles);
            } else {
                manager.redrawViews();
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void setTileContext(BasicTile tile) {
        tile.setContext(this);
    }

    /**
     * Default match between a stored entry and a tile; subclasses may narrow it.
     */
    protected boolean shouldAddTile(JSONObject obj, BasicTile t) {
        return t.hasId(obj);
    }

    /**
     * Filter for tiles placed without a stored entry; the default accepts all.
     */
    protected boolean shouldAddTile(Tile t) {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the stored version follows app updates.
        attemptToSaveAppVersion();
    }

    /**
     * The focused view's tag is stored as a UUID; when nothing is focused, the previously saved
     * UUID is left unchanged.
     */
    private void saveFocus() {
        View v = grid.findFocus();
        if(v != null) {
            Prefs prefs = new Prefs(this);
            UUID uuid = (UUID) v.getTag();
            prefs.saveDashboardFocusUUID(this, uuid);
        }
    }

    /**
     * Holds the view weakly, so a delayed post does not keep it alive if the screen goes away
     * during the delay.
     */
    private static class FocusHelper implements Runnable {

        private final WeakReference<View> focusedViewRef;

        public FocusHelper(View focusedView) {
            super();
            focusedViewRef = new WeakReference<>(focusedView);
        }

        @Override
        public void run() {
            View view = focusedViewRef.get();
            if (view != null) {
                Utils.requestFocus(view);
            }
        }
    }

    /**
     * Falls back to the first child when no view carries the saved UUID, and does nothing when the
     * grid is empty. The 500 ms delay lets the newly added tiles be laid out first.
     */
    protected void restoreFocus() {
        Prefs prefs = new Prefs(this);
        UUID uuid = prefs.getDashboardFocusUUID(this);
        View v = grid.findViewWithTag(uuid);
        if (v == null) {
            v = grid.getChildAt(0);
            if (v == null) return;
        }

        v.postDelayed(new FocusHelper(v), 500);
    }

    /**
     * Every tile whose ID contains the message ID is removed from the manager's list; when none
     * are left, the screen closes instead of being redrawn.
     */
    private void receivedDeleteMessage(RedisDeleteMessage message) {
        List<BasicTile> tiles = getTilesById(message.getID(), manager.getTiles());
        manager.getTiles().removeAll(tiles);

        if(manager.getTiles().isEmpty()) {
            finish();
        } else {
            manager.redrawViews();
        }
    }

    @Override
    public void onDialogActionClicked(DialogFragment dialog, int actionCode) {
        dialog.dismiss();

        switch (actionCode) {
            case GLOBAL_ACTION_FAV:
                AladdinEventBus.send(202);
                break;
            case GLOBAL_ACTION_PLAYER:
                Intent i = new Intent();
                i.setComponent(AladdinApplication.getKodiComponent());
                i.setAction(AladdinApplication.ACTION_SHOW_MUSIC);
                try {
                    startActivity(i);
                } catch (RuntimeException e) {
                    // player not available, ignore
                }
                break;
            case GLOBAL_ACTION_MEDIA:
                i = new Intent(this, MediaDashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(i);
                break;
            case GLOBAL_ACTION_CAMERAS:
                openCameraActivity();
                break;
            case GLOBAL_ACTION_SWITCHES:
                openSwitchesActivity();
                break;
            case GLOBAL_ACTION_SCENES:
                AladdinEventBus.send(200);
                break;
            case GLOBAL_ACTION_SETTINGS:
                i = new Intent(this, SettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            case GLOBAL_ACTION_CUSTOM:
                i = new Intent(this, CustomTilesDashboard.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
        }
    }

    /**
     * The listener is passed through a WeakReference, so the dialog does not keep this activity
     * alive.
     */
    private void showGlobalMenu() {
        List<GridDialogItem> models = new ArrayList<>();
        models.add(new GridDialogItem(R.drawable.settopicon_fav_off, GLOBAL_ACTION_FAV, R.string.Favorites));
        models.add(new GridDialogItem(R.drawable.settopicon_player_off, GLOBAL_ACTION_PLAYER, R.string.MusicPlayer));
        models.add(new GridDialogItem(R.drawable.settopicon_media_off, GLOBAL_ACTION_MEDIA, R.string.Media));
        models.add(new GridDialogItem(R.drawable.settopicon_scenes_off, GLOBAL_ACTION_SCENES, R.string.Scenes));
        models.add(new GridDialogItem(R.drawable.settopicon_camera_off, GLOBAL_ACTION_CAMERAS, R.string.Cameras));
        models.add(new GridDialogItem(R.drawable.settopicon_switches, GLOBAL_ACTION_SWITCHES, R.string.Switches));
        models.add(new GridDialogItem(R.drawable.settopicon_settings_off, GLOBAL_ACTION_SETTINGS, R.string.Settings));
        models.add(new GridDialogItem(R.drawable.settopicon_third_party_apps, GLOBAL_ACTION_CUSTOM, R.string.AdditionalTiles));

        GlobalMenuDialog.show(models, new WeakReference<GlobalMenuDialog.GridDialogListener>(this), this, DIALOG_GLOBAL_MENU);
    }

    /**
     * Writes the installed versionName to a redis field whose name is built from a string resource
     * and the gateway ID. It is skipped while no gateway device is known.
     */
    private void attemptToSaveAppVersion() {
        try {
            AladdinApplication application = (AladdinApplication)getApplication();
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            DeviceGateway gateway = application.getGatewayDevice();
            if(pInfo != null && gateway != null) {
                String field = getString(R.string.stb_app_version_field, gateway.getID());
                redis.setField(field, pInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting package info.", e);
        }
    }

    /**
     * Cameras are counted by device class: one opens its stream fullscreen, more than one opens
     * the grid, and none shows a notification. The stream URI is taken from the first entry of
     * getCameras, not from the counted devices.
     */
    private void openCameraActivity() {
        AladdinApplication application = (AladdinApplication) getApplication();
        int cameras = 0;
        for(Device device : application.getDevices()) {
            if(device.getDeviceClass().equals("camera")) {
                cameras++;
            }
        }
        if(cameras == 1) {
            Intent i = new Intent(this, FullscreenCameraActivity.class);
            i.putExtra(FullscreenCameraActivity.EXTRA_URI,
                    application.getCameras().get(0)
                            .getFullscreenStreamUri().toString());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(i);
        } else if(cameras > 1) {
            Intent i = new Intent(this, CameraGridActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(i);
        } else {
            showNoCamerasNotification();
        }
    }

    /**
     * Opens the switches screen only when at least one device has class "switch".
     */
    private void openSwitchesActivity() {
        AladdinApplication application = (AladdinApplication) getApplication();
        int switches = 0;
        for(Device device : application.getDevices()) {
            if(device.getDeviceClass().equals("switch")) {
                switches++;
            }
        }
        if(switches > 0) {
            Intent i = new Intent(this, SwitchesDashboardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(i);
        } else {
            showNoSwitchesNotification();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        if(((AladdinApplication)getApplication()).isReordering()) {
            handled = handleReorderKeyUp(keyCode, event);
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            showGlobalMenu();
            handled = true;
        }

        return handled
                ||super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if(((AladdinApplication)getApplication()).isReordering()) {
            handled = handleReorderKeyDown(keyCode, event);
        }

        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEvent(int eventType, Bundle params, boolean isBroadcasted) {
        super.onEvent(eventType, params, isBroadcasted);
        switch (eventType) {
            case 40:
                devicesLoaded();
                break;
            case 41:
                deviceLoaded(params);
                break;
            case 50:
                scenesLoaded();
                break;
            case 53:
                sceneLoaded(params);
                break;
            case 13:
                receivedDeleteMessage((RedisDeleteMessage) params.getSerializable("EXTRA_BUNDLED_MESSAGE"));
                break;
            case 61:
                customTilesLoaded();
                break;
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 109:
                // Status events without a bundle are ignored.
                if(params != null) {
                    String id = params.getString("EXTRA_BUNDLED_ID");
                    List<BasicTile> tiles = getTilesById(id, manager.getTiles());
                    for(BasicTile t : tiles) {
                        t.updateStatus();
                    }
                }
                break;
            case 22:
                if(params != null) {
                    String id = params.getString("EXTRA_BUNDLED_ID", null);
                    List<BasicTile> tiles = getTilesById(id, manager.getTiles());
                    if(!tiles.isEmpty()) {
                        activateReorder(tiles.get(0));
                    }
                }
                break;
        }
    }

    private void customTilesLoaded() {
    }

    /**
     * Closes the dialog only once at least one device is known.
     */
    protected void devicesLoaded() {
        AladdinApplication application = (AladdinApplication) getApplication();
        if(!application.getDevices().isEmpty() && dialog != null) {
            dialog.dismiss();
        }

    }

    protected void deviceLoaded(Bundle params) {
        AladdinApplication application = (AladdinApplication) getApplication();
        if(!application.getDevices().isEmpty() && dialog != null) {
            dialog.dismiss();
        }
    }

    protected void scenesLoaded() {
    }

    protected void sceneLoaded(Bundle params) {
    }

    /**
     * The app-wide flag makes onKeyUp and onKeyDown send keys to the reorder handlers. All tiles
     * are disabled before the moved one is re-enabled; the reverse order would leave it disabled.
     */
    private void activateReorder(Tile tile) {
        ((AladdinApplication)getApplication()).setReordering(true);
        reorderedTile = tile;
        ((BasicTile)tile).standOut(false);
        for(Tile t : manager.getTiles()) {
            ((BasicTile)t).setTileEnabled(false);
        }
        ((BasicTile)tile).setTileEnabled(true);
    }

    /**
     * Called from the reorder keys and from onPause. Swaps already made are kept and saved, and
     * the moved tile gets focus back.
     */
    public void deactivateReorder() {
        ((AladdinApplication)getApplication()).setReordering(false);
        if(reorderedTile != null) {
            Utils.requestFocus(reorderedTile.getRootView());
            ((BasicTile)reorderedTile).standOut(true);
        }
        for(Tile t : manager.getTiles()) {
            ((BasicTile)t).setTileEnabled(true);
        }

        saveDashboardToPrefs(new TileHelper(this), manager.getTiles());
    }

    /**
     * Every confirm or cancel key ends reordering the same way, keeping the swaps. Other keys are
     * swallowed because the method returns true.
     */
    private boolean handleReorderKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ESCAPE:
                deactivateReorder();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handleReorderArrow(keyCode);
                break;
        }

        return true;
    }

    private boolean handleReorderKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Up and down move by one column count and left and right by one, in list order. Example with
     * 4 columns and the tile at index 5: up gives 1, down 9, left 4, right 6. Left from index 4
     * goes to 3, the end of the row above. A target outside the list does nothing.
     */
    private void handleReorderArrow(int keyCode) {
        int reorderedIndex = manager.getTiles().indexOf(reorderedTile);
        int secondIndex = reorderedIndex;
        if(reorderedIndex == -1) {
            Log.e(TAG, "Reorder error, tile id="+reorderedTile.getId()+" not found!");
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    secondIndex = reorderedIndex - manager.getColumnCount();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    secondIndex = reorderedIndex + manager.getColumnCount();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    secondIndex = reorderedIndex - 1;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    secondIndex = reorderedIndex + 1;
                    break;
            }

            if(secondIndex < manager.getTiles().size() && secondIndex >= 0) {
                manager.animateTwoWayTileSwap(reorderedTile, manager.getTiles().get(secondIndex));
            }
        }
    }

    /**
     * Matching is by substring, so one ID can select several tiles, and an empty ID selects them
     * all.
     */
    private List<BasicTile> getTilesById(String id, List<Tile> tiles) {
        List<BasicTile> list = new ArrayList<>();

        for(Tile t : tiles) {
            if(t.getId().contains(id)) {
                list.add((BasicTile) t);
            }
        }
        return list;
    }

    /**
     * Built with the application context; its event 200 is the same code the scenes menu action
     * sends.
     */
    protected BasicTile getScenesTile() {
        BasicNavigationTile scenesTile =
                new BasicNavigationTile(AladdinApplication.TILE_ID_SCENES, R.drawable.icon_scenes,
                        getString(R.string.Scenes), false, null, getApplicationContext(), grid);
        scenesTile.setEventID(200);
        return scenesTile;
    }

    /**
     * Returns the first tile in grid order with the given type, or null when there is none.
     */
    protected BasicTile getTileByType(TileType tileType) {
        BasicTile match = null;

        for(Tile t : manager.getTiles()) {
            BasicTile tile = (BasicTile) t;
            if(tile.getType() == tileType.getType()) {
                match = tile;
                break;
            }
        }
        return match;
    }
}
