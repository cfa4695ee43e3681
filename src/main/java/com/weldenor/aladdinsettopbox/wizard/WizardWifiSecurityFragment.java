/*
 * Offers the Wi-Fi security choices as radio buttons and records the one the user clicks on the
 * hosting WizardActivity. Giving a button focus only checks it. A click stores its id and the
 * security name, then either saves an open network at once over JSON-RPC or opens the password
 * screen for the WPA choices. onStart checks and focuses the saved choice when there is one, and
 * WPA otherwise.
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardWifiSecurityFragment extends BaseFragment {
	private RadioGroup mSecurityGroup;
	private WizardActivity mActivity;
	private View view;

	/**
	 * D-pad movement checks each radio it reaches, but only a click stores the choice and moves
	 * on.
	 */
	private final View.OnFocusChangeListener radioFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			RadioButton radio = (RadioButton) v;
			if (hasFocus) {
				radio.setChecked(true);
			}
		}
	};

	private final View.OnClickListener radioClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RadioButton radio = (RadioButton) v;
			// This id is what onStart restores when the screen is shown again.
			mActivity.mWifiSecurityOptionId = radio.getId();
			switch (radio.getId()) {
			// With no security the network is saved at once with an empty key, and the wizard
			// moves to ID_TIMEZONE only on an "OK" status. Both WPA choices go to ID_WIFI_PASSWORD
			// instead.
			case R.id.wifi_none:
				mActivity.setWifiSecurity("none");
				// the network name is quoted so that it cannot break the JSON request
				String parameters = "{\"jsonrpc\": \"2.0\", \"method\": \"wifi.set\", \"params\":" +
						"[true, \"" + mActivity.getWifiSecurity() + "\", " + JSONObject.quote(mActivity.getWifiName()) + ", \"\"], \"id\": 1}";
				JsonObjectRequest wifiRequest = new JsonObjectRequest(Request.Method.POST,
						RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"), RequestUtils.getParameters(parameters),
						new Response.Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						// Replies that arrive after the fragment has been detached are ignored.
						if(isAdded()){
							try {
								JSONObject result = response.getJSONObject("result");
								String status = result.getString("status");
								// Any other status or a transport error leaves the user on this
								// screen without a message.
								if(status.equals("OK")){
									mActivity.selectFragment(WizardActivity.ID_TIMEZONE);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						if(error != null){
							VolleyLog.e("Error: ", error.getMessage());
						}
					}
				});
				AladdinApplication.getInstance().addToRequestQueue(wifiRequest);					
				break;
			case R.id.wifi_wpa:
				mActivity.setWifiSecurity("psk");
				mActivity.selectFragment(WizardActivity.ID_WIFI_PASSWORD);
				break;

			case R.id.wifi_wpa2:
				mActivity.setWifiSecurity("psk2");				
				mActivity.selectFragment(WizardActivity.ID_WIFI_PASSWORD);
				break;
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_wizard_wifi_security,
				container, false);
		// mActivity stays null under any other host, yet both listeners and onStart use it.
		if (getActivity() instanceof WizardActivity) {
			mActivity = (WizardActivity) getActivity();
		}
		mSecurityGroup = (RadioGroup) view
				.findViewById(R.id.wizard_internet_group);
		// Each radio child of the group gets both listeners. Children that are not RadioButtons
		// are skipped.
		for (int i = 0; i < mSecurityGroup.getChildCount(); i++) {
			if (mSecurityGroup.getChildAt(i) instanceof RadioButton) {
				RadioButton radio = (RadioButton) mSecurityGroup.getChildAt(i);
				radio.setOnFocusChangeListener(radioFocusListener);
				radio.setOnClickListener(radioClickListener);

			}
		}
		return view;
	}

	@Override
	public void onStart() {
		// The first radio is checked and focused here, but the block below then replaces that with
		// the saved or default choice.
		for (int i = 0; i < mSecurityGroup.getChildCount(); i++) {
			if (mSecurityGroup.getChildAt(i) instanceof RadioButton) {
				RadioButton radio = (RadioButton) mSecurityGroup.getChildAt(i);
				radio.setOnFocusChangeListener(radioFocusListener);
				radio.setOnClickListener(radioClickListener);
				if (i == 0) {
					radio.setChecked(true);
					radio.requestFocus();
				}
			}
		}
		// A value above zero is taken as a radio id saved earlier by radioClickListener. Otherwise
		// WPA is the default.
		if (mActivity.mWifiSecurityOptionId > 0) {
			RadioButton radio = (RadioButton) view
					.findViewById(mActivity.mWifiSecurityOptionId);
			radio.setChecked(true);
			radio.requestFocus();
		} else {
			RadioButton radio = (RadioButton) view
					.findViewById(R.id.wifi_wpa);
			radio.setChecked(true);
			radio.requestFocus();
		}
		super.onStart();
	}

	@Override
	public String getName() {
		return "Wifi_Security";
	}
}
