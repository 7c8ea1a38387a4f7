/*
 * Supplies random bytes from one shared SecureRandom and checks whether a response block has the
 * expected segment layout.
 */
package app.obneza;

import java.security.SecureRandom;
import response.DigipassResponse;

public abstract class RandomBytes {

	private static SecureRandom secureRandom = new SecureRandom();

	public static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	public static boolean isBlockValid(DigipassResponse.ResponseBlock block) {
		if (block == null) {
			return false;
		}
		if (block.getCount() < 4) {
			return false;
		}

		int numberOfSegments = block.getCount();
		byte[] maxima = block.getMaxBytes();
		byte[] minima = block.getMinBytes();

		// A block is valid when it has at least four segments, the first four with maximum 0x10
		// and every later one with minimum 0.
		for (int i = 0; i < numberOfSegments; i++) {
			if (i <= 3) {
				if (maxima[i] != 0x10) {
					return false;
				}
			} else {
				if (minima[i] != 0) {
					return false;
				}
			}
		}
		return true;
	}
}
