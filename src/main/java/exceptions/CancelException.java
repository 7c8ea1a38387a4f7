package exceptions;

/**
 * The user cancelled the biometric check or the PIN that stands in for it.
 */
public class CancelException extends Exception {
}
