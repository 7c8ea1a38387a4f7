/*
 * Encrypts or decrypts a byte buffer in counter mode with a table-driven block function. runCipher
 * loads the lookup tables and two affine transforms, and cryptBuffer checks the header, input,
 * 16-byte counter and table sizes. For each 16-byte block, cryptBuffer runs encryptBlock on the
 * counter, XORs the output into the result, then increments the counter. Because the keystream is
 * XORed, the same call both encrypts and decrypts. Failures come back as a response with a
 * negative code rather than an exception; success gives code 0.
 */
package crypto2;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.obneza.sdk.utils.utilities.wbc.Serializer;
import com.cyvevex.obneza.sdk.utils.utilities.wbc.WBCTable;
import errors.CipherException;
import transform.AffineTransform;

public abstract class AesCipher {

	/**
	 * Delegates unchanged to runCipher: buffer is the 16-byte initial counter and plaintext is the
	 * data to transform.
	 */
	public static UtilitiesSDKCryptoResponse crypt(byte[] buffer, byte[] plaintext) {
		return runCipher(buffer, plaintext);
	}

	/**
	 * Only format version 3.4 is accepted; a wrong major is reported as -4201 before the minor is
	 * looked at (-4202).
	 */
	private static void checkHeader(byte major, byte minor) throws CipherException {
		if (major != 3) {
			throw new CipherException(-4201);
		}

		if (minor != 4) {
			throw new CipherException(-4202);
		}
	}

	/**
	 * A null input gives -4205 and a zero-length input gives -4206, so a successful result is
	 * never empty.
	 */
	private static void checkNotEmpty(byte[] buffer) throws CipherException {
		if (buffer == null) {
			throw new CipherException(-4205);
		}

		if (buffer.length == 0) {
			throw new CipherException(-4206);
		}
	}

	/**
	 * Multiplies the lengths found along the first element of each level, so it assumes
	 * rectangular arrays and checks only total cell counts, not each dimension. The totals follow
	 * from how AesRoundOps indexes each table; for example, the forward table has 4 x 4 x 256 x 16
	 * = 65536 cells.
	 */
	private static void checkTableSizes(byte[][][][] encryptionForwardInputKey, byte[][][][] encryptionForward,
			byte[][][][][] encryptionBackward, byte[][][][][] encryptionForwardColumn,
			byte[][][][][][] encryptionBackwardColumn, byte[][][][][] encryptionForwardRows,
			byte[][][][][][] encryptionBackwardRows, byte[][][][] encryptionFinalForward,
			byte[][][][][] encryptionFinalBackward, byte[][][][] encryptionFinalOutgoingForward)
			throws CipherException {
		// A null or empty level makes a [0] access throw, and the catch turns that, like any size
		// mismatch, into -4231.
		try {

			// 4 x 4 positions x 2 nibble tables x 16 entries, as read by readTableByte.
			if (encryptionForwardInputKey.length * encryptionForwardInputKey[0].length
					* encryptionForwardInputKey[0][0].length * encryptionForwardInputKey[0][0][0].length != 512)
				throw new CipherException(-4231);

			if (encryptionForward.length * encryptionForward[0].length * encryptionForward[0][0].length
					* encryptionForward[0][0][0].length != 65536)
				throw new CipherException(-4231);

			// 4 x 4 positions x 15 fold steps x 2 tables x 128 packed bytes, as read by
			// decodeState.
			if (encryptionBackward.length * encryptionBackward[0].length * encryptionBackward[0][0].length
					* encryptionBackward[0][0][0].length * encryptionBackward[0][0][0][0].length != 61440)
				throw new CipherException(-4231);

			// 9 rounds x 4 x 4 positions x 256 byte values x 4 cells, as read by encodeColumns.
			if (encryptionForwardColumn.length * encryptionForwardColumn[0].length * encryptionForwardColumn[0][0].length
					* encryptionForwardColumn[0][0][0].length
					* encryptionForwardColumn[0][0][0][0].length != 147456)
				throw new CipherException(-4231);

			// 9 rounds x 4 x 4 x 3 fold steps x 2 x 128, as read by decodeLastRound.
			if (encryptionBackwardColumn.length * encryptionBackwardColumn[0].length * encryptionBackwardColumn[0][0].length
					* encryptionBackwardColumn[0][0][0].length * encryptionBackwardColumn[0][0][0][0].length
					* encryptionBackwardColumn[0][0][0][0][0].length != 110592)
				throw new CipherException(-4231);

			if (encryptionForwardRows.length * encryptionForwardRows[0].length * encryptionForwardRows[0][0].length
					* encryptionForwardRows[0][0][0].length
					* encryptionForwardRows[0][0][0][0].length != 147456)
				throw new CipherException(-4231);

			if (encryptionBackwardRows.length * encryptionBackwardRows[0].length * encryptionBackwardRows[0][0].length
					* encryptionBackwardRows[0][0][0].length * encryptionBackwardRows[0][0][0][0].length
					* encryptionBackwardRows[0][0][0][0][0].length != 110592)
				throw new CipherException(-4231);

			if (encryptionFinalForward.length * encryptionFinalForward[0].length * encryptionFinalForward[0][0].length
					* encryptionFinalForward[0][0][0].length != 65536)
				throw new CipherException(-4231);

			if (encryptionFinalBackward.length * encryptionFinalBackward[0].length * encryptionFinalBackward[0][0].length
					* encryptionFinalBackward[0][0][0].length * encryptionFinalBackward[0][0][0][0].length != 61440)
				throw new CipherException(-4231);

			if (encryptionFinalOutgoingForward.length * encryptionFinalOutgoingForward[0].length
					* encryptionFinalOutgoingForward[0][0].length
					* encryptionFinalOutgoingForward[0][0][0].length != 512)
				throw new CipherException(-4231);
		} catch (Exception e) {
			throw new CipherException(-4231);
		}
	}

	/**
	 * Each expand step writes one table row per state byte into a wider state, and the fold step
	 * after it combines those cells back into the 4 x 4 state. Every encode call must therefore be
	 * followed by its matching decode before the next step reads the state.
	 */
	public static byte[] encryptBlock(AffineTransform inputCompose, AffineTransform outputCompose,
			byte[][][][] encryptionForwardInputKey, byte[][][][] encryptionForward,
			byte[][][][][] encryptionBackward, byte[][][][][] encryptionForwardColumn,
			byte[][][][][][] encryptionBackwardColumn, byte[][][][][] encryptionForwardRows,
			byte[][][][][][] encryptionBackwardRows, byte[][][][] encryptionFinalForward,
			byte[][][][][] encryptionFinalBackward, byte[][][][] encryptionFinalOutgoingForward, byte[] plaintext) {
		// Sized from the input, but outputState fills exactly 16 bytes; cryptBuffer always passes
		// the 16-byte counter.
		byte[] plaintxt = new byte[plaintext.length];
		byte[][] encryptionIntermediateState = StateTables.createState(); 
		// encodeColumns writes up to index [3][3][3] of the round state and encodeState up to
		// [3][3][15] of the expanded state, so each must be at least that large.
		byte[][][] encryptionForwardIntermediateState = StateTables.createRoundState();
		byte[][][] encryptionBackwardIntermediateState = StateTables.createExpandedState();

		// Load the block into the state and run the initial table pass.
		AesRoundOps.loadState(encryptionIntermediateState, plaintext, inputCompose, encryptionForwardInputKey);
		AesRoundOps.encodeInit(encryptionBackwardIntermediateState, encryptionIntermediateState, encryptionForward);
		AesRoundOps.decodeInit(encryptionIntermediateState, encryptionBackwardIntermediateState, encryptionBackward);

		// Perform rounds.
		for (int i = 0; i < 9; i++) {
			AesRoundOps.shiftRows(encryptionIntermediateState);

			// Round tables are picked by i, which uses all nine entries of their first dimension.
			AesRoundOps.encodeColumns(encryptionForwardIntermediateState, encryptionIntermediateState, encryptionForwardColumn[i]);
			AesRoundOps.decodeColumns(encryptionIntermediateState, encryptionForwardIntermediateState, encryptionBackwardColumn[i]);

			AesRoundOps.encodeRows(encryptionForwardIntermediateState, encryptionIntermediateState, encryptionForwardRows[i]);
			AesRoundOps.decodeRows(encryptionIntermediateState, encryptionForwardIntermediateState, encryptionBackwardRows[i]);
		}

		// Final round, then write the state out as a block.
		AesRoundOps.shiftRows(encryptionIntermediateState);
		// The final round reuses the 16-cell expanded state with its own tables.
		AesRoundOps.encodeFinal(encryptionBackwardIntermediateState, encryptionIntermediateState, encryptionFinalForward);
		AesRoundOps.decodeFinal(encryptionIntermediateState, encryptionBackwardIntermediateState, encryptionFinalBackward);

		AesRoundOps.outputState(plaintxt, encryptionIntermediateState, outputCompose,
				encryptionFinalOutgoingForward);

		return plaintxt;
	}

	/**
	 * Checks run in a fixed order (header, input, counter, tables), so the returned code belongs
	 * to the first failing check. Any exception other than CipherException becomes -4299.
	 */
	public static UtilitiesSDKCryptoResponse cryptBuffer(
			byte major,
			byte minor,
			AffineTransform inputCompose,
			byte[][][][] encryptionForwardInputKey,
			byte[][][][] encryptionForward,
			byte[][][][][] encryptionBackward,
			byte[][][][][] encryptionForwardColumn,
			byte[][][][][][] encryptionBackwardColumn,
			byte[][][][][] encryptionForwardRows,
			byte[][][][][][] encryptionBackwardRows,
			byte[][][][] encryptionFinalForward,
			byte[][][][][] encryptionFinalBackward,
			AffineTransform outputCompose,
			byte[][][][] encryptionFinalOutgoingForward,
			byte[] initialBuffer,
			byte[] plaintext) {
		try {
			checkHeader(major, minor);
			checkNotEmpty(plaintext);
			checkBlockLength(initialBuffer);
			checkTableSizes(encryptionForwardInputKey, encryptionForward, encryptionBackward, encryptionForwardColumn,
					encryptionBackwardColumn, encryptionForwardRows, encryptionBackwardRows, encryptionFinalForward,
					encryptionFinalBackward, encryptionFinalOutgoingForward);

			// The counter is copied, so the caller's initialBuffer is never advanced.
			byte[] currentTweak = new byte[initialBuffer.length];
			byte[] paddedKey = new byte[currentTweak.length];
			System.arraycopy(initialBuffer, 0, currentTweak, 0, currentTweak.length);

			// Rounds up: a 20-byte input gives 1 + 1 = 2 blocks, and the inner loop stops at k =
			// 20, so only 4 bytes of the second keystream block are used.
			int numberOfBlocks = plaintext.length / 16 + (plaintext.length % 16 == 0 ? 0 : 1);
			byte[] result = new byte[plaintext.length];

			for (int i = 0, k = 0; i < numberOfBlocks; i++) {
				byte[] internalResult = encryptBlock(inputCompose, outputCompose, encryptionForwardInputKey,
						encryptionForward, encryptionBackward, encryptionForwardColumn,
						encryptionBackwardColumn, encryptionForwardRows, encryptionBackwardRows,
						encryptionFinalForward, encryptionFinalBackward, encryptionFinalOutgoingForward, currentTweak);
				System.arraycopy(internalResult, 0, paddedKey, 0, internalResult.length);
				for (int j = 0; j < 16 && k < plaintext.length; j++, k++) {
					result[k] = (byte) (paddedKey[j] ^ plaintext[k]);
				}

				// Increment the big-endian counter by one.
				boolean overflow = true;

				// The carry moves toward the front: ...00FF becomes ...0100 because 255 + 1 wraps
				// to 0. An all-0xFF counter wraps to all zeros without error.
				for (int j = currentTweak.length - 1; j >= 0; j--) {
					int sum = (currentTweak[j] & 0xFF) + (overflow ? 1 : 0);
					overflow = sum > 255;

					currentTweak[j] = (byte) sum;

					if (!overflow) {
						break;
					}
				}
			}

			// The result has exactly the input's length, with no padding.
			return new UtilitiesSDKCryptoResponse(0, result);
		} catch (CipherException er) {
			return new UtilitiesSDKCryptoResponse(er.getErrorCode());
		} catch (Exception e) {
			return new UtilitiesSDKCryptoResponse(-4299);
		}
	}

	/**
	 * Deserializes the table resource on every call and takes the table references under the class
	 * lock. The cipher itself then runs outside the lock.
	 */
	public static UtilitiesSDKCryptoResponse runCipher(byte[] buffer, byte[] plaintext) {
		try {
			WBCTable cryptoResources = new Serializer().deserializeResource("/encrypt_platform_key_tables.dat");
			AffineTransform inputCompose;
			byte[][][][] encryptionForwardInputKey;
			byte[][][][] encryptionForward;
			byte[][][][][] encryptionBackward;
			byte[][][][][] encryptionForwardColumn;
			byte[][][][][][] encryptionBackwardColumn;
			byte[][][][][] encryptionForwardRows;
			byte[][][][][][] encryptionBackwardRows;
			byte[][][][] encryptionFinalForward;
			byte[][][][][] encryptionFinalBackward;
			AffineTransform outputCompose;
			byte[][][][] encryptionFinalOutgoingForward;

			// The tables are read by one thread at a time.
			synchronized (AesCipher.class) {
				inputCompose = cryptoResources.b();
				encryptionForwardInputKey = cryptoResources.c();
				encryptionForward = cryptoResources.d();
				encryptionBackward = cryptoResources.i();
				encryptionForwardColumn = cryptoResources.h();
				encryptionBackwardColumn = cryptoResources.l();
				encryptionForwardRows = cryptoResources.g();
				encryptionBackwardRows = cryptoResources.k();
				encryptionFinalForward = cryptoResources.f();
				encryptionFinalBackward = cryptoResources.j();
				outputCompose = cryptoResources.a();
				encryptionFinalOutgoingForward = cryptoResources.e();
			}

			// The header is fixed to 3 and 4 here, so checkHeader cannot fail on this path.
			return cryptBuffer(
							(byte) 3,
							(byte) 4,
							inputCompose,
							encryptionForwardInputKey,
							encryptionForward,
							encryptionBackward,
							encryptionForwardColumn,
							encryptionBackwardColumn,
							encryptionForwardRows,
							encryptionBackwardRows,
							encryptionFinalForward,
							encryptionFinalBackward,
							outputCompose,
							encryptionFinalOutgoingForward,
							buffer,
							plaintext
						);
		} catch (Exception e) {
			return new UtilitiesSDKCryptoResponse(-4299);
		}
	}

	/**
	 * A null counter gives -4232 and any length other than 16 gives -4207; encryptBlock and the
	 * counter increment both rely on this size.
	 */
	private static void checkBlockLength(byte[] buffer) throws CipherException {
		if (buffer == null) {
			throw new CipherException(-4232);
		}

		if (buffer.length != 16) {
			throw new CipherException(-4207);
		}
	}
}
