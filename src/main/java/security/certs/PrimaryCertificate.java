package security.certs;

/**
 * A known certificate: the constructor takes its first 25 bytes, and its full encoding is not in
 * the tree (an empty placeholder, like the strings in KnownCertificates).
 */
class PrimaryCertificate extends CachedCertificateFingerprint {

    PrimaryCertificate(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeEncodedBytes() {
        return stringToBytes("");
    }
}
