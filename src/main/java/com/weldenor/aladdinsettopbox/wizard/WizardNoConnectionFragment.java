package com.weldenor.aladdinsettopbox.wizard;

import com.weldenor.aladdinsettopbox.R;

/**
 * Wizard step shown when the gateway reports no WAN link (no cable in the internet port). Like the
 * setup error step, retry goes back to the choice of the connection type and skip continues with
 * the Wi-Fi setup without an internet connection.
 */
public class WizardNoConnectionFragment extends WizardInternetSetupErrorFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wizard_no_connection;
    }

    @Override
    public String getName() {
        return "NoConnection";
    }
}
