package app.imagescan

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import androidx.camera.core.ImageProxy
import com.dorsadex.obneza.sdk.utils.imagescanner.ImageScanner
import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKException
import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKJNIWrapper
import java.nio.charset.StandardCharsets
import zxingcpp.BarcodeReader

class RgbFallbackScanner : ImageScanner {

    /**
     * Scans a QR code in an Android bitmap with the ZXing engine.
     *
     * @param bitmap The data to be scanned for a QR code
     * @return A [ImageScanner.ScanResult] holding the first discovered QR code
     */
    override fun scan(bitmap: Bitmap): ImageScanner.ScanResult {
        // Only the first decoded result is used. An empty list or a null text yields an UNKNOWN
        // result instead of an exception.
        return decodeZxingResult(BarcodeReader().read(bitmap))
    }

    /**
     * Scans a QR code against a CameraX source.
     *
     * @param image The data to be scanned for a QR code
     * @return A [ImageScanner.ScanResult] holding the discovered QR code
     */
    override fun scan(image: ImageProxy): ImageScanner.ScanResult {
        // Only RGBA_8888 and YUV_420_888 are accepted. Any other format throws -4508 rather than
        // returning UNKNOWN.
        return when (image.format) {

            PixelFormat.RGBA_8888 -> { // RGBA frames as grayscale input to the core QR scanning engine
                // Generate the grayscale image from the RGBA stream
                val destArray = PixelConverter.INSTANCE.rgbaToGray(
                    PixelConverter.INSTANCE.readYPlane(image),
                    image.width,
                    image.height
                )

                // Execute the core SDK against the newly formatted image
                val data =
                    QRCodeScannerSDKJNIWrapper.DecodeQRImage(destArray, image.width, image.height)
                // A null return from the native decoder means no code was found and maps to
                // UNKNOWN.
                decodeRawBytes(data)
            }

            ImageFormat.YUV_420_888 -> { // YUV 420 888 frames as direct input to the ZXing engine
                // ZXing reads the YUV frame directly, so this branch does no pixel conversion.
                decodeZxingResult(BarcodeReader().read(image))
            }

            else -> {
                // Unsupported image format
                throw QRCodeScannerSDKException(-4508)
            }

        }
    }

    /**
     * Converts the data bytes returned from the JNI wrapper to a [ImageScanner.ScanResult]
     *
     * @param bytes QR data, or null when nothing was decoded
     */
    private fun decodeRawBytes(bytes: ByteArray?): ImageScanner.ScanResult {
        bytes?.let {
            // Malformed UTF-8 sequences become replacement characters instead of failing the scan.
            val data = bytes.toString(StandardCharsets.UTF_8)

            return ImageScanner.ScanResult(ImageScanner.CodeType.QR, data)
        }

        return ImageScanner.ScanResult(ImageScanner.CodeType.UNKNOWN, null)
    }

    /**
     * Converts a list of [BarcodeReader.Result]s to a [ImageScanner.ScanResult] using the first entry
     *
     * @param result A List of results
     */
    private fun decodeZxingResult(result: List<*>): ImageScanner.ScanResult {
        // Only index 0 is inspected. The cast throws ClassCastException if the list holds anything
        // other than BarcodeReader.Result.
        return if (result.isNotEmpty() && (result[0] as BarcodeReader.Result).text != null) {
            ImageScanner.ScanResult(
                ImageScanner.CodeType.QR, (result[0] as BarcodeReader.Result).text
            )
        } else {
            ImageScanner.ScanResult(ImageScanner.CodeType.UNKNOWN, null)
        }
    }
}
