/*
 * Shows a read-only system summary: screen size and refresh rate, the app's version name and the
 * Android release are filled in at once from the device, while disk space, WAN IP address and
 * gateway info come from three POST calls to the box's RPC service. onCreateView binds all the
 * views and only then calls getData, because each network callback writes into a TextView held in
 * a field. Each request has its own success and error listener and updates only its own view. A
 * failed request, an unparsable reply or a non-OK status leaves "-" or the server's message in
 * that view.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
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

public class SystemInfoFragment extends BaseSettingsFragment {

    /**
     * These three views are kept as fields because the Volley callbacks fill them after
     * onCreateView has returned. The other views are filled at once and stay local.
     */
    private TextView mHDSpace;
    private TextView mIPAddress;
    private TextView mQbeeGateway;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_system_info,
                container, false);
        mHDSpace = (TextView) view.findViewById(R.id.system_info_hd_space);
        mIPAddress = (TextView) view.findViewById(R.id.system_info_ip_address);
        TextView screenResolution = (TextView) view.findViewById(R.id.system_info_resolution);
        TextView os = (TextView) view.findViewById(R.id.system_info_os);
        TextView qbeeApp = (TextView) view.findViewById(R.id.system_info_qbee_app);
        mQbeeGateway = (TextView) view.findViewById(R.id.system_info_qbee_gateway);

        // getRealSize reports the full display size without subtracting system decorations, so the
        // figure is the panel resolution rather than the app window.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;
        // The float refresh rate is truncated, not rounded, so 59.94 shows as 59.
        int refreshRate = (int) display.getRefreshRate();

        // For example, a 1920 by 1080 display at 60 Hz gives "1920 x 1080@60Hz".
        String screen =  width + " x " + height +"@"+refreshRate+"Hz";
        screenResolution.setText(screen);

        try {
            // Looks up this app's own package. If NameNotFoundException is thrown, the stack trace
            // is printed and the view keeps its layout text.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
            qbeeApp.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String androidOS = Build.VERSION.RELEASE;
        os.setText("Android "+androidOS);

            // This must run after the field views are assigned, since the response listeners write
            // into them.
            getData();
        return view;
    }

    /**
     * Builds three independent POST requests, for the system, network and info endpoints, then
     * queues them. The URL and body for each come from RequestUtils, keyed by the same path.
     */
    private void getData() {
        JsonObjectRequest hddRequest = new JsonObjectRequest(Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/system"),
                RequestUtils.getParametersByUrl("/cgi-bin/luci/rpc-qbee/system"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Skips every UI update once the fragment is no longer attached to an
                        // activity. This also keeps getActivity() from being used when it may be
                        // null.
                        if (isAdded()) {
                            try {
                                JSONObject response = json.getJSONObject("result");
                                // The reply nests a "result" object that holds "status" and
                                // another "result". On "OK" the inner result is the disk-space
                                // text. Otherwise the same key carries the server's message, which
                                // is shown in the same view without a toast.
                                if (response.getString("status").equals("OK")) {
                                    String space = response.getString("result");
                                    mHDSpace.setText(space);
                                } else {
                                    // optString returns "" for a missing key, so a non-OK reply
                                    // without a message blanks the view instead of throwing.
                                    String msg = response.optString("result");
                                    mHDSpace.setText(msg);
                                }
                            } catch (JSONException e) {
                                Utils.showToast(getActivity(), e);
                                mHDSpace.setText("-");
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
                        // "-" is set even when the error is null, so the view never keeps a stale
                        // value after a failed call.
                        mHDSpace.setText("-");
                    }
                }
        );

        JsonObjectRequest statusRequest = new JsonObjectRequest(Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"),
                RequestUtils.getParametersByUrl("/cgi-bin/luci/rpc-qbee/network"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            JSONObject response = json.getJSONObject("result");
                            // The inner result is an array of interfaces. Only the entry whose
                            // "id" is "wan" is used, and its first "ipaddrs" element's "addr"
                            // becomes the displayed IP.
                            if (response.getString("status").equals("OK")) {
                                JSONArray responseArray = response.getJSONArray("result");
                                for (int i=0; i<responseArray.length(); i++) {
                                    JSONObject settings = responseArray.getJSONObject(i);
                                    if (settings.getString("id").equals("wan")) {
                                        JSONArray array = settings.getJSONArray("ipaddrs");
                                        // An empty address list shows "-" and returns, which ends
                                        // the whole loop, so later entries are not looked at. If
                                        // no entry has id "wan", the view is left unchanged.
                                        if (array.length() < 1) {
                                            mIPAddress.setText("-");
                                            return;
                                        }
                                        String ip = array.getJSONObject(0).getString("addr");
                                        mIPAddress.setText(ip);
                                    }
                                }
                            } else {
                                // Unlike the disk-space request, a non-OK status here raises an
                                // error toast as well as showing "-".
                                Utils.showErrorToast(getActivity(), response.optString("result"));
                                mIPAddress.setText("-");
                            }
                        } catch (JSONException e) {
                            Utils.showToast(getActivity(), e);
                            mIPAddress.setText("-");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            Utils.showToast(getActivity(), error);
                        }
                        mIPAddress.setText("-");
                    }
                }
        );

        JsonObjectRequest versionRequest = new JsonObjectRequest(Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/info"),
                RequestUtils.getParametersByUrl("/cgi-bin/luci/rpc-qbee/info"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            JSONObject response = json.getJSONObject("result");
                            if (response.getString("status").equals("OK")) {
                                // The inner result string is shown as it is, as the gateway text.
                                mQbeeGateway.setText(response.getString("result"));
                            } else {
                                Utils.showErrorToast(getActivity(), response.optString("result"));
                                mQbeeGateway.setText("-");
                            }
                        } catch (JSONException e) {
                            Utils.showToast(getActivity(), e);
                            mQbeeGateway.setText("-");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            Utils.showToast(getActivity(), error);
                        }
                        mQbeeGateway.setText("-");
                    }
                }
        );

        // All three requests are queued together, and their responses may arrive in any order. No
        // listener depends on another.
        AladdinApplication.getInstance().addToRequestQueue(hddRequest);
        AladdinApplication.getInstance().addToRequestQueue(statusRequest);
        AladdinApplication.getInstance().addToRequestQueue(versionRequest);
    }

    @Override
    public String getName() {
        return "System Info";
    }
}
