/*
 * Shows one of two firmware-upgrade step screens, chosen by the SCREEN_TYPE int in the fragment
 * arguments: a start screen with a description and gateway image, or a warning screen with an
 * alert icon. Pressing the upgrade button asks the host FirmwareUpgradeActivity to show the next
 * step, going from start to warning and from warning to download. The screen type stored in
 * onCreateView therefore also decides where the button leads.
 */
package com.weldenor.aladdinsettopbox.fwupgrade;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.FirmwareUpgradeActivity;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;

public class FWUpgradeStepFragment extends BaseFragment {
    public static final String SCREEN_TYPE = "screen_type";

    public static final int START_SCREEN = 0;
    public static final int WARN_SCREEN = 1;

    private static final String TAG = "FWUpgradeStepFragment";
    /**
     * Read from the arguments in onCreateView, then reused by nextScreen when the button is
     * clicked.
     */
    private int screenType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fw_upgrade_step,
                container, false);

        ImageView icon = (ImageView) view.findViewById(R.id.image);
        TextView message = (TextView) view.findViewById(R.id.message);
        Button upgradeButton = (Button) view.findViewById(R.id.upgrade_btn);

        // Arguments must be supplied before the view is created. If the key is absent, getInt
        // returns 0, which selects START_SCREEN.
        screenType = getArguments().getInt(SCREEN_TYPE);

        // Any other value matches neither case and leaves the layout's default text and image.
        switch (screenType) {
            case START_SCREEN:
                message.setText(Utils.prepareTextWithIcon(getActivity(),
                        R.string.FirmwareUpgradeDescription,
                        R.drawable.fw_back, "BACK"));
                icon.setImageResource(R.drawable.qbee_gateway);

                break;
            case WARN_SCREEN:
                message.setText(R.string.FirmwareUpgradeWarning);
                icon.setImageResource(R.drawable.fw_alert);
                break;
        }

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreen();
            }
        });

        // Giving the button focus lets a key press activate it without first moving focus.
        upgradeButton.requestFocus();
        return view;
    }

    /**
     * Start leads to the warning screen and warning leads to the download screen. The host must be
     * a FirmwareUpgradeActivity or the cast throws.
     */
    private void nextScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            switch (screenType) {
                case START_SCREEN:
                    ((FirmwareUpgradeActivity) activity).selectFragment(FirmwareUpgradeActivity.ID_WARN);
                    break;
                case WARN_SCREEN:
                    ((FirmwareUpgradeActivity) activity).selectFragment(FirmwareUpgradeActivity.ID_DOWNLOAD);
                    break;
            }
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

}
