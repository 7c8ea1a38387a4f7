/*
 * Tries the Cronto decoder first and runs RgbFallbackScanner on the same input only when the first
 * result carries null data. New scanner instances are created on every call, so no state carries
 * over between scans.
 */
package app.imagescan;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.dorsadex.obneza.sdk.utils.imagescanner.ImageScanner;

public final class CompositeImageScanner implements ImageScanner {

    @Override
    public ScanResult scan(ImageProxy image) {
        ScanResult result = new CrontoImageScanner().scan(image);
        return (result.getData() == null) ? new RgbFallbackScanner().scan(image) : result;
    }

    @Override
    public ScanResult scan(Bitmap bitmap) {
        ScanResult result = new CrontoImageScanner().scan(bitmap);
        return (result.getData() == null) ? new RgbFallbackScanner().scan(bitmap) : result;
    }
}
