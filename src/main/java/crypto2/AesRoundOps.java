/*
 * Table lookups that carry a 4 x 4 byte state through the block function. loadState and
 * outputState move a block into and out of the state using an affine transform and per-position
 * nibble tables. The encode methods spread each state byte into a wider state by row lookup, and
 * the decode methods fold those cells back into one byte per position with packed nibble tables.
 */
package crypto2;

import transform.AffineTransform;

public abstract class AesRoundOps {

	/**
	 * d1 and d2 must each be 0 to 15. Together they index 256 nibbles stored two per byte: an
	 * index below 128 takes the low nibble of t[index]; index 200 takes the high nibble of t[72].
	 */
	public static byte readNibble(byte d1, byte d2, byte[] t) {
		byte d = (byte) ((d1 << 4) | d2);
		int unsigned = toUnsigned(d);
		byte moved = (byte) ((unsigned < 128) ? t[unsigned] : (t[unsigned - 128] >>> 4));
		return (byte) (moved & 0xF);
	}

	/**
	 * Works one nibble pair at a time: the high nibbles look up t[0] and give the result's high
	 * nibble, and the low nibbles use t[1].
	 */
	public static byte readPackedByte(byte d1, byte d2, byte[][] t) {
		byte b1 = readNibble(
				(byte) ((toUnsigned(d1) >>> 4) & 0xFF), 
				(byte) ((toUnsigned(d2) >>> 4) & 0xFF),
				t[0]);
		return (byte) (readNibble((byte) (d1 & 0xF), (byte) (d2 & 0xF), t[1]) | (b1 << 4));
	}

	/**
	 * Entries must fit in four bits, or the two lookups overlap when ORed.
	 */
	public static byte readTableByte(byte b, byte[][] three) {
		int u1 = toUnsigned((byte) (b & 0x0F));
		int u2 = (toUnsigned(b) >>> 4) & 255;
		return (byte) ((three[0][u2] << 4) | three[1][u1]);
	}

	public static int toUnsigned(byte b) {

		return (int) b & 255;
	}

	/**
	 * Any other value of by leaves the word unchanged.
	 */
	public static void rotateWord(byte[] word, int by) {
		if (by == 1) {
			// Left-rotate from [a,b,c,d] to [b,c,d,a]
			byte a = word[0];
			word[0] = word[1];
			word[1] = word[2];
			word[2] = word[3];
			word[3] = a;
		} else if (by == 2) {
			// Left-rotate from [a,b,c,d] to [c,d,a,b]
			byte a = word[0];
			byte b = word[1];
			word[0] = word[2];
			word[1] = word[3];
			word[2] = a;
			word[3] = b;
		} else if (by == 3) {
			// Left-rotate from [a,b,c,d] to [d,a,b,c]
			byte d = word[3];
			word[3] = word[2];
			word[2] = word[1];
			word[1] = word[0];
			word[0] = d;
		}
	}

	/**
	 * Reverses loadState's transpose: the transform's byte 1 goes to output byte 4.
	 */
	public static void outputState(byte[] destination, byte[][] source, AffineTransform outputCompose, byte[][][][] encryptionFinalOutgoingForward) {
		byte[] normalizedSource = new byte[16];

		 
		for (int l1 = 0; l1 < 4; l1++) {
			for (int l2 = 0; l2 < 4; l2++) {
				normalizedSource[ l1 * 4 + l2] = readTableByte(source[l1][l2], encryptionFinalOutgoingForward[l1][l2]);
			}
		}
		

		byte[] normalizedDestination = outputCompose.apply(normalizedSource);

		for (int l1 = 0; l1 < 4; l1++) {
			for (int l2 = 0; l2 < 4; l2++) {
				destination[l2 * 4 + l1] = normalizedDestination[l1 * 4 + l2];
			}
		}
	}

	/**
	 * Row r is rotated left by r in place, and row 0 stays.
	 */
	public static void shiftRows(byte[][] state) {
		rotateWord(state[1], 1);
		rotateWord(state[2], 2);
		rotateWord(state[3], 3);
	}

	/**
	 * Only the first 16 input bytes are read, and they are transposed so that input byte 4 becomes
	 * toImport[1].
	 */
	public static void loadState(byte[][] destination, byte[] plaintext, AffineTransform inputCompose, byte[][][][] encryptionForwardInputKey) {
		byte[] toImport = new byte[16];
		for (int l1 = 0; l1 < 4; l1++) {
			for (int l2 = 0; l2 < 4; l2++) {
				toImport[l1 * 4 + l2] = plaintext[l2 * 4 + l1];
			}			
		}

		byte[] intermediate = inputCompose.apply(toImport);

		for (int l1 = 0; l1 < 4; l1++) {
			for (int l2 = 0; l2 < 4; l2++) {
				destination[l1][l2] = readTableByte(intermediate[l1 * 4 + l2], encryptionForwardInputKey[l1][l2]);
			}
		}
	}

	/**
	 * Folds cells 14 down to 0 into cell 15, each with its own table, so the step order decides
	 * which table meets which cell.
	 */
	public static void decodeState(byte[][] destination, byte[][][] source, byte[][][][][] decryptionBackward) {
		for (int l1 = 0; l1 < 4; l1++) {
			for (int l2 = 0; l2 < 4; l2++) {
				destination[l1][l2] = source[l1][l2][15];
				for (int b = 14; b != -1; b--) {
					destination[l1][l2] = readPackedByte(source[l1][l2][b], destination[l1][l2],
							decryptionBackward[l1][l2][b]);
				}
			}
		}
	}

	public static void encodeState(byte[][][] destination, byte[][] source, byte[][][][] encryptionForward) {
		byte[] foo;
		for (int l1 = 0; l1 < 4; l1++) {
			for (int l2 = 0; l2 < 4; l2++) {
				
				for (int b = 0; b < 16; b++) {
					// Spread the table row selected by the state byte [l1, l2]
					// over the 16 cells of the expanded state at index l1 * 4 + l2.
					
					int idx = toUnsigned(((byte)source[l1][l2]));
					// Each of the 16 output positions collects one contribution from every source
					// byte, ready for decodeState to fold.
					foo = encryptionForward[l1][l2][idx];
					destination[b / 4][b % 4][l1 * 4 + l2] = foo[b];
				}
			}
		}
	}

	/**
	 * Same folding as decodeState, but over four cells with three tables.
	 */
	public static void decodeLastRound(byte[][] destination, byte[][][] source, byte[][][][][] decryptionBackward) {
		for (int l1 = 0; l1 < 4; l1++) {
			for (int l2 = 0; l2 < 4; l2++) {
				destination[l1][l2] = source[l1][l2][3];
				for (int b = 2; b != -1; b--) {
					destination[l1][l2] = readPackedByte(source[l1][l2][b], destination[l1][l2],
							decryptionBackward[l1][l2][b]);
				}
			}
		}
	}

	public static void encodeInit(byte[][][] destination, byte[][] source, byte[][][][] encryptionForward) {
		encodeState(destination, source, encryptionForward);
	}

	public static void decodeInit(byte[][] destination, byte[][][] source, byte[][][][][] decryptionBackward) {
		decodeState(destination, source, decryptionBackward);
	}

	public static void encodeFinal(byte[][][] destination, byte[][] source, byte[][][][] encryptionForward) {
		encodeState(destination, source, encryptionForward);
	}

	public static void decodeFinal(byte[][] destination, byte[][][] source, byte[][][][][] decryptionBackward) {
		decodeState(destination, source, decryptionBackward);
	}

	public static void encodeColumns(byte[][][] destination, byte[][] source, byte[][][][] encryptionForwardColumn) {
		for (int l1 = 0; l1 < 4; l1++) {
			for (int l2 = 0; l2 < 4; l2++) {
				for (int b = 0; b < 4; b++) {

					int idx = toUnsigned(((byte) source[l1][l2]));

					// A byte in column l2 feeds only that column, so after folding each output
					// byte depends on the four bytes of its column.
					destination[b][l2][l1] = encryptionForwardColumn[l1][l2][idx][b];
				}
			}
		}
	}

	public static void decodeColumns(
			byte[][] destination,
			byte[][][] source,
			byte[][][][][] decryptionBackwardColumn) {
		decodeLastRound(destination, source, decryptionBackwardColumn);
	}

	public static void encodeRows(byte[][][] destination, byte[][] source, byte[][][][] encryptionForwardRows) {
		// Same column-wise spread as encodeColumns; only the tables differ.
		encodeColumns(destination, source, encryptionForwardRows);
	}

	public static void decodeRows(
			byte[][] destination,
			byte[][][] source,
			byte[][][][][] decryptionBackwardRows) {
		decodeLastRound(destination, source, decryptionBackwardRows);
	}
}
