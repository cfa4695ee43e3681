/*
 * Runs the firmware upgrade wizard in a single container: onCreate shows the start step and
 * records that the first-time upgrade flag is now false. selectFragment swaps in a step by id, and
 * its public ids let the steps move the wizard on to the warning or download screen.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.fwupgrade.FWUpgradeDownloadFragment;
import com.weldenor.aladdinsettopbox.fwupgrade.FWUpgradeStepFragment;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;

public class FirmwareUpgradeActivity extends BaseActivity {

    public static final int ID_DOWNLOAD = 2;
    public static final int ID_WARN = 1;
    private static final int ID_START = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upgrade);
        selectFragment(ID_START);

        // Runs on every creation of the activity, so the flag stays false from then on.
        new Prefs(this).saveFWUpgradeFirstTime(false);
    }

    public void selectFragment(int id) {
        BaseFragment fragment = null;
        Bundle args = new Bundle();
        // Start and warning share one fragment class and differ only by the SCREEN_TYPE argument;
        // the download step takes no arguments.
        switch (id) {
            case ID_START:
                fragment = new FWUpgradeStepFragment();
                args.putInt(FWUpgradeStepFragment.SCREEN_TYPE, FWUpgradeStepFragment.START_SCREEN);
                fragment.setArguments(args);
                break;
            case ID_WARN:
                fragment = new FWUpgradeStepFragment();
                args.putInt(FWUpgradeStepFragment.SCREEN_TYPE, FWUpgradeStepFragment.WARN_SCREEN);
                fragment.setArguments(args);
                break;
            case ID_DOWNLOAD:
                fragment = new FWUpgradeDownloadFragment();
                break;
        }
        // An id outside the three known ones leaves fragment null, so no transaction is made and
        // the current step stays.
        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Tagged with the fragment's name, the same name used for the back-stack entry.
            ft.replace(R.id.wizard_container, fragment, fragment.getName());
            // Pushed onto the back stack under its name, so Back returns to the previous step. The
            // first step is not, so Back there closes the screen.
            if (id != ID_START) {
                ft.addToBackStack(fragment.getName());
            }
            ft.commit();
        }
    }
}
