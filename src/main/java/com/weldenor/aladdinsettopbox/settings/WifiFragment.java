/*
 * Shows the box's Wi-Fi networks, each with its name, key, encryption type and a QR code for
 * joining. getData sends one JSON-RPC "wifi.status" call. For every radio entry with a positive
 * frequency, the response listener fills either the first panel or the second one, depending on
 * that frequency. generateQRCode turns the join string into a gray-on-white bitmap. The second
 * panel is shown only when the reply lists more than one entry.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.RequestUtils;
import com.weldenor.aladdinsettopbox.application.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiFragment extends BaseSettingsFragment {

    /**
     * First panel, filled by entries whose frequency is 5 or more.
     */
    private TextView mName;
    private TextView mPassword;
    private TextView mSecurity;
    private ImageView mQRCode;

    /**
     * Second panel, filled by entries with a lower positive frequency, inside a layout that is
     * hidden unless the reply has several entries.
     */
    private TextView mName2;
    private TextView mPassword2;
    private TextView mSecurity2;
    private ImageView mQRCode2;
    private RelativeLayout mSecondWifi;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_wifi, container,
                false);
        mName = (TextView) view.findViewById(R.id.system_wifi_name);
        mPassword = (TextView) view.findViewById(R.id.system_wifi_password);
        mSecurity = (TextView) view.findViewById(R.id.system_wifi_security);
        mQRCode = (ImageView) view.findViewById(R.id.system_wifi_qr_code);

        mName2 = (TextView) view.findViewById(R.id.system_wifi_name2);
        mPassword2 = (TextView) view.findViewById(R.id.system_wifi_password2);
        mSecurity2 = (TextView) view.findViewById(R.id.system_wifi_security2);
        mSecondWifi = (RelativeLayout) view.findViewById(R.id.system_wifi_second_layout);
        mQRCode2 = (ImageView) view.findViewById(R.id.system_wifi_qr_code2);


        // Called after all views are bound, because the response listener writes straight into
        // them.
        getData();
        return view;
    }

    private void getData() {

        // The request body is a fixed JSON-RPC 2.0 call to method "wifi.status", wrapped by
        // RequestUtils.getParameters.
        JsonObjectRequest statusRequest = new JsonObjectRequest(
                Request.Method.POST,
                RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/network"),
                RequestUtils
                        .getParameters("{\"jsonrpc\": \"2.0\", "
                                + "\"method\": \"wifi.status\", \"id\": 1}"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        if (isAdded()) {
                            try {
                                JSONObject response = json.getJSONObject("result");
                                if (response.getString("status").equals("OK")) {
                                    JSONArray responseArray = response.getJSONArray("result");
                                    String ssid;
                                    String encryption;
                                    String password;

                                    // This counts every entry, including ones skipped below for
                                    // having no frequency, so the second panel can be visible but
                                    // empty.
                                    if (responseArray.length() > 1){
                                        mSecondWifi.setVisibility(View.VISIBLE);
                                    }else{
                                        mSecondWifi.setVisibility(View.GONE);
                                    }

                                    for (int i=0; i<responseArray.length(); i++) {
                                        JSONObject settings = responseArray.getJSONObject(i);
                                        // optLong truncates, and a missing frequency gives -1, so
                                        // that entry is skipped. A reported 5.18 becomes 5 and
                                        // goes to the first panel, while 2.4 becomes 2 and goes to
                                        // the second.
                                        float frequency = settings.optLong("frequency", -1);
                                        if(frequency > 0){
                                            ssid = settings.getString("ssid");
                                            password = settings.getString("key");
                                            encryption = settings.getString("encryption");
                                            // Example: "WIFI:T:WPA;S:home;P:secret;;", with the
                                            // name and key escaped.
                                            String wifiQrCode = Utils.wifiQrCode(encryption, ssid, password);
                                            // When two entries both fall into the same band, the
                                            // later one in the array overwrites the earlier one's
                                            // panel.
                                            if(frequency >= 5){
                                                mName.setText(ssid);
                                                mPassword.setText(password);
                                                mSecurity.setText(encryption);
                                                Bitmap qrCodeBmp = generateQRCode(wifiQrCode);
                                                // A null bitmap from a failed encode leaves the
                                                // previous image in place.
                                                if(qrCodeBmp != null){
                                                    mQRCode.setImageBitmap(qrCodeBmp);
                                                }
                                            }else {
                                                mName2.setText(ssid);
                                                mPassword2.setText(password);
                                                mSecurity2.setText(encryption);
                                                Bitmap qrCodeBmp = generateQRCode(wifiQrCode);
                                                if(qrCodeBmp != null){
                                                    mQRCode2.setImageBitmap(qrCodeBmp);
                                                }
                                            }

                                        }
                                    }
                                } else {
                                    // On a non-OK status, only a toast is shown, and the text
                                    // fields keep their layout values.
                                    Utils.showErrorToast(getActivity(), response.optString("result"));
                                }
                            } catch (JSONException e) {
                                Utils.showToast(getActivity(), e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors only raise a toast, and no placeholder text is set.
                        if (error != null) {
                            Utils.showToast(getActivity(), error);
                        }
                    }
                });

        AladdinApplication.getInstance().addToRequestQueue(statusRequest);
    }

    private Bitmap generateQRCode(String data) {
        // Converts 128 dp to pixels for the current density. At density 2.0 the requested matrix
        // is 256 by 256.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getResources().getDisplayMetrics());
        QRCodeWriter writer = new QRCodeWriter();
        //生成二维码矩阵信息
        Bitmap bitmap =null;
        try {
            BitMatrix bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, sizePx, sizePx);
            // The size is read back from the matrix rather than assumed to equal sizePx.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, so every pixel is set explicitly in the loop below.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x=0; x<width; x++){
                for (int y=0; y<height; y++){
                    //记录黑块信息
                    if(bitMatrix.get(x,y)){
                        // Dark modules are drawn in light gray rather than black, on a white
                        // background.
                        bitmap.setPixel(x,y, Color.parseColor("#9d9d9c"));
                    }else {
                        bitmap.setPixel(x,y, Color.WHITE);
                    }
                }
            }

        } catch (WriterException e) {
            // no QR code when encoding fails
            bitmap = null;
        }
        // Returns null when encoding fails, and callers check for that before setting the image.
        return bitmap;

    }

    @Override
    public String getName() {
        return "Wifi";
    }
}
