/*
 * Fills the network page with the box's connection details. Local values come first: the Wi-Fi IP
 * address and whether Android has a connected network. Two POST requests to the gateway's network
 * RPC then run through the application's request queue, one for the WAN interface and one for the
 * default gateway. Each response writes its own rows, and a failed or malformed reply sets those
 * rows to "-".
 */
package com.weldenor.aladdinsettopbox.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;
import com.weldenor.aladdinsettopbox.application.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkFragment extends BaseSettingsFragment {
	private TextView mMode;
	private TextView mLink;
	private TextView mMACAddress;
	private TextView mIPAddress;
	private TextView mSubnetMask;
	private TextView mGateway;
	private TextView mPrimaryDNS;
	private TextView mSecondaryDNS;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_network, container, false);
		
		mMode = (TextView) view.findViewById(R.id.network_mode);
		TextView internet = (TextView) view.findViewById(R.id.network_internet);
		mLink = (TextView) view.findViewById(R.id.network_link);
		mMACAddress = (TextView) view.findViewById(R.id.network_mac);
		mIPAddress = (TextView) view.findViewById(R.id.network_ip);
		mSubnetMask = (TextView) view.findViewById(R.id.network_mask);
		mGateway = (TextView) view.findViewById(R.id.network_gateway);
		mPrimaryDNS = (TextView) view.findViewById(R.id.network_primary_dns);
		mSecondaryDNS = (TextView) view.findViewById(R.id.network_secondary_dns);
		
		WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi interface's address is shown at once; a successful status response replaces it
		// with the WAN address.
		String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
		mIPAddress.setText(ip);
		
		// This row reflects only Android's own connectivity; the link row is filled later from the
		// gateway's reply.
		if (isNetworkAvailable(getActivity())) {
			internet.setText(getString(R.string.Connected));
		} else {
			internet.setText(getString(R.string.NotConnected));
		}
		
		// Both requests run asynchronously, so the view is returned before any reply arrives.
		getData();
		
		return view;
	}

	/**
	 * make the network information request
	 */
	private void getData() {
		// The request body is the preset parameters that RequestUtils keeps for this URL.
		JsonObjectRequest statusRequest = new JsonObjectRequest(Request.Method.POST, 
				RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"), 
				RequestUtils.getParametersByUrl("/cgi-bin/luci/rpc-qbee/network"), 
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						// A reply can arrive after the fragment was detached; isAdded() drops it
						// then, because getString and getActivity need an attached fragment.
						if (isAdded()) {
							try {
								// Expected shape: {"result": {"status": "OK", "result": [interface
								// objects]}}. A missing key or wrong type throws and ends in the
								// catch below.
								JSONObject response = json.getJSONObject("result");
								
								if (response.getString("status").equals("OK")) {
									JSONArray responseArray = response.getJSONArray("result");
									
									for (int i = 0; i < responseArray.length(); i++) {
										JSONObject settings = responseArray.getJSONObject(i);
										
										// Only the entry with id "wan" is read. If none exists,
										// the rows keep what they held, e.g. the Wi-Fi IP set in
										// onCreateView.
										if (settings.getString("id").equals("wan")) {
											// Only the first address is used; an empty ipaddrs
											// array throws JSONException, so every row becomes
											// "-".
											String ip = settings.getJSONArray("ipaddrs").getJSONObject(0).getString("addr");
											String mask = settings.getJSONArray("ipaddrs").getJSONObject(0).getString("netmask");
											String mode = settings.getString("proto");
											String link = settings.getString("link");
											String mac = settings.getString("macaddr");
											
											mIPAddress.setText(ip);
											mMode.setText(mode.toUpperCase());
											// The test ignores case, so "UP" and "up" both show
											// Connected, and any other value shows Not Connected.
											if (link.toLowerCase().equals("up")) {
												mLink.setText(getString(R.string.Connected));
											} else {
												mLink.setText(getString(R.string.NotConnected));
											}
											mMACAddress.setText(mac);
											mSubnetMask.setText(mask);
											
											JSONArray dnsArray = settings.getJSONArray("dnsaddrs");
											// With two or more DNS servers the first two are
											// shown; with one, the secondary row is "-"; with
											// none, both rows keep their layout text.
											if (dnsArray.length() > 1) {
												mPrimaryDNS.setText(dnsArray.getString(0));
												mSecondaryDNS.setText(dnsArray.getString(1));
											} else if (dnsArray.length() == 1) {
												mPrimaryDNS.setText(dnsArray.getString(0));
												mSecondaryDNS.setText("-");
											}
										}
									}
								} else {
									// A status other than OK shows the reply's result text as an
									// error toast; the gateway row belongs to the other request
									// and is not touched.
									Utils.showErrorToast(getActivity(), response.optString("result"));
									mIPAddress.setText("-");
									mMode.setText("-");
									mLink.setText("-");
									mMACAddress.setText("-");
									mSubnetMask.setText("-");
									mPrimaryDNS.setText("-");
									mSecondaryDNS.setText("-");
								}

							} catch (JSONException e) {
								Utils.showToast(getActivity(), e);
								mIPAddress.setText("-");
								mMode.setText("-");
								mLink.setText("-");
								mMACAddress.setText("-");
								mSubnetMask.setText("-");
								mPrimaryDNS.setText("-");
								mSecondaryDNS.setText("-");
							}
						}
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A null error gets no toast, but the rows are still reset.
						if (error != null) {
							Utils.showToast(getActivity(), error);
						}
						mIPAddress.setText("-");
						mMode.setText("-");
						mMACAddress.setText("-");
						mSubnetMask.setText("-");
						mPrimaryDNS.setText("-");
						mSecondaryDNS.setText("-");
					}
				});
		
		// Same endpoint, but with an inline JSON-RPC 2.0 call to default_gateway; a good reply has
		// the shape {"result": {"status": "OK", "result": {"gateway": address}}}.
		JsonObjectRequest gatewayRequest = new JsonObjectRequest(Request.Method.POST, 
				RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"), 
				RequestUtils.getParameters("{\"jsonrpc\": \"2.0\", \"method\": \"default_gateway\", \"id\": 1}"), 
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						if (isAdded()) {
							try {
								JSONObject response = json.getJSONObject("result");
								
								if (response.getString("status").equals("OK")) {
									mGateway.setText(response.getJSONObject("result").getString("gateway"));
								} else {
									Utils.showErrorToast(getActivity(), response.optString("result"));
									mGateway.setText("-");
								}

							} catch (JSONException e) {
								Utils.showToast(getActivity(), e);
								mGateway.setText("-");
							}
						}
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							Utils.showToast(getActivity(), error);
						}
						mGateway.setText("-");
					}
				});
		
		// The two requests may finish in either order; each writes separate rows, so neither
		// depends on the other.
		AladdinApplication.getInstance().addToRequestQueue(statusRequest);
		AladdinApplication.getInstance().addToRequestQueue(gatewayRequest);
	}
	
	@Override
	public String getName() {
		return "Network";
	}
	
	/**
	 * Internet connection check
	 * @param context
	 * @return true if an active network is connected
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		// getActiveNetworkInfo returns null when there is no active network, which counts as not
		// connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
