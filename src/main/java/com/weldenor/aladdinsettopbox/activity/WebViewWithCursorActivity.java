/*
 * Shows a web page in a full-window WebView and, when the launching intent asks for it, drives a
 * drawn cursor from remote d-pad keys. dispatchKeyEvent moves the cursor on a CursorSurfaceView
 * within the screen size read in onCreate, scrolls the page once the cursor sits at an edge, and
 * turns Enter into a synthetic tap at the cursor through AutomationRunner. A real mouse hovering
 * over the page hides the drawn cursor. A Timer brings it back at the last mouse position once
 * hovering stops, and any key brings it back at once. Video full-screen switches the window flags,
 * and HelloWebViewClient keeps every navigation inside this WebView while a progress view shows
 * during loads.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.VideoEnabledWebChromeClient;
import com.weldenor.aladdinsettopbox.application.VideoEnabledWebView;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewWithCursorActivity extends BaseActivity {

    /**
     * Intent extra key for a boolean; getBoolean gives false when the key is missing, so the
     * cursor is off unless the extra is present and true.
     */
    public static final String EXTRA_CURSOR = "HasCursor";
    public static final int CURSOR_INITIAL_MOVING_SPEED = 4;
    public static final int CURSOR_MAX_MOVING_SPEED = 16;
    /**
     * Delay in milliseconds (16 s) after the last mouse hover before the drawn cursor is shown
     * again.
     */
    public static final int CUSTOM_CURSOR_APPEAR_TIME = 16000;
    private VideoEnabledWebView webView;
    private CursorSurfaceView mSurface;
    /**
     * Display size in pixels, read once in onCreate; the Right and Down branches use it as the
     * cursor's limits and it is not updated later.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Step in pixels per key press. It grows by 1 on each key-down up to CURSOR_MAX_MOVING_SPEED
     * and resets on key-up. Holding a key gives steps 4, 5, ... 16, which is reached after 12
     * presses or repeats.
     */
    private int mMovingSpeed = CURSOR_INITIAL_MOVING_SPEED;
    /**
     * Read once in onCreate; when false, key events take the default dispatch path and mouse
     * hovers leave the surface alone.
     */
    private boolean isCursorNeeded;
    /**
     * Replaced on every mouse hover because a cancelled Timer cannot schedule again; at most one
     * reappearance is pending at a time.
     */
    private Timer mTimer = new Timer();
    /**
     * Last mouse position in WebView coordinates, starting at (100, 100); the drawn cursor
     * reappears here after mouse use.
     */
    private int mMouseLocationX = 100;
    private int mMouseLocationY = 100;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_cursor);
        Bundle extras = getIntent().getExtras();
        String url = getIntent().getDataString();
        if(url == null) {
            finish();
        }
        if (extras != null) {
            isCursorNeeded = extras.getBoolean(EXTRA_CURSOR);
        }
        webView = (VideoEnabledWebView) findViewById(R.id.webView);

        // Initialize the VideoEnabledWebChromeClient and set event handlers
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        //noinspection all
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);

        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Switch the window between full-screen and normal mode
                if (fullscreen)
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // Full-screen hides the status bar, and keep-screen-on stops the display
                    // sleeping while video plays; setAttributes is what applies the edited flags.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);

                    // setSystemUiVisibility and its flags exist only from API 14, so older systems
                    // get the window flags alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
                else
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // Clearing both flags restores the normal window and lets the screen sleep
                    // again after video leaves full-screen.
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);


        // Scripts may run, open windows on their own and use DOM storage, which pages built for a
        // browser expect.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new HelloWebViewClient());
        webView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Only events whose source is exactly SOURCE_MOUSE count; the drawn cursor is
                // hidden and its drawing paused while a mouse is in use.
                if(event.getSource() == InputDevice.SOURCE_MOUSE && isCursorNeeded) {
                    mSurface.setVisibility(View.GONE);
                    mSurface.pause();
                    mMouseLocationX = (int) event.getX();
                    mMouseLocationY = (int) event.getY();
                    // The Handler binds to the looper of the thread running onHover, the UI
                    // thread, so the timer thread can post the surface changes back to it.
                    final Handler handler = new Handler();
                    // Each hover cancels the pending reappearance and schedules a new one, so the
                    // cursor returns 16 s after the last hover rather than the first.
                    mTimer.cancel();
                    mTimer = new Timer();
                    TimerTask doAsynchronousTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mSurface.setCursorX(mMouseLocationX);
                                    mSurface.setCursorY(mMouseLocationY);
                                    mSurface.setVisibility(View.VISIBLE);
                                    mSurface.resume();
                                }
                            });
                        }
                    };
                    mTimer.schedule(doAsynchronousTask, CUSTOM_CURSOR_APPEAR_TIME);
                }
                // Returning false leaves the hover unconsumed, so the WebView still handles it.
                return false;
            }

        });

        webView.loadUrl(url);

        // Found after the hover listener is set; the listener only dereferences it later, when an
        // event arrives.
        mSurface = (CursorSurfaceView) findViewById(R.id.surface);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with webView.onPause in onPause.
        webView.onResume();
        if(isCursorNeeded) {
            // The surface resumes only when the cursor is used, but onPause pauses it either way.
            mSurface.resume();
        }
    }

    @Override
    protected void onPause() {
        mSurface.pause();
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the timer's thread and any pending reappearance of the cursor.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {

        boolean consumed = false;
        if(isCursorNeeded) {
            switch (e.getAction()) {
                case KeyEvent.ACTION_DOWN:

                    // Each arrow moves the cursor by the current step while it is inside the
                    // bounds, and scrolls the page by the same step once it sits at the edge.
                    switch (e.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // Example: x = 3 and step 4 give -1, which is clamped to 0; the next
                            // Left at x = 0 scrolls the page left by the grown step.
                            if(mSurface.getCursorX() > 0) {
                                int positionX = mSurface.getCursorX() - mMovingSpeed;
                                if (positionX > 0) {
                                    mSurface.setCursorX(positionX);
                                } else {
                                    mSurface.setCursorX(0);
                                }
                            } else  {
                                webView.setScrollX(webView.getScrollX() - mMovingSpeed);
                            }
                            consumed = true;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Example: width 1920, cursor width 32, x = 1880, step 10: 1880 + 10 +
                            // 32 = 1922 is not below 1920, so x becomes 1888, flush with the right
                            // edge, and later presses scroll.
                            if(mSurface.getCursorX() < mScreenWidth - mSurface.getCursorWidth()) {
                                int positionX = mSurface.getCursorX() + mMovingSpeed + mSurface
                                        .getCursorWidth();
                                if (positionX < mScreenWidth) {
                                    mSurface.setCursorX(mSurface.getCursorX() + mMovingSpeed);
                                } else {
                                    mSurface.setCursorX(mScreenWidth - mSurface.getCursorWidth());
                                }
                            } else {
                                webView.setScrollX(webView.getScrollX() + mMovingSpeed);
                            }
                            consumed = true;
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Same scheme as Left: the cursor clamps at y = 0 and only then does
                            // the page scroll up.
                            if(mSurface.getCursorY() > 0) {
                                int positionY = mSurface.getCursorY() - mMovingSpeed;
                                if (positionY > 0) {
                                    mSurface.setCursorY(positionY);
                                } else {
                                    mSurface.setCursorY(0);
                                }
                            } else {
                                webView.setScrollY(webView.getScrollY() - mMovingSpeed);
                            }
                            consumed = true;
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            // The cursor moves down while its Y is below the screen height plus
                            // half the cursor height; past that the page scrolls instead.
                            if(mSurface.getCursorY() < mScreenHeight + mSurface.getCursorHeight() / 2) {
                                mSurface.setCursorY(mSurface.getCursorY() + mMovingSpeed);
                            } else {
                                webView.setScrollY(webView.getScrollY() + mMovingSpeed);
                            }
                            consumed = true;
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            // The cursor's surface coordinates are passed as the WebView's own
                            // coordinates for the tap.
                            simulateClick(webView, mSurface.getCursorX(), mSurface.getCursorY());
                            consumed = true;
                            break;
                        case KeyEvent.KEYCODE_BACK:
                            // Back steps through the WebView history first and closes the activity
                            // only when no history is left.
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                finish();
                            }
                            consumed = true;
                            break;
                    }
                    // Runs after every key-down while the cursor is on, arrow or not, so a move
                    // always uses the step from before this press.
                    if (mMovingSpeed < CURSOR_MAX_MOVING_SPEED) {
                        mMovingSpeed++;
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    // Only the arrows and Enter consume their key-up; Back's key-up and all other
                    // keys go on to the default dispatch.
                    switch (e.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_ENTER:
                            consumed = true;
                            break;

                    }
                    // Any key-up resets the step to its initial value.
                    mMovingSpeed = CURSOR_INITIAL_MOVING_SPEED;
                    break;
            }

            // Any key event while the mouse has hidden the cursor brings it back at the last mouse
            // position and cancels the timed reappearance.
            if(mSurface.getVisibility() == View.GONE) {
                mSurface.setCursorX(mMouseLocationX);
                mSurface.setCursorY(mMouseLocationY);

                mSurface.setVisibility(View.VISIBLE);
                mSurface.resume();
                mTimer.cancel();
            }


            // Keys not consumed above fall through to the normal Activity dispatch.
            return consumed || super.dispatchKeyEvent(e);
        } else {
            return super.dispatchKeyEvent(e);
        }
    }

    void simulateClick(View view, long x, long y) {
        // Views take touches on the UI thread only.
        runOnUiThread(new AutomationRunner(x, y, view));
    }

    /**
     * Sends a down and an up at one point straight to the view's onTouchEvent, skipping normal
     * touch dispatch, so the view sees a single tap.
     */
    public class AutomationRunner implements Runnable {
        private long x;
        private long y;
        private View view;

        public AutomationRunner(long x, long y, View view) {
            this.x = x;
            this.y = y;
            this.view = view;
        }

        @Override
        public void run() {
            // Both events use this one uptime as down time and event time, so the tap has zero
            // duration.
            long eventTime = SystemClock.uptimeMillis();

            MotionEvent motionDown = MotionEvent.obtain(
                    eventTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    x, y,
                    0
            );
            // Marking the source as touchscreen makes the view handle it as a finger touch.
            motionDown.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            view.onTouchEvent(motionDown);
            MotionEvent motionUp = MotionEvent.obtain(
                    eventTime,
                    eventTime,
                    MotionEvent.ACTION_UP,
                    x, y,
                    0
            );
            motionUp.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            view.onTouchEvent(motionUp);
            // Recycle the MotionEvent objects to reclaim memory.
            motionUp.recycle();
            // Recycled events return to MotionEvent's pool and must not be used afterwards.
            motionDown.recycle();
        }
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView; returning true tells it the URL has been
            // handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress view stays visible from page start until onPageFinished hides it.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

}
