/*
 * Drives the dashboards, device apps and device tiles against the gateway's sample home and checks
 * live gateway changes. @Before reads every key in STATES through Webdis, marks the setup wizard
 * done and Kodi as launched, and opens the home screen. Each test then sends dashboard events
 * through follow, which opens the screen the app starts and records its controller in opened.
 * Tiles are read through the application or the dashboards' tile managers, and gateway keys
 * through Webdis. @After closes the recorded screens in reverse order and writes back every key
 * that changed, so the next test starts from the same sample home.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.tile.BasicDeviceTile;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboards, device apps, device tiles and live gateway changes, against the
 * gateway stand-in's sample home. Every gateway key a test changes is put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardsTest {

    /**
     * The gateway keys the tests change; their values are read before each test and written back
     * after it.
     */
    private static final String[] STATES = {"device:hue-living:state:status", "device:plug-tv:state:status",
            "device:plug-tv:state:power", "device:plug-washer:state:status", "device:plug-washer:state:power",
            "device:power-total:state:power", "device:player:state:status", "device:plug-tv:state:app",
            "device:climate-living:state:temperature", "device:climate-living:meta:name",
            "device:home-gw:meta:stb_app_version", "device:weather:state:online", "device:weather:state:temperature"};

    /**
     * Keeps the keys in the order of STATES, so they are put back in that order; a null value
     * means the key did not exist.
     */
    private final Map<String, String> before = new LinkedHashMap<>();
    /**
     * Every screen opened through open, closed in reverse order after the test.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private AladdinApplication app;
    private MainDashboardActivity home;

    @Before
    public void openHome() throws Exception {
        for (String key : STATES) {
            before.put(key, Remote.webdis("GET/" + key));
        }
        app = (AladdinApplication) RuntimeEnvironment.getApplication();
        // With the wizard marked done and Kodi marked as launched, the home screen opens directly
        // with its tiles.
        new Prefs(app).setWizardCompleted(true);
        app.setKodiLaunched();
        home = open(MainDashboardActivity.class, null);
        // More than four tiles means the home screen's tiles have been built.
        Wait.until(() -> home.manager.getTiles().size() > 4);
    }

    @After
    public void putGatewayBack() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            // Paused, stopped and destroyed from the last opened to the first, so no screen keeps
            // reacting to the gateway while its keys are reset.
            opened.get(i).pause().stop().destroy();
        }
        for (Map.Entry<String, String> key : before.entrySet()) {
            if (key.getValue() == null) {
                // The key did not exist before the test, so it is deleted.
                Remote.webdis("DEL/" + key.getKey());
            } else if (!key.getValue().equals(Remote.webdis("GET/" + key.getKey()))) {
                // Only a changed key is written; SET restores the stored value, encoded for the
                // URL path.
                Remote.webdis("SET/" + key.getKey() + "/" + Remote.encode(key.getValue()));
                if (key.getKey().contains(":state:")) {
                    // State keys are also published with the same value, so a listening app sees
                    // the restored value; meta keys are only set.
                    Remote.webdis("PUBLISH/" + key.getKey() + "/" + Remote.encode(key.getValue()));
                }
            }
        }
    }

    @Test
    public void dashboardsOpenOnTheirEventsAndAct() throws Exception {
        // Connected Home (201): the device tiles but media and weather, and the Scenes tile.
        final DeviceDashboardActivity devices = follow(201, DeviceDashboardActivity.class);
        // Eight tiles: the seven device tiles this dashboard shows plus the Scenes tile.
        Wait.until(() -> devices.manager.getTiles().size() == 8);
        List<String> ids = idsOf(devices.manager.getTiles());
        java.util.Collections.sort(ids);
        // Sorted, so tile order does not matter, and any "-QBee-" suffix is removed from the ids
        // before they are compared.
        assertEquals("[Nav-Scenes, cam-door, cam-garden, climate-living, hue-living, plug-tv, plug-washer, power-total]",
                ids.toString().replaceAll("-QBee-\\w+", ""));

        // Switches: OK toggles the washing machine on at the gateway, and its tile shows 2 kW.
        Tile washer = app.findDeviceTilesByDeviceId("plug-washer").get(0);
        washer.getRootView().performClick();
        // The gateway's status has to turn active and the tile has to show the 2 kW power value.
        Wait.until(() -> "active".equals(Remote.webdis("GET/device:plug-washer:state:status")) && Remote.texts(washer.getRootView()).contains("2 kW"));

        // Scenes (200): OK on "Movie night" carries it out at the gateway; OK again while its
        // strip slides shows the strip again.
        final ScenesDashboardActivity scenes = follow(200, ScenesDashboardActivity.class);
        Wait.until(() -> scenes.manager.getTiles().size() == 3);
        View movie = sceneTile(scenes, "Movie night").getRootView();
        movie.performClick();
        movie.performClick();
        // After the second OK the scene's strip is visible.
        assertEquals(View.VISIBLE, movie.findViewById(R.id.state_info_view).getVisibility());
        // Movie night turns the living room light inactive and pauses the player at the gateway.
        Wait.until(() -> "inactive".equals(Remote.webdis("GET/device:hue-living:state:status"))
                && "pause".equals(Remote.webdis("GET/device:player:state:status")));

        // Favourites (202) without favourites: the notice, whose dismissal closes the screen.
        FavouritesDashboard favourites = follow(202, FavouritesDashboard.class);
        // The notice is shown without a condition to wait on, so the app is given 200 ms.
        Wait.run(200);
        assertTrue(Remote.texts(favourites.dialog.getDialog().getWindow().getDecorView()).contains(favourites.getString(R.string.NotificationNoFavoritesTitle)));

        // Media: Photos, Music and Videos start the player; Back goes home. (Robolectric's
        // PendingIntent keeps the one Intent AladdinApplication reuses, so the action is not checked.)
        MediaDashboardActivity media = open(MediaDashboardActivity.class, null);
        Wait.until(() -> media.manager.getTiles().size() == 3);
        // Matches when Photos, Music or Videos appears at least three times in the grid's text, in
        // any order.
        assertTrue(Remote.texts(media.grid).matches("(?s).*(Photos|Music|Videos).*(Photos|Music|Videos).*(Photos|Music|Videos).*"));
        for (Tile tile : media.manager.getTiles()) {
            tile.getRootView().performClick();
            // Gives the app 100 ms to start Kodi before the started activity is read.
            Wait.run(100);
            assertEquals(AladdinApplication.getKodiComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        }
        media.onBackPressed();
        // Back on the media screen starts the home screen.
        assertEquals(MainDashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runAppListsTheDeviceAppsAndRunsAndStopsOne() throws Exception {
        // The same tile object as on the dashboard, so contains below is true only once the
        // dashboard shows this tile.
        final Tile tv = app.findDeviceTilesByDeviceId("plug-tv").get(0);
        DeviceDashboardActivity devices = follow(201, DeviceDashboardActivity.class);
        Wait.until(() -> devices.manager.getTiles().contains(tv));
        // Long OK on the TV plug and the Run app item, whose action code is 108; the app then
        // starts the device apps screen.
        menuItem(devices, tv, R.string.RunApp, 108);
        // Opened with the intent the app started, so it receives the device in the extras.
        final DeviceAppsDashboard apps = open(DeviceAppsDashboard.class, shadowOf(app).getNextStartedActivity());
        Wait.until(() -> apps.manager.getTiles().size() == 4);
        // An active app told after the list rebuilds the tiles; it adds none.
        apps.gotValue(null, null);
        assertEquals(4, apps.manager.getTiles().size());
        // The last tile whose text contains Corridor light is used.
        Tile corridor = null;
        for (Tile tile : apps.manager.getTiles()) {
            if (Remote.texts(tile.getRootView()).contains("Corridor light")) {
                corridor = tile;
            }
        }
        corridor.getRootView().performClick();
        // Choosing an app closes the apps screen and writes the app's id at the gateway.
        assertTrue(apps.isFinishing());
        Wait.until(() -> "corridor_light".equals(Remote.webdis("GET/device:plug-tv:state:app")));

        // The tile knows the running app: its menu offers to stop it.
        Wait.until(() -> ((BasicDeviceTile) tv).isAppRunning());
        // Retried until the menu offers the item with action 107 under any label; menuItem closes
        // the menu and returns false until it does.
        Wait.until(() -> menuItem(devices, tv, 0, 107));
        assertFalse(((BasicDeviceTile) tv).isAppRunning());
        // Stopping the app deletes the key at the gateway, so GET returns null.
        Wait.until(() -> Remote.webdis("GET/device:plug-tv:state:app") == null);
    }

    @Test
    public void deviceTilesShowTheSampleHomeAndTheMediaTileTogglesPlayback() throws Exception {
        DeviceDashboardActivity devices = follow(201, DeviceDashboardActivity.class);
        Wait.until(() -> devices.manager.getTiles().size() == 8);
        // Temperature 22, humidity 45%, light 320 lx, and the name, in this order.
        assertTrue(Remote.texts(tile("climate-living")).matches("(?s)22.*45%.*320 lx.*Living room climate.*"));
        // contains is not a regular expression, so the "|" is matched as a character.
        assertTrue(Remote.texts(tile("weather")).contains("14 °C|Amsterdam"));
        assertTrue(Remote.texts(tile("power-total")).contains("85"));
        assertTrue(Remote.texts(tile("plug-tv")).contains("85 W|TV"));
        assertTrue(Remote.texts(tile("player")).contains("Miles Davis - So What"));

        // OK on the media tile while it plays pauses the player at the gateway.
        tile("player").performClick();
        Wait.until(() -> "pause".equals(Remote.webdis("GET/device:player:state:status")));
    }

    @Test
    public void liveGatewayChangesReachTheTilesAndTheAppWritesItsVersion() throws Exception {
        // Setting the version to 0 first means the 1.0 awaited below was written after the
        // dashboard opened.
        Remote.webdis("SET/device:home-gw:meta:stb_app_version/0");
        DeviceDashboardActivity devices = follow(201, DeviceDashboardActivity.class);
        Wait.until(() -> "1.0".equals(Remote.webdis("GET/device:home-gw:meta:stb_app_version")));
        Wait.until(() -> devices.manager.getTiles().size() == 8);

        Remote.announce("device:climate-living:state:temperature", "25.4");
        // 25.4 announced; the tile's text starts with 25.
        Wait.until(() -> Remote.texts(tile("climate-living")).startsWith("25"));
        // the weather back online without its data shows that, no longer offline
        Remote.announce("device:weather:state:online", "0");
        Wait.until(() -> tile("weather").findViewById(R.id.tile_offline).getVisibility() == View.VISIBLE);
        Remote.announce("device:weather:state:temperature", "-");
        Remote.announce("device:weather:state:online", "1");
        // Online again while the temperature is "-": the tile shows the unavailable notice instead
        // of the offline overlay.
        Wait.until(() -> tile("weather").findViewById(R.id.weather_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tile("weather").findViewById(R.id.tile_offline).getVisibility());
        // a renamed device keeps its tile, which shows the new name
        Remote.webdis("SET/device:climate-living:meta:name/Lounge");
        Wait.until(() -> Remote.texts(tile("climate-living")).contains("Lounge"));

        // A device added at the gateway (capabilities last) appears; deleted (class first) it goes.
        String lamp = "device:test-lamp:";
        try {
            for (String kv : new String[]{"meta:name/Test%20lamp", "meta:command/onoff", "state:online/1",
                    "state:status/inactive", "meta:class/switch", "meta:capabilities/onoff"}) {
                // Each value is URL-encoded in the path; the capabilities key is set last and the
                // class key before it.
                Remote.webdis("SET/" + lamp + kv);
            }
            Wait.until(() -> idsOf(devices.manager.getTiles()).toString().contains("test-lamp"));
            // Deleting the class key alone removes the device's tile.
            Remote.webdis("DEL/" + lamp + "meta:class");
            Wait.until(() -> !idsOf(devices.manager.getTiles()).toString().contains("test-lamp"));
        } finally {
            // A single DEL with all six keys in the path, run in finally so the test device is
            // gone even when a wait fails.
            Remote.webdis("DEL/" + lamp + "meta:class/" + lamp + "meta:name/" + lamp + "meta:command/" + lamp + "state:online/"
                    + lamp + "state:status/" + lamp + "meta:capabilities");
        }

        // So do scenes (name last, name first).
        final ScenesDashboardActivity scenes = follow(200, ScenesDashboardActivity.class);
        Wait.until(() -> scenes.manager.getTiles().size() == 3);
        try {
            Remote.webdis("SET/scene:test-scene:meta:icon/movies");
            Remote.webdis("SET/scene:test-scene:meta:actions/%5B%5D");
            Remote.webdis("SET/scene:test-scene:meta:name/Test%20scene");
            // The scene's tile appears once its name is set, the last of its three keys.
            Wait.until(() -> sceneTile(scenes, "Test scene") != null);
            Remote.webdis("DEL/scene:test-scene:meta:name");
            // Deleting the name alone removes the scene's tile.
            Wait.until(() -> sceneTile(scenes, "Test scene") == null);
        } finally {
            // Deletes all three scene keys in one call, whether or not the waits passed.
            Remote.webdis("DEL/scene:test-scene:meta:name/scene:test-scene:meta:icon/scene:test-scene:meta:actions");
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // A null intent builds the activity with a default intent; setup takes it through create,
        // start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Sends the event as a tile or the menu does, and opens the screen the app starts for it.
     */
    private <T extends Activity> T follow(int event, Class<T> type) throws Exception {
        // The app answers the event by starting a screen; 100 ms lets it do so before the started
        // activity is read.
        AladdinEventBus.send(event);
        Wait.run(100);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Opened with the started intent, so extras the app put in it reach the screen.
        return open(type, intent);
    }

    private View tile(String deviceId) {
        // The first tile the application has for the device.
        return app.findDeviceTilesByDeviceId(deviceId).get(0).getRootView();
    }

    /**
     * Finds a tile by the text it shows; null when no tile shows the name.
     */
    private static Tile sceneTile(DashboardActivity dashboard, String name) {
        for (Tile tile : dashboard.manager.getTiles()) {
            if (Remote.texts(tile.getRootView()).contains(name)) {
                return tile;
            }
        }
        return null;
    }

    private static List<String> idsOf(List<Tile> tiles) {
        List<String> ids = new ArrayList<>();
        for (Tile tile : tiles) {
            ids.add(tile.getId());
        }
        return ids;
    }

    /**
     * Opens the tile's menu with a long OK on it and chooses the item with the label or action
     * code; false (menu closed) when there is none.
     */
    private static boolean menuItem(Activity dashboard, Tile tile, int label, int action) throws Exception {
        // The long click must be handled, or the test fails here.
        assertTrue(tile.getRootView().performLongClick());
        Wait.run(100);
        // The menu is the dialog fragment added under HomeScreenTest's tile menu tag.
        DialogFragment dialog = (DialogFragment) dashboard.getFragmentManager().findFragmentByTag(HomeScreenTest.TILE_MENU);
        GridView menu = (GridView) dialog.getDialog().findViewById(R.id.dialog_grid);
        for (int i = 0; i < menu.getCount(); i++) {
            GridDialogItem item = (GridDialogItem) menu.getItemAtPosition(i);
            // A label of 0 matches any item with the action code.
            if (item.getActionCode() == action && (label == 0 || item.getLabelId() == label)) {
                menu.performItemClick(null, i, i);
                Wait.run(100);
                return true;
            }
        }
        // No matching item: the menu is dismissed so the next long click opens a new one.
        dialog.dismiss();
        Wait.run(100);
        return false;
    }
}
