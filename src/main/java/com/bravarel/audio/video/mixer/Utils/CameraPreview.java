/*
 * Surface view that shows a Camera's live preview. When the surface is created or changed, it
 * attaches the camera to the holder, picks a supported preview size close to the screen's shape,
 * applies the stored flash mode and starts the preview. restartPreview stops the old camera, turns
 * the new one 90 degrees in portrait, swaps it in and restarts. setFlashMode takes effect only at
 * the next start.
 */
package com.bravarel.audio.video.mixer.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    private Context context;
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    public CameraPreview(Context context, Camera c) {
        super(context);
        this.camera = c;
        this.context = context;
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Ratios are compared as long side over short side, so orientation does not matter. A first
     * pass keeps sizes within 0.1 of the target ratio and picks the height closest to
     * screenHeight. If none match, a second pass picks the closest height alone. On ties the
     * earlier size wins. Example: 1020x1890 gives a target of about 1.853; 1920x1080 (1.778,
     * height gap 810) beats 1280x720 (gap 1170).
     */
    private Size findBestSize(List<Size> sizes, int screenWidth, int screenHeight) {
        double targetRatio = (double) screenHeight / screenWidth;

        if (screenWidth > screenHeight) {
            targetRatio = (double) screenWidth / screenHeight;
        }

        if (sizes == null) {
            return null;
        }

        Size optimalSize = null;

        double minHeightDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (size.height >= size.width) {
                ratio = (float) size.height / size.width;
            }
            if (Math.abs(ratio - targetRatio) <= 0.1) {
                if (Math.abs(size.height - screenHeight) < minHeightDiff) {
                    optimalSize = size;
                    minHeightDiff = Math.abs(size.height - screenHeight);
                }
            }
        }
        if (optimalSize == null) {
            minHeightDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - screenHeight) < minHeightDiff) {
                    optimalSize = size;
                    minHeightDiff = Math.abs(size.height - screenHeight);
                }
            }
        }
        return optimalSize;
    }

    private void applyPreviewSize(Camera camera) {

        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);

        List<Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        for (Size size : sizes) {
            Log.e("CameraPreview", size.width + "/" + size.height);
        }
        if (sizes != null) {
            // The screen is shrunk by 60 and 30 pixels before matching.
            Size bestSize = findBestSize(sizes, screenWidth-60, screenHeight - 30);
            float previewSizeRatio;
            if (bestSize.height >= bestSize.width) {
                previewSizeRatio = (float) bestSize.height / bestSize.width;
            } else {
                previewSizeRatio = (float) bestSize.width / bestSize.height;
            }

            // The view keeps the full screen width and takes its height from the preview's shape,
            // e.g. width 1080 times 1.778 gives 1920.
            int width = screenWidth;
            int height = (int) (width * previewSizeRatio);
            setMeasuredDimension(width, height);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(bestSize.width, bestSize.height);
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    public void restartPreview(Camera c) {
        // Without a surface there is nothing to show the preview on, so the camera is left as it
        // is.
        if (holder.getSurface() == null){
            return;
        }

        try {
            // Stopping may fail when no preview is running, so errors are ignored.
            camera.stopPreview();
        } catch (Exception e){}

        // Only the incoming camera is rotated, and only in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (c != null) {
                c.setDisplayOrientation(90);
            }
        }

        // The field must point at c before the calls below, which use it.
        setCamera(c);
        // Any failure is only logged, and the preview stays stopped.
        try {
            camera.setPreviewDisplay(this.holder);
            applyPreviewSize(camera);
            camera.startPreview();
        } catch (Exception e){
            Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // With no camera yet, nothing starts until restartPreview supplies one.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                applyPreviewSize(camera);
                camera.startPreview();
            }
        } catch (IOException e) {
            Log.d(VIEW_LOG_TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Every size or format change restarts the preview with the current camera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        //if your preview can change or rotate, take care of those events here.
        //make sure to stop the preview before resizing or reformatting it.
        restartPreview(camera);
    }
}
