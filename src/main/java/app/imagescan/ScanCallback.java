/*
 * Delivers either decoded data with its barcode type, or a thrown error.
 */
package app.imagescan;

public interface ScanCallback {

    public void onScannedImage(String data, int barcodeType);

    public void onExceptionThrown(Throwable exception);
}
