package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.List;

import app.imagescan.YuvToRgbConverter;

/**
 * Camera preview on the old camera API, for devices without a camera2 back camera of FULL or
 * LEVEL_3 support: NV21 preview frames are cut to the scan rectangle and decoded on the UI thread.
 */
@SuppressWarnings("deprecation")
class LegacyScannerView extends BaseScannerView implements Camera.PreviewCallback {

    private Camera camera;

    LegacyScannerView(Activity activity) {
        super(activity);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opens the first back-facing camera; null when the device has none.
            camera = Camera.open();
            if (camera == null) {
                throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE);
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            active = true;
        } catch (Exception e) {
            deliver(e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!active) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            Rect rect = computeScanRect(size.width, size.height);
            decodeFrame(() -> new YuvToRgbConverter(data, size.width, size.height, new Rect(rect)),
                    () -> decodeQR(cropFrame(data, size.width, rect), rect.width(), rect.height()));
        } catch (Exception e) {
            deliver(e);
        }
    }

    @Override
    protected void stopScanning() {
        end();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
