package com.weldenor.aladdinsettopbox;

import android.app.Activity;
import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.weldenor.aladdinsettopbox.activity.MainDashboardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.settings.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote control's keys, the screens' texts and dialog choices, and the gateway stand-in's
 * Redis (through webdis) and JSON-RPC, as the tests use them.
 */
public final class Remote {

    private Remote() {
    }

    /**
     * The box has no touch screen: its screens open with the focus on a view, as for the remote.
     */
    public static void noTouch() {
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
    }

    /**
     * Opens the home screen of a box whose set-up wizard is done and whose media player has run once.
     */
    public static ActivityController<MainDashboardActivity> openHome() {
        AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();
        new Prefs(app).setWizardCompleted(true);
        app.setKodiLaunched();
        return Robolectric.buildActivity(MainDashboardActivity.class).setup();
    }

    /**
     * Presses a key on a window as the box's input does; a long press holds it past the long-press timeout.
     */
    public static void press(View window, int keyCode, boolean longPress) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        window.getViewRootImpl().windowFocusChanged(true);
        window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 0));
        window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses and releases each key on the activity's window.
     */
    public static void press(Activity activity, int... keys) {
        for (int key : keys) {
            press(activity.getWindow().getDecorView(), key, false);
        }
    }

    /**
     * Opens the settings screen on the page of the entry.
     */
    public static View openSettings(int entry) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        screen.findViewById(entry).performClick();
        settings.getFragmentManager().executePendingTransactions();
        return screen;
    }

    public static View dialogWindow() {
        // a window shown last is laid out on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Clicks the item at the position of the grid in the dialog shown last.
     */
    public static void pick(int position) {
        GridView grid = (GridView) find(dialogWindow(), GridView.class);
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the item with the label of the grid in the dialog shown last.
     */
    public static void pick(String label) {
        GridView grid = (GridView) find(dialogWindow(), GridView.class);
        int position = 0;
        while (!((TextView) find(grid.getChildAt(position), TextView.class)).getText().toString().equals(label)) {
            position++;
        }
        pick(position);
    }

    public static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The texts of the shown text views in and below the view, each followed by "|".
     */
    public static String texts(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            s.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * The Wi-Fi network of the QR code in the image, as a phone's scanner reads it.
     */
    public static WifiParsedResult wifiCode(ImageView code) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        return (WifiParsedResult) ResultParser.parseResult(new MultiFormatReader().decode(image));
    }

    /**
     * Calls the gateway stand-in's JSON-RPC and returns the payload (result.result) of an OK reply.
     */
    public static Object rpc(String group, String method, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8088/cgi-bin/luci/rpc-qbee/" + group).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"jsonrpc\": \"2.0\", \"method\": \"" + method + "\", \"params\": " + params + ", \"id\": 1}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONObject result = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("result");
            assertEquals(result.toString(), "OK", result.getString("status"));
            return result.get("result");
        }
    }

    /**
     * The gateway's WAN interface.
     */
    public static JSONObject wan() throws Exception {
        JSONArray interfaces = (JSONArray) rpc("network", "network.interfaces", "[]");
        for (int i = 0; i < interfaces.length(); i++) {
            if (interfaces.getJSONObject(i).getString("id").equals("wan")) {
                return interfaces.getJSONObject(i);
            }
        }
        throw new AssertionError("no wan interface");
    }

    /**
     * A command to the stand-in's Redis through webdis; the reply's value, or null.
     */
    public static String webdis(String command) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7379/" + command + ".txt").openConnection();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return null; // webdis's answer for a missing key
        }
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String reply = s.hasNext() ? s.next() : "";
            return command.startsWith("GET/") && reply.isEmpty() ? null : reply;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sets the key and publishes the value on its name, as the gateway announces a change.
     */
    public static void announce(String key, String value) throws Exception {
        webdis("SET/" + key + "/" + encode(value));
        webdis("PUBLISH/" + key + "/" + encode(value));
    }

    public static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace(".", "%2E");
    }

    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
