package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Arrays;

import app.imagescan.LumaPlane;
import app.imagescan.YuvToRgbConverter;

/**
 * Camera preview on the camera2 API, for the back camera of FULL or LEVEL_3 support that the
 * activity found: an ImageReader beside the preview delivers YUV_420_888 frames, decoded on a
 * thread of their own. The camera's callbacks run on the UI thread, like stopScanning.
 */
@SuppressWarnings("deprecation")
class Camera2ScannerView extends BaseScannerView implements ImageReader.OnImageAvailableListener {

    /** Frames above this many pixels cost more to convert than they help the decoding. */
    private static final int MAX_FRAME_PIXELS = 1920 * 1080;

    private final HandlerThread thread = new HandlerThread("Camera2ScannerView");
    private CameraDevice camera;
    private ImageReader reader;

    Camera2ScannerView(Activity activity) {
        super(activity);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = backCameraId(manager);
            Size size = frameSize(manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888));
            holder.setFixedSize(size.getWidth(), size.getHeight());
            thread.start();
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this, new Handler(thread.getLooper()));
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    if (ended) {
                        device.close();
                        return;
                    }
                    camera = device;
                    try {
                        startPreview(holder.getSurface());
                    } catch (Exception e) {
                        deliver(e);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    deliver(new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE));
                }
            }, null);
        } catch (Exception e) {
            deliver(e);
        }
    }

    /** The back camera of FULL or LEVEL_3 support, as the activity looked for it. */
    private static String backCameraId(CameraManager manager) throws CameraAccessException, QRCodeScannerSDKException {
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && level != null
                    && (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3)) {
                return cameraId;
            }
        }
        throw new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE);
    }

    /** The size up to MAX_FRAME_PIXELS whose shape is nearest the view's, the largest on a tie. */
    private Size frameSize(Size[] sizes) {
        float viewRatio = aspectRatio(getWidth(), getHeight());
        Size best = sizes[0];
        float bestDistance = Float.MAX_VALUE;
        for (Size size : sizes) {
            int pixels = size.getWidth() * size.getHeight();
            float distance = Math.abs(aspectRatio(size.getWidth(), size.getHeight()) - viewRatio);
            if (pixels <= MAX_FRAME_PIXELS && (distance < bestDistance
                    || (distance == bestDistance && pixels > best.getWidth() * best.getHeight()))) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }

    private void startPreview(Surface preview) throws CameraAccessException {
        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        request.addTarget(preview);
        request.addTarget(reader.getSurface());
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        camera.createCaptureSession(Arrays.asList(preview, reader.getSurface()), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                try {
                    session.setRepeatingRequest(request.build(), null, null);
                    active = true;
                } catch (Exception e) {
                    deliver(e);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                deliver(new QRCodeScannerSDKException(QRCodeScannerSDKErrorCodes.CAMERA_NOT_AVAILABLE));
            }
        }, null);
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            if (!active) {
                return;
            }
            Rect rect = computeScanRect(image.getWidth(), image.getHeight());
            decodeFrame(() -> new YuvToRgbConverter(image, new Rect(rect)), () -> {
                LumaPlane luma = new LumaPlane(image);
                luma.downscale(rect);
                return decodeQR(luma.getBytes(), luma.getWidth(), luma.getHeight());
            });
        } catch (Exception e) {
            deliver(e);
        } finally {
            image.close();
        }
    }

    @Override
    protected void stopScanning() {
        end();
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        thread.quitSafely();
    }
}
