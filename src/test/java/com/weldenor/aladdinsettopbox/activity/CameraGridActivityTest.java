/*
 * Checks the camera grid against the gateway's two cameras: the test waits for the application to
 * know both cameras, opens the grid, reads its cells and focus, then drives it through a privacy
 * change and an OK press. The helper started pulls the next started activity from the
 * application's shadow and checks its class, so each call consumes exactly one start. The field
 * app is set inside the test before started is used, and the @After hook puts the garden camera's
 * privacy back to off.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera grid against the gateway stand-in's two cameras. States changed at the gateway are
 * set back.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraGridActivityTest {

    /**
     * Assigned at the start of the test, because started reads the started activities from this
     * application's shadow.
     */
    private AladdinApplication app;

    @After
    public void putBack() throws Exception {
        // The test turns the garden camera's privacy on, so it is announced back to "0" even when
        // an assertion fails.
        Remote.announce("device:cam-garden:state:privacy", "0");
    }

    @Test
    public void theGridShowsAllCamerasAndOkOpensOneFullScreen() throws Exception {
        app = (AladdinApplication) RuntimeEnvironment.getApplication();
        // Called before the grid is built, so that the grid's focus and the OK key below are
        // handled as on a box with a remote.
        Remote.noTouch();
        // The grid builds one cell per camera the application knows, so the test waits until both
        // have arrived from the gateway.
        Wait.until(() -> app.getCameras().size() == 2);
        final CameraGridActivity grid = Robolectric.buildActivity(CameraGridActivity.class).setup().get();
        final ViewGroup cells = (ViewGroup) grid.findViewById(R.id.camera_grid);
        assertEquals(2, cells.getChildCount());
        assertEquals("Front door", ((TextView) cells.getChildAt(0).findViewById(R.id.camera_grid_name)).getText().toString());
        assertEquals("Garden", ((TextView) cells.getChildAt(1).findViewById(R.id.camera_grid_name)).getText().toString());
        // At the start the garden camera's privacy is off, so its cell shows the video texture.
        assertEquals(View.VISIBLE, cells.getChildAt(1).findViewById(R.id.camera_grid_texture).getVisibility());
        // Focus lands on the first cell, Front door, and the OK press below acts on that cell.
        Wait.until(() -> cells.getChildAt(0).isFocused());

        Remote.announce("device:cam-garden:state:privacy", "1");
        // A privacy change while the grid is open makes the app start the grid again, passing the
        // focused camera, cam-door, as selected_camera_id.
        assertEquals("cam-door", started(CameraGridActivity.class).getStringExtra("selected_camera_id"));

        Remote.press(grid, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("rtsp://127.0.0.1:8554/door/main", started(FullscreenCameraActivity.class).getStringExtra(FullscreenCameraActivity.EXTRA_URI));
        // OK opens the focused camera full screen with its main stream and also closes the grid.
        assertTrue(grid.isFinishing());
    }

    /** Waits for the next screen the app starts. */
    private Intent started(Class<?> type) throws Exception {
        // A one-element array, because the lambda can't assign a local variable; each poll takes
        // the next started intent until one exists.
        final Intent[] intent = new Intent[1];
        Wait.until(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }
}
