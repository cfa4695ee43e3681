/*
 * A process-wide wrapper around the HomeMonitor library. init creates the single instance and
 * registers callbacks with the library, and the public instance methods then forward to
 * HomeMonitor.getInstance(). init must run before getInstance, which otherwise logs an error and
 * returns null. The OpenGL and hardware H.264 renderer callbacks hand renderer ids and frames on
 * to HomeMonitorRenderer and HomeMonitorPlayer. initViewer prepares the viewer, startViewer starts
 * it, and video, rendering, commands and audio are then driven by device or renderer id.
 */
package com.weldenor.aladdinsettopbox.homemonitor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.homemonitor.HomeMonitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HomeMonitorController {
    private static final String TAG = "AladdinController";

    /**
     * The single shared instance, assigned only in init and null until then.
     */
    private static HomeMonitorController instance;
    /**
     * Guards startViewer so the library's startViewer runs at most once per controller, since
     * nothing in this class resets it.
     */
    private boolean viewerStarted = false;
    /**
     * The application is the Context used to send broadcasts and to set the CA certificate path.
     */
    private final AladdinApplication app;

    private static final String CAMERA_STATUS_CHANGE_BROADCAST_ACTION = "com.weldenor.aladdinmobile.controller.cameraStatus";
    private static final String NEXT_FRAME_BROADCAST_ACTION = "com.weldenor.aladdinmobile.activity.nextFrame";

    /**
     * Private, so instances come only from init.
     */
    private HomeMonitorController(AladdinApplication app) {
        this.app = app;
    }

    /**
     * A second call only logs a warning, so the app passed then is ignored and the first instance
     * is kept. The instance is assigned before HomeMonitor.init is called.
     */
    public static void init(AladdinApplication app) {
        if (instance == null) {
            instance = new HomeMonitorController(app);

            HomeMonitor.init(
                    "http://hm-backend.example/app",
                    new HomeMonitor.ConnectionStatusCallback() {
                        @Override
                        public void call(int ldId, boolean connected) {
                        }
                    },
                    new HomeMonitor.NextVideoFrameCallback() {
                        @Override
                        public void call(byte[] frame, int ldId) {
                        }
                    },
                    new HomeMonitor.SendCommandCallback() {
                        @Override
                        public void call(String correlator, boolean result) {
                        }
                    },
                    new HomeMonitor.ErrorCallback() {
                        @Override
                        public void call(String errorMessage, int deviceId) {
                        }
                    },
                    new HomeMonitor.OpenGLRendererCallback() {
                        // The library calls this with a renderer id, and drawing is delegated to
                        // HomeMonitorRenderer.
                        @Override
                        public void call(int rendererId) {
                            HomeMonitorRenderer.render(rendererId);
                        }
                    },
                    new HomeMonitor.HwH264RendererCallback() {
                        // Receives a renderer id and frame bytes and passes both to
                        // HomeMonitorPlayer.
                        @Override
                        public void call(int rendererId, byte[] frame) {
                            HomeMonitorPlayer.render(rendererId, frame);
                        }
                    });
        } else {
            Log.w(HomeMonitorController.class.getSimpleName(),
                    "instance already created");
        }
    }

    /**
     * Returns null after logging an error if init has not run, so callers that use the result
     * directly will throw NullPointerException.
     */
    public static HomeMonitorController getInstance() {
        if (instance == null) {
            Log.e(HomeMonitorController.class.getSimpleName(),
                    "instance null, call init first!");
        }
        return instance;
    }

    private void onCameraStatusChange(int ldId, boolean isConnected) {
    }

    /**
     * Sends the camera id under the status-change action. Passing a permission to sendBroadcast
     * limits delivery to receivers that hold it.
     */
    private void broadcastCameraStatusIntent(int cameraId) {
        Intent broadcast = new Intent();
        broadcast.setAction(CAMERA_STATUS_CHANGE_BROADCAST_ACTION);
        broadcast.putExtra("cameraId", cameraId);

        app.sendBroadcast(broadcast,
                "com.weldenor.hm.android.permission.RECEIVE_CAMERA_STATUS");
    }

    /**
     * Decodes the frame bytes as an image with BitmapFactory, and a null frame is skipped.
     * BitmapFactory returns null when the bytes cannot be decoded, and that case only logs a
     * warning.
     */
    private void onNextVideoFrame(byte[] frame, int ldId) {
        if (frame != null) {
            try {
                InputStream bis = new ByteArrayInputStream(frame);
                Bitmap bmp = BitmapFactory.decodeStream(bis);
                bis.close();
                if (bmp == null) {
                    Log.w(TAG, "Bitmap frame is null!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same broadcast pattern as the status change, but with the next-frame action and the
     * same receive permission.
     */
    public void sendNextFrameBroadcast(int cameraId) {
        Intent broadcast = new Intent();
        broadcast.setAction(NEXT_FRAME_BROADCAST_ACTION);
        broadcast.putExtra("cameraId", cameraId);

        app.sendBroadcast(broadcast,
                "com.weldenor.hm.android.permission.RECEIVE_CAMERA_STATUS");
    }

    // ///////////////////////////////////////////////////////////////////////
    // Viewer
    // ///////////////////////////////////////////////////////////////////////

    public void initViewer() {
        // The library's viewer is initialised before the CA certificate path is set from the
        // application.
        HomeMonitor.getInstance().initViewer();

        // Exceptions from setting the certificate path are caught and logged at debug level, so
        // they do not leave initViewer.
        try {
            HomeMonitor.getInstance().initCACertificatePath(app);
        } catch (Exception e) {
            Log.d(TAG, "Exception in initialize: " + e.getMessage());
        }
    }

    public void startViewer(String sessionId) {
        // Second and later calls are ignored, even when they pass a different session id.
        if (!viewerStarted) {
            viewerStarted = true;
            HomeMonitor.getInstance().startViewer(sessionId);
        }
    }

    public boolean startVideo(int lanDeviceId, boolean lowResolution) {
        return HomeMonitor.getInstance().startVideo(lanDeviceId, lowResolution);
    }

    public int startVideoLocal(String url) {
        return HomeMonitor.getInstance().startVideoLocal(url);
    }

    public void stopVideo(int lanDeviceId) {
        HomeMonitor.getInstance().stopVideo(lanDeviceId);
    }

    public boolean sendCommand(int lanDeviceId, String cmd) {
        return HomeMonitor.getInstance().sendCommand(lanDeviceId, cmd);
    }

    public boolean getSingleImages(int lanDeviceId, boolean lowResolution, float interval) {
        return HomeMonitor.getInstance().getSingleImages(lanDeviceId, lowResolution,
                interval);
    }

    public int requestOpenGLRenderer(int lanDeviceId) {
        return HomeMonitor.getInstance().requestOpenGLRenderer(lanDeviceId);
    }

    public boolean initOpenGLRenderer(int rendererId, int width, int height,
                                      boolean cropImage) {
        return HomeMonitor.getInstance().initOpenGLRenderer(rendererId, width, height,
                cropImage);
    }

    public void stopOpenGLRenderer(int rendererId) {
        HomeMonitor.getInstance().stopOpenGLRenderer(rendererId);
    }

    public boolean renderOpenGL(int rendererId) {
        return HomeMonitor.getInstance().renderOpenGL(rendererId);
    }

    public boolean renderOpenGLToImage(int rendererId) {
        return HomeMonitor.getInstance().renderOpenGLToImage(rendererId);
    }

    /**
     * The library's lock and unlock are exposed as separate calls, so pairing them is left to the
     * caller.
     */
    public void lockOpenGLMutex() {
        HomeMonitor.getInstance().lockOpenGLMutex();
    }

    public void unlockOpenGLMutex() {
        HomeMonitor.getInstance().unlockOpenGLMutex();
    }

    public boolean initHwH264Renderer(int rendererId, int width, int height,
                                      boolean cropImage) {
        return HomeMonitor.getInstance().initHwH264Renderer(rendererId, width,
                height, cropImage);
    }

    public boolean renderHwH264(int rendererId) {
        return HomeMonitor.getInstance().renderHwH264(rendererId);
    }

    public void stopHwH264Renderer(int previousRendererId) {
        HomeMonitor.getInstance().stopHwH264Renderer(previousRendererId);
    }

    public int requestHwH264Renderer(int cameraId) {
        return HomeMonitor.getInstance().requestHwH264Renderer(cameraId);
    }

    /**
     * These mute and unmute all audio, while mute and unmute below take a single device id.
     */
    public void muteAll() {
        HomeMonitor.getInstance().muteAll();
    }

    public void unmuteAll() {
        HomeMonitor.getInstance().unmuteAll();
    }

    public void mute(int deviceId) {
        HomeMonitor.getInstance().mute(deviceId);
    }

    public void unmute(int deviceId) {
        HomeMonitor.getInstance().unmute(deviceId);
    }
}
