/*
 * Drives the setup wizard's entry steps with key presses and checks which values each step
 * accepts. Each test opens a step by id, waits for its fragment, and types through the shared
 * press helper. It then reads the step's value views, the latest toast, or the value the wizard
 * stored. A refused step leaves the stored value null and the next fragment absent. The time test
 * also writes the gateway's clock and restores it afterwards.
 */
package com.weldenor.aladdinsettopbox.wizard;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.BoxStandIns;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the wizard's entry steps rest on: real dates only, 12-hour times sent in 24-hour form,
 * address parts within 0..255, contiguous subnet masks, and the lengths of the entered texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi", shadows = {BoxStandIns.FragmentBack.class, BoxStandIns.NoTouchScreen.class})
public class WizardEntryRulesTest {

    private WizardActivity wizard;

    @Before
    public void setUp() {
        Remote.noTouch();
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Gives the window focus, as on a device, before any focus requests and key presses.
        wizard.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
    }

    @Test
    public void dateDigitsChangeOnlyToDatesThatExist() throws Exception {
        // Pressing up on the day's last digit would make 29 Feb 2023, which does not exist, so the
        // 8 stays.
        showTimeDate("2023-02-28 10:00");
        wizard.findViewById(R.id.wizard_date2).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("8", value(R.id.wizard_date2));
        // 2024 is a leap year
        wizard.findViewById(R.id.wizard_date8).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("4", value(R.id.wizard_date8));
        // After the year change, the same press on the day gives 29, which is valid in 2024.
        wizard.findViewById(R.id.wizard_date2).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("9", value(R.id.wizard_date2));
    }

    @Test
    public void twelveHourTimesAreSentInTwentyFourHourForm() throws Exception {
        // Each case is the hour shown, the half of the day, and the hour the gateway must then
        // report.
        String[][] cases = {{"12", "AM", "00"}, {"12", "PM", "12"}, {"07", "PM", "19"}, {"07", "AM", "07"}};
        try {
            for (String[] c : cases) {
                // All cases share one wizard; each reopens the time step with a fresh time.
                setTimeIn12HourForm(c);
            }
        } finally {
            // the gateway's clock
            Remote.rpc("system", "system.restore_factory", "[]");
        }
    }

    // Shows the time step at the case's hour, switches to 12-hour display, and sets the half with
    // one up press when it is PM; it then moves on and reads the gateway's date, so 07 PM, for
    // example, must arrive as 2024-03-07 19:05.
    private void setTimeIn12HourForm(String[] c) throws Exception {
        showTimeDate("2024-03-07 " + c[0] + ":05");
        wizard.findViewById(R.id.wizard_time24).performClick();
        if (c[1].equals("PM")) {
            wizard.findViewById(R.id.wizard_am_pm).requestFocus();
            press(KeyEvent.KEYCODE_DPAD_UP);
        }
        assertEquals(c[1], value(R.id.wizard_am_pm));
        wizard.findViewById(R.id.wizard_next_btn).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The gateway is read only after the container has moved on to the next step fragment.
        Wait.until(() -> wizard.getFragmentManager().findFragmentById(R.id.wizard_container) instanceof WizardStepFragment);
        // The case's hour and half form the failure message, so a failing case names itself.
        assertEquals(c[0] + " " + c[1], "2024-03-07 " + c[2] + ":05",
                Remote.rpc("system", "system.get_date", "[]"));
    }

    @Test
    public void addressPartsStayWithin255AndTheMaskMustBeContiguous() throws Exception {
        wizard.selectFragment(WizardActivity.ID_IP_CONFIG);
        Wait.until(() -> wizard.getFragmentManager().findFragmentByTag("IPConfig") != null);
        // the first digit of 192: 3 would give 392, 0 gives 092 and moves on
        press(KeyEvent.KEYCODE_3);
        assertEquals("1", digit(0));
        press(KeyEvent.KEYCODE_0);
        assertEquals("0", digit(0));
        // An accepted digit moves focus on; child 1 is the second digit, since dots only follow
        // every third digit.
        assertTrue(digits().getChildAt(1).isFocused());

        wizard.selectFragment(WizardActivity.ID_MASK_CONFIG);
        Wait.until(() -> wizard.getFragmentManager().findFragmentByTag("MaskConfig") != null && digits().getChildAt(0).isFocused());
        // 255.255.255.000 becomes 255.000.255.000
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0);
        wizard.findViewById(R.id.wizard_next_btn).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The mask is refused with a toast, nothing is stored, and the router step is never
        // opened.
        assertEquals(wizard.getString(R.string.WizardIPConfigInvalidMask), ShadowToast.getTextOfLatestToast());
        assertNull(wizard.getMask());
        assertNull(wizard.getFragmentManager().findFragmentByTag("RouterConfig"));
    }

    @Test
    public void anEmptyLoginAndAShortWifiPasswordAreRefused() throws Exception {
        wizard.selectFragment(WizardActivity.ID_PPPOE_LOGIN);
        Wait.until(() -> wizard.getFragmentManager().findFragmentByTag("PPPoELogin") != null);
        wizard.findViewById(R.id.wizard_next_btn).requestFocus();
        // Nothing has been typed, so the login is empty.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(wizard.getString(R.string.WizardKeyboardEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(wizard.getPppoeLogin());

        // The name and psk2 security are set first, since the password step uses them; seven
        // digits are then typed.
        wizard.setWifiName("lab");
        wizard.setWifiSecurity("psk2");
        wizard.selectFragment(WizardActivity.ID_WIFI_PASSWORD);
        Wait.until(() -> wizard.getFragmentManager().findFragmentByTag("WifiPassword") != null);
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
                KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7);
        wizard.findViewById(R.id.wizard_next_btn).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Seven characters are refused with the length message, and no password is stored.
        assertEquals(wizard.getString(R.string.WizardKeyboardWifiPasswordLength), ShadowToast.getTextOfLatestToast());
        assertNull(wizard.getWifiPassword());
    }

    // Passes the time text to the time and date step in its arguments, then waits until the
    // container shows that fragment.
    private void showTimeDate(String time) throws Exception {
        Bundle args = new Bundle();
        args.putString(WizardActivity.TIME_EXTRA, time);
        wizard.selectFragmentWithArgs(WizardActivity.ID_TIME_DATE, args);
        Wait.until(() -> wizard.getFragmentManager().findFragmentById(R.id.wizard_container) instanceof WizardTimeDateFragment);
    }

    // Reads the text held under wizzard_textview_value inside the given wizard field.
    private String value(int field) {
        return ((TextView) wizard.findViewById(field).findViewById(R.id.wizzard_textview_value)).getText().toString();
    }

    /**
     * The row of address digits, with a dot view after every third digit.
     */
    private LinearLayout digits() {
        return (LinearLayout) wizard.findViewById(R.id.wizard_ip_digits);
    }

    private String digit(int index) {
        // Skips the dot views: the child index is index plus index/3, so digit 2 is child 2, digit
        // 3 is child 4, and digit 5 is child 6.
        return ((TextView) digits().getChildAt(index + index / 3).findViewById(R.id.wizzard_textview_value)).getText().toString();
    }

    private void press(int... keys) {
        Remote.press(wizard, keys);
    }
}
