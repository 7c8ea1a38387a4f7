/*
 * Wraps a decoded response built from raw bytes, from an activation state's payload and signature,
 * or from a hex response body. Hex input passes validateInput and parseBlob, which cut it to the
 * blob length given by its version digit. decodeResponse turns those bytes into the response and
 * throws a ManagerException unchecked on a non-zero return code. The getters and mode checks then
 * read that decoded response, and findBlock looks up one of its blocks.
 */
package app.obneza;

import app.activation.ActivationUtils;
import obneza.ObnezaApi;
import exceptions.ErrorCodeException;
import exceptions.ManagerException;
import response.DigipassResponse;
import app.session.ActivationState;
import utils.StringUtils;

public class OtpData {
	private DigipassResponse response;

	public OtpData(ActivationState activationState) {
		response = decodeResponse(activationState.getPayload(), activationState.getSignature());
	}

	public OtpData(byte[] challengeBytes) {
		response = decodeResponse(challengeBytes, null);
	}

	public OtpData(String responseBody) throws ErrorCodeException {
		byte[] challengeBytes = parseBlob(responseBody);
		response = decodeResponse(challengeBytes, null);
	}

	/**
	 * Extract the value from a response body
	 * @param responseBody The body of a response
	 * @return The extracted value
	 */
	public static String extractValue(String responseBody) throws ErrorCodeException {
		int multiplier;
		int start;
		byte[] responseBytes = parseBlob(responseBody);

		// When byte 1 is at most 7, the seven output characters are interleaved with others, so
		// twice as many characters are read and every second one, starting at index 1, is kept.
		byte flag = responseBytes[1];
		if (flag <= 0x07) { // 2 times the output length
			multiplier = 2;
			start = 1;
		} else {
			multiplier = 1;
			start = 0;
		}

		// Blob bytes times two gives the number of hex characters the blob used, and the output
		// follows them, e.g. a 56-byte blob puts it at character 112.
		int length = 2 * responseBytes.length; // Offset of actual response
		String challengePart = responseBody.substring(length, length + 7 * multiplier);

		StringBuffer response = new StringBuffer();
		for (int i = 0; i < 7 * multiplier; i += multiplier) {
			response.append(challengePart.charAt(i + start));
		}
		return response.toString();
	}

	/**
	 * Parse a binary response encoded as an hexadecimal string
	 * @param hex A binary response encoded as an hexadecimal string
	 * @return A binary response
	 * @throws ErrorCodeException If the input string is invalid
	 */
	public static byte[] parseBlob(String hex) throws ErrorCodeException {
		validateInput(hex);
		
		int blobSize = 56;

		// The fourth hex character, read as a digit, selects the layout: a value up to 7 keeps the
		// fixed 56-byte blob.
		byte makiVersion = (byte) (hex.charAt(3) - 0x30);
		if (makiVersion >= 8) {
			// Length is read from the first four control bytes
			byte[] first4CtrlBytes = StringUtils.hexToBytes(hex.substring(0, 8));
			// Blob size is 4 plus the big-endian 16-bit value in bytes 2 and 3, e.g. a header
			// 0008002A gives 4 + 42 = 46 bytes, or 92 hex characters.
			blobSize = 4
					+ ((first4CtrlBytes[2] & 0x00FF) << 8) + (first4CtrlBytes[3] & 0x00FF);
		}

		if (hex.length() < blobSize * 2) {
			throw new ErrorCodeException(-4018);
		}

		return StringUtils.hexToBytes(hex.substring(0, blobSize * 2));
	}

	private static void validateInput(String input) throws ErrorCodeException {
		if(input == null) {
			throw new ErrorCodeException(-4017);
		} else if(!StringUtils.isHexString(input)) {
			throw new ErrorCodeException(-4019);
		}
		
		int inputLength = input.length();
		if(inputLength <= 4) {
			throw new ErrorCodeException(-4018);
		}
		
		byte makiVersion = (byte) (input.charAt(3) - 0x30);
		// Version 7 and below accept only the listed total lengths; later versions accept 205 to
		// 1738 characters inclusive.
		if(makiVersion <= 7) {
			if(inputLength == 146 || inputLength == 142
					|| inputLength == 166 || inputLength == 158) {
				return;
			} else {
				// Invalid response length
				throw new ErrorCodeException(-4018);
			}
		} else {
			if(inputLength >= 205 && inputLength <= 1738) {
				return;
			} else {
				// Invalid response length
				throw new ErrorCodeException(-4018);
			}
		}
	}
	
	/**
	 * ivBytes is null except when the object is built from an activation state, which passes its
	 * signature.
	 */
	private DigipassResponse decodeResponse(byte[] responseBytes, byte[] ivBytes) {
		try {
			DigipassResponse obnezaResponse = ObnezaApi.createSessionKeys(responseBytes, ivBytes);

			if (obnezaResponse.getReturnCode() != 0) {
				throw new ManagerException(ActivationUtils.createErrorFromReturnCode(obnezaResponse.getReturnCode()));
			}

			return obnezaResponse;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public byte getMode() {
		return response.getMode();
	}

	/**
	 * Linear search that returns the first block whose index equals field, or null when none does.
	 */
	public DigipassResponse.ResponseBlock findBlock(int field) {
		DigipassResponse.ResponseBlock block = null;
		DigipassResponse.ResponseBlock[] blocks = response.getBlocks();
		int length = blocks.length;
		for (int i = 0; i < length; i++) {
			if (blocks[i].getIndex() == field) {
				block = blocks[i];
				break;
			}
		}
		return block;
	}

	public byte[] getSerial() {
		return response.getSerial();
	}

	public byte getDigits() {
		return response.getDigits();
	}

	public int getSequence() {
		return response.getSequence();
	}

	public int getWindow() {
		return response.getWindow();
	}

	public byte getKeyType() {
		return response.getKeyType();
	}

	public String getSerialNumber() {
		return response.getSerialNumber();
	}

	public boolean isLocked() {
		return response.isLocked();
	}

	public boolean isPinRequired() {
		return response.isPinRequired();
	}

	public boolean isActive() {
		return response.isActive();
	}

	public boolean isMode2() {
		return response.getResponseType() == 2;
	}

	public boolean isMode0() {
		return response.getResponseType() == 0;
	}

	public boolean isFlagged() {
		return response.isFlagged();
	}

	public boolean isRetired() {
		return response.isRetired();
	}

	public boolean isMode4() {
		return response.getResponseType() == 4;
	}

	public boolean isSuspended() {
		return response.isSuspended();
	}

	public boolean isExpired() {
		return response.isExpired();
	}

	public boolean isMode1or3() {
		byte mode = response.getResponseType();
		return mode == 1 || mode == 3;
	}

	/**
	 * Serial numbers of seven characters or fewer count as short form, which makes SegmentRanges
	 * take its ranges from the device profile.
	 */
	public boolean isShortForm() {
		return response.getSerialNumberLength() <= 7;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
