/*
 * Runs a back-camera preview in a child SurfaceView and decodes one preview frame at a time on a
 * worker thread. The camera and the surface become ready in either order. startCamera and
 * surfaceCreated both call startPreview, which goes ahead only when both are ready. Frames come
 * through a one-shot callback, and the decoding flag keeps a second decode from starting. Hosts
 * call startCamera, then startScan or startScanDelay, and finally stopCamera or onDestroy.
 */
package kitchen.a.tasteshop.akzxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.Result;

/**
 * Camera preview that decodes preview frames while scanning is on: startCamera / stopCamera open and
 * release the back camera, startScan / stopScan switch decoding, results go to the QRCodeDelegate on
 * the main thread. Subclasses decode one frame in processData.
 */
public abstract class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface QRCodeDelegate {
        void onScanQRCodeSuccess(Result result);

        void onScanQRCodeOpenCameraError();
    }

    private final SurfaceView surfaceView;
    private final Paint rectPaint = new Paint();
    private Camera camera;
    private QRCodeDelegate delegate;
    private boolean surfaceReady;
    private boolean scanning;
    private boolean decoding;
    private boolean scanRectShown;
    /**
     * One shared instance, so startScanDelay and stopScan can remove a pending start before it
     * runs.
     */
    private final Runnable startScanRunnable = this::startScan;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4);
        rectPaint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    public void setDelegate(QRCodeDelegate delegate) {
        this.delegate = delegate;
    }

    /** Opens the back camera; a camera that cannot be opened is reported to the delegate. */
    public void startCamera() {
        // A repeat call while the camera is open does nothing.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (Exception e) {
            // A thrown failure and a null camera are handled alike below.
            camera = null;
        }
        if (camera == null) {
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        // Turns only the shown preview for a portrait screen. Frames still arrive in sensor
        // orientation, which is why ZXingView also tries each frame turned.
        camera.setDisplayOrientation(90);
        startPreview();
    }

    private void startPreview() {
        // Whichever of startCamera or surfaceCreated comes second actually starts the preview.
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            // Resumes frame requests if scanning was switched on before the preview was up.
            requestFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopCamera() {
        // Scanning stops first so no one-shot callback stays set on a camera about to be released.
        stopScan();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startScan() {
        scanning = true;
        requestFrame();
    }

    public void startScanDelay(int delay) {
        // Only the last delay counts: startScanDelay(1500) then startScanDelay(500) starts
        // scanning once, 500 ms after the second call.
        removeCallbacks(startScanRunnable);
        postDelayed(startScanRunnable, delay);
    }

    public void stopScan() {
        scanning = false;
        removeCallbacks(startScanRunnable);
        if (camera != null) {
            // A frame already decoding is dropped on its return, because scanning is now false.
            camera.setOneShotPreviewCallback(null);
        }
    }

    public void showScanRect() {
        scanRectShown = true;
        invalidate();
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        stopCamera();
        // After this, a late result has no delegate to reach.
        delegate = null;
    }

    private void requestFrame() {
        // Asks for just one frame; no new request is made while a decode runs.
        if (camera != null && scanning && !decoding) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /** Each frame is decoded off the main thread; no code found asks for the next frame. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Ignores a callback that arrives after stopScan or while a decode is still running.
        if (!scanning || decoding || data == null) {
            return;
        }
        decoding = true;
        // The preview size is read now, while the camera is still open.
        final Camera.Size size = cam.getParameters().getPreviewSize();
        new Thread(() -> {
            final Result result = processData(data, size.width, size.height);
            post(() -> {
                decoding = false;
                // A stop during the decode wins: the result is dropped and no frame is requested.
                if (!scanning) {
                    return;
                }
                // After a success no frame is requested, so the host must call startScan or
                // startScanDelay to scan again.
                if (result != null && delegate != null) {
                    delegate.onScanQRCodeSuccess(result);
                } else {
                    // A frame with no code, or with no delegate set, asks for the next one, so
                    // scanning loops until a code is found.
                    requestFrame();
                }
            });
        }).start();
    }

    /** Decodes one preview frame (NV21); null when it holds no code. */
    protected abstract Result processData(byte[] data, int width, int height);

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (scanRectShown) {
            // A centred square two thirds of the shorter side. For example, 1080×1920 gives side
            // 720, left 180 and top 600.
            int side = Math.min(getWidth(), getHeight()) * 2 / 3;
            int left = (getWidth() - side) / 2;
            int top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, rectPaint);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open here; when the surface is created again, startPreview restarts the
        // preview.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
