/*
 * Walks the set-up wizard step by step with remote keys and checks the results on screen and in
 * the gateway's settings read over RPC. Each test either starts at the first step or jumps to one
 * with selectFragment. It then waits with waitForStep, which calls BoxStandIns.tick on every poll
 * and compares the resumed step's name. The system properties "remote" and "network" and a marker
 * file make pairing, network or WAN fail for the steps that check them. Teardown clears all three
 * and restores factory settings when factoryAfter is set. Tests that change the WAN protocol read
 * it first, then set DHCP again themselves.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.result.WifiParsedResult;
import com.weldenor.aladdinsettopbox.BoxStandIns;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.remote.RemoteManager;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The set-up wizard's paths, driven with remote keys, against the gateway stand-in. Each test puts
 * back the gateway settings it changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi", shadows = {BoxStandIns.FragmentBack.class, BoxStandIns.NoTouchScreen.class})
public class WizardActivityTest {

    // While this file exists, the Internet step ends in NoConnection, as the retry test shows;
    // teardown deletes it.
    private static final File WAN_UNPLUGGED = new File("/tmp/gateway-wan-unplugged");

    private Application app;
    private WizardActivity wizard;
    // Set by tests whose Wi-Fi, time zone or clock changes only a factory restore can undo.
    private boolean factoryAfter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Remote.noTouch();
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Key presses reach the focused step only once the window has focus.
        wizard.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
    }

    @After
    public void tearDown() throws Exception {
        // Runs whether or not the test passed, so a failure cannot leave pairing or the network
        // failing for later tests.
        System.clearProperty("remote");
        System.clearProperty("network");
        WAN_UNPLUGGED.delete();
        // Wi-Fi names, the time zone and the clock can only be put back as a whole.
        if (factoryAfter) {
            Remote.rpc("system", "system.restore_factory", "[]");
        }
    }

    @Test
    public void remotePairingFailsRetriesSkipsThenFindsTheRemoteAndLanguageLeadsOn() throws Exception {
        // With the remote marked absent, pairing fails and the wizard shows RemoteError.
        System.setProperty("remote", "absent");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Start");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("RemoteError");
        // Retrying adds two back-stack entries before RemoteError is shown again, so comparing the
        // depth proves a retry happened rather than the step staying put.
        int entries = wizard.getFragmentManager().getBackStackEntryCount();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        Wait.until(() -> {
            BoxStandIns.tick(app);
            return wizard.getFragmentManager().getBackStackEntryCount() == entries + 2 && step().equals("RemoteError");
        });
        // Right, then OK, picks skip and moves on to Language.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Language");
        press(KeyEvent.KEYCODE_BACK);
        waitForStep("RemoteError");
        // the remote comes in range
        System.clearProperty("remote");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Language");
        assertTrue(RemoteManager.getInstance(app).isRemoteBonded());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Internet");
        // The English option stays selected and is applied to the application's locale.
        assertEquals(R.id.language_english, wizard.mLanguageOptionId);
        assertEquals("en", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void dhcpIsSetAndLeadsToWifi() throws Exception {
        // The WAN starts as PPPoE, so reading DHCP afterwards proves the step changed it.
        Remote.rpc("network", "wan.set", "[\"pppoe\", \"old\", \"secret\"]");
        wizard.selectFragment(WizardActivity.ID_INTERNET);
        waitForStep("Internet");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Wifi");
        assertEquals("dhcp", Remote.wan().getString("proto"));
    }

    @Test
    public void staticAddressesEnteredWithTheRemoteAreSet() throws Exception {
        wizard.selectFragment(WizardActivity.ID_INTERNET);
        waitForStep("Internet");
        // One step down picks the static option.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("IPConfig");
        // Each of the four address parts takes three digits, zero-padded, and the final OK moves
        // on.
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_8,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0,
                KeyEvent.KEYCODE_DPAD_CENTER);
        // mask, router and DNS keep their defaults: OK through the 12 digits, then Next
        for (String step : new String[]{"MaskConfig", "RouterConfig", "DNSConfig"}) {
            waitForStep(step);
            for (int i = 0; i < 13; i++) {
                press(KeyEvent.KEYCODE_DPAD_CENTER);
            }
        }
        waitForStep("Wifi");
        JSONObject wan = Remote.wan();
        // DHCP is set back before the asserts run, so a failing assert cannot leave the WAN
        // static.
        Remote.rpc("network", "wan.set", "[\"dhcp\"]");
        assertEquals("static", wan.getString("proto"));
        assertEquals("192.168.1.50", wan.getJSONArray("ipaddrs").getJSONObject(0).getString("addr"));
        assertEquals("255.255.255.0", wan.getJSONArray("ipaddrs").getJSONObject(0).getString("netmask"));
        assertEquals("192.168.1.1", wan.getJSONArray("dnsaddrs").getString(0));
    }

    @Test
    public void pppoeLoginAndPasswordAreSet() throws Exception {
        wizard.selectFragment(WizardActivity.ID_INTERNET);
        waitForStep("Internet");
        // Two steps down pick PPPoE.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("PPPoELogin");
        press(KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_X);
        pressNext();
        waitForStep("PPPoEPassword");
        press(KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_W);
        pressNext();
        waitForStep("Wifi");
        JSONObject wan = Remote.wan();
        Remote.rpc("network", "wan.set", "[\"dhcp\"]");
        assertEquals("pppoe", wan.getString("proto"));
        // The address the gateway reports for the PPPoE link is checked.
        assertEquals("203.0.113.84", wan.getJSONArray("ipaddrs").getJSONObject(0).getString("addr"));
        assertEquals("box", wizard.getPppoeLogin());
        assertEquals("pw", wizard.getPppoePassword());
    }

    @Test
    public void noConnectionRetriesAndSkipsToWifi() throws Exception {
        // Creating the file must succeed, which also shows no marker was left over from an earlier
        // run.
        assertTrue(WAN_UNPLUGGED.createNewFile());
        wizard.selectFragment(WizardActivity.ID_INTERNET);
        waitForStep("Internet");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("NoConnection");
        // OK on NoConnection retries, which returns to the Internet step.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Internet");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("NoConnection");
        // Right, then OK, skips ahead to Wi-Fi.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Wifi");
    }

    @Test
    public void refusedSetupShowsTheErrorStep() throws Exception {
        // a router outside the subnet of the address
        wizard.mInternetOptionId = R.id.internet_static;
        // The values are set directly and the waiting step is opened without the entry screens.
        wizard.setIp("192.168.1.50");
        wizard.setMask("255.255.255.0");
        wizard.setRouter("10.0.0.1");
        wizard.setDns("10.0.0.1");
        wizard.selectFragment(WizardActivity.ID_INTERNET_SETUP_WAITING);
        waitForStep("InternetSetupError");
        // A refused set-up leaves the WAN on DHCP.
        assertEquals("dhcp", Remote.wan().getString("proto"));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Internet");
    }

    @Test
    public void wifiNameSecurityAndPasswordAreSet() throws Exception {
        factoryAfter = true;
        wizard.selectFragment(WizardActivity.ID_WIFI);
        waitForStep("Wifi");
        // One step down picks entering the network name by hand.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("WifiName");
        press(KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B);
        pressNext();
        waitForStep("Wifi_Security");
        // One step down picks a secured option, which the gateway reports as psk2.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("WifiPassword");
        // Eight digits make up the key.
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8);
        pressNext();
        waitForStep("TimeZone");
        // The first radio in wifi.status carries the settings the wizard wrote.
        JSONObject radio = ((JSONArray) Remote.rpc("network", "wifi.status", "[]")).getJSONObject(0);
        assertEquals("lab", radio.getString("ssid"));
        assertEquals("psk2", radio.getString("encryption"));
        assertEquals("12345678", radio.getString("key"));
    }

    @Test
    public void openWifiNeedsNoPassword() throws Exception {
        factoryAfter = true;
        wizard.setWifiName("guests");
        wizard.selectFragment(WizardActivity.ID_WIFI_SECURITY);
        waitForStep("Wifi_Security");
        // Up from the default security option picks open, which skips the password step.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("TimeZone");
        JSONObject radio = ((JSONArray) Remote.rpc("network", "wifi.status", "[]")).getJSONObject(0);
        assertEquals("guests", radio.getString("ssid"));
        assertEquals("none", radio.getString("encryption"));
    }

    @Test
    public void easyConnectShowsTheNetworkWithItsCode() throws Exception {
        factoryAfter = true;
        // The network name and key contain ';', ':' and ',', characters that must be escaped in a
        // Wi-Fi QR code; decoding the shown code checks that they come back unchanged.
        Remote.rpc("network", "wifi.set", "[true, \"psk\", \"Lab;2G\", \"key:1,2;3\"]");
        wizard.selectFragment(WizardActivity.ID_WIFI);
        waitForStep("Wifi");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Summary");
        final ImageView code = (ImageView) wizard.findViewById(R.id.summary_image);
        Wait.until(() -> code.getDrawable() != null);
        assertEquals("Lab;2G", ((TextView) wizard.findViewById(R.id.summary_name)).getText().toString());
        assertEquals("key:1,2;3", ((TextView) wizard.findViewById(R.id.summary_password)).getText().toString());
        WifiParsedResult wifi = Remote.wifiCode(code);
        // The parser reports the psk network as WPA.
        assertEquals("Lab;2G key:1,2;3 WPA", wifi.getSsid() + " " + wifi.getPassword() + " " + wifi.getNetworkEncryption());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("TimeZone");
    }

    @Test
    public void turnedOffWifiIsTurnedOnAgainAfterBack() throws Exception {
        wizard.selectFragment(WizardActivity.ID_WIFI);
        waitForStep("Wifi");
        // Two steps down pick turning Wi-Fi off, after which the radio's wdev is empty.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("TimeZone");
        assertEquals("", radio().getString("wdev"));
        press(KeyEvent.KEYCODE_BACK);
        waitForStep("Wifi");
        // Back turns the radio on again some time later, so the test polls for its device name.
        Wait.until(() -> radio().getString("wdev").equals("ath0"));
    }

    @Test
    public void timeZoneIsSetAndWithANetworkLeadsToTheEnd() throws Exception {
        factoryAfter = true;
        // the gateway's clock, in UTC
        Remote.rpc("system", "system.set_date", "[\"2024\", \"03\", \"07\", \"12\", \"30\"]");
        wizard.selectFragment(WizardActivity.ID_TIMEZONE);
        // down and Next before the zone list has arrived do nothing
        wizard.getFragmentManager().executePendingTransactions();
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        wizard.findViewById(R.id.wizard_next_btn).performClick();
        // The early down and Next leave the wizard on TimeZone.
        waitForStep("TimeZone");
        final TextView city = (TextView) wizard.findViewById(R.id.wizard_timezone).findViewById(R.id.wizzard_textview_value);
        // The city name shows only after the zone list has arrived.
        Wait.until(() -> city.getText().length() > 0);
        // the next region after Europe, then its first city, then Next
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Indian/Chagos", ((TextView) wizard.findViewById(R.id.wizard_region).findViewById(R.id.wizzard_textview_value)).getText()
                + "/" + city.getText());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("End");
        // Chagos is UTC+6 all year: the gateway's clock shows it
        assertEquals("2024-03-07 18", ((String) Remote.rpc("system", "system.get_date", "[]")).substring(0, 13));
    }

    @Test
    public void universalTimeIsItsOwnRegionAndBackFromALongRegionsLastCityOpensOnEurope() throws Exception {
        factoryAfter = true;
        wizard.selectFragment(WizardActivity.ID_TIMEZONE);
        waitForStep("TimeZone");
        // The zone list arrives later, so the test polls until a city is shown.
        Wait.until(() -> digit(R.id.wizard_timezone).length() > 0);
        // Europe, Indian, Pacific, then UTC, a zone key without a slash
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("UTC/UTC", digit(R.id.wizard_region) + "/" + digit(R.id.wizard_timezone));
        // Africa, America and its last city, Next
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("End");
        press(KeyEvent.KEYCODE_BACK);
        waitForStep("TimeZone");
        Wait.until(() -> digit(R.id.wizard_timezone).length() > 0);
        // Back from the last step opens the list on Europe, not on the last region chosen.
        assertEquals("Europe", digit(R.id.wizard_region));
    }

    @Test
    public void withoutNetworkTheTimeAndDateAreEnteredAndKeepTheirKeysAfterBack() throws Exception {
        factoryAfter = true;
        Remote.rpc("system", "system.set_date", "[\"2024\", \"03\", \"17\", \"13\", \"30\"]");
        // The tick right after setting the property lets the wizard see no network before the
        // TimeZone step.
        System.setProperty("network", "none");
        BoxStandIns.tick(app);
        wizard.selectFragment(WizardActivity.ID_TIMEZONE);
        waitForStep("TimeZone");
        final TextView city = (TextView) wizard.findViewById(R.id.wizard_timezone).findViewById(R.id.wizzard_textview_value);
        Wait.until(() -> city.getText().length() > 0);
        // OK on region, OK on city, then Next; with no network this leads to the time and date
        // step.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("Summary");
        // the gateway's date is shown; the hour's first digit goes down by one
        assertEquals("1", digit(R.id.wizard_time1));
        assertEquals("1", digit(R.id.wizard_date1));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("0", digit(R.id.wizard_time1));
        // to the end and back: the digits still take the keys
        wizard.findViewById(R.id.wizard_next_btn).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForStep("End");
        press(KeyEvent.KEYCODE_BACK);
        waitForStep("Summary");
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Up after the round trip still changes the hour's first digit.
        assertEquals("2", digit(R.id.wizard_time1));
    }

    @Test
    public void finishMarksTheWizardDoneAndOpensTheHomeScreen() throws Exception {
        // The flag is cleared first, so the later check proves that finishing sets it.
        new Prefs(app).setWizardCompleted(false);
        wizard.selectFragment(WizardActivity.ID_END);
        waitForStep("End");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(wizard.isFinishing());
        assertTrue(new Prefs(app).wasWizardCompleted());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainDashboardActivity.class.getName(), started.getComponent().getClassName());
    }

    // Returns an empty string when no step is present or it is not resumed, so a step in
    // mid-transition never matches.
    private String step() {
        BaseFragment step = (BaseFragment) wizard.getFragmentManager().findFragmentById(R.id.wizard_container);
        return step != null && step.isResumed() ? step.getName() : "";
    }

    private void waitForStep(final String name) throws Exception {
        Wait.until(() -> {
            // Ticks on each poll so the wizard sees changed properties while the test waits.
            BoxStandIns.tick(app);
            return step().equals(name);
        });
    }

    // Reads the value text inside a wizard field, such as a region, city or digit.
    private String digit(int field) {
        return ((TextView) wizard.findViewById(field).findViewById(R.id.wizzard_textview_value)).getText().toString();
    }

    private void press(int... keys) {
        Remote.press(wizard, keys);
    }

    /**
     * Moves down from the on-screen keyboard to Next and presses it.
     */
    private void pressNext() {
        // Tries at most ten down presses; the assert fails if Next still has no focus.
        View next = wizard.findViewById(R.id.wizard_next_btn);
        for (int i = 0; i < 10 && !next.isFocused(); i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertTrue(next.isFocused());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    // The first radio from wifi.status, read again on every call so that polling sees new values.
    private JSONObject radio() throws Exception {
        return ((JSONArray) Remote.rpc("network", "wifi.status", "[]")).getJSONObject(0);
    }
}
