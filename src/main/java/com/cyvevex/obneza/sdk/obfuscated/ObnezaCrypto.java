/*
 * Cryptographic steps for token data and account records, all run through StringUtils with 3 as
 * the first argument. decryptSecret keys its decryption with macWithKeyParts, which feeds
 * CryptoEngine.computeMac the view's derived key string, the challenge and the four 16-byte key
 * parts as hex. Account records get MAC checks and have their hex body encrypted or decrypted with
 * the record nonce as IV. applyOverrides checks a message header, then patches tag values in the
 * message's TLV body from a table built out of an overrides byte array.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import app.errors.CodedException;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import crypto.StringUtils;
import crypto.padding.Pkcs7Padding;
import parsing.ServiceResult;
import records.RecordCopy;
import requests.AccountRequest;

public abstract class ObnezaCrypto {
    // Key material placeholders; the real 16-byte values must be supplied.
    private static final byte[] KEY_PART_A = new byte[16];

    private static final byte[] KEY_PART_B = new byte[16];

    private static final byte[] KEY_PART_C = new byte[16];

    private static final byte[] KEY_PART_D = new byte[16];

    /**
     * Lays parts A, B, C and D end to end at offsets 0, 16, 32 and 48 of a 64-byte buffer and
     * passes them as 128 hex characters.
     */
    public static byte[] macWithKeyParts(
            final OtpView otpView, final String challenge)
    {
        final String derived = CryptoEngine.deriveKeyString(otpView);
        final byte[] derivedBytes = derived.getBytes();

        final byte[] extra = new byte[64];

        System.arraycopy(KEY_PART_A, 0, extra,  0, KEY_PART_A.length);
        System.arraycopy(KEY_PART_B, 0, extra, 16, KEY_PART_B.length);
        System.arraycopy(KEY_PART_C, 0, extra, 32, KEY_PART_C.length);
        System.arraycopy(KEY_PART_D, 0, extra, 48, KEY_PART_D.length);

        final String extraHex = ByteUtils.toHex(extra);
        return CryptoEngine.computeMac(derivedBytes, otpView, challenge, extraHex);
    }

    /**
     * Copies the nine record fields by reference into the form RecordCopy.format takes.
     */
    public static RecordCopy toRecordInput(AccountRequest record) {
        RecordCopy input = new RecordCopy();
        input.wrappedKey = record.wrappedKey;
        input.body = record.body;
        input.encrypted = record.encrypted;
        input.messageType = record.messageType;
        input.nonce = record.nonce;
        input.protectionType = record.protectionType;
        input.version = record.version;
        input.mac = record.mac;
        input.serialNumber = record.serialNumber;
        return input;
    }

    public static byte[] computeMasterKey(OtpView otpView, String challenge) throws Exception {
        return decryptSecret(otpView, challenge, false);
    }

    /**
     * Decrypts encryptedDerivationKey or encryptedTokenKey with mode 2 and no IV, using the MAC of
     * view and challenge as the key. The MAC key is zeroed once the result is in hand.
     */
    public static byte[] decryptSecret(OtpView otpView, String challenge, boolean useAlternate) throws Exception {
        byte[] key = macWithKeyParts(otpView, challenge);
        byte[] result = deriveBlock(false, key,
                useAlternate ? otpView.state.encryptedDerivationKey : otpView.state.encryptedTokenKey, (byte) 2);
        ByteUtils.wipe(key);
        return result;
    }

    public static byte[] decryptAlternate(OtpView otpView, String challenge) throws Exception {
        return decryptSecret(otpView, challenge, true);
    }

    /**
     * Records with protectionType 0 skip the check. Otherwise the stored wrappedKey must equal the
     * computed MAC as an exact string (toHex gives upper case), or -4071 is thrown.
     */
    public static void verifyRecordMac(AccountRequest record, byte[] key) throws CodedException {
        if (record.protectionType != 0) {
            String mac = computeRecordMac(record, key);
            if (record.wrappedKey.compareTo(mac) != 0) {
                throw new CodedException(-4071);
            }
        }
    }

    /**
     * A non-zero format code is thrown as a plain Exception whose message is that code.
     */
    public static String computeAccountMac(AccountRequest record) throws Exception {
        ServiceResult result = RecordCopy.format(toRecordInput(record));
        if (result.getCode() != 0) {
            throw new Exception("" + result.getCode());
        }
        return result.getValue();
    }

    /**
     * Null, empty or all-zero overrides leave the message untouched. Byte 0 is not read, byte 1
     * fills the default entry, and each later byte fills numbered entries 1, 2, … in order, so 5
     * bytes give three numbered entries.
     */
    public static void applyOverrides(byte[] message, byte[] overrides) throws CodedException {
        if (!ByteUtils.isEmptyOrZeroed(overrides)) {
            OverrideTable table = new OverrideTable();
            parseEntry(OverrideTable.getDefaultEntry(table), overrides[1]);
            int count = overrides.length - 2;
            OverrideTable.setEntries(table, new OverrideEntry[count]);
            for (int index = 0; index < count; index++) {
                OverrideEntry entry = new OverrideEntry();
                parseEntry(entry, overrides[index + 2]);
                OverrideTable.getEntries(table)[index] = entry;
            }
            // The message is preprocessed in place before the checks. Byte 1 must then be 8, and a
            // 20-byte message needs bytes 2..3 to read 0x00 0x10 (16).
            MessagePreprocessor.process(message);
            if (message[1] != 8) {
                throw new CodedException(-4003);
            }
            // Bytes 2..3 hold the big-endian length of the remaining message.
            if (((message[2] & 0xff) << 8) + (message[3] & 0xff) != message.length - 4) {
                throw new CodedException(-4002);
            }
            patchTlv(message, 4, -4003, table);
            return;
        }
    }

    /**
     * Data must fit in 16 bytes or arraycopy throws. Pkcs7Padding fills the block from data.length
     * on, and the block is encrypted with mode 1 and no IV.
     */
    public static byte[] mixKeys(byte[] key, byte[] data) {
        byte[] block = new byte[16];
        System.arraycopy(data, 0, block, 0, data.length);
        new Pkcs7Padding().addPadding(block, data.length);
        return StringUtils.encrypt((byte) 3, (byte) 1, key, null, block).getOutputData();
    }

    /**
     * Any non-zero return code becomes an Exception carrying the code as its message; output is
     * returned only on code 0.
     */
    public static byte[] deriveBlock(boolean encrypt, byte[] key, byte[] data, byte mode, byte[] iv) throws Exception {
        UtilitiesSDKCryptoResponse response;
        if (encrypt) {
            response = StringUtils.encrypt((byte) 3, mode, key, iv, data);
        } else {
            response = StringUtils.decrypt((byte) 3, mode, key, iv, data);
        }
        if (response.getReturnCode() != 0) {
            throw new Exception("" + response.getReturnCode());
        }
        return response.getOutputData();
    }

    public static byte[] deriveBlock(boolean encrypt, byte[] key, byte[] data, byte mode) throws Exception {
        return deriveBlock(encrypt, key, data, mode, null);
    }

    /**
     * The nonce hex is copied into a zero-filled 16-byte IV, so a 12-byte nonce ends in four zero
     * bytes. The body goes in and out as hex and uses mode 4.
     */
    public static String encryptAccount(boolean encrypt, AccountRequest record, byte[] key) throws Exception {
        boolean encrypted = record.encrypted;
        // Already in the requested state.
        if (encrypted && encrypt || !encrypted && !encrypt) {
            return record.body;
        }
        byte[] ivBytes = ByteUtils.fromHex(record.nonce);
        byte[] iv = new byte[16];
        System.arraycopy(ivBytes, 0, iv, 0, ivBytes.length);
        return ByteUtils.toHex(deriveBlock(encrypt, key, ByteUtils.fromHex(record.body), (byte) 4, iv));
    }

    /**
     * Drops the last 8 bytes of the decoded mac field and MACs the rest. Only the first 8 bytes of
     * the result are kept, giving 16 hex characters; a 40-byte field is MACed over its first 32
     * bytes.
     */
    public static String computeRecordMac(AccountRequest record, byte[] key) {
        byte[] data = ByteUtils.fromHex(record.mac);
        int length = data.length - 8;
        byte[] macInput = new byte[length];
        System.arraycopy(data, 0, macInput, 0, length);
        byte[] mac = StringUtils.mac((byte) 3, macInput, key).getOutputData();
        byte[] truncated = new byte[8];
        System.arraycopy(mac, 0, truncated, 0, 8);
        return ByteUtils.toHex(truncated);
    }

    // High nibble holds the value minus one, low nibble 1 marks the flag as set.
    private static void parseEntry(OverrideEntry entry, byte encoded) {
        // 0x31 gives value 4 and enabled true, 0x30 gives value 4 and false, and 0x32 also gives
        // false.
        OverrideEntry.setValue(entry, (byte) ((encoded >> 4 & 0xf) + 1));
        OverrideEntry.setEnabled(entry, (encoded & 0xf) == 1);
    }

    // Walks the TLV structure and overwrites the values of tags 41 and 43 from the override table.
    private static void patchTlv(byte[] message, int offset, int errorCode, OverrideTable table) throws CodedException {
        if (!ByteUtils.isEmptyOrZeroed(message)) {
            // entryIndex starts at 9 and is replaced by each tag-20 value byte. It selects a
            // 1-based numbered entry unless a tag-61 item has switched to the default entry, which
            // a tag-17 item switches back off.
            byte entryIndex = 9;
            int useDefault = 0;
            // Each item is a tag, one length byte, then the value. A missing length byte, a
            // missing first value byte, or a value running past the end throws errorCode.
            while (offset < message.length) {
                int lengthPos = offset + 1;
                byte tag = message[offset];
                if (lengthPos >= message.length) {
                    throw new CodedException(errorCode);
                }
                int valuePos = offset + 2;
                int valueLength = message[lengthPos] & 0xff;
                if (valuePos >= message.length) {
                    throw new CodedException(errorCode);
                }
                int end = valueLength + valuePos;
                if (end > message.length) {
                    throw new CodedException(errorCode);
                }
                if (tag == 61) {
                    useDefault = 1;
                } else if (tag == 17) {
                    useDefault = 0;
                } else {
                    // Tag 20 advances exactly 3 bytes and reads one value byte, whatever its
                    // length byte says.
                    if (tag == 20) {
                        offset += 3;
                        entryIndex = message[valuePos];
                        continue;
                    }
                    if (tag != 41 && tag != 43) {
                        offset = end;
                        continue;
                    }
                    OverrideEntry entry;
                    if (useDefault != 0) {
                        entry = OverrideTable.getDefaultEntry(table);
                    } else {
                        OverrideEntry[] entries = OverrideTable.getEntries(table);
                        // An index outside 1..entries.length, such as the starting 9 with fewer
                        // than nine entries, selects no entry.
                        if (entryIndex >= 1 && entryIndex <= entries.length) {
                            entry = entries[entryIndex - 1];
                        } else {
                            entry = null;
                        }
                    }
                    if (entry != null) {
                        // Tag 41 gets the entry's value byte and tag 43 gets 1 or 0 from its flag.
                        // Both overwrite only the first value byte and advance 3 bytes.
                        if (tag == 41) {
                            offset += 3;
                            message[valuePos] = OverrideEntry.getValue(entry);
                            continue;
                        }
                        offset += 3;
                        message[valuePos] = (byte) (OverrideEntry.isEnabled(entry) ? 1 : 0);
                        continue;
                    }
                }
                // Tags 61 and 17, and tags 41 or 43 with no entry, resume right after the length
                // byte.
                offset = valuePos;
            }
        }
    }

    /**
     * Holds the default entry and the numbered entries; entries stays null until setEntries runs.
     */
    private static class OverrideTable {
        private OverrideEntry[] entries;
        private final OverrideEntry defaultEntry = new OverrideEntry();

        static OverrideEntry getDefaultEntry(OverrideTable table) {
            return table.defaultEntry;
        }

        static OverrideEntry[] getEntries(OverrideTable table) {
            return table.entries;
        }

        static void setEntries(OverrideTable table, OverrideEntry[] entries) {
            table.entries = entries;
        }
    }

    /**
     * One override: the byte written for tag 41 and the flag written as 1 or 0 for tag 43.
     */
    private static class OverrideEntry {
        private byte value;
        private boolean enabled;

        static byte getValue(OverrideEntry entry) {
            return entry.value;
        }

        static boolean isEnabled(OverrideEntry entry) {
            return entry.enabled;
        }

        static void setValue(OverrideEntry entry, byte value) {
            entry.value = value;
        }

        static void setEnabled(OverrideEntry entry, boolean enabled) {
            entry.enabled = enabled;
        }
    }
}
