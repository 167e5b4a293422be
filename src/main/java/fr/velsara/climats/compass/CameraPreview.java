/*
 * Wraps a Camera supplied by the caller in a SurfaceView whose holder callbacks drive the preview.
 * Creating the surface starts the preview, changing it stops and restarts it, and destroying it
 * stops it. Each start applies again the stored parameters, the rotation for the current screen
 * orientation, the display surface and the frame callback, so a rotation or resize picks up the
 * new orientation. Failures are logged and swallowed, so a camera that is no longer usable leaves
 * the view blank without an exception reaching the caller.
 */
package fr.velsara.climats.compass;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows the live picture of the back camera. The preview starts when the surface exists, restarts
 * with the given parameters when the surface changes, and stops when the surface goes away. The
 * camera itself is opened and released by the activity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private Camera.Parameters cameraParams;

    /**
     * The first back-facing camera, or null when it is in use or absent.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Every exception is caught here, so callers only ever see null and must check for it
            // before building a CameraPreview.
            c = Camera.open();
        } catch (Exception e) {
            Log.e(Constant.TAG_FOR_CAMERA_PREVIEW, "Camera not available: " + e.getMessage());
        }
        return c;
    }

    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.Parameters cameraParams) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.cameraParams = cameraParams;

        // Registers this view for the surface lifecycle. Without it, none of the three callbacks
        // below would run and no preview would ever start.
        getHolder().addCallback(this);
        // Needed before Android 3.0, ignored after.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no surface to draw into, the preview is left as it is.
        if (holder.getSurface() == null) {
            return;
        }
        // The running preview is stopped first, so the parameters, orientation and surface are
        // applied to a fresh preview.
        stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            // Everything is configured before camera.startPreview, which is called last.
            camera.setParameters(cameraParams);
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(Constant.TAG_FOR_CAMERA_PREVIEW, "Error setting camera preview: " + e.getMessage());
        } catch (RuntimeException e) {
            // The camera was released by the activity before the surface callback.
            Log.e(Constant.TAG_FOR_CAMERA_PREVIEW, "Error starting camera preview: " + e.getMessage());
        }
    }

    private void stopPreview() {
        try {
            // The frame callback is cleared before stopping, so previewCallback receives no frame
            // once the preview is down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            // No preview running, or the camera is already released.
        }
    }

    /**
     * Rotation to apply to the preview so that it is upright for the current screen rotation.
     */
    private int getDisplayOrientation() {
        // Camera.open() uses the first back-facing camera; its mounting angle is read here.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop leaves info holding the first back-facing camera. If no camera faces back, info
        // keeps the data of the last camera read.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // For example, a sensor mounted at 90° with the screen at ROTATION_90 gives (90 - 90 +
        // 360) % 360 = 0. Adding 360 keeps the result non-negative: 0 - 270 + 360 = 90.
        return (info.orientation - degrees + 360) % 360;
    }
}
