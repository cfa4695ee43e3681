package com.weldenor.aladdinsettopbox.application;

import android.content.pm.PackageManager;
import android.util.Log;

import com.weldenor.aladdinsettopbox.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the gateway's JSON-RPC requests. The gateway's address is the string resource
 * gateway_url (values/gateway.xml).
 */
public class RequestUtils {

    private static final String TAG = "RequestUtils";

    private static final String PATH_SYSTEM = "/cgi-bin/luci/rpc-qbee/system";
    private static final String PATH_NETWORK = "/cgi-bin/luci/rpc-qbee/network";
    private static final String PATH_INFO = "/cgi-bin/luci/rpc-qbee/info";
    private static final String BODY_SYSTEM = "{\"jsonrpc\":\"2.0\",\"method\":\"system.hdd_space\",\"id\":1}";
    private static final String BODY_NETWORK = "{\"jsonrpc\":\"2.0\",\"method\":\"network.interfaces\",\"id\":1}";
    private static final String BODY_INFO = "{\"jsonrpc\":\"2.0\",\"method\":\"info.version\",\"id\":1}";

    private static final String KODI_PACKAGE = "org.xbmc.kodi";

    /** Set by the system once the boot animation has ended. */
    private static final String PROPERTY_BOOT_ANIMATION_EXIT = "service.bootanim.exit";

    /**
     * @return the gateway's base URL followed by path
     */
    public static String getUrl(String path) {
        return AladdinApplication.getInstance().getString(R.string.gateway_url) + path;
    }

    /**
     * @return the JSON-RPC request body as a JSONObject, or null (no body) if it does not parse
     */
    public static JSONObject getParameters(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid request body: " + body, e);
            return null;
        }
    }

    /**
     * The request for what each path reports: the free disk space (system), the network
     * interfaces (network) and the gateway's version (info). Null for other paths.
     */
    public static JSONObject getParametersByUrl(String path) {
        switch (path) {
            case PATH_SYSTEM:
                return getParameters(BODY_SYSTEM);
            case PATH_NETWORK:
                return getParameters(BODY_NETWORK);
            case PATH_INFO:
                return getParameters(BODY_INFO);
            default:
                return null;
        }
    }

    /**
     * Reads the system property the boot animation sets when it ends ("1").
     */
    public static boolean isBootAnimationCompleted() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String value = (String) systemProperties.getMethod("get", String.class)
                    .invoke(null, PROPERTY_BOOT_ANIMATION_EXIT);
            return "1".equals(value);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot read " + PROPERTY_BOOT_ANIMATION_EXIT, e);
            return false;
        }
    }

    /**
     * @return the local address HTTP connections are bound to (string resource bind_address)
     */
    public static String getBindUrl() {
        return AladdinApplication.getInstance().getString(R.string.bind_address);
    }

    /**
     * @return true to play media with Kodi, which is used when installed; false for SPMC
     */
    public static boolean useKodi() {
        try {
            AladdinApplication.getInstance().getPackageManager().getPackageInfo(KODI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
