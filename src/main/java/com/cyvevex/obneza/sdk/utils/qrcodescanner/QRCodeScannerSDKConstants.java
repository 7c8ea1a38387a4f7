package com.cyvevex.obneza.sdk.utils.qrcodescanner;

/**
 * This interface provides the QR Code Scanner SDK constants.<br>
 * Available values:
 * <ul>
 *     <li>{@link #EXTRA_CODE_TYPE} [String]</li>
 *     <li>{@link #QR_CODE} [int]</li>
 *     <li>{@link #CRONTO_CODE} [int]</li>
 *     <li>{@link #EXTRA_VIBRATE} [String]</li>
 *     <li>{@link #EXTRA_SCANNER_OVERLAY} [String]</li>
 *     <li>{@link #EXTRA_SCANNER_OVERLAY_COLOR} [String]</li>
 *     <li>{@link #OUTPUT_RESULT} [String]</li>
 *     <li>{@link #OUTPUT_CODE_TYPE} [String]</li>
 *     <li>{@link #RESULT_ERROR} [int]</li>
 *     <li>{@link #OUTPUT_EXCEPTION} [String]</li>
 *     <li>{@link #VERSION} [String]</li>
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public interface QRCodeScannerSDKConstants {

    /**
     * Key used in {@link android.content.Intent} extra to set the code type(s) to scan.<br>
     * Use {@link #QR_CODE}, {@link #CRONTO_CODE} or a combination of both.<br>
     * Default value = {@link #QR_CODE}<br>
     */
    String EXTRA_CODE_TYPE = "extra_code_type";

    /**
     * Code type of QR code.<br>
     * Value = 1.
     */
    int QR_CODE = 1;

    /**
     * Code type of Cronto code.<br>
     * Value = 2.
     */
    int CRONTO_CODE = 2;

    /**
     * Key used in {@link android.content.Intent} extra to set the vibration mode when a code is scanned.<br>
     * Default value = <tt>true</tt>
     */
    String EXTRA_VIBRATE = "extra_vibrate";

    /**
     * Key used in {@link android.content.Intent} extra to set the scanner overlay.<br>
     * Default value = <tt>false</tt>
     */
    String EXTRA_SCANNER_OVERLAY = "extra_scanner_overlay";

    /**
     * Key used in {@link android.content.Intent} extra to set the scanner overlay color.<br>
     * Default value = <tt>0x99000000</tt>
     */
    String EXTRA_SCANNER_OVERLAY_COLOR = "extra_scanner_overlay_color";

    /**
     * Key used in {@link android.content.Intent} extra to get the scanner result.<br>
     * Return as a String.
     */
    String OUTPUT_RESULT = "output_result";

    /**
     * Key used in {@link android.content.Intent} extra to get the code type.<br>
     * Return as an Int.<br>
     * Use {@link #QR_CODE} or {@link #CRONTO_CODE} to compare the value.
     */
    String OUTPUT_CODE_TYPE = "output_code_type";

    /**
     * Response result in case of error.<br>
     * Value = 2.
     */
    int RESULT_ERROR = 2;

    /**
     * Key used in {@link android.content.Intent} extra to get an error exception.<br>
     * Return as a {@link QRCodeScannerSDKException}
     */
    String OUTPUT_EXCEPTION = "output_exception";

    /**
     * QR Code Scanner SDK version
     */
    String VERSION = "4.33.1";
}
