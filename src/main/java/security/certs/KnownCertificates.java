/*
 * Holds a static table of two fingerprints built with stringToBytes.
 */
package security.certs;

abstract class KnownCertificates {
    static final CertificateFingerprint[] KNOWN_CERTIFICATES = {new PrimaryCertificate(CertificateFingerprint.stringToBytes("")), new SecondaryCertificate(CertificateFingerprint.stringToBytes(""))};

    KnownCertificates() {
    }
}
