package com.weldenor.aladdinsettopbox.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;

/**
 * Wizard step shown when the gateway refused the internet configuration or no connection came up
 * in time. Retry goes back to the choice of the connection type; skip continues with the Wi-Fi
 * setup without an internet connection.
 */
public class WizardInternetSetupErrorFragment extends BaseFragment {
    private WizardActivity mActivity;
    private Button mRetry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        if (getActivity() instanceof WizardActivity) {
            mActivity = (WizardActivity) getActivity();
        }

        mRetry = (Button) view.findViewById(R.id.wizard_retry_btn);
        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.selectFragment(WizardActivity.ID_INTERNET);
            }
        });
        Button skip = (Button) view.findViewById(R.id.wizard_skip_btn);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.selectFragment(WizardActivity.ID_WIFI);
            }
        });
        return view;
    }

    /**
     * The layout with the step's message, which holds the retry and skip buttons.
     */
    protected int getLayoutId() {
        return R.layout.fragment_wizard_internet_setup_error;
    }

    @Override
    public void onStart() {
        // Focus is taken once the view is in the window.
        mRetry.requestFocus();
        super.onStart();
    }

    @Override
    public String getName() {
        return "InternetSetupError";
    }
}
