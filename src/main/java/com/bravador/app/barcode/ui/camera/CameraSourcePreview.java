/*
 * Shows a camera preview in a SurfaceView child and sizes that child to the preview's aspect
 * ratio. The camera needs two things before it can start, a start request and a created surface,
 * and these can arrive in either order. start records the request, the surface callback records
 * that the surface exists, and startIfReady runs from both paths and from every layout pass, so
 * the camera starts once both hold. After starting, the preview size, adjusted for orientation,
 * and the camera facing go to an optional overlay.
 */
package com.bravador.app.barcode.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Preview the camera image in the screen.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private Context mContext;
    private SurfaceView mSurfaceView;
    /**
     * Set by start and cleared once startIfReady has started the camera, so later layout passes do
     * not start it again.
     */
    private boolean mStartRequested;
    /**
     * Cleared in surfaceDestroyed, so startIfReady never starts the camera on a surface that no
     * longer exists.
     */
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;

    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mStartRequested = false;
        mSurfaceAvailable = false;

        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * start cameraSource
     * @param cameraSource CameraSource
     * @throws IOException IOException
     */
    public void start(CameraSource cameraSource) throws IOException, SecurityException {
        // A null source stops the current one and then replaces it, so nothing is left to start.
        if (cameraSource == null) {
            stop();
        }

        mCameraSource = cameraSource;

        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    /**
     * start cameraSource and draw on the given overlay
     * @param cameraSource CameraSource
     * @param overlay GraphicOverlay
     * @throws IOException IOException
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException, SecurityException {
        // Stored before delegating, so the startIfReady call inside start can already configure
        // this overlay.
        mOverlay = overlay;
        start(cameraSource);
    }

    /**
     * stop
     */
    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    /**
     *release
     */
    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            // Nulling the field makes later stop and release calls do nothing until start supplies
            // a new source.
            mCameraSource = null;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceAvailable = true;

            try {
                // Handles a start requested before the surface existed; errors are logged because
                // this callback cannot throw IOException.
                startIfReady();
            } catch (SecurityException se) {
                Log.e(TAG, "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Starts the camera once a start was requested and the surface is available.
     * @throws IOException IOException
     */
    @SuppressLint("MissingPermission")
    private void startIfReady() throws IOException, SecurityException {
        // When either flag is false nothing happens, and the pending request stays set for a later
        // attempt.
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());

            if (mOverlay != null) {
                Size size = mCameraSource.getPreviewSize();
                // For a 640x480 preview, min is 480 and max is 640, so portrait gives the overlay
                // 480 wide by 640 high.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());

                if (isPortraitMode()) {
                    // Swap width and height sizes when in portrait, since it will be rotated by
                    // 90 degrees
                    mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                } else {
                    mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                }

                mOverlay.clear();
            }

            mStartRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fallback size, used while there is no source or the source has no preview size yet.
        int width = 320;
        int height = 240;

        if (mCameraSource != null) {
            Size size = mCameraSource.getPreviewSize();

            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        // Swap width and height sizes when in portrait, since it will be rotated 90 degrees
        if (isPortraitMode()) {
            int tmp = width;
            //noinspection SuspiciousNameCombination
            width = height;
            height = tmp;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        // Computes height and width for potentially doing fit width.
        int childWidth = layoutWidth;
        // Example: layout 1080x1920 with portrait preview 480x640 gives 1080/480*640 = 1440, which
        // fits. With a 1080x1200 layout, 1440 is too tall, so the height becomes 1200 and the
        // width 1200/640*480 = 900.
        int childHeight = (int)(((float) layoutWidth / (float) width) * height);

        // If height is too tall using fit width, does fit height instead.
        if (childHeight > layoutHeight) {
            childHeight = layoutHeight;
            childWidth = (int)(((float) layoutHeight / (float) height) * width);
        }

        for (int i = 0; i < getChildCount(); ++i) {
            // Every child is placed at the top-left corner, not centered, so any space left over
            // falls to the right or bottom.
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }

        try {
            // Each layout pass retries a pending start, which covers a request made after the
            // surface was created.
            startIfReady();
        } catch (SecurityException se) {
            Log.e(TAG,"Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    private boolean isPortraitMode() {
        int orientation = mContext.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        // Any orientation other than portrait or landscape is treated as landscape.
        Log.d(TAG, "isPortraitMode returning false by default");
        return false;
    }
}
