/*
 * Clicks a custom tile, builds the web page activity from the intent the click started, and checks
 * how it handles remote keys. The checks cover the loaded URL, cursor speed-up and reset, edge
 * scrolling, ENTER becoming touch events on the main thread, Back through web history, and WebView
 * resume. A Robolectric shadow replaces WebView.onTouchEvent and records each touch as action and
 * coordinates. It adds a marker when a touch arrives off the main looper, so the recorded strings
 * prove where the tap ran. The hold helper sends key downs with rising repeat counts and then one
 * up, which is how held keys are simulated.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OK on a custom tile opens its page; the D-pad steers the cursor, ENTER taps on the UI thread, Back walks the
 * history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewWithCursorActivityTest.TouchedWebView.class)
public class WebViewWithCursorActivityTest {

    @Test
    public void customTileOpensItsPageWhereTheDpadSteersTheCursorAndBackWalksTheHistory() throws Exception {
        final AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();
        // The custom tiles load after start-up, so the test waits for both before clicking the
        // first.
        Wait.until(() -> app.getCustomTiles().size() == 2);
        Tile tvGuide = app.getCustomTiles().get(0);
        tvGuide.getRootView().performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();

        ActivityController<WebViewWithCursorActivity> controller = Robolectric.buildActivity(WebViewWithCursorActivity.class, intent).setup();
        WebViewWithCursorActivity page = controller.get();
        final WebView webView = (WebView) page.findViewById(R.id.webView);
        CursorSurfaceView cursor = (CursorSurfaceView) page.findViewById(R.id.surface);
        assertEquals("http://127.0.0.1:8088/pages/tv-guide", shadowOf(webView).getLastLoadedUrl());

        // Held, the cursor speeds up (4, 5, 6 px); released, it starts slow again.
        hold(page, KeyEvent.KEYCODE_DPAD_RIGHT, 3);
        // Three downs with repeat counts 0, 1 and 2 move 4 + 5 + 6 = 15 px, so the cursor started
        // at x 100 and ends at 115.
        assertEquals(115, cursor.getCursorX());
        hold(page, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // After the release, the next press starts again at repeat 0 and moves 4 px: 115 + 4 =
        // 119.
        assertEquals(119, cursor.getCursorX());

        // At the top the page scrolls instead.
        hold(page, KeyEvent.KEYCODE_DPAD_UP, 13);
        // The cursor stops at y 0, and the remaining up presses scroll the page into negative
        // scroll.
        assertEquals(0, cursor.getCursorY());
        assertEquals(-16, webView.getScrollY());

        hold(page, KeyEvent.KEYCODE_ENTER, 1);
        // The tap is delivered later, so the test polls until both its down and up touches are
        // recorded.
        Wait.until(() -> TouchedWebView.touches.size() == 2);
        // Action 0 is down and 1 is up, both at the cursor's 119,0, and neither carries the
        // off-thread marker.
        assertEquals(Arrays.asList("0 at 119,0", "1 at 119,0"), TouchedWebView.touches);

        // At the right edge, too.
        hold(page, KeyEvent.KEYCODE_DPAD_RIGHT, 40);
        Point screen = new Point();
        page.getWindowManager().getDefaultDisplay().getSize(screen);
        // At the right edge the cursor is clamped so its whole width stays on screen, and further
        // presses scroll the page instead.
        assertEquals(screen.x - cursor.getCursorWidth(), cursor.getCursorX());
        assertTrue(webView.getScrollX() > 0);

        // The renderer's history: the tile's page, then a page the tap led to.
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8088/pages/tv-guide");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8088/pages/tonight");
        hold(page, KeyEvent.KEYCODE_BACK, 1);
        // With two history entries, the first Back calls goBack once and keeps the activity open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        hold(page, KeyEvent.KEYCODE_BACK, 1);
        // The second Back finishes the activity instead.
        assertTrue(page.isFinishing());

        // Paused and resumed, the page runs again.
        controller.pause().resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    /**
     * Robolectric's WebView, which also notes the touches it gets (action at x,y).
     */
    @Implements(WebView.class)
    public static class TouchedWebView extends ShadowWebView {
        /**
         * A copy-on-write list, so touches may be appended from another thread while the test
         * reads the list.
         */
        static final List<String> touches = new CopyOnWriteArrayList<>();

        @Implementation(methodName = "onTouchEvent")
        protected boolean noteTouch(MotionEvent event) {
            touches.add(event.getAction() + " at " + (int) event.getX() + "," + (int) event.getY()
                    + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
            // Returning true reports each touch as consumed.
            return true;
        }
    }

    /**
     * Each down carries repeat count i, as a held key's auto-repeat would, so the screen sees 0,
     * 1, 2 and so on until the single up.
     */
    private static void hold(WebViewWithCursorActivity page, int key, int downs) {
        for (int i = 0; i < downs; i++) {
            page.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, i));
        }
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
}
