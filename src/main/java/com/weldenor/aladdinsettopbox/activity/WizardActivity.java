/*
 * Runs the set-up wizard as a series of fragments inside one container, each step named by an id
 * constant. selectFragmentWithArgs maps an id to a fragment class and, for classes shared by
 * several steps, an int "type" argument; onCreate opens the welcome step through it. The values
 * entered along the way (IP, mask, router, DNS, PPPoE and Wi-Fi) are held in this activity's
 * fields behind getters and setters. Every key event goes to the current KeyboardListener before
 * normal dispatch, and finishWizard records completion and opens the dashboard.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardConnectiomSummaryFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardIPConfigFargment;
import com.weldenor.aladdinsettopbox.wizard.WizardInternetSetupErrorFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardInternetSetupFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardKeyboardFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardLanguageSelectFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardNoConnectionFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardStepFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardTimeDateFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardTimeZoneFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardWifiSecurityFragment;
import com.weldenor.aladdinsettopbox.wizard.WizardWifiSetupFragment;

public class WizardActivity extends BaseActivity {

    public static final String TIME_EXTRA = "time";

    /**
     * Each id is one more than the one before, 1 through 22; the switch only needs distinct
     * values, and inserting an id in the middle shifts all that follow.
     */
    public static final int ID_START = 1;
    public static final int ID_REMOTE = ID_START + 1;
    public static final int ID_REMOTE_ERROR = ID_REMOTE+1;
    public static final int ID_LANGUAGE = ID_REMOTE_ERROR+1;
    public static final int ID_INTERNET = ID_LANGUAGE+1;
    public static final int ID_NO_CONNECTION = ID_INTERNET+1;
    public static final int ID_IP_CONFIG = ID_NO_CONNECTION+1;
    public static final int ID_PPPOE_LOGIN = ID_IP_CONFIG+1;
    public static final int ID_SUMMARY = ID_PPPOE_LOGIN+1;
    public static final int ID_TIME_DATE = ID_SUMMARY+1;
    public static final int ID_WIFI = ID_TIME_DATE+1;
    public static final int ID_TIMEZONE = ID_WIFI+1;
    public static final int ID_MASK_CONFIG = ID_TIMEZONE+1;
    public static final int ID_ROUTER_CONFIG = ID_MASK_CONFIG+1;
    public static final int ID_DNS_CONFIG = ID_ROUTER_CONFIG+1;
    public static final int ID_PPPOE_PASSWORD = ID_DNS_CONFIG+1;
    public static final int ID_WIFI_LOGIN = ID_PPPOE_PASSWORD+1;
    public static final int ID_WIFI_PASSWORD = ID_WIFI_LOGIN+1;
    public static final int ID_WIFI_SECURITY = ID_WIFI_PASSWORD+1;
    public static final int ID_END = ID_WIFI_SECURITY+1;
    public static final int ID_INTERNET_SETUP_WAITING = ID_END+1;
    public static final int ID_INTERNET_SETUP_ERROR = ID_INTERNET_SETUP_WAITING+1;

    /**
     * Private and 0, below every public id, so only this class can open the welcome step.
     */
    private static final int ID_WELCOME = 0;

    /**
     * Start at -1, and nothing in this class changes them.
     */
    public int mInternetOptionId = -1;
    public int mWifiOptionId = -1;
    public int mWifiSecurityOptionId = -1;
    public int mLanguageOptionId = -1;
    /**
     * Step that receives every key event; null means no step does.
     */
    public KeyboardListener mKeyboardListener;
    /**
     * Entered values, each null until its setter runs.
     */
    private String ip, mask, router, dns, pppoeLogin, pppoePassword, wifiName, wifiSecurity, wifiPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        selectFragment(ID_WELCOME);
    }

    @Override
    public void onEvent(int eventId, Bundle payload, boolean isBroadcasted) {

    }

    public void selectFragment(int id) {
        // A fresh empty bundle keeps arguments of one step from carrying into the next.
        selectFragmentWithArgs(id, new Bundle());
    }

    // The "type" argument selects which variant of the shared step fragment is shown
    public void selectFragmentWithArgs(int id, Bundle args) {
        BaseFragment fragment = null;
        // Cleared on every step change. The time and date step is set below; the steps that
        // take keys also set themselves in onResume, which runs again on Back.
        mKeyboardListener = null;
        switch (id) {
            // WizardStepFragment serves six steps by type: welcome 0, start 1, remote 2, remote
            // error 3, end 4, internet set-up waiting 5.
            case ID_WELCOME:
                args.putInt("type", 0);
                fragment = new WizardStepFragment();
                fragment.setArguments(args);
                break;
            case ID_START:
                args.putInt("type", 1);
                fragment = new WizardStepFragment();
                fragment.setArguments(args);
                break;
            case ID_REMOTE:
                args.putInt("type", 2);
                fragment = new WizardStepFragment();
                fragment.setArguments(args);
                break;
            case ID_REMOTE_ERROR:
                args.putInt("type", 3);
                fragment = new WizardStepFragment();
                fragment.setArguments(args);
                break;
            // Steps like this one get no arguments, so the bundle, including anything a caller
            // passed in, is dropped.
            case ID_LANGUAGE:
                fragment = new WizardLanguageSelectFragment();
                break;
            case ID_INTERNET:
                fragment = new WizardInternetSetupFragment();
                break;
            case ID_NO_CONNECTION:
                fragment = new WizardNoConnectionFragment();
                break;
            case ID_IP_CONFIG:
                // WizardIPConfigFargment types: 0 IP, 1 mask, 2 router, 3 DNS.
                fragment = new WizardIPConfigFargment();
                args.putInt("type", 0);
                fragment.setArguments(args);
                break;
            case ID_PPPOE_LOGIN:
                // WizardKeyboardFragment types: 0 PPPoE login, 1 PPPoE password, 2 Wi-Fi login, 3
                // Wi-Fi password.
                fragment = new WizardKeyboardFragment();
                args.putInt("type", 0);
                fragment.setArguments(args);
                break;
            case ID_PPPOE_PASSWORD:
                fragment = new WizardKeyboardFragment();
                args.putInt("type", 1);
                fragment.setArguments(args);
                break;
            case ID_SUMMARY:
                fragment = new WizardConnectiomSummaryFragment();
                break;
            case ID_TIME_DATE:
                fragment = new WizardTimeDateFragment();
                // Set as soon as the fragment is created, so keys reach it before it is shown; the
                // cast needs WizardTimeDateFragment to implement KeyboardListener.
                mKeyboardListener = (KeyboardListener) fragment;
                fragment.setArguments(args);
                break;
            case ID_WIFI:
                fragment = new WizardWifiSetupFragment();
                break;
            case ID_TIMEZONE:
                fragment = new WizardTimeZoneFragment();
                break;
            case ID_MASK_CONFIG:
                fragment = new WizardIPConfigFargment();
                args.putInt("type", 1);
                fragment.setArguments(args);
                break;
            case ID_ROUTER_CONFIG:
                fragment = new WizardIPConfigFargment();
                args.putInt("type", 2);
                fragment.setArguments(args);
                break;
            case ID_DNS_CONFIG:
                fragment = new WizardIPConfigFargment();
                args.putInt("type", 3);
                fragment.setArguments(args);
                break;
            case ID_WIFI_LOGIN:
                fragment = new WizardKeyboardFragment();
                args.putInt("type", 2);
                fragment.setArguments(args);
                break;
            case ID_WIFI_PASSWORD:
                fragment = new WizardKeyboardFragment();
                args.putInt("type", 3);
                fragment.setArguments(args);
                break;
            case ID_WIFI_SECURITY:
                fragment = new WizardWifiSecurityFragment();
                break;
            case ID_END:
                fragment = new WizardStepFragment();
                args.putInt("type", 4);
                fragment.setArguments(args);
                break;
            case ID_INTERNET_SETUP_WAITING:
                fragment = new WizardStepFragment();
                args.putInt("type", 5);
                fragment.setArguments(args);
                break;
            case ID_INTERNET_SETUP_ERROR:
                fragment = new WizardInternetSetupErrorFragment();
                break;
        }
        // An id with no case leaves fragment null and the screen unchanged, although
        // mKeyboardListener has already been cleared.
        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Each step pushes a back stack entry named like its tag.
            ft.replace(R.id.wizard_container, fragment, fragment.getName());
            ft.addToBackStack(fragment.getName());
            ft.commit();
        }
    }

    public void finishWizard() {
        // The completion flag is stored before the dashboard opens, and finish removes the wizard,
        // so Back cannot return to it.
        new Prefs(this).setWizardCompleted(true);
        startActivity(new Intent(this, MainDashboardActivity.class));
        finish();
    }

    /**
     * These getters and setters share the entered values between steps; each getter returns null
     * until its setter has run.
     */
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getRouter() {
        return router;
    }

    public void setRouter(String router) {
        this.router = router;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getPppoeLogin() {
        return pppoeLogin;
    }

    public void setPppoeLogin(String pppoeLogin) {
        this.pppoeLogin = pppoeLogin;
    }

    public String getPppoePassword() {
        return pppoePassword;
    }

    public void setPppoePassword(String pppoePassword) {
        this.pppoePassword = pppoePassword;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiSecurity() {
        return wifiSecurity;
    }

    public void setWifiSecurity(String wifiSecurity) {
        this.wifiSecurity = wifiSecurity;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees every event, down and up, and nothing it does stops the normal
        // dispatch, whose result is returned.
        if(mKeyboardListener != null) {
            mKeyboardListener.onKeyboardKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Implemented by steps that read raw keys; registered through mKeyboardListener.
     */
    public interface KeyboardListener {
        void onKeyboardKeyEvent(KeyEvent event);
    }
}
