package security.certs;

/**
 * The second known certificate; its full encoding is not in the tree either.
 */
final class SecondaryCertificate extends PrimaryCertificate {

    SecondaryCertificate(byte[] bytes) {
        super(bytes);
    }
}
