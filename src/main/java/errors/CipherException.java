package errors;

import app.errors.CodedException;

/**
 * The white-box cipher's validation failure (crypto2.AesCipher): a CodedException carrying the
 * -42xx code.
 */
@SuppressWarnings("serial")
public class CipherException extends CodedException {

    public CipherException(int code) {
        super(code);
    }
}
