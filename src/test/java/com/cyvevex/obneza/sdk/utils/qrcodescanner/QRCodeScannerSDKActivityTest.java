package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.cyvevex.obneza.mobile.android.views.activities.KillableQRCodeScannerSDKActivity;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@SuppressWarnings("deprecation")
public class QRCodeScannerSDKActivityTest {

    private static ActivityController<KillableQRCodeScannerSDKActivity> startWithCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class).setup();
    }

    @Test
    public void returnsTheTextOfTheFirstCameraFrameHoldingAQrCode() throws Exception {
        KillableQRCodeScannerSDKActivity activity = startWithCamera().get();
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        LegacyScannerView scanner = (LegacyScannerView) container.getChildAt(0);
        scanner.surfaceCreated(scanner.getHolder());

        // NV21 frame of the camera's 640x480 preview: the code's luma on white, neutral chroma.
        BitMatrix code = QRCodeScannerSDKTest.qr("activation:42", 400);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame);

        ShadowActivity result = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("activation:42", result.getResultIntent().getStringExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT));
        assertEquals(QRCodeScannerSDKConstants.QR_CODE, result.getResultIntent().getIntExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, 0));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void endsWithPermissionDeniedWithoutCameraPermission() {
        KillableQRCodeScannerSDKActivity activity = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class).create().get();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(QRCodeScannerSDKConstants.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals(QRCodeScannerSDKErrorCodes.PERMISSION_DENIED,
                ((QRCodeScannerSDKException) result.getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION)).getErrorCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void endsWithResultThreeOnceHidden() {
        KillableQRCodeScannerSDKActivity activity = startWithCamera().pause().stop().get();
        assertEquals(3, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
