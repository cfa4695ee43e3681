/*
 * Shows the firmware download screen by inflating its layout and looking up the info text and
 * progress bar views. It reports its tag as its name to the wizard base class.
 */
package com.weldenor.aladdinsettopbox.fwupgrade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;

public class FWUpgradeDownloadFragment extends BaseFragment {
    public static final int START_SCREEN = 0;
    public static final int WARN_SCREEN = 1;

    private static final String TAG = "FWUpgradeDownloadFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_fw_upgrade_download,
                container, false);

        TextView info = (TextView) view.findViewById(R.id.info);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public String getName() {
        return TAG;
    }

}
