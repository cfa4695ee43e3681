/*
 * Shows the device's Wi-Fi settings on a wizard summary screen. On view creation it POSTs a
 * JSON-RPC "wifi.status" request through the application's Volley queue. Once a reply names a
 * wireless device, it fills the name, password and security text fields and starts an AsyncTask
 * that renders a QR code of those credentials. The task sets the bitmap on the image view from
 * onPostExecute. A non-OK status and a JSON parse failure each show a toast, and a network error
 * shows one when the error object is non-null. The Next button asks the hosting WizardActivity to
 * switch to the time-zone step.
 */
package com.weldenor.aladdinsettopbox.wizard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WizardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;
import com.weldenor.aladdinsettopbox.application.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardConnectiomSummaryFragment extends BaseFragment {
    private WizardActivity mActivity;

    private ImageView mQRCode;
    private TextView mName;
    private TextView mPassword;
    private TextView mSecurity;

    private Button mNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_summary,
                container, false);
        // Left null when the host is another activity type; the Next click handler dereferences
        // it.
        if(getActivity() instanceof WizardActivity) {
            mActivity = (WizardActivity) getActivity();
        }

        mName = (TextView)view.findViewById(R.id.summary_name);
        mPassword = (TextView)view.findViewById(R.id.summary_password);
        mSecurity = (TextView)view.findViewById(R.id.summary_security);
        mQRCode = (ImageView)view.findViewById(R.id.summary_image);

        mNext = (Button)view.findViewById(R.id.wizard_next_btn);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.selectFragment(WizardActivity.ID_TIMEZONE);
            }
        });
        // Runs on every onCreateView, so recreating the view fetches the status again.
        getData();
        mNext.requestFocus();
        return view;
    }

    private void getData() {
        // The body is the JSON-RPC 2.0 call "wifi.status" with id 1, prepared by RequestUtils;
        // Volley delivers both listeners on the main thread.
        JsonObjectRequest statusRequest = new JsonObjectRequest(Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"),
                RequestUtils.getParameters("{\"jsonrpc\": \"2.0\", \"method\": \"wifi.status\", \"id\": 1}"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply can arrive after the fragment is detached, when getActivity()
                        // and the views are no longer usable, so such replies are dropped.
                        if (isAdded()) {
                            try {
                                // Expected shape: {"result":{"status":"OK","result":[{...}]}}.
                                // Only the first array entry is read, and a missing key throws
                                // JSONException, which shows a toast.
                                JSONObject result = response.getJSONObject("result");
                                if (result.getString("status").equals("OK")) {
                                    JSONObject wifiData = result.getJSONArray("result").getJSONObject(0);
                                    // Poll again until the wireless device is reported
                                    if (!wifiData.optString("wdev","").startsWith("ath")) {
                                        // optString yields "" when wdev is absent, so that also
                                        // counts as not ready; the next request is queued as soon
                                        // as this reply is handled, with no delay.
                                        getData();
                                    }
                                    else {
                                        // getString throws for a missing ssid, key or encryption,
                                        // so nothing is displayed unless all three are present.
                                        String name = wifiData.getString("ssid");
                                        String pass = wifiData.getString("key");
                                        String security = wifiData.getString("encryption");
                                        // Wi-Fi QR payload. For example, encryption "psk2", ssid
                                        // "Home" and key "secret" give
                                        // "WIFI:T:WPA;S:Home;P:secret;;", with the name and key
                                        // escaped.
                                        String qrSummary = Utils.wifiQrCode(security, name, pass);

                                        mName.setText(name);
                                        mPassword.setText(pass);
                                        mSecurity.setText(security);
                                        // A new task is created for each call, since an AsyncTask
                                        // instance can execute only once.
                                        new QRCodeGenerator().execute(qrSummary);
                                    }
                                } else {
                                    // The error text is the inner "result" string; optString gives
                                    // an empty message when it is absent.
                                    Utils.showErrorToast(getActivity(), result.optString("result"));
                                }
                            } catch (JSONException e) {
                                Utils.showToast(getActivity(), e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Utils.showToast(getActivity(), error);
                }
            }
        });

        AladdinApplication.getInstance().addToRequestQueue(statusRequest);
    }

    private Bitmap generateQRCode(String content) {
        // 164 dp in pixels; at a density of 2.0 this gives a square of 328 px.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 164 , getResources().getDisplayMetrics());
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // On WriterException the method returns null, and onPostExecute then leaves the image
            // view unchanged.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 uses 2 bytes per pixel and has no alpha channel, which a two-colour code
            // does not need.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++){
                for (int y = 0; y < height; y++){
                    // Dark modules are black and the rest light grey; a 328 by 328 matrix means
                    // 107,584 setPixel calls, which run on the AsyncTask's worker thread.
                    bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK : Color.parseColor("#ececec"));
                }
            }
            return bmp;
        } catch (WriterException e) {
            return null;
        }
    }

    /**
     * A non-static inner class, so it reaches generateQRCode and mQRCode through the fragment;
     * doInBackground runs on a worker thread and onPostExecute on the main thread.
     */
    private class QRCodeGenerator extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            return generateQRCode(params[0]);
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Null means encoding failed.
            if (bitmap != null) {
                mQRCode.setImageBitmap(bitmap);
            }

            super.onPostExecute(bitmap);
        }
    }
    @Override
    public String getName() {
        return "Summary";
    }
}
