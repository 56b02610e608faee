package com.bravador.app.barcode.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the device camera, shows its preview on a surface and hands the preview frames to a
 * detector on a thread of its own. Only the newest frame waits for the detector; a frame that is
 * replaced before the detector takes it is dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final String TAG = "CameraSource";

    // Number of preview buffers the camera fills in turn
    private static final int BUFFER_COUNT = 4;

    private Context context;
    private Detector<?> detector;

    private final Object camera_lock = new Object();
    private Camera camera;

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requested_width = 1024;
    private int requested_height = 768;
    private float requested_fps = 30.0f;
    private String focus_mode = null;
    private String flash_mode = null;

    // Set when the camera is opened
    private Size preview_size;
    private int rotation;

    private Thread processing_thread;
    private frame_processor processor;

    /**
     * Builds a camera source for a detector.
     */
    public static class Builder {
        private final CameraSource source = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            source.context = context;
            source.detector = detector;
        }

        /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        /** The supported preview size closest to this one is used */
        public Builder setRequestedPreviewSize(int width, int height) {
            source.requested_width = width;
            source.requested_height = height;
            return this;
        }

        /** The supported frame rate range closest to this rate is used */
        public Builder setRequestedFps(float fps) {
            source.requested_fps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode, or null for the camera's default */
        public Builder setFocusMode(String mode) {
            source.focus_mode = mode;
            return this;
        }

        /** A Camera.Parameters flash mode, or null for the camera's default */
        public Builder setFlashMode(String mode) {
            source.flash_mode = mode;
            return this;
        }

        public CameraSource build() {
            source.processor = source.new frame_processor();
            return source;
        }
    }

    /**
     * Opens the camera and starts the preview on the holder's surface and the frames to the
     * detector. Does nothing when already started.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (camera_lock) {
            if (camera != null) {
                return this;
            }

            camera = create_camera();
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                camera.release();
                camera = null;
                throw e;
            }
        }

        processor.set_active(true);
        processing_thread = new Thread(processor);
        processing_thread.start();
        return this;
    }

    /**
     * Stops the frames to the detector and closes the camera. The source can be started again.
     */
    public void stop() {
        processor.set_active(false);
        if (processing_thread != null) {
            try {
                // wait until the detector is done with the current frame
                processing_thread.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for the frame processing thread");
            }
            processing_thread = null;
        }

        synchronized (camera_lock) {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector. The source cannot be used afterwards.
     */
    public void release() {
        stop();
        detector.release();
    }

    /** The preview size in use, or null before the camera was opened */
    public Size getPreviewSize() {
        return preview_size;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Starts one auto focus pass of the open camera; the callback may be null.
     */
    public void autoFocus(Camera.AutoFocusCallback callback) {
        synchronized (camera_lock) {
            if (camera != null) {
                camera.autoFocus(callback);
            }
        }
    }

    /**
     * Sets the focus mode of the open camera.
     * @return false when no camera is open or the mode is not supported
     */
    public boolean setFocusMode(String mode) {
        synchronized (camera_lock) {
            if (camera != null && mode != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> supported = parameters.getSupportedFocusModes();
                if (supported != null && supported.contains(mode)) {
                    parameters.setFocusMode(mode);
                    camera.setParameters(parameters);
                    focus_mode = mode;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sets the flash mode of the open camera.
     * @return false when no camera is open or the mode is not supported
     */
    public boolean setFlashMode(String mode) {
        synchronized (camera_lock) {
            if (camera != null && mode != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> supported = parameters.getSupportedFlashModes();
                if (supported != null && supported.contains(mode)) {
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                    flash_mode = mode;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Opens the camera of the requested facing and sets it up: preview size, frame rate, NV21
     * frames, rotation, focus and flash, and the buffers the preview frames are written into.
     */
    private Camera create_camera() throws IOException {
        int camera_id = camera_id_for_facing(facing);
        if (camera_id == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera new_camera = Camera.open(camera_id);
        Camera.Parameters parameters = new_camera.getParameters();

        Camera.Size size = closest_preview_size(parameters.getSupportedPreviewSizes());
        if (size == null) {
            new_camera.release();
            throw new IOException("Could not find suitable preview size.");
        }
        preview_size = new Size(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);

        int[] fps_range = closest_fps_range(parameters.getSupportedPreviewFpsRange());
        if (fps_range != null) {
            parameters.setPreviewFpsRange(fps_range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fps_range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        set_rotation(new_camera, parameters, camera_id);

        // Modes the camera does not support are left at its default
        if (focus_mode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focus_mode)) {
            parameters.setFocusMode(focus_mode);
        }
        if (flash_mode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flash_mode)) {
            parameters.setFlashMode(flash_mode);
        }

        new_camera.setParameters(parameters);

        new_camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                processor.set_next_frame(data, camera);
            }
        });
        // NV21 takes 12 bits per pixel
        int buffer_size = (int) Math.ceil(size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0) + 1;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            new_camera.addCallbackBuffer(new byte[buffer_size]);
        }

        return new_camera;
    }

    private static int camera_id_for_facing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size with the smallest width plus height difference to the requested size.
     */
    private Camera.Size closest_preview_size(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int best_diff = Integer.MAX_VALUE;
        if (sizes == null) return null;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requested_width) + Math.abs(size.height - requested_height);
            if (diff < best_diff) {
                best = size;
                best_diff = diff;
            }
        }
        return best;
    }

    /**
     * The supported range whose ends are closest to the requested rate (ranges are in fps * 1000).
     */
    private int[] closest_fps_range(List<int[]> ranges) {
        int wanted = (int) (requested_fps * 1000.0f);
        int[] best = null;
        int best_diff = Integer.MAX_VALUE;
        if (ranges == null) return null;
        for (int[] range : ranges) {
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < best_diff) {
                best = range;
                best_diff = diff;
            }
        }
        return best;
    }

    /**
     * Turns the preview to the screen's rotation and keeps the frames' rotation for the detector.
     */
    private void set_rotation(Camera camera, Camera.Parameters parameters, int camera_id) {
        WindowManager window_manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (window_manager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:  degrees = 90;  break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camera_id, info);

        int angle;
        int display_angle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            // the front preview is mirrored
            display_angle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            display_angle = angle;
        }

        // Frame.ROTATION_0 to ROTATION_270 are 0 to 3
        rotation = angle / 90;
        camera.setDisplayOrientation(display_angle);
        parameters.setRotation(angle);
    }

    /**
     * Runs on its own thread: waits for the newest preview frame, hands it to the detector and
     * gives the buffer back to the camera.
     */
    private class frame_processor implements Runnable {
        private final Object lock = new Object();
        private boolean active = false;
        private byte[] pending_data;
        private int pending_id = 0;
        private long pending_time;
        private final long start_time = SystemClock.elapsedRealtime();

        void set_active(boolean value) {
            synchronized (lock) {
                active = value;
                pending_data = null;
                lock.notifyAll();
            }
        }

        /**
         * Called on the camera's thread with a filled buffer; a frame still waiting is dropped and
         * its buffer given back.
         */
        void set_next_frame(byte[] data, Camera camera) {
            synchronized (lock) {
                if (pending_data != null) {
                    camera.addCallbackBuffer(pending_data);
                }
                pending_data = data;
                pending_id++;
                pending_time = SystemClock.elapsedRealtime() - start_time;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                Frame frame;
                byte[] data;

                synchronized (lock) {
                    while (active && pending_data == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }

                    data = pending_data;
                    pending_data = null;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), preview_size.getWidth(), preview_size.getHeight(), ImageFormat.NV21)
                            .setId(pending_id)
                            .setTimestampMillis(pending_time)
                            .setRotation(rotation)
                            .build();
                }

                try {
                    detector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown from receiver.", e);
                } finally {
                    synchronized (camera_lock) {
                        if (camera != null) {
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            }
        }
    }
}
