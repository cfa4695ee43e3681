/*
 * Draws one camera's picture through an OpenGL renderer that the controller holds and identifies
 * by an integer id. setCamera obtains or stops that id and records it in a static SparseArray, so
 * the static render(id) call can find this instance and ask the GLSurfaceView for a frame.
 * onDrawFrame then runs on the GL thread. It initializes the controller renderer on the first
 * draw, renders under the controller's OpenGL mutex and requests the next frame.
 */
package com.weldenor.aladdinsettopbox.homemonitor;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.weldenor.aladdincore.model.HomeMonitorCamera;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HomeMonitorRenderer implements GLSurfaceView.Renderer {
    private GLSurfaceView view;

    public interface HomeMonitorClientRendererCallback {
        void onPostRender();
    }

    private static final String TAG = "HomeMonitorRenderer";

    /**
     * Keyed by renderer id; an entry lives from setupHMCRenderer until stopOpenGLRenderer.
     */
    private static SparseArray<HomeMonitorRenderer> renderers = new SparseArray<>();

    private HomeMonitorCamera camera;
    private HomeMonitorController controller;

    private int width = 0;
    private int height = 0;
    private boolean cropImage;
    private boolean rendererInitialized;
    private int rendererId = 0;

    public HomeMonitorRenderer(GLSurfaceView view) {
        this.view = view;
        this.controller = HomeMonitorController.getInstance();
    }

    public int getId() { return rendererId; }
    public void setView(GLSurfaceView view) { this.view = view; }

    /**
     * Skips drawing without a camera or id. Initialization uses width and height from
     * onSurfaceChanged or the setters. rendererInitialized is set even when init fails, so init
     * isn't retried for this id. The next-frame broadcast goes out only after the mutex is
     * released.
     */
    @Override public synchronized void onDrawFrame(GL10 gl10) {
        final HomeMonitorCamera camera = this.camera;
        if (camera == null) {
            return;
        }
        int id = rendererId;
        if (id == 0) {
            return;
        }
        controller.lockOpenGLMutex();
        if (!rendererInitialized) {
            if (!controller.initOpenGLRenderer(id, width, height, cropImage)) {
                Log.w(TAG, "failed to init OpenGL renderer");
            }
            rendererInitialized = true;
        }
        if (!controller.renderOpenGL(id)) {
            Log.w(TAG, "failed to render OpenGL with renderer " + id);
        }
        controller.unlockOpenGLMutex();
        controller.sendNextFrameBroadcast(camera.getHMId());
    }

    @Override public synchronized void onSurfaceChanged(GL10 gl10, int width, int height) {
        this.width = width;
        this.height = height;
        Log.i(TAG, "renderer " + rendererId + " surface changed: "+ width + "x" + height);
    }

    private void stopOpenGLRenderer() {
        if (rendererId != 0) {
            Log.i(TAG, "stopping renderer " + rendererId);
            renderers.remove(rendererId);
            // The id is copied because the field is reset to 0 before the queued event runs on the
            // GL thread, where the controller stop takes place.
            final int previousRendererId = this.rendererId;
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    controller.stopOpenGLRenderer(previousRendererId);
                }
            });
            this.rendererId = 0;
        }
    }

    @Override public synchronized void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Log.i(TAG, "surface created");
    }

    public synchronized void setCamera(HomeMonitorCamera hmc) {
        Log.i(TAG, "setting camera object to LD " + (hmc == null ? null : hmc.getHMId()) + ", hiding OpenGL view");
        // A new renderer is set up only when either camera is null or the HMId differs.
        if ((camera == null) || (hmc == null) || (hmc.getHMId() != camera.getHMId())) {
            stopOpenGLRenderer();
            camera = hmc;
            if (hmc != null) {
                setupHMCRenderer();
            }
        }
    }

    private void setupHMCRenderer() {
        rendererId = HomeMonitorController.getInstance().requestOpenGLRenderer(camera.getHMId());
        renderers.put(rendererId, this);
        // Clearing the flag makes the next onDrawFrame initialize the new id on the GL thread.
        rendererInitialized = false;
        Log.i(TAG, "created renderer " + rendererId);
    }

    public static void render(final int rendererId) {
        HomeMonitorRenderer renderer = findRenderer(rendererId);
        if (renderer != null) {
            renderer.requestRender();
        }
    }

    /**
     * Visibility is changed on the UI thread, while view.requestRender asks GLSurfaceView to run
     * onDrawFrame on its render thread.
     */
    private synchronized void requestRender() {
        if (view.getVisibility() != View.VISIBLE) {
            ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("", "showing OpenGL view with renderer " + rendererId);
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
        view.requestRender();
    }

    public static HomeMonitorRenderer findRenderer(int rendererId) {
        return renderers.get(rendererId);
    }

    public void setCropImage(boolean cropImage) {
        this.cropImage = cropImage;
    }

    public void requestRenderIfPicturePresent() {
        // Nothing is requested before the first onDrawFrame has initialized the current id.
        if (rendererId == 0 || !rendererInitialized) {
            return;
        }
        requestRender();
    }

    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
}
