package com.weldenor.aladdinsettopbox.settings;

import android.app.ActivityThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The remote control's keys and the dialog choices of the settings tests, and the gateway's
 * JSON-RPC answers they compare with.
 */
final class Remote {

    private Remote() {
    }

    /**
     * The box has no touch screen: its screens open with the focus on a view, as for the remote.
     */
    static void noTouch() {
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
    }

    /**
     * Presses a key on a window as the box's input does; a long press holds it past the long-press timeout.
     */
    static void press(View window, int keyCode, boolean longPress) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        window.getViewRootImpl().windowFocusChanged(true);
        window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 0));
        window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the settings screen on the page of the entry.
     */
    static View openSettings(int entry) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        screen.findViewById(entry).performClick();
        settings.getFragmentManager().executePendingTransactions();
        return screen;
    }

    static View dialogWindow() {
        // a window shown last is laid out on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Clicks the item at the position of the grid in the dialog shown last.
     */
    static void pick(int position) {
        GridView grid = (GridView) find(dialogWindow(), GridView.class);
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the item with the label of the grid in the dialog shown last.
     */
    static void pick(String label) {
        GridView grid = (GridView) find(dialogWindow(), GridView.class);
        int position = 0;
        while (!((TextView) find(grid.getChildAt(position), TextView.class)).getText().toString().equals(label)) {
            position++;
        }
        pick(position);
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The payload (result.result) of a JSON-RPC call to the gateway stand-in.
     */
    static Object rpc(String group, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8088/cgi-bin/luci/rpc-qbee/" + group).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"jsonrpc\": \"2.0\", \"method\": \"" + method + "\", \"id\": 1}").getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("result").get("result");
        }
    }

    static View find(View view, Class<?> type) {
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
