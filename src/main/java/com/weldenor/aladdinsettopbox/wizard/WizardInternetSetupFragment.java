/*
 * Lets the user pick a connection type, then checks the gateway's WAN link before leaving the
 * step. onCreateView wires every radio button. onStart checks and focuses the option stored in the
 * activity. A click stores the clicked id in the activity and posts one status request to the
 * gateway. The response callback reads the link state and the clicked id to select the next step;
 * a failed request or a non-OK status only shows an error toast and stays on this step.
 */
package com.weldenor.aladdinsettopbox.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;
import com.weldenor.aladdinsettopbox.application.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for choosing how the box connects to the internet: automatic (DHCP), static IP or
 * PPPoE. A click first checks the gateway's WAN link; without a link the no connection step
 * follows. Otherwise static IP leads to the address entry, PPPoE to the login entry, and DHCP
 * straight to the waiting step, which sends the configuration.
 */
public class WizardInternetSetupFragment extends BaseFragment {
    private RadioGroup mInternetGroup;
    private WizardActivity mActivity;
    /**
     * Kept so that onStart, which runs after onCreateView has returned, can look up the radio
     * button to restore.
     */
    private View view;

    /**
     * Moving the focus with the D-pad checks the radio it lands on, so the checked option follows
     * the focus; only a click moves on.
     */
    private final View.OnFocusChangeListener radioFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((RadioButton) v).setChecked(true);
            }
        }
    };

    private final View.OnClickListener radioClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Kept in the activity for onStart and for the waiting step, which sends the
            // configuration of this type.
            mActivity.mInternetOptionId = v.getId();
            checkLinkAndContinue(v.getId());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_wizard_internet_setup, container, false);
        if (getActivity() instanceof WizardActivity) {
            mActivity = (WizardActivity) getActivity();
        }
        mInternetGroup = (RadioGroup) view.findViewById(R.id.wizard_internet_group);
        // Only RadioButton children get the two listeners; any other child of the group is
        // skipped.
        for (int i = 0; i < mInternetGroup.getChildCount(); i++) {
            if (mInternetGroup.getChildAt(i) instanceof RadioButton) {
                RadioButton radio = (RadioButton) mInternetGroup.getChildAt(i);
                radio.setOnFocusChangeListener(radioFocusListener);
                radio.setOnClickListener(radioClickListener);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        // The earlier choice is restored; without one DHCP is preselected.
        RadioButton radio;
        // A stored id of zero or below counts as no earlier choice.
        if (mActivity.mInternetOptionId > 0) {
            radio = (RadioButton) view.findViewById(mActivity.mInternetOptionId);
        } else {
            radio = (RadioButton) view.findViewById(R.id.internet_dhcp);
        }
        radio.setChecked(true);
        radio.requestFocus();
        super.onStart();
    }

    private void checkLinkAndContinue(final int optionId) {
        // The body comes from RequestUtils for this URL. The reply's result object carries a
        // status and, under a second result key, the array that is handed to findWan.
        JsonObjectRequest statusRequest = new JsonObjectRequest(Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"),
                RequestUtils.getParametersByUrl("/cgi-bin/luci/rpc-qbee/network"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply arrives asynchronously and may come after the fragment has
                        // left its activity; it is then dropped and no step is selected.
                        if (isAdded()) {
                            try {
                                JSONObject result = response.getJSONObject("result");
                                if (result.getString("status").equals("OK")) {
                                    JSONObject wan = WizardStepFragment.findWan(result.getJSONArray("result"));
                                    // The link is compared without regard to case, so "UP" passes,
                                    // while "down" or a null WAN entry leads to the no connection
                                    // step whatever option was clicked.
                                    if (wan == null || !wan.getString("link").equalsIgnoreCase("up")) {
                                        mActivity.selectFragment(WizardActivity.ID_NO_CONNECTION);
                                    } else if (optionId == R.id.internet_static) {
                                        mActivity.selectFragment(WizardActivity.ID_IP_CONFIG);
                                    } else if (optionId == R.id.internet_pppoe) {
                                        mActivity.selectFragment(WizardActivity.ID_PPPOE_LOGIN);
                                    } else {
                                        mActivity.selectFragment(WizardActivity.ID_INTERNET_SETUP_WAITING);
                                    }
                                } else {
                                    // optString gives an empty string when the message is missing.
                                    Utils.showErrorToast(getActivity(), result.optString("result"));
                                }
                            } catch (JSONException e) {
                                // A missing key or a value of the wrong type ends here with a
                                // toast and no step change.
                                Utils.showToast(getActivity(), e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && isAdded()) {
                    Utils.showToast(getActivity(), error);
                }
            }
        });
        // Volley sends the request on its own threads and delivers both listeners on the main
        // thread. A second click before the reply posts a second request.
        AladdinApplication.getInstance().addToRequestQueue(statusRequest);
    }

    @Override
    public String getName() {
        return "Internet";
    }
}
