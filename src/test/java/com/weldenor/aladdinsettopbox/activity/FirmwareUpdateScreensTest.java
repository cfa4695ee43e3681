package com.weldenor.aladdinsettopbox.activity;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdinsettopbox.BoxStandIns;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.fwupgrade.FWUpgradeDownloadFragment;
import com.weldenor.aladdinsettopbox.service.UpdateService;
import com.weldenor.aladdinsettopbox.settings.SettingsActivity;
import com.weldenor.aladdinsettopbox.tile.BasicDeviceTile;
import com.weldenor.aladdinsettopbox.tile.TileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The box's update tiles on the home screen, the firmware upgrade steps, and the gateway's upgrade
 * tile on Connected Home. Gateway messages are sent as the Redis layer sends them (event 11), so the
 * shared gateway stand-in is not changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BoxStandIns.FragmentBack.class, BoxStandIns.NoTouchScreen.class})
public class FirmwareUpdateScreensTest {

    private final AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aNewerUpdateShowsBothTilesWhileItDownloadsUntilAnOlderOneComes() throws Exception {
        new Prefs(app).setWizardCompleted(true);
        app.setKodiLaunched();
        final MainDashboardActivity home = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        Wait.until(() -> home.manager.getTiles().size() > 4);

        String conf = "{\"version\": \"1.1\", \"url\": \"http://127.0.0.1:8088/files/missing-1.1.zip\", \"md5\": \"0\"}";
        announce(app.getGatewayDevice().getID(), "conf", conf);
        Wait.until(() -> home.getTileByType(TileType.updateTile) != null && home.getTileByType(TileType.fwUpgradeTile) != null);
        assertEquals(conf, new Prefs(app).getUpdateConf());

        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(conf, update.getStringExtra(UpdateService.EXTRA_UDATE_INFO));
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        Wait.until(() -> texts(home.getWindow().getDecorView()).contains(app.getString(R.string.TileDownloadingUpdate)));
        service.destroy();
        Wait.until(() -> texts(home.getWindow().getDecorView()).contains(app.getString(R.string.TileDownloadUpdate)));

        announce(app.getGatewayDevice().getID(), "conf", conf.replace("1.1", "1.0"));
        Wait.until(() -> home.getTileByType(TileType.updateTile) == null && home.getTileByType(TileType.fwUpgradeTile) == null);
        assertNull(new Prefs(app).getUpdateConf());
    }

    @Test
    public void theUpgradeStepsFollowOkAndBack() throws Exception {
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        FirmwareUpgradeActivity upgrade = Robolectric.buildActivity(FirmwareUpgradeActivity.class).setup().get();
        String description = app.getString(R.string.FirmwareUpgradeDescription);
        String warning = app.getString(R.string.FirmwareUpgradeWarning);
        assertTrue(texts(upgrade.getWindow().getDecorView()).contains(description));

        press(upgrade, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(texts(upgrade.getWindow().getDecorView()).contains(warning));
        press(upgrade, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(upgrade.getFragmentManager().findFragmentById(R.id.wizard_container) instanceof FWUpgradeDownloadFragment);

        press(upgrade, KeyEvent.KEYCODE_BACK);
        assertTrue(texts(upgrade.getWindow().getDecorView()).contains(warning));
        press(upgrade, KeyEvent.KEYCODE_BACK);
        assertTrue(texts(upgrade.getWindow().getDecorView()).contains(description));
        press(upgrade, KeyEvent.KEYCODE_BACK);
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void okOnSettingsFirmwareUpdatesOpensTheUpgradeOnlyWhileAnUpdateIsStored() throws Exception {
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        assertNull(okOnFirmwareUpdates());
        new Prefs(app).setUpdateConf("{\"version\": \"2.0\", \"url\": \"/files/fw.img\", \"md5\": \"0\"}");
        assertEquals(FirmwareUpgradeActivity.class.getName(), okOnFirmwareUpdates().getComponent().getClassName());
    }

    private Intent okOnFirmwareUpdates() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.gateway_firmware_updates).requestFocus();
        press(settings, KeyEvent.KEYCODE_DPAD_CENTER);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void connectedHomeShowsTheGatewayUpgradeUntilItEnds() throws Exception {
        final DeviceDashboardActivity connectedHome = Robolectric.buildActivity(DeviceDashboardActivity.class).setup().get();
        Wait.until(() -> app.getGatewayDevice() != null && connectedHome.manager.getTiles().size() > 1);
        final String gateway = app.getGatewayDevice().getID();

        announce(gateway, "upgrade", "start");
        Wait.until(() -> texts(connectedHome.getWindow().getDecorView()).contains(app.getString(R.string.FirmwareUpgradeUpgrading)));
        assertEquals(gateway, ((BasicDeviceTile) connectedHome.getTileByType(TileType.gatewayUpdateTile)).getDevice().getID());

        announce(gateway, "upgrade", "failed");
        Wait.until(() -> texts(connectedHome.getWindow().getDecorView()).contains(app.getString(R.string.FirmwareUpgradeUpgradeFailed)));

        announce(gateway, "upgrade", "done");
        Wait.until(() -> connectedHome.getTileByType(TileType.gatewayUpdateTile) == null);
    }

    /**
     * A state the gateway announces for one of its devices, as the Redis layer passes it on.
     */
    private static void announce(String id, String key, String value) {
        Bundle message = new Bundle();
        message.putSerializable("EXTRA_BUNDLED_MESSAGE", new RedisSubscribeMessage(id, key, value));
        AladdinEventBus.send(11, message);
    }

    private static void press(Activity activity, int keyCode) {
        View window = activity.getWindow().getDecorView();
        window.getViewRootImpl().windowFocusChanged(true);
        window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
