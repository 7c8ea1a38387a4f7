package com.cyvevex.obneza.sdk.utils.qrcodescanner;

/**
 * This class provides the QR Code Scanner SDK error codes.<br>
 * Available values:
 * <ul>
 *     <li>{@link #DEVICE_ARCHITECTURE_UNSUPPORTED} [int]</li>
 *     <li>{@link #INTERNAL_ERROR} [int]</li>
 *     <li>{@link #INVALID_IMAGE} [int]</li>
 *     <li>{@link #INVALID_CODE_TYPE} [int]</li>
 *     <li>{@link #INVALID_IMAGE_FORMAT} [int]</li>
 *     <li>{@link #NATIVE_LIBRARY_NOT_LOADED} [int]</li>
 *     <li>{@link #CAMERA_NOT_AVAILABLE} [int]</li>
 *     <li>{@link #PERMISSION_DENIED} [int]</li>
 * </ul>
 */

public class QRCodeScannerSDKErrorCodes {

    /**
     * The device's architecture is unknown or is not supported.
     */
    public static final int DEVICE_ARCHITECTURE_UNSUPPORTED = -4509;

    /**
     * Occurs when there is an internal error.
     */
    public static final int INTERNAL_ERROR = -4500;

    /**
     * Occurs when the image is invalid (null image, decoding failed, etc.)
     */
    public static final int INVALID_IMAGE = -4505;

    /**
     * Occurs when the code type is invalid.
     */
    public static final int INVALID_CODE_TYPE = -4507;

    /**
     * Occurs when the image format is invalid.
     */
    public static final int INVALID_IMAGE_FORMAT = -4508;

    /**
     * Occurs when the native library (<code>libQRCronto.so</code>) is not loaded.
     */
    public static final int NATIVE_LIBRARY_NOT_LOADED = -4504;

    /**
     * Occurs when no camera is available on the device.
     */
    public static final int CAMERA_NOT_AVAILABLE = -4502;

    /**
     * Occurs when permission to use the camera is denied.
     */
    public static final int PERMISSION_DENIED = -4503;
}
