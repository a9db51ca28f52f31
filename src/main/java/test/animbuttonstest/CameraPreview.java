package test.animbuttonstest;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/** A basic Camera preview class */
public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private String logTag = "CameraPreview log";
    private int previewHeight;//in pixels
    private int previewWidth;
    private int requestedWidth;// Camera desired width
    private int requestedHeight;// Camera desired height

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private List<Camera.Size> supportedSizes;

    public CameraPreview(Context context, int requestedWidth, int requestedHeight) {
        super(context);

        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;


        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        // deprecated setting
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * A null camera only clears the field. Otherwise the supported sizes are cached for
     * surfaceChanged, and continuous focus is turned on only where the camera supports it.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;

        if (this.camera != null) {
            supportedSizes =  this.camera.getParameters().getSupportedPreviewSizes();
            requestLayout();

            // set continuous picture
            Camera.Parameters params = this.camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                this.camera.setParameters(params);
            }

            try {
                this.camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers sizes whose ratio is within 0.1 of the target and, among them, the one closest in
     * height. If none qualify, it takes the closest height overall. For example, with heights 480
     * and 720 and a target of 700, it picks 720 (diff 20 against 220). Returns null for a null or
     * empty list.
     */
    private static Camera.Size chooseOptimalSize(final List<Camera.Size> sizes, final int width, final int height) {
        // tolerance for the aspect-ratio match
        final double ASPECT_TOLERANCE = 0.1;
        final double targetRatio = (double) height / width;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        // Start with max value and refine as we iterate over available preview sizes. This is the
        // minimum difference between view and camera height.
        double minDiff = Double.MAX_VALUE;
        // Try to find a preview size that matches the aspect ratio and is closest to the view's height.
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // Strict less-than keeps the first size when differences tie.
            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }

    public void surfaceCreated(SurfaceHolder holder) {

        // The surface has been created, now tell the camera where to draw
        // the preview.
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Stops, resizes and restarts the preview. Each step has its own try, so a failure in one
     * still lets the next run.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Make sure to stop the preview before resizing or reformatting it.
        if (holder.getSurface() == null)
            // preview surface does not exist
            return;

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            // A null size lands in the catch below, and the preview restarts with its previous
            // size.
            Camera.Size size = chooseOptimalSize(supportedSizes, w, h);

            previewWidth = size.width;
            previewHeight=  size.height;
            parameters.setPreviewSize(previewWidth, previewHeight);
            requestLayout();
            camera.setParameters(parameters);
        } catch (Exception e) {
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    /**
     * Stays 0 until surfaceChanged has chosen a size.
     */
    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

}
