/*
 * Encrypts hex-encoded data with a hex-encoded mode through StringUtils and returns the result as
 * hex, turning a non-zero return code into a ManagerException.
 */
package app.obneza;

import app.activation.ActivationUtils;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import exceptions.ManagerException;
import crypto.StringUtils;

public abstract class CryptoHelper {

	public static String runCrypto(String hexa, String mode) {
		try {
			UtilitiesSDKCryptoResponse response = 
				StringUtils.encrypt(StringUtils.hexToBytes(hexa), StringUtils.hexToBytes(mode));
			if (response.getReturnCode() != 0) {
				throw new ManagerException(ActivationUtils.createErrorFromReturnCode(response.getReturnCode()));
			}
			return StringUtils.bytesToHex(response.getOutputData());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows any Throwable unchecked, so ManagerException escapes runCrypto without a throws
	 * clause.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
