/*
 * Decodes an H.264 stream for one camera onto a TextureView with the platform MediaCodec decoder.
 * The controller hands frames to the static render method by renderer id, and the static map finds
 * the player for that id. requestRender then posts postFrame to the UI thread, where postFrame
 * reads the SPS and PPS to configure the decoder, queues slice data and releases one decoded
 * buffer to the surface per call. The PlayerThread is created when the texture surface appears;
 * its loop only waits, and once interrupted it stops the decoder and releases the surface.
 * setWidth, setHeight and setCropImage take effect only if called before setCamera.
 */
package com.weldenor.aladdinsettopbox.homemonitor;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.weldenor.aladdincore.model.HomeMonitorCamera;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class HomeMonitorPlayer implements TextureView.SurfaceTextureListener {
    private TextureView view;
    private static final String LOGGER_TAG = "HomeMonitorPlayer";

    public interface HomeMonitorClientRendererCallback {
        void onPostRender();
    }

    /**
     * Maps controller renderer ids to players so the static render callback can reach the
     * instance; entries are added in setupHMCRenderer and removed in stopHwH264Renderer.
     */
    private static Map<Integer, HomeMonitorPlayer> renderers = new HashMap<>();

    private HomeMonitorCamera camera;
    private HomeMonitorController controller;
    /**
     * Created once the TextureView surface exists and set back to null when the surface is
     * destroyed; requestRender drops frames while it is null.
     */
    private PlayerThread mPlayer = null;
    /**
     * Assigned by initDecoder on the current PlayerThread, and stopped and released by that
     * thread's run method.
     */
    private MediaCodec decoder;

    private int width = 0;
    private int height = 0;
    private boolean cropImage = false;
    private boolean rendererInitialized = false;
    /**
     * Zero means no controller renderer is held.
     */
    private int rendererId = 0;
    /**
     * One-shot flag that requestRender clears after the next frame it handles.
     */
    private volatile boolean isPrintOptionEnabled;

    /**
     * Indexed by the five-bit NAL unit type, used only in log messages, so every masked value from
     * 0 to 31 has an entry.
     */
    String[] naluTypesStrings = {
            "0: Unspecified (non-VCL)",
            "1: Coded slice of a non-IDR picture (VCL)",
            "2: Coded slice data partition A (VCL)",
            "3: Coded slice data partition B (VCL)",
            "4: Coded slice data partition C (VCL)",
            "5: Coded slice of an IDR picture (VCL)",
            "6: Supplemental enhancement information (SEI) (non-VCL)",
            "7: Sequence parameter set (non-VCL)",
            "8: Picture parameter set (non-VCL)",
            "9: Access unit delimiter (non-VCL)",
            "10: End of sequence (non-VCL)",
            "11: End of stream (non-VCL)",
            "12: Filler data (non-VCL)",
            "13: Sequence parameter set extension (non-VCL)",
            "14: Prefix NAL unit (non-VCL)",
            "15: Subset sequence parameter set (non-VCL)",
            "16: Reserved (non-VCL)",
            "17: Reserved (non-VCL)",
            "18: Reserved (non-VCL)",
            "19: Coded slice of an auxiliary coded picture without partitioning (non-VCL)",
            "20: Coded slice extension (non-VCL)",
            "21: Coded slice extension for depth view components (non-VCL)",
            "22: Reserved (non-VCL)",
            "23: Reserved (non-VCL)",
            "24: STAP-A Single-time aggregation packet (non-VCL)",
            "25: STAP-B Single-time aggregation packet (non-VCL)",
            "26: MTAP16 Multi-time aggregation packet (non-VCL)",
            "27: MTAP24 Multi-time aggregation packet (non-VCL)",
            "28: FU-A Fragmentation unit (non-VCL)",
            "29: FU-B Fragmentation unit (non-VCL)",
            "30: Unspecified (non-VCL)",
            "31: Unspecified (non-VCL)"
    };

    /**
     * Registers as the surface listener, so decoding can't start before onSurfaceTextureAvailable
     * fires.
     */
    public HomeMonitorPlayer(TextureView view) {
        this.view = view;
        this.controller = HomeMonitorController.getInstance();
        this.view.setSurfaceTextureListener(this);
    }

    public int getId() { return rendererId; }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        if (mPlayer == null) {
            if (view.getContext() instanceof Activity) {
                ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        mPlayer = new PlayerThread(new Surface(surface), width, height);
                        mPlayer.start();
                    }
                });
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mPlayer != null)
            mPlayer.interrupt();
        mPlayer = null;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Starts the thread only if it was never started, because Thread.start throws on a thread that
     * already ran; does nothing before the surface has created a thread.
     */
    public void playerStart() {
        Log.e(LOGGER_TAG, "player Started !!!!!");
        if (mPlayer != null && view.getContext() instanceof Activity) {
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    if (mPlayer.getState() == Thread.State.NEW)
                        mPlayer.start();
                }
            });
        }
    }

    public void playerStop() {
        if (mPlayer != null && view.getContext() instanceof Activity) {
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    mPlayer.interrupt();
                }
            });
        }
    }

    public void setPrintOption(boolean isPrintOptionEnabled) {
        this.isPrintOptionEnabled = isPrintOptionEnabled;
    }

    /**
     * Holds the decoder session for one Surface. Decoding happens in the synchronized postFrame,
     * which requestRender invokes on the UI thread; run only waits for an interrupt and then tears
     * down under the same lock, so teardown can't overlap a frame.
     */
    private class PlayerThread extends Thread {
        private Surface surface;
        private int w, h;
        ByteBuffer[] inputBuffers;
        ByteBuffer[] outputBuffers;
        /**
         * Set true only after configure, start and the buffer lookups all succeed; until then
         * postFrame skips every frame that doesn't begin with an SPS.
         */
        Boolean codecInited;
        /**
         * Count of queued input buffers, from which presentation times are derived.
         */
        int frames;

        public PlayerThread(Surface surface, int w, int h) {
            this.surface = surface;
            codecInited = false;
            this.w = w;
            this.h = h;

        }

        /**
         * Creates an AVC decoder that renders into this thread's Surface, with the SPS and PPS
         * (each still carrying its start code) as codec-specific data. Returns 1 on success and -1
         * on any failure. On failure codecInited stays false and a codec it created is released,
         * so the next SPS frame tries again; postFrame ignores the return value.
         */
        public int initDecoder(byte[] sps, byte[] pps, int w, int h) {
            int result = -1;

            try {
                inputBuffers = null;
                outputBuffers = null;
                decoder = MediaCodec.createDecoderByType("video/avc");
            } catch (Exception e) {
                return result;
            }

            if (decoder == null) {
                Log.e("DecodeActivity", "Can't find video info!");
            } else {
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                format.setInteger("max-input-size", 400000);
                format.setInteger("durationUs", 634467202);

                try {
                    decoder.configure(format, surface, null, 0);
                } catch (Exception e) {
                    decoder.release();
                    decoder = null;
                    return result;
                }
                frames = 0;

                try {
                    decoder.start();
                    // The output array is fetched here once and refreshed in postFrame on
                    // INFO_OUTPUT_BUFFERS_CHANGED.
                    inputBuffers = decoder.getInputBuffers();
                    outputBuffers = decoder.getOutputBuffers();
                } catch (Exception e) {
                    decoder.release();
                    decoder = null;
                    return result;
                }
                codecInited = true;
                Log.e(LOGGER_TAG, "CodecInited!");
                result = 1;
            }

            return result;
        }

        /**
         * Expects a frame that starts with a four-byte 00 00 00 01 start code, so the NAL type is
         * the low five bits of frame[4]; frames of 32 bytes or fewer are ignored. A frame may
         * carry an SPS, a PPS and a slice in turn, and index tracks the start code of the unit
         * being read. Each call queues at most one input buffer and releases at most one output
         * buffer.
         */
        public synchronized void postFrame(byte[] frame) {
            byte[] data = null;
            int spsSize = 0;
            int ppsSize = 0;
            int index = 0;
            int blockLength = 0;
            if (frame.length > 32) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();


                long startDecodeTime = System.currentTimeMillis();
                int naluType = frame[4] & 0x1f;

                Log.i(LOGGER_TAG, "~~~~~~~ Received NALU Type \"%@\" ~~~~~~~~" + naluTypesStrings[naluType]);

                // Before the codec exists, only a frame led by an SPS goes further, since the
                // decoder can't be configured without one.
                if (naluType == 7 || codecInited) {
                    if (naluType == 7) {
                        // SPS: its length ends at the next 00 00 00 01 start code
                        int cutoff = 0;
                        index = index + 4;
                        // The search begins after the leading start code and ends before position
                        // 40; if no start code is found by then, spsSize stays 0.
                        for (cutoff = index; cutoff < 40 && cutoff + 3 < frame.length; cutoff++) {
                            if (frame[cutoff] == 0x00 &&
                                    frame[cutoff + 1] == 0x00 &&
                                    frame[cutoff + 2] == 0x00 &&
                                    frame[cutoff + 3] == 0x01) {
                                // Example: start codes at 0 and 14 give spsSize 10, the bytes
                                // between them; index becomes 14 and the next NAL type is read
                                // from frame[18].
                                spsSize = cutoff - 4;
                                break;
                            }
                        }
                        index = spsSize + 4;

                        // Guards the read of frame[index + 4] below.
                        if (index + 4 >= frame.length) {
                            Log.e(LOGGER_TAG, "Frame too short for NALU header after SPS");
                            return;
                        }
                        naluType = frame[index + 4] & 0x1f;

                        Log.i(LOGGER_TAG, "~~~~~~~ Received NALU Type \"%@\" ~~~~~~~~" + naluTypesStrings[naluType]);
                    }

                    if (naluType == 8) {
                        // PPS: its length ends at the next 00 00 00 01 start code
                        int cutoff2 = 0;
                        index = index + 4;
                        // Scans at most 36 bytes past index, which now points at the PPS header;
                        // ppsSize counts the bytes from there to the next start code.
                        for (cutoff2 = index; cutoff2 < index + 36 && cutoff2 + 3 < frame.length; cutoff2++) {
                            if (frame[cutoff2] == 0x00 &&
                                    frame[cutoff2 + 1] == 0x00 &&
                                    frame[cutoff2 + 2] == 0x00 &&
                                    frame[cutoff2 + 3] == 0x01) {
                                // Continuing the example, index 18 and a start code at 22 give
                                // ppsSize 4.
                                ppsSize = cutoff2 - index;
                                break;
                            }
                        }

                        if (spsSize + 4 + ppsSize + 4 > frame.length) {
                            Log.e(LOGGER_TAG, "Frame too short for SPS/PPS");
                            return;
                        }
                        // Both copies keep their start code: sps is frame[0..spsSize+4) and pps
                        // the next ppsSize+4 bytes, frame[0..14) and frame[14..22) in the example.
                        byte[] sps = new byte[spsSize + 4];
                        byte[] pps = new byte[ppsSize + 4];
                        System.arraycopy(frame, 0, sps, 0, spsSize + 4);
                        System.arraycopy(frame, spsSize + 4 + 0, pps, 0, ppsSize + 4);

                        // A running decoder keeps its first parameter sets; later SPS and PPS
                        // units are only stepped over.
                        if (!codecInited) {
                            initDecoder(sps, pps, w, h);
                        }

                        // Moves index to the following start code, 22 in the example, whose NAL
                        // header is frame[26].
                        index = index + ppsSize;

                        if (index + 4 >= frame.length) {
                            Log.e(LOGGER_TAG, "Frame too short for NALU header after PPS");
                            return;
                        }
                        naluType = frame[index + 4] & 0x1f;

                        Log.i(LOGGER_TAG, "~~~~~~~ Received NALU Type \"%@\" ~~~~~~~~" + naluTypesStrings[naluType]);
                    }

                    if (codecInited) {
                        if (naluType == 5) {
                            // The copy starts one byte into the slice's four-byte start code, so
                            // the queued data begins with the three-byte 00 00 01 form and runs to
                            // the end of the frame. The six-byte check guards the log lines that
                            // read data[0] to data[5].
                            int offset = index + 1;
                            blockLength = frame.length - offset;
                            if (blockLength >= 6) {
                                data = new byte[blockLength];
                                System.arraycopy(frame, offset, data, 0, blockLength);
                                Log.i(LOGGER_TAG, String.format("IUU: %02x %02x %02x %02x %02x %02x", data[0], data[1], data[2], data[3], data[4], data[5]));

                                Log.i(LOGGER_TAG, String.format("IPP: %02x %02x %02x %02x %02x %02x", data[0], data[1], data[2], data[3], data[4], data[5]));
                            }
                        } else if (naluType == 1) {
                            // A non-IDR slice is always taken from frame[1], giving the same
                            // three-byte start code form; since the frame is over 32 bytes,
                            // blockLength is large enough for the six-byte logs.
                            blockLength = frame.length - 1;
                            data = new byte[blockLength];
                            System.arraycopy(frame, 1, data, 0, blockLength);
                            Log.i(LOGGER_TAG, String.format("PUU: %02x %02x %02x %02x %02x %02x", data[0], data[1], data[2], data[3], data[4], data[5]));
                            Log.i(LOGGER_TAG, String.format("PPP: %02x %02x %02x %02x %02x %02x", data[0], data[1], data[2], data[3], data[4], data[5]));
                        }

                        // Any other NAL type leaves data null, so nothing is queued.
                        if (data != null) {
                            // -100 matches no MediaCodec code, so a failed dequeue falls into the
                            // not-available branch like any negative index.
                            int inputBufIndex = -100;
                            try {
                                inputBufIndex = decoder.dequeueInputBuffer(10000);
                            } catch (Exception e) {
                            }

                            if (inputBufIndex >= 0) {
                                Log.v(LOGGER_TAG, "Queing frame of " + blockLength + " bytes.");
                                ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                                try {
                                    inputBuffer.clear();
                                    inputBuffer.put(data);
                                    // The presentation time uses the count of frames queued so
                                    // far, which only advances on a successful queue.
                                    decoder.queueInputBuffer(inputBufIndex, 0, blockLength, computePresentationTime(frames), 0);
                                    frames++;
                                } catch (Exception e) {
                                    Log.e(LOGGER_TAG, "Failed to add buffer!!!");
                                }
                            } else {
                                Log.e(LOGGER_TAG, "Failed to get input buffer!!!!");
                            }
                        } else {
                            Log.e(LOGGER_TAG, "Have no data to post to Codec!!");
                        }

                        if (codecInited) {
                            // Get output from the decoder
                            int outputBufIndex = -1;
                            try {
                                outputBufIndex = decoder.dequeueOutputBuffer(info, 1000);
                            } catch (Exception e) {
                            }

                            // One output buffer at most is drained per posted frame, after waiting
                            // up to 1000 microseconds.
                            switch (outputBufIndex) {
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    Log.d("DecodeActivity", "New format " + decoder.getOutputFormat());
                                    break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                                    break;
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                                    outputBuffers = decoder.getOutputBuffers();

                                    break;
                                default:
                                    ByteBuffer outputBuffer = outputBuffers[outputBufIndex];
                                    Log.v("DecodeActivity", "We can't use this buffer but render it due to the API limit, " + outputBuffer);
                                    // Passing true renders the buffer to the Surface given in
                                    // configure; its ByteBuffer contents are never read.
                                    decoder.releaseOutputBuffer(outputBufIndex, true);
                                    break;
                            }
                        }
                    }
                } else {
                    Log.i(LOGGER_TAG, "Video error: Frame is not an I Frame and format description is null");
                }
            }
        }

        /**
         * Spaces frames 40000 microseconds apart (25 per second) after a fixed 132: frame 0 is at
         * 132 and frame 3 at 120132. The long literal makes the product 64-bit, so large frame
         * counts don't overflow int.
         */
        private long computePresentationTime(int frameIndex) {
            return 132 + frameIndex * 1000000L / 25;
        }

        /**
         * Keeps the thread alive until interrupted. Until the codec is initialized the loop
         * re-checks the flag without sleeping; after that it sleeps 40 ms per pass, and an
         * interrupt during the sleep also ends the loop.
         */
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long startMs = System.currentTimeMillis();

            while (!Thread.interrupted()) {
                if (!codecInited)
                    continue;

                try {
                    sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Takes the same lock as postFrame, so the decoder is stopped only between frames.
            // Clearing codecInited makes later postFrame calls skip slices until an SPS configures
            // a new decoder.
            synchronized (this) {
                if (codecInited) {
                    codecInited = false;

                    decoder.stop();
                    decoder.release();
                }
                surface.release();
            }
        }
    }


    public void setWidth(int w) {
        this.width = w;
    }

    public void setHeight(int h) {
        this.height = h;
    }

    /**
     * Removes the map entry before asking the controller to stop, so no further render callback
     * reaches this player, then clears the id.
     */
    private void stopHwH264Renderer() {
        if (rendererId != 0) {
            Log.i(LOGGER_TAG, "stopping renderer " + rendererId);
            renderers.remove(rendererId);
            controller.stopHwH264Renderer(rendererId);
            rendererId = 0;
        }
    }

    /**
     * A new renderer is set up only when the camera changes, meaning either side is null or the
     * HMId differs; passing null only stops the current renderer.
     */
    public synchronized void setCamera(HomeMonitorCamera camera) {
        Log.i(LOGGER_TAG, "setting camera object to LD " + (camera == null ? null : camera.getHMId()) + ", hiding OpenGL view");
        if ((this.camera == null) || (camera == null) || (camera.getHMId() != this.camera.getHMId())) {
            stopHwH264Renderer();
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            this.camera = camera;
            if (camera != null) {
                setupHMCRenderer();
            }
        }
    }

    /**
     * Reads the current width, height and cropImage. A failed init is only logged, and the id
     * stays registered.
     */
    private void setupHMCRenderer() {
        rendererId = controller.requestHwH264Renderer(camera.getHMId());
        renderers.put(rendererId, this);
        rendererInitialized = false;
        if (!controller.initHwH264Renderer(rendererId, width, height, cropImage)) {
            Log.w(LOGGER_TAG, "failed to init OpenGL renderer");
        }
        Log.i(LOGGER_TAG, "created renderer " + rendererId);
    }

    /**
     * Static entry used by the controller; frames for an unknown or stopped id are dropped.
     */
    public static void render(final int rendererId,final byte[]  frame) {
        HomeMonitorPlayer renderer = findRenderer(rendererId);
        if (renderer != null) {
            renderer.requestRender(frame);
        }
    }

    /**
     * Does nothing until the surface has produced a PlayerThread, and the posting path also needs
     * the view's context to be an Activity. Showing the view, decoding and invalidating the parent
     * are handed to the UI thread in that order. The next-frame broadcast is sent right away, not
     * after decoding.
     */
    private synchronized void requestRender(final byte[]  frame) {
        if (mPlayer != null) {
            if (view.getContext() instanceof Activity) {
                if (view.getVisibility() != View.VISIBLE) {
                    ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i(LOGGER_TAG, "showing Surface view with renderer " + rendererId);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // Captured so the decode runs on the thread that is current now, even if the
                // surface is destroyed and mPlayer cleared before the runnable runs.
                final PlayerThread player = mPlayer;
                ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        player.postFrame(frame);
                    }
                });

                controller.sendNextFrameBroadcast(camera.getHMId());
                ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        ((View)view.getParent()).invalidate();
                    }
                });
            }
            if (isPrintOptionEnabled) {
                isPrintOptionEnabled = false;
            }

            Log.i(LOGGER_TAG, "request render for renderer " + rendererId);
        }
    }

    private static HomeMonitorPlayer findRenderer(int rendererId) {
        return renderers.get(rendererId);
    }

    public void setCropImage(boolean cropImage) {
        this.cropImage = cropImage;
    }

    public void requestRenderIfPicturePresent() {
        if (rendererId != 0 && rendererInitialized) {
        }
    }
}
