/*
 * Drives the home dashboard the way a remote does, with keys, long clicks on tiles and item clicks
 * in the global and tile menus. Results are checked through tile order, started intents, dialog
 * texts and saved preferences. Setup opens home, gives its window focus, waits until more than
 * four tiles exist and then lets queued work run a little longer; teardown pauses, stops and
 * destroys it. The menu and tileMenu helpers open a menu and find its GridView through the dialog
 * fragment's tag, then click the item whose label resource matches. Tests change only the
 * application's in-memory device list and the app's preferences.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.settings.SettingsActivity;
import com.weldenor.aladdinsettopbox.dialog.GlobalMenuDialog;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.tile.BasicTile;
import com.weldenor.aladdinsettopbox.tile.TileHelper;
import com.weldenor.aladdinsettopbox.tile.TileType;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen, global menu and tile menu, against the gateway stand-in's sample
 * home, driven as the remote control drives them. Only the app's own preferences change.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Fragment tags that grid() looks up; they must match the tags the global and tile menus are
     * shown with.
     */
    static final String GLOBAL_MENU = "GlobalMenuTAG";
    static final String TILE_MENU = "BasicTileMenuTAG";

    private AladdinApplication app;
    private ActivityController<MainDashboardActivity> controller;
    private MainDashboardActivity home;

    @Before
    public void openHome() throws Exception {
        app = (AladdinApplication) RuntimeEnvironment.getApplication();
        Remote.noTouch();
        controller = Remote.openHome();
        home = controller.get();
        // The first tile can hold focus only once the window has focus, and the first test checks
        // that focus.
        home.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        Wait.until(() -> home.manager.getTiles().size() > 4);
        // Lets queued main-thread work run after the tiles appear, so tests start from a settled
        // layout.
        Wait.run(600);
    }

    @After
    public void closeHome() {
        // The full lifecycle teardown means each test builds its own fresh home.
        controller.pause().stop().destroy();
    }

    @Test
    public void homeKeepsTheFocusedTileInPlaceRestoresTheSavedOrderAndShowsTheUpdateTile() throws Exception {
        // The focused first tile is brought to the front to be drawn over the others, yet stays first.
        View first = home.manager.getTiles().get(0).getRootView();
        // The first tile keeps focus, lies left of the second tile and shares its top, so bringing
        // it to the front did not move it in the grid.
        assertTrue(first.hasFocus());
        assertTrue(first.getLeft() < home.manager.getTiles().get(1).getRootView().getLeft());
        assertEquals(first.getTop(), home.manager.getTiles().get(1).getRootView().getTop());

        // The weather tile saved first comes first after the screen is rebuilt.
        JSONArray saved = new TileHelper(home).getMainDashboardData();
        JSONArray reordered = new JSONArray();
        // Reverses the saved order so that restoring it is visible: for example, a saved A, B, C
        // becomes C, B, A.
        for (int i = saved.length() - 1; i >= 0; i--) {
            reordered.put(saved.get(i));
        }
        new Prefs(app).saveMainDashboard(reordered.toString());
        // Any saved update configuration makes home show an update tile carrying its version text.
        new Prefs(app).setUpdateConf("{\"version\":\"9.9\",\"url\":\"http://127.0.0.1:8088/files/x.zip\",\"md5\":\"0\"}");
        // Pause and resume rebuild the screen from the preferences just saved.
        controller.pause().resume();
        Wait.until(() -> !home.manager.getTiles().isEmpty());

        List<Tile> tiles = home.manager.getTiles();
        assertEquals(TileType.updateTile.getType(), ((BasicTile) tiles.get(0)).getType());
        assertTrue(Remote.texts(tiles.get(0).getRootView()).contains("9.9"));
        // The update tile takes index 0, so the saved tiles sit at indices 1 through
        // reordered.length(); with five saved tiles that is indices 1 to 5.
        List<String> ids = ids(tiles.subList(1, reordered.length() + 1));
        assertEquals(ids(reordered), ids);
    }

    @Test
    public void globalMenuOpensEachScreen() throws Exception {
        // Each menu() call is followed by next(), which takes exactly one started intent, so a
        // screen that started two activities would fail the following check.
        menu(R.string.Favorites);
        assertEquals(FavouritesDashboard.class.getName(), next().getComponent().getClassName());
        menu(R.string.MusicPlayer);
        Intent kodi = next();
        // The music player is an external component started with a music action, not one of the
        // app's own activities.
        assertEquals(AladdinApplication.getKodiComponent(), kodi.getComponent());
        assertEquals("xbmc.intent.action.MUSIC", kodi.getAction());
        menu(R.string.Media);
        assertEquals(MediaDashboardActivity.class.getName(), next().getComponent().getClassName());
        menu(R.string.Scenes);
        assertEquals(ScenesDashboardActivity.class.getName(), next().getComponent().getClassName());
        menu(R.string.Cameras);
        assertEquals(CameraGridActivity.class.getName(), next().getComponent().getClassName());
        menu(R.string.Switches);
        assertEquals(SwitchesDashboardActivity.class.getName(), next().getComponent().getClassName());
        menu(R.string.Settings);
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
        menu(R.string.AdditionalTiles);
        assertEquals(CustomTilesDashboard.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aMenuOfEightStartsOnTheGivenItemOfRowTwo() throws Exception {
        // Eight items with the same label, told apart only by their index.
        List<GridDialogItem> items = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            items.add(new GridDialogItem(R.drawable.settopicon_fav_off, i, R.string.Favorites));
        }
        // Shown with a null listener because only the initial selection is checked, not what a
        // click does.
        GlobalMenuDialog.show(items, 6, new WeakReference<GlobalMenuDialog.GridDialogListener>(null), home, "eight");
        assertTrue(items.get(6).isSelected());
    }

    @Test
    public void camerasAndSwitchesFollowHowManyThereAre() throws Exception {
        // The gateway's model as the app holds it: one camera left opens it full screen.
        removeDevices("cam-door");
        // With only the garden camera left, Cameras skips the grid and opens that camera full
        // screen.
        menu(R.string.Cameras);
        Intent camera = next();
        assertEquals(FullscreenCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:8554/garden/main", camera.getStringExtra("EXTRA_URI"));

        removeDevices("cam-garden");
        menu(R.string.Cameras);
        // With no cameras, nothing is started and the open dialog carries the no-cameras title
        // instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Remote.texts(home.dialog.getDialog().getWindow().getDecorView()).contains(home.getString(R.string.NotificationNoCamerasTitle)));

        // Removes every device whose id starts with "plug-", leaving no switches.
        removeDevices("plug-");
        menu(R.string.Switches);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Remote.texts(home.dialog.getDialog().getWindow().getDecorView()).contains(home.getString(R.string.NotificationNoSwitchesTitle)));
    }

    @Test
    public void tileMenuReordersAndAddsAndRemovesFavouritesAndShortcuts() throws Exception {
        // The tiles are held as objects, so they can still be compared after their positions
        // change.
        Tile connectedHome = home.manager.getTiles().get(0);
        Tile welcome = home.manager.getTiles().get(1);

        // Reorder: the D-pad moves the tile, OK ends, and the order is saved.
        tileMenu(home, connectedHome, R.string.ReorderTile);
        // Paused, the screen leaves the keys to the next one, and reorders again when it resumes.
        controller.pause();
        // A second dashboard built while home is paused; its right press must not move home's
        // tile.
        ActivityController<FavouritesDashboard> next = Robolectric.buildActivity(FavouritesDashboard.class).setup();
        Remote.press(next.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        next.pause();
        controller.resume();
        // Right, right, left nets one step right, putting the tile at index 1, and OK ends the
        // reorder. Had the right press on the other screen also reached home, the tile would end
        // further along.
        Remote.press(home, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        Wait.run(300);
        assertEquals(Arrays.asList(welcome, connectedHome), home.manager.getTiles().subList(0, 2));
        assertTrue(connectedHome.getRootView().getLeft() > welcome.getRootView().getLeft());
        // The saved order changes too: entry 1 of the saved dashboard carries the moved tile's id.
        assertEquals(connectedHome.getId(), new TileHelper(home).getMainDashboardData().getJSONObject(1).getString("TileId"));

        // Favourite: the tile appears on the Favourites dashboard, and leaves it again.
        tileMenu(home, connectedHome, R.string.SetFavorite);
        // Home is paused before the favourites dashboard is built, as it would be when switching
        // screens.
        controller.pause();
        FavouritesDashboard favourites = Robolectric.buildActivity(FavouritesDashboard.class).setup().get();
        Wait.until(() -> favourites.manager.getTiles().size() == 1);
        assertEquals("Nav-ConnHome", favourites.manager.getTiles().get(0).getId());
        tileMenu(favourites, favourites.manager.getTiles().get(0), R.string.RemoveFavorite);
        // Removing the favourite empties the saved favourites.
        assertEquals(0, new TileHelper(home).getFavouritesDashboardData().length());

        // Shortcut: a device tile of Connected Home put on the home screen shows there, and leaves it again.
        ActivityController<DeviceDashboardActivity> devices = Robolectric.buildActivity(DeviceDashboardActivity.class).setup();
        // The device tile comes from the application, so the dashboards' contains() checks refer
        // to the same tile.
        Tile climate = app.findDeviceTilesByDeviceId("climate-living").get(0);
        Wait.until(() -> devices.get().manager.getTiles().contains(climate));
        tileMenu(devices.get(), climate, R.string.CreateShortcut);
        devices.pause();
        controller.resume();
        Wait.until(() -> home.manager.getTiles().contains(climate));
        // Removing the shortcut rebuilds the home screen (event 6).
        tileMenu(home, climate, R.string.RemoveShortcut);
        // The rebuild replaces the activity, so the wait checks both for a new instance and for
        // its tiles.
        Wait.until(() -> controller.get() != home && controller.get().manager.getTiles().size() > 4);
        home = controller.get();
        assertTrue(!home.manager.getTiles().contains(climate));
    }

    /**
     * Removes through the iterator while walking the application's live device list, so menus
     * opened afterwards see the reduced set.
     */
    private void removeDevices(String idPrefix) {
        for (Iterator<Device> i = app.getDevices().iterator(); i.hasNext(); ) {
            if (i.next().getID().startsWith(idPrefix)) {
                i.remove();
            }
        }
    }

    /**
     * Gives the start 100 units of Wait.run, then requires an intent and removes it from the
     * queue.
     */
    private Intent next() throws Exception {
        Wait.run(100);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * MENU, then OK on the item with the label.
     */
    private void menu(int label) throws Exception {
        Remote.press(home, KeyEvent.KEYCODE_MENU);
        click(home, grid(home, GLOBAL_MENU), label);
    }

    /**
     * A long OK on the tile on its dashboard, then OK on the item with the label.
     */
    private static void tileMenu(Activity dashboard, Tile tile, int label) throws Exception {
        assertTrue(tile.getRootView().performLongClick());
        click(dashboard, grid(dashboard, TILE_MENU), label);
    }

    /**
     * Finds the first item whose label id matches and clicks it with a null view; if none matches,
     * the AssertionError names the label's text.
     */
    private static void click(Activity activity, GridView menu, int label) throws Exception {
        for (int i = 0; i < menu.getCount(); i++) {
            if (((GridDialogItem) menu.getItemAtPosition(i)).getLabelId() == label) {
                menu.performItemClick(null, i, i);
                Wait.run(100);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(label));
    }

    /**
     * Waits first, because the dialog fragment is not found by its tag until its transaction has
     * run.
     */
    private static GridView grid(Activity activity, String tag) throws Exception {
        Wait.run(100);
        DialogFragment menu = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return (GridView) menu.getDialog().findViewById(R.id.dialog_grid);
    }

    /**
     * Uses each tile's whole JSON form, so the comparison covers content as well as order.
     */
    private static List<String> ids(List<Tile> tiles) {
        List<String> ids = new ArrayList<>();
        for (Tile tile : tiles) {
            ids.add(((BasicTile) tile).toJSON().toString());
        }
        return ids;
    }

    /**
     * Puts the saved entries in the same JSON-string form, so the two lists compare element by
     * element.
     */
    private static List<String> ids(JSONArray array) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getJSONObject(i).toString());
        }
        return ids;
    }
}
