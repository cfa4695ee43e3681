/*
 * The Java side of a JNI bridge to native viewer libraries. The static initializer loads the
 * libraries when the class is initialized, before any native method can run. One instance is
 * created by init and returned by getInstance; its constructor stores six callbacks and passes the
 * server URL to native code. The native side calls the private dispatcher methods, and each one
 * forwards to the matching registered callback or logs an error when none is set; the setters can
 * swap callbacks later. initCACertificatePath copies a bundled certificate file into internal
 * storage and then gives its path to the native code.
 */
package com.weldenor.homemonitor;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HomeMonitor {
    
    private static final String TAG = "HomeMonitor";
    
    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static HomeMonitor instance;
    
    private ConnectionStatusCallback connectionStatusCallbackReference = null;
    private NextVideoFrameCallback nextVideoFrameCallbackReference = null;
    private SendCommandCallback sendCommandCallbackReference = null;
    private ErrorCallback errorCallbackReference = null;
    private OpenGLRendererCallback openGLRendererCallbackReference = null;
    private HwH264RendererCallback hwH264RendererCallbackReference = null;
    
    static {
        // Loaded in this order once per class initialization; if any library is missing,
        // loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("ffmpeg-hm");
        System.loadLibrary("HMViewerJNI");
        Log.d(TAG, "libraries loaded");
    }
    
    private HomeMonitor(final String serverUrl,
            ConnectionStatusCallback connectionStatusCallbackReference,
            NextVideoFrameCallback nextVideoFrameCallbackReference,
            SendCommandCallback sendCommandCallbackReference,
            ErrorCallback errorCallbackReference,
            OpenGLRendererCallback openGLRendererCallbackReference,
            HwH264RendererCallback hwH264RendererCallbackReference) {
        
        this.connectionStatusCallbackReference = connectionStatusCallbackReference;
        this.nextVideoFrameCallbackReference = nextVideoFrameCallbackReference;
        this.sendCommandCallbackReference = sendCommandCallbackReference;
        this.errorCallbackReference = errorCallbackReference;
        this.openGLRendererCallbackReference = openGLRendererCallbackReference;
        this.hwH264RendererCallbackReference = hwH264RendererCallbackReference;
        
        // This native call runs inside the constructor, which works because the static block has
        // already loaded the libraries.
        setServerUrl(serverUrl);
    }
    
    /**
     * Each setter replaces one callback; passing null makes the matching dispatcher log an error
     * instead of forwarding.
     */
    public void setConnectionStatusCallbackReference(ConnectionStatusCallback connectionStatusCallbackReference) {
        this.connectionStatusCallbackReference = connectionStatusCallbackReference;
    }
    
    public void setNextVideoFrameCallbackReference(NextVideoFrameCallback nextVideoFrameCallbackReference) {
        this.nextVideoFrameCallbackReference = nextVideoFrameCallbackReference;
    }
    
    public void setSendCommandCallbackReference(SendCommandCallback sendCommandCallbackReference) {
        this.sendCommandCallbackReference = sendCommandCallbackReference;
    }
    
    public void setErrorCallbackReference(ErrorCallback errorCallbackReference) {
        this.errorCallbackReference = errorCallbackReference;
    }
    
    public void setOpenGLRendererCallbackReference(OpenGLRendererCallback openGLRendererCallbackReference) {
        this.openGLRendererCallbackReference = openGLRendererCallbackReference;
    }
    
    public void setHwH264RendererCallbackReference(HwH264RendererCallback hwH264RendererCallbackReference) {
        this.hwH264RendererCallbackReference = hwH264RendererCallbackReference;
    }

    public static HomeMonitor getInstance() {
        return instance;
    }

    public static void init(String serverUrl,
            ConnectionStatusCallback connectionStatusCallbackReference,
            NextVideoFrameCallback nextVideoFrameCallbackReference,
            SendCommandCallback sendCommandCallbackReference,
            ErrorCallback errorCallbackReference,
            OpenGLRendererCallback openGLRendererCallbackReference,
            HwH264RendererCallback hwH264RendererCallbackReference) {
        
        // Only the first call creates the instance; later calls, even with a different URL or
        // different callbacks, are ignored, so the setters are the way to change callbacks
        // afterwards.
        if (HomeMonitor.instance == null) {
            HomeMonitor.instance = new HomeMonitor(serverUrl,
                    connectionStatusCallbackReference,
                    nextVideoFrameCallbackReference,
                    sendCommandCallbackReference,
                    errorCallbackReference,
                    openGLRendererCallbackReference,
                    hwH264RendererCallbackReference);
        } 
    }
    
    // Copies the bundled CA certificates to internal storage and hands the path to the native code
    public void initCACertificatePath(Context context) throws IOException {

        // The resource is copied to cacert.pem in the app files directory, replacing any earlier
        // copy on every call.
        InputStream in = context.getResources().openRawResource(R.raw.cacerts);
        String filesDir = context.getFilesDir().getAbsolutePath();
        String cacertPath = filesDir + "/cacert.pem";
        FileOutputStream out = new FileOutputStream(cacertPath);
        byte[] buffer = new byte[4096];
        int bytes;
        // read returns -1 at end of stream and otherwise the number of bytes filled, so only that
        // many bytes are written each time.
        while ((bytes = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytes);
        }
        // The output is closed before the path is handed over, so the native side sees a fully
        // written file.
        out.close();

        setCACertificatePath(cacertPath);        
    }
    
    /**
     * Called by each dispatcher when its callback field is null.
     */
    private void logCallbackUnregistered(String cbName) {
        Log.e(TAG, cbName + " called from JNI code but no " + cbName + " is registered");
    }
    
    /*
     * Native methods
     */
    public native void initViewer();
    
    public native void startViewer(String urlToConfRepository);
    
    public native void stopViewer();
    
    public native void finalizeViewer();
    
    public native void setCACertificatePath(String path);
    
    public native void setServerUrl(String url);
    
    public native boolean startVideo(int chnId, boolean keepAspect);
    
    public native void stopVideo(int hmViewerId);
    
    public native void mute(int hmViewerId);
    
    public native void unmute(int hmViewerId);
    
    public native void muteAll();
    
    public native void unmuteAll();
    
    public native boolean sendCommand(int chnId, String jsonRpcStr);

    public native boolean getSingleImages(int chnId, boolean keepAspect, float expectedZoomRatio);

    public native int startVideoLocal(String sdpFileName);

    public native long getTotalUsage();
    
    public interface ConnectionStatusCallback {
        public void call(int hmViewerId, boolean status/*true:connected, false:disconnected*/);
    }
    
    public interface NextVideoFrameCallback {
        public void call(byte[] videoFrame, int hmViewerId);
    }
    
    public interface SendCommandCallback {
        public void call(String correlator, boolean status/*true:success, false:failed*/);
    }
    
    public interface ErrorCallback {
        public void call(String errorString, int hmViewerId);
    }
    
    public interface OpenGLRendererCallback {
        public void call(int hmViewerId);
    }
    
    public interface HwH264RendererCallback {
        public void call(int hmViewerId, byte[] nalu);
    }
    
    public interface ServerUrlProvider {
        String get();
    }
    
    /**
     * These private methods have no Java caller; the log text marks them as called from JNI code,
     * so the native side depends on their names and signatures staying the same.
     */
    private void connectionStatusCallback(int hmViewerId, boolean status) {
        if (connectionStatusCallbackReference != null) {
            connectionStatusCallbackReference.call(hmViewerId, status);
        } else {
            logCallbackUnregistered("connectionStatusCallback");
        }
    }
    
    /**
     * The frame array is passed to the callback as received, without copying.
     */
    private void nextVideoFrameCallback(byte[] videoFrame, int hmViewerId) {
        if (nextVideoFrameCallbackReference != null) {
            nextVideoFrameCallbackReference.call(videoFrame, hmViewerId);
        } else {
            logCallbackUnregistered("nextVideoFrameCallback");
        }
    }
    
    private void sendCommandCallback(String correlator, boolean status) {
        if (sendCommandCallbackReference != null) {
            sendCommandCallbackReference.call(correlator, status);
        } else {
            logCallbackUnregistered("sendCommandCallback");
        }
    }
    
    /**
     * Forwards error text from the native side together with the viewer id it belongs to.
     */
    private void errorCallback(String errorString, int hmViewerId) {
        if (errorCallbackReference != null) {
            errorCallbackReference.call(errorString, hmViewerId);
        } else {
            logCallbackUnregistered("errorCallback");
        }
    }
    
    private void openGLRendererCallback(int hmViewerId) {
        if (openGLRendererCallbackReference != null) {
            openGLRendererCallbackReference.call(hmViewerId);
        } else {
            logCallbackUnregistered("openGLRendererCallback");
        }
    }
    
    /**
     * Forwards a NAL unit byte array to the registered hardware renderer callback.
     */
    private void hwH264RendererCallback(int hmViewerId, byte[] nalu) {
        if (hwH264RendererCallbackReference != null) {
            hwH264RendererCallbackReference.call(hmViewerId, nalu);
        } else {
            logCallbackUnregistered("hwH264RendererCallback");
        }
    } 
    
    public native int requestOpenGLRenderer(int hmViewerId);
    
    public native void stopOpenGLRenderer(int hmViewerId);
    
    public native boolean initOpenGLRenderer(int hmViewerId, int width, int height, boolean keepAspectRatio);

    public native boolean renderOpenGL(int hmViewerId);

    public native boolean renderOpenGLToImage(int hmViewerId);
    
    public native void lockOpenGLMutex();

    public native void unlockOpenGLMutex();
    
    public native int requestHwH264Renderer(int hmViewerId);
    
    public native void stopHwH264Renderer(int rendererId);
    
    public native boolean initHwH264Renderer(int rendererId, int width, int height, boolean keepAspectRatio);

    public native boolean renderHwH264(int rendererId);
}
