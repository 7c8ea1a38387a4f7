/*
 * Base for camera preview views that scan frames for QR and CRONTO_CODE codes and report at most
 * one outcome to a ScanCallback on the activity's UI thread. Subclasses pass frames to
 * decodeFrame, optionally first cropping the luma plane to computeScanRect with cropFrame. Results
 * and errors both go through end, which flips ended once under the view's lock, so only the first
 * one reaches the callback. The host activity must be a QRCodeScannerSDKActivity, because
 * computeScanRect casts it.
 */
package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import app.imagescan.ScanCallback;
import app.imagescan.YuvToRgbConverter;

public abstract class BaseScannerView extends SurfaceView implements SurfaceHolder.Callback {

    protected final Activity activity;
    protected int codeType;
    protected ScanCallback callback;

    protected boolean active = false;
    /**
     * ended is volatile so frame-processing threads see it; this class only ever sets it to true,
     * so one view instance delivers at most once.
     */
    protected volatile boolean ended = false;

    public BaseScannerView(Activity activity) {
        super(activity);
        this.activity = activity;
        // Touches are dropped while another window covers this view.
        setFilterTouchesWhenObscured(true);
        // Registers for surface lifecycle events, so surfaceDestroyed can stop scanning when the
        // preview surface goes away.
        getHolder().addCallback(this);
    }

    /**
     * Gives the long side over the short side whatever the orientation; 1080x1920 and 1920x1080
     * both give about 1.78.
     */
    protected float aspectRatio(float width, float height) {
        float h = Math.min(width, height);
        float w = Math.max(width, height);
        return w / h;
    }

    /**
     * Returns device's default orientation which is either Configuration.ORIENTATION_PORTRAIT
     * or Configuration.ORIENTATION_LANDSCAPE.
     * @return An int defining the device's default orientation
     */
    protected int getDeviceDefaultOrientation() {
        Configuration config = getResources().getConfiguration();
        int rotation = getDisplayRotation(activity);

        // Combines the current rotation with the current orientation; for example, rotation 90
        // while the configuration says portrait means the natural orientation is landscape.
        if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }

        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Set which codes to scan.
     * @param codeType set to QRCodeScannerSDKConstants.QR_CODE or QRCodeScannerSDKConstants.CRONTO_CODE
     */
    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public void setImageScannerCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /**
     * Called from surfaceDestroyed and by the activity when it pauses or finishes.
     */
    protected abstract void stopScanning();

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopScanning();
    }

    /**
     * Decodes a frame as QRCodeScannerSDK does: Cronto first, then QR when nothing was found,
     * each only when codeType asks for it; reports the code found.
     */
    protected void decodeFrame(Supplier<YuvToRgbConverter> rgb, Supplier<String> qr) {
        // The suppliers defer the RGB conversion and the QR decode, so neither runs when codeType
        // leaves its bit clear; with neither bit set, result stays null and deliver does nothing.
        String result = null;
        int format = QRCodeScannerSDKConstants.CRONTO_CODE;
        if ((codeType & QRCodeScannerSDKConstants.CRONTO_CODE) != 0) {
            YuvToRgbConverter converter = rgb.get();
            result = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(converter.getRgbBytes(), converter.getWidth(), converter.getHeight());
        }
        // With codeType 3, a frame that yields a CRONTO_CODE result reports format 2 and never
        // calls qr; with codeType 1, the RGB converter is never built.
        if (result == null && (codeType & QRCodeScannerSDKConstants.QR_CODE) != 0) {
            format = QRCodeScannerSDKConstants.QR_CODE;
            result = qr.get();
        }
        deliver(result, format);
    }

    /** Decodes one luma byte per pixel; null when the frame holds no QR code. */
    protected static String decodeQR(byte[] luma, int width, int height) {
        byte[] data = QRCodeScannerSDKJNIWrapper.DecodeQRImage(luma, width, height);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** Reports the first code found, once, on the UI thread; a null result means none yet. */
    protected void deliver(String result, int format) {
        // The null check comes before end(), so a frame with no code does not end the scan;
        // setImageScannerCallback must have been called before the first hit.
        if (result != null && end()) {
            activity.runOnUiThread(() -> callback.onScannedImage(result, format));
        }
    }

    protected void deliver(Throwable error) {
        if (end()) {
            activity.runOnUiThread(() -> callback.onExceptionThrown(error));
        }
    }

    /** Ends the scanning; false when it had already ended by a result, an error or stopScanning. */
    protected synchronized boolean end() {
        // The read and the write happen under the lock, so if two frames finish together, exactly
        // one sees first as true; clearing active also marks scanning as stopped.
        boolean first = !ended;
        ended = true;
        active = false;
        return first;
    }

    @SuppressWarnings("deprecation")
    private int getDisplayRotation(Activity activity) {
        int rotation;
        // Activity.getDisplay exists from API 30; older releases use the window manager's default
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rotation = activity.getDisplay().getRotation();
        } else {
            //noinspection RedundantSuppression
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        return rotation;
    }

    protected Rect computeScanRect(int width, int height) {

        // With the overlay on, the result is a centred square whose edge is half the long side,
        // capped at the short side. For 1920x1080 the edge is 960 and the rect is
        // (480,60)-(1440,1020); for 3000x1000 the long side is capped to 2000, giving edge 1000 at
        // (1000,0).
        if (((QRCodeScannerSDKActivity) activity).isOverlayEnabled()) {
            int shortEdge = Math.min(width, height);
            int longEdge = Math.max(width, height);
            longEdge = longEdge / 2 > shortEdge ? shortEdge * 2 : longEdge;
            int cropEdge = longEdge / 2;
            int left = (width - cropEdge) / 2;
            int top = (height - cropEdge) / 2;
            return new Rect(left, top, left + cropEdge, top + cropEdge);
        }
        return new Rect(0,0, width, height);
    }

    /**
     * Copies one byte per pixel, row by row, into a tightly packed width*height array; lineStride
     * is the source row length in bytes and may exceed the frame width. The rect must lie inside
     * the frame. For a rect starting at (480,60), index 0 comes from frame[60*lineStride+480].
     */
    protected byte[] cropFrame(byte[] frame, int lineStride, Rect rect) {
        byte[] cropped = new byte[rect.width() * rect.height()];

        for (int y = rect.top; y < rect.bottom; y++) {
            int pixelStride = y * lineStride;
            int stride = (y - rect.top) * rect.width();

            for (int x = rect.left; x < rect.right; x++) {
                cropped[x - rect.left + stride] = frame[pixelStride + x];
            }
        }
        return cropped;
    }

}
