/*
 * Checks the box's update tiles on the home screen, the firmware upgrade wizard, the firmware page
 * in Settings and the gateway upgrade tile on Connected Home. Updates reach the app through
 * announceUpdate, which stores an update configuration at the gateway and publishes it, so the
 * home screen adds or removes its update tiles and Prefs keeps or clears the configuration. The
 * wizard and Settings tests press keys as a remote does, after Remote.noTouch. @After deletes the
 * gateway's update key and the gateway upgrade state with one DEL, since the tests set them.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.content.Intent;
import android.view.KeyEvent;

import com.weldenor.aladdinsettopbox.BoxStandIns;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.fwupgrade.FWUpgradeDownloadFragment;
import com.weldenor.aladdinsettopbox.service.UpdateService;
import com.weldenor.aladdinsettopbox.settings.SettingsActivity;
import com.weldenor.aladdinsettopbox.tile.BasicDeviceTile;
import com.weldenor.aladdinsettopbox.tile.TileType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The box's update tiles on the home screen, the firmware upgrade steps, and the gateway's upgrade
 * tile on Connected Home. The gateway's keys the tests set are deleted afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BoxStandIns.FragmentBack.class, BoxStandIns.NoTouchScreen.class})
public class FirmwareUpdateScreensTest {

    private final AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();

    @After
    public void putGatewayBack() throws Exception {
        // One DEL with three keys: the stored update configuration, the configuration state and
        // the gateway upgrade state.
        Remote.webdis("DEL/stb:update_conf/device:home-gw:state:conf/device:home-gw:state:upgrade");
    }

    @Test
    public void aNewerUpdateShowsBothTilesWhileItDownloadsUntilAnOlderOneComes() throws Exception {
        final MainDashboardActivity home = Remote.openHome().get();
        Wait.until(() -> home.manager.getTiles().size() > 4);

        // Version 1.1; the test only needs a version newer than the app's own 1.0, as written at
        // the gateway in DashboardsTest.
        String conf = "{\"version\": \"1.1\", \"url\": \"http://127.0.0.1:8088/files/missing-1.1.zip\", \"md5\": \"0\"}";
        announceUpdate(conf);
        Wait.until(() -> home.getTileByType(TileType.updateTile) != null && home.getTileByType(TileType.fwUpgradeTile) != null);
        // The home screen keeps the announced configuration unchanged in Prefs.
        assertEquals(conf, new Prefs(app).getUpdateConf());

        // The app starts UpdateService with the configuration in an extra; the test runs that
        // service itself with the same intent.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(conf, update.getStringExtra(UpdateService.EXTRA_UPDATE_INFO));
        // Created and started with flags 0 and start id 1, which makes the tile show that it is
        // downloading.
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        Wait.until(() -> Remote.texts(home.getWindow().getDecorView()).contains(app.getString(R.string.TileDownloadingUpdate)));
        // Once the service is destroyed, the tile goes back to offering the download.
        service.destroy();
        Wait.until(() -> Remote.texts(home.getWindow().getDecorView()).contains(app.getString(R.string.TileDownloadUpdate)));

        // replace changes every "1.1", so the version becomes 1.0 and the file name
        // missing-1.0.zip; 1.0 is not newer than the app.
        announceUpdate(conf.replace("1.1", "1.0"));
        Wait.until(() -> home.getTileByType(TileType.updateTile) == null && home.getTileByType(TileType.fwUpgradeTile) == null);
        // The configuration that is no longer newer is also cleared from Prefs.
        assertNull(new Prefs(app).getUpdateConf());
    }

    @Test
    public void theUpgradeStepsFollowOkAndBack() throws Exception {
        Remote.noTouch();
        FirmwareUpgradeActivity upgrade = Robolectric.buildActivity(FirmwareUpgradeActivity.class).setup().get();
        String description = app.getString(R.string.FirmwareUpgradeDescription);
        String warning = app.getString(R.string.FirmwareUpgradeWarning);
        assertTrue(Remote.texts(upgrade.getWindow().getDecorView()).contains(description));

        // Each OK moves one step on: description, warning, then the download step.
        Remote.press(upgrade, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Remote.texts(upgrade.getWindow().getDecorView()).contains(warning));
        Remote.press(upgrade, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(upgrade.getFragmentManager().findFragmentById(R.id.wizard_container) instanceof FWUpgradeDownloadFragment);

        // Each Back goes one step back, and Back on the first step closes the wizard.
        Remote.press(upgrade, KeyEvent.KEYCODE_BACK);
        assertTrue(Remote.texts(upgrade.getWindow().getDecorView()).contains(warning));
        Remote.press(upgrade, KeyEvent.KEYCODE_BACK);
        assertTrue(Remote.texts(upgrade.getWindow().getDecorView()).contains(description));
        Remote.press(upgrade, KeyEvent.KEYCODE_BACK);
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void settingsFirmwareUpdatesTellsOfAStoredUpdateAndOkOpensItsUpgrade() throws Exception {
        Remote.noTouch();
        // With no stored update, OK on the page starts no activity.
        assertEquals(app.getString(R.string.SettingsFirmwareUpdatesNoUpdate), okOnFirmwareUpdates());
        assertNull(shadowOf(app).getNextStartedActivity());
        // With an update stored in Prefs, the page reports it and OK starts the upgrade wizard.
        new Prefs(app).setUpdateConf("{\"version\": \"2.0\", \"url\": \"/files/fw.img\", \"md5\": \"0\"}");
        assertEquals(app.getString(R.string.SettingsFirmwareUpdatesUpdateAvailable), okOnFirmwareUpdates());
        assertEquals(FirmwareUpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens Settings on Firmware updates and presses OK there; the page's text.
     */
    private static String okOnFirmwareUpdates() {
        // A new Settings screen for each call, so the page reflects Prefs as it is now.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Focused, so the OK press lands on Firmware updates.
        settings.findViewById(R.id.gateway_firmware_updates).requestFocus();
        Remote.press(settings, KeyEvent.KEYCODE_DPAD_CENTER);
        return Remote.text(settings.getWindow().getDecorView(), R.id.firmware_update);
    }

    @Test
    public void connectedHomeShowsTheGatewayUpgradeUntilItEnds() throws Exception {
        final DeviceDashboardActivity connectedHome = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        // The gateway device comes from the gateway; more than one tile means the dashboard has
        // loaded its devices.
        Wait.until(() -> app.getGatewayDevice() != null && connectedHome.manager.getTiles().size() > 1);
        final String gateway = app.getGatewayDevice().getID();

        // The upgrade state is announced on the gateway's own device id, as found by the
        // application.
        Remote.announce("device:" + gateway + ":state:upgrade", "start");
        Wait.until(() -> Remote.texts(connectedHome.getWindow().getDecorView()).contains(app.getString(R.string.FirmwareUpgradeUpgrading)));
        // The upgrade tile belongs to the gateway device.
        assertEquals(gateway, ((BasicDeviceTile) connectedHome.getTileByType(TileType.gatewayUpdateTile)).getDevice().getID());

        Remote.announce("device:" + gateway + ":state:upgrade", "failed");
        Wait.until(() -> Remote.texts(connectedHome.getWindow().getDecorView()).contains(app.getString(R.string.FirmwareUpgradeUpgradeFailed)));

        Remote.announce("device:" + gateway + ":state:upgrade", "done");
        // Done removes the tile, while failed left it showing the failure.
        Wait.until(() -> connectedHome.getTileByType(TileType.gatewayUpdateTile) == null);
    }

    /**
     * A box firmware update as the gateway announces it.
     */
    private static void announceUpdate(String conf) throws Exception {
        // Stores the configuration under the key the app reads, URL-encoded in the path.
        Remote.webdis("SET/stb:update_conf/" + Remote.encode(conf));
        // Then publishes it on the gateway's configuration state, which the app listens to.
        Remote.webdis("PUBLISH/device:home-gw:state:conf/" + Remote.encode(conf));
    }
}
