/*
 * Camera activity that scans for QR and/or CRONTO_CODE codes and hands the outcome back to its
 * caller through setResult. onCreate checks the runtime grant, the camera feature, the manifest
 * declaration and the native library, and any failure becomes a RESULT_ERROR result. onResume
 * builds a fresh scanner view on each resume, choosing Camera2ScannerView for a capable back
 * camera and LegacyScannerView otherwise; onPause releases it. The scanner calls back into
 * onScannedImage or onExceptionThrown, and both set a result and finish through stopAndFinish.
 * Code type, vibration, overlay and overlay colour come from intent extras.
 */
package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.imagescan.ScanCallback;
import app.imagescan.ScanOverlayView;

@SuppressWarnings("deprecation")
@Deprecated
public class QRCodeScannerSDKActivity extends Activity implements ScanCallback {

    /**
     * Set once when the class is loaded; if the library is missing or cannot load, it stays false,
     * and onCreate reports NATIVE_LIBRARY_NOT_LOADED instead of failing at the first native call.
     */
    private static boolean nativeLibraryLoaded;

    private FrameLayout overlayContainer;
    private ScanOverlayView overlay;
    private boolean vibrateOnScan;
    private BaseScannerView scanner;

    static{
        try {
            System.loadLibrary("QRCronto");
            nativeLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLibraryLoaded = false;
        }
    }

    /**
     * Checks only that CAMERA is declared in the manifest, not that it was granted; onCreate
     * checks the grant separately for targetSdk 23 and later.
     */
    private boolean hasCameraPermission() throws NameNotFoundException {
        boolean hasCamPerm = false;
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
        String[] permissions = packageInfo.requestedPermissions;
        if (permissions != null) {
            for (String perm : permissions) {
                if (perm.equals(Manifest.permission.CAMERA)) {
                    hasCamPerm = true;
                    break;
                }
            }
        }
        return hasCamPerm;
    }

    /**
     * Returns true only for a back-facing camera reporting FULL or LEVEL_3 hardware, so LIMITED or
     * LEGACY back cameras lead to LegacyScannerView. A camera missing either characteristic ends
     * the search with false, and a CameraAccessException also gives false.
     */
    private boolean hasBackCamera() {
        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = cm.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(cameraId);
                Integer hardwareLevel = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || hardwareLevel == null)
                    return false;
                if (facing == CameraCharacteristics.LENS_FACING_BACK &&
                        (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                                hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3)) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
        }
        return false;
    }

    /**
     * Nulls the scanner after stopping it, so onPause, which runs as the activity finishes, does
     * not stop it a second time.
     */
    private void stopAndFinish() {
        if (scanner != null) {
            scanner.stopScanning();
            scanner = null;
        }

        finish();
    }

    /**
     * BaseScannerView.computeScanRect reads this to narrow decoding to the overlay's centred
     * square.
     */
    public boolean isOverlayEnabled() {
        return overlay != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            // Runtime camera grants apply only to apps targeting API 23 or later; older targets
            // get the permission at install time.
            if (applicationInfo.targetSdkVersion >= 23) {
                if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.PERMISSION_DENIED);
                }
            }

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE);
            }

            if (!hasCameraPermission()) {
                throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.PERMISSION_DENIED);
            }

            if (!nativeLibraryLoaded) {
                throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.NATIVE_LIBRARY_NOT_LOADED);
            }
            // Keeps the display awake while the camera preview runs.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            overlayContainer = new FrameLayout(this);
            setContentView(overlayContainer);
        } catch (Exception e) {
            // Any failure here becomes an error result and finishes the activity.
            onExceptionThrown(e);
        }
    }

    /**
     * Wraps any other throwable as INTERNAL_ERROR with the original as cause, so the caller
     * receives a QRCodeScannerSDKException under OUTPUT_EXCEPTION with result code RESULT_ERROR.
     */
    @Override
    public void onExceptionThrown(Throwable exception) {
        QRCodeScannerSDKException scannerSDKException;

        if (exception instanceof QRCodeScannerSDKException) {
            scannerSDKException = (QRCodeScannerSDKException) exception;
        } else {
            scannerSDKException = new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.INTERNAL_ERROR, exception);
        }

        Intent output = new Intent();
        output.putExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION, scannerSDKException);
        setResult(QRCodeScannerSDKConstants.RESULT_ERROR, output);
        stopAndFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_CANCELED and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setResult(RESULT_CANCELED);
                stopAndFinish();
                return true;
            } catch (Exception e) {
                onExceptionThrown(e);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Focus and camera keys are consumed and ignored while scanning.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The scanner lives only between onResume and onPause; onResume builds a new one each
            // time.
            if (scanner != null) {
                scanner.stopScanning();
                scanner = null;
            }
        } catch (Exception e) {
            onExceptionThrown(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Without the extras, only QR codes are scanned and vibration stays on.
            int codeType = getIntent().getIntExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.QR_CODE);
            vibrateOnScan = getIntent().getBooleanExtra(QRCodeScannerSDKConstants.EXTRA_VIBRATE, true);

            if (hasBackCamera()) {
                scanner = new Camera2ScannerView(this);
            } else {
                scanner = new LegacyScannerView(this);
            }

            // The callback and code type are set before the view is added to the layout, so they
            // are in place before its surface exists and frames arrive.
            scanner.setImageScannerCallback(this);
            scanner.setCodeType(codeType);

            // Clears the scanner and overlay left from a previous resume.
            overlayContainer.removeAllViews();
            overlayContainer.addView(scanner);
            if (getIntent().getBooleanExtra(QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY, false)) {
                int color = getIntent().getIntExtra(QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY_COLOR, 0x99000000);
                overlay = new ScanOverlayView(this, color);
                // Added after the scanner, so the FrameLayout draws the overlay on top of the
                // preview.
                overlayContainer.addView(overlay);
            }
        } catch (Exception e) {
            onExceptionThrown(e);
        }
    }

    @Override
    public void onScannedImage(String result, int format) {
        try {
            if(vibrateOnScan) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // vibrate needs the VIBRATE permission; a SecurityException here is caught below
                // and turned into an error result instead of the scan result.
                vibrator.vibrate(100);
            }
            Intent output = new Intent();
            output.putExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT, result);
            output.putExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, format);

            setResult(RESULT_OK, output);
            stopAndFinish();
        } catch (Exception e) {
            onExceptionThrown(e);
        }
    }
}
