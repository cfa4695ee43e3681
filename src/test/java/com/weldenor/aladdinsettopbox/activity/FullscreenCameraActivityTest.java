/*
 * Exercises the full-screen camera activity on the door camera's main stream through its action
 * buttons, remote keys and player surface, under Robolectric. Setup waits until the application
 * holds two cameras and a media device, then builds the activity with the stream URI extra. It
 * then presses OK and waits until the listen action has focus, so every test starts from that
 * state. Actions are clicked first, and the test then polls until the state announced back by the
 * gateway shows in the views. Teardown announces recording, siren and privacy off, deletes the
 * snapshot key and sets the player back to playing.
 */
package com.weldenor.aladdinsettopbox.activity;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;

import com.weldenor.aladdincore.model.DeviceStatus;
import com.weldenor.aladdincore.model.MediaDevice;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The front door camera full screen, against the gateway stand-in's sample home (two cameras, a
 * playing media player). States changed at the gateway are set back.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenCameraActivityTest {

    /**
     * Set in setup and shared by every test: the controller drives lifecycle steps such as pause,
     * and screen is the activity it created.
     */
    private AladdinApplication app;
    private ActivityController<FullscreenCameraActivity> controller;
    private FullscreenCameraActivity screen;

    @Before
    public void openFrontDoor() throws Exception {
        app = (AladdinApplication) RuntimeEnvironment.getApplication();
        // Next, previous and listen depend on the camera list and the media device, so the
        // activity is built only once both are present.
        Wait.until(() -> app.getCameras().size() == 2 && app.getMediaDevice() != null);
        Remote.noTouch();
        controller = Robolectric.buildActivity(FullscreenCameraActivity.class, new Intent(app, FullscreenCameraActivity.class)
                .putExtra(FullscreenCameraActivity.EXTRA_URI, "rtsp://127.0.0.1:8554/door/main")).setup();
        screen = controller.get();
        // The first OK brings up the actions, and the wait makes sure focus has reached listen
        // before any test clicks.
        Remote.press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        Wait.until(() -> screen.findViewById(R.id.action_listen).isFocused());
    }

    @After
    public void putBack() throws Exception {
        // Runs even when a test fails halfway, so every door camera state a test may switch on is
        // announced off again.
        Remote.announce("device:cam-door:state:recording", "0");
        Remote.announce("device:cam-door:state:siren", "0");
        Remote.announce("device:cam-door:state:privacy", "0");
        // The snapshot key is deleted at the gateway, not announced, so a later wait for a
        // non-null GET cannot pass on an old value.
        Remote.webdis("DEL/device:cam-door:state:snapshot");
        Remote.announce("device:player:state:status", "play");
    }

    @Test
    public void actionsSendCommandsAndShowTheAnnouncedState() throws Exception {
        final View record = screen.findViewById(R.id.action_record);
        final View siren = screen.findViewById(R.id.action_siren);
        // All three clicks go out before any wait, and the views change only when the gateway
        // announces the new state back.
        record.performClick();
        siren.performClick();
        screen.findViewById(R.id.action_snapshot).performClick();
        Wait.until(() -> record.isActivated() && siren.isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_indicator).getVisibility());
        // A snapshot sets no flag on screen, so its only proof is the key appearing at the
        // gateway.
        Wait.until(() -> Remote.webdis("GET/device:cam-door:state:snapshot") != null);

        screen.findViewById(R.id.action_privacy).performClick();
        // Privacy on hides the record action and the recording indicator, whatever state recording
        // had.
        Wait.until(() -> screen.findViewById(R.id.camera_privacy).getVisibility() == View.VISIBLE);
        assertTrue(screen.findViewById(R.id.action_privacy).isActivated());
        assertEquals(View.GONE, record.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.record_indicator).getVisibility());

        // Privacy off at the gateway opens the screen again, with the stream.
        screen.findViewById(R.id.action_privacy).performClick();
        // Peek leaves the intent queued, so started() can still take it and check its target.
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("rtsp://127.0.0.1:8554/door/main", started(FullscreenCameraActivity.class).getStringExtra(FullscreenCameraActivity.EXTRA_URI));
    }

    @Test
    public void listenPausesThePlayingMediaUntilTheScreenIsLeft() throws Exception {
        final MediaDevice media = app.getMediaDevice();
        // The media player starts out playing, which teardown restores.
        assertEquals(DeviceStatus.PLAY, media.getStatus());
        screen.findViewById(R.id.action_listen).performClick();
        assertTrue(screen.findViewById(R.id.action_listen).isActivated());
        Wait.until(() -> media.getStatus() == DeviceStatus.PAUSE);

        // Pausing alone must finish the screen, and leaving it must set the paused media playing
        // again.
        controller.pause();
        assertTrue(screen.isFinishing());
        Wait.until(() -> media.getStatus() == DeviceStatus.PLAY);
    }

    @Test
    public void nextPreviousAndGridOpenTheOtherScreensAndTheBarsHideAfterTenSeconds() throws Exception {
        // With two cameras, next and previous both wrap to the other one, so each opens the garden
        // stream.
        screen.findViewById(R.id.action_next).performClick();
        assertEquals("rtsp://127.0.0.1:8554/garden/main", started(FullscreenCameraActivity.class).getStringExtra(FullscreenCameraActivity.EXTRA_URI));
        screen.findViewById(R.id.action_previous).performClick();
        assertEquals("rtsp://127.0.0.1:8554/garden/main", started(FullscreenCameraActivity.class).getStringExtra(FullscreenCameraActivity.EXTRA_URI));

        // After 9000 ms the bars still show; 1600 ms more makes 10600 ms, past the ten-second
        // timeout. The actions bar turns INVISIBLE, keeping its space, while the name bar is GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.actions_bar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.actions_bar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.name_bar).getVisibility());

        // OK brings the hidden bars back before the grid action is clicked.
        Remote.press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        Wait.until(() -> screen.findViewById(R.id.actions_bar).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.action_grid).performClick();
        // The grid gets the current camera's id, this screen finishes, and the full-screen-default
        // preference is left off.
        assertEquals("cam-door", started(CameraGridActivity.class).getStringExtra("selected_camera_id"));
        assertTrue(screen.isFinishing());
        assertFalse(new Prefs(app).isFullscreenDefault());
    }

    @Test
    public void thePlayerStartsOnceAndRunsAgainWhenItsSurfaceComesBack() throws Exception {
        SurfaceTexture texture = new SurfaceTexture(0);
        // The player is the texture view's surface listener, so the test calls its callbacks
        // directly rather than waiting for a real surface.
        HomeMonitorPlayer player = (HomeMonitorPlayer) ((TextureView) screen.findViewById(R.id.camera_texture_view)).getSurfaceTextureListener();
        player.onSurfaceTextureAvailable(texture, 4, 4);
        // A second start after the surface is already available must not add another player
        // thread.
        player.playerStart();
        player.onSurfaceTextureDestroyed(texture);
        // The thread ends some time after the surface is destroyed, so the count is polled until
        // it reaches zero.
        Wait.until(() -> players() == 0);
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 4, 4);
        // A new surface starts exactly one thread again.
        assertEquals(1, players());
        // Pausing stops the running player, so its thread does not add to the count seen by later
        // tests.
        controller.pause();
    }

    /**
     * Counts live threads in the whole JVM whose class name ends with "$PlayerThread", so a thread
     * left over from another test would count too.
     */
    private static long players() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("$PlayerThread")).count();
    }

    /**
     * Takes the next started intent off the application's queue and checks its target class. Each
     * call consumes one intent, so calls must follow the order in which activities were started.
     */
    private Intent started(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
