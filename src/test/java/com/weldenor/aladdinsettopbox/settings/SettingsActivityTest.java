/*
 * Walks the settings screen with the remote and checks what three of its pages show against values
 * read back from the gateway over RPC. The entry, title and description arrays are indexed
 * together, so the navigation test can compare the selected entry and its description panel page
 * by page. The info and network pages fill their fields asynchronously, so each check first waits
 * until the placeholder dash is replaced. The Wi-Fi test writes a configuration, reads it back,
 * and restores factory settings once the page has loaded.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.client.result.WifiParsedResult;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen's pages against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Page entries in the order the down key reaches them; TITLES and DESCRIPTIONS must keep the
     * same order and length, since the loop indexes all three with one counter.
     */
    private static final int[] ENTRIES = {R.id.appearance, R.id.gateway_system_info, R.id.gateway_network, R.id.gateway_wifi,
            R.id.gateway_devices, R.id.gateway_firmware_updates, R.id.gateway_factory_reset};
    private static final int[] TITLES = {R.string.SettingsAppearance, R.string.SettingsSystemInfo, R.string.SettingsNetwork,
            R.string.SettingsWifi, R.string.SettingsInput, R.string.SettingsFirmwareUpdates, R.string.SettingsFactoryReset};
    private static final int[] DESCRIPTIONS = {R.string.SettingsAppearanceDesc, R.string.SettingsSystemInfoDesc,
            R.string.SettingsNetworkDesc, R.string.SettingsWifiDesc, R.string.SettingsInputDesc,
            R.string.SettingsFirmwareUpdatesDesc, R.string.SettingsFactoryResetDesc};

    @Test
    public void theDownKeyWalksThroughThePages() throws Exception {
        Remote.noTouch();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        // The first entry is selected on opening, so the key is pressed only from the second page
        // on: seven entries mean six presses.
        for (int i = 0; i < ENTRIES.length; i++) {
            if (i > 0) {
                Remote.press(screen, KeyEvent.KEYCODE_DPAD_DOWN, false);
            }
            assertTrue(screen.findViewById(ENTRIES[i]).isSelected());
            assertEquals(settings.getString(TITLES[i]), Remote.text(screen, R.id.settings_gateway_desc_title));
            assertEquals(settings.getString(DESCRIPTIONS[i]), Remote.text(screen, R.id.settings_gateway_desc));
        }
        // After the last press the container holds the factory reset page, the seventh entry.
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.gateway_container) instanceof FactoryResetFragment);
    }

    @Test
    public void systemInfoAndNetworkShowTheBoxAndTheGatewaysWan() throws Exception {
        JSONObject wan = Remote.wan();
        final View screen = Remote.openSettings(R.id.gateway_system_info);
        // Both fields show a dash until their RPC answers arrive; waiting for both keeps the
        // assertions from reading placeholders.
        Wait.until(() -> !Remote.text(screen, R.id.system_info_qbee_gateway).equals("-")
                && !Remote.text(screen, R.id.system_info_ip_address).equals("-"));
        assertEquals(Remote.rpc("info", "info.version", "[]"), Remote.text(screen, R.id.system_info_qbee_gateway));
        // The IP address shown is the first entry of the WAN's address list.
        assertEquals(wan.getJSONArray("ipaddrs").getJSONObject(0).getString("addr"), Remote.text(screen, R.id.system_info_ip_address));
        assertTrue(Remote.text(screen, R.id.system_info_hd_space).contains(" free of "));
        assertEquals("Android 15", Remote.text(screen, R.id.system_info_os));

        final View network = Remote.openSettings(R.id.gateway_network);
        Wait.until(() -> !Remote.text(network, R.id.network_gateway).equals("-") && !Remote.text(network, R.id.network_mac).equals("-"));
        // The mode is the WAN protocol in upper case, so a proto of dhcp would show as DHCP.
        assertEquals(wan.getString("proto").toUpperCase(), Remote.text(network, R.id.network_mode));
        assertEquals(wan.getString("macaddr"), Remote.text(network, R.id.network_mac));
        assertEquals(wan.getJSONArray("ipaddrs").getJSONObject(0).getString("netmask"), Remote.text(network, R.id.network_mask));
        // Index 1 of the DNS list is the secondary server; the gateway value comes from a separate
        // RPC, not from the WAN object.
        assertEquals(wan.getJSONArray("dnsaddrs").getString(1), Remote.text(network, R.id.network_secondary_dns));
        assertEquals(((JSONObject) Remote.rpc("network", "default_gateway", "[]")).getString("gateway"), Remote.text(network, R.id.network_gateway));
    }

    @Test
    public void wifiShowsEachRadioWithAScannableCode() throws Exception {
        // a name and a key with characters that a Wi-Fi code escapes
        Remote.rpc("network", "wifi.set", "[true, \"psk2\", \"Lab;2G\", \"key:1,2;3\"]");
        // The radio list is read once, here, and every assertion below compares against it, so the
        // later factory restore does not change the expected values.
        JSONArray radios = (JSONArray) Remote.rpc("network", "wifi.status", "[]");
        final View screen = Remote.openSettings(R.id.gateway_wifi);
        Wait.until(() -> !Remote.text(screen, R.id.system_wifi_name).equals("-") && !Remote.text(screen, R.id.system_wifi_name2).equals("-"));
        // The page has already loaded its values, so the gateway can be restored now and other
        // tests start from defaults.
        Remote.rpc("system", "system.restore_factory", "[]");
        for (int i = 0; i < radios.length(); i++) {
            JSONObject radio = radios.getJSONObject(i);
            // A frequency of 5 or more puts a radio in the first name and code slots; anything
            // lower goes to the second ones.
            boolean fiveGHz = radio.getDouble("frequency") >= 5;
            assertEquals(radio.getString("ssid"), Remote.text(screen, fiveGHz ? R.id.system_wifi_name : R.id.system_wifi_name2));
            WifiParsedResult code = Remote.wifiCode((ImageView) screen.findViewById(fiveGHz ? R.id.system_wifi_qr_code : R.id.system_wifi_qr_code2));
            // The decoded code must give back the raw name and key, so the escaped characters have
            // to round-trip; psk2 security is expected to read as WPA.
            assertEquals(radio.getString("ssid") + " " + radio.getString("key") + " WPA", code.getSsid() + " " + code.getPassword() + " " + code.getNetworkEncryption());
        }
        // With radios in both slots, the second layout is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.system_wifi_second_layout).getVisibility());
    }
}
