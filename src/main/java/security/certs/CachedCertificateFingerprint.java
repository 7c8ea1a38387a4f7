/*
 * Computes the encoded bytes on first request and keeps them only weakly, so they are computed
 * again after the collector clears them.
 */
package security.certs;

import java.lang.ref.WeakReference;

abstract class CachedCertificateFingerprint extends CertificateFingerprint {
    private static final WeakReference EMPTY_REF = new WeakReference(null);
    private WeakReference cachedRef = EMPTY_REF;

    protected abstract byte[] computeEncodedBytes();

    CachedCertificateFingerprint(byte[] bytes) {
        super(bytes);
    }

    @Override // security.certs.CertificateFingerprint
    final byte[] getEncodedBytes() {
        byte[] bytes;
        // Holding the lock makes the check, compute and store one step per instance.
        synchronized (this) {
            bytes = (byte[]) this.cachedRef.get();
            if (bytes == null) {
                bytes = computeEncodedBytes();
                this.cachedRef = new WeakReference(bytes);
            }
        }
        return bytes;
    }
}
