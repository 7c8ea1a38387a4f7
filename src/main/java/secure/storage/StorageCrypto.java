/*
 * Reads versioned, hex-encoded storage files and seals their entries again under an in-memory data
 * key. readEncryptedFile checks the version tag and derives a file key through SecureKeyManager.
 * It then verifies a trailing 64-character MAC over the rest of the text, decrypts the payload and
 * hands the plaintext to parseEntries. parseEntries splits the plaintext into keyed entries and
 * seals each value with encryptValue, which decryptValue reverses. hashFileName supplies both a
 * keystore alias and a key-derivation input, and checked errors leave readEncryptedFile and
 * decryptValue unchecked through sneakyThrow.
 */
package secure.storage;

import android.content.Context;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import crypto.model.CipherResult;
import crypto.StringUtils;
import app.qrscanner.error.SecureStoreException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.Pair;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Encrypts and decrypts storage file payloads and field values.
 */
public abstract class StorageCrypto {
    /**
     * Decrypts the payload of a storage file.
     *
     * @param fileContent storage file content
     * @param decryptionKey request-scoped decryption key
     * @return decryption response
     */
    public static UtilitiesSDKCryptoResponse decryptPayload(String fileContent, byte[] decryptionKey) {
        // The layout is a 4-character tag, 32 hex characters of IV (16 bytes), the ciphertext hex,
        // then a 64-character MAC. For a 164-character file the IV is at [4,36) and the ciphertext
        // at [36,100), which is 32 bytes. Content under 100 characters makes substring throw.
        String ivHex = fileContent.substring(4, 36);
        return StringUtils.decrypt((byte) 3, (byte) 3, decryptionKey, HexCodec.fromHex(ivHex), HexCodec.fromHex(fileContent.substring(36, fileContent.length() - 64)));
    }

    /**
     * Reads, verifies and decrypts a storage file.
     *
     * @param auid identifier used for key derivation
     * @param version storage format version
     * @param filename logical store name
     * @param context Android context
     * @param dataEncryptionKey in-memory data encryption key
     * @return storage read result
     */
    public static final Pair readEncryptedFile(String auid, int version, String filename, Context context, byte[] dataEncryptionKey) {
        // Every throwable, checked or not, is rethrown unchanged by sneakyThrow at the end, so
        // SecureStoreException escapes without a throws clause.
        try {
            Objects.requireNonNull(filename, "filename");
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(dataEncryptionKey, "dataEncryptionKey");

            // The prefixed file sits directly in the no-backup directory, and readFileText turns
            // any read failure into -4305.
            File file = new File(context.getNoBackupFilesDir().getAbsolutePath() + "/" + FileStorage.withPrefix(filename));
            String fileContent = FileStorage.readFileText(file);

            // The first four characters are the version tag that selects the alias, the MAC method
            // and the IV offsets below.
            String fileType = fileContent.substring(0, 4);

            // Files with version tag 0001 or 0002 are rejected with -4318 before any key work.
            if (Intrinsics.areEqual(fileType, StorageConstants.storageVersion0001) || Intrinsics.areEqual(fileType, StorageConstants.storageVersion0002)) {
                throw new SecureStoreException(-4318, null, 2, null);
            }

            // The MAC covers everything before the final 64 characters, tag included, and that
            // text is hex-decoded as one run.
            String dataToHash = fileContent.substring(0, fileContent.length() - 64);
            byte[] dataToHashHex = HexCodec.fromHex(dataToHash);
            String tmp;
            boolean isTemp;

            String keyStoreType = KeyStoreType.NAME;
            String keyName = StorageCrypto.hashFileName(filename);
            Intrinsics.checkNotNullExpressionValue(context.getPackageName(), "context.packageName");
            Objects.requireNonNull(keyName, "newKeyName");
            Objects.requireNonNull(context.getPackageName(), "packageName");
            // The keystore alias is the package name for 0003 files and the hashed file name
            // otherwise. The alias's presence selects the derivation mode.
            if (Intrinsics.areEqual(fileType, StorageConstants.storageVersion0003)) {
                tmp = context.getPackageName();
                Intrinsics.checkNotNullExpressionValue(tmp, "context.packageName");
            } else {
                tmp = keyName;
            }

            // Any keystore failure, such as a missing provider or a failed load, counts as the
            // alias being absent rather than ending the read.
            try {
                KeyStore ks = KeyStore.getInstance(KeyStoreType.NAME);
                ks.load(null);
                isTemp = ks.containsAlias(tmp);
            } catch (Exception ignored) {
                isTemp = false;
            }

            // The combined key parts are wiped only after derivation and the MAC check, and
            // tempDecryptionKey is the 32-byte buffer that receives the derived file key.
            byte[] key = SecureKeyManager.getCombinedKeyParts();
            byte[] tempDecryptionKey = new byte[32];
            String fileName = StorageCrypto.hashFileName(filename);
            String identifier = context.getPackageName();
            Intrinsics.checkNotNullExpressionValue(identifier, "context.packageName");
            // The boolean deriveKey returns becomes the first element of the result pair.
            boolean usedV1 = SecureKeyManager.deriveKey(version, auid, fileName, identifier, isTemp, key, tempDecryptionKey);
            String calculatedHash;
            String providedHashHex;

            // Versions 0003 and 0004 are checked with the SDK MAC under a 64-byte key built from
            // the four stored parts. Every other accepted version is checked by sealData under the
            // derived file key.
            if (Intrinsics.areEqual(fileType, StorageConstants.storageVersion0003) || Intrinsics.areEqual(fileType, StorageConstants.storageVersion0004) ) {
                byte[] hmacKey = new byte[64];
                // The parts are placed at offsets 0, 16, 32 and 48, so together they fill the
                // 64-byte key when each is 16 bytes.
                System.arraycopy(SecureKeyManager.keyPart1, 0, hmacKey, 0, SecureKeyManager.keyPart1.length);
                System.arraycopy(SecureKeyManager.keyPart2, 0, hmacKey, 16, SecureKeyManager.keyPart2.length);
                System.arraycopy(SecureKeyManager.keyPart3, 0, hmacKey, 32, SecureKeyManager.keyPart3.length);
                System.arraycopy(SecureKeyManager.keyPart4, 0, hmacKey, 48, SecureKeyManager.keyPart4.length);

                try {
                    Objects.requireNonNull(hmacKey, "hmacKey");
                    UtilitiesSDKCryptoResponse res = StringUtils.mac((byte) 3, dataToHashHex, hmacKey);
                    if (res.getReturnCode() != 0) {
                        SecureStoreException.Companion.getClass();
                        // If throwWithCode returned normally, throw null would raise a
                        // NullPointerException, so this branch never falls through without a hash.
                        StorageErrorThrower.throwWithCode(res.getReturnCode());
                        throw null;
                    }

                    calculatedHash = HexCodec.toHex(res.getOutputData());
                } finally {
                    // The assembled MAC key is wiped even when the MAC call fails.
                    HexCodec.wipe(hmacKey);
                }
            } else {
                Intrinsics.checkNotNullExpressionValue(dataToHashHex, "dataToHashHex");
                calculatedHash = SecureKeyManager.sealData(dataToHashHex, tempDecryptionKey);
            }

            HexCodec.wipe(key);
            // The check is exact string equality, so the stored hex must match the letter case
            // toHex produces. A mismatch gives -4316 before anything is decrypted.
            String providedHashHex1 = fileContent.substring(fileContent.length() - 64, fileContent.length());
            Intrinsics.checkNotNullExpressionValue(providedHashHex1, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            if (!Intrinsics.areEqual(calculatedHash, providedHashHex1)) {
                throw new SecureStoreException(-4316, null, 2, null);
            }
            UtilitiesSDKCryptoResponse res;
            if (Intrinsics.areEqual(fileType, StorageConstants.storageVersion0006)) {
                // Version 0006 files place the IV one character later, at [5,37), and the ciphertext
                // from 37.
                String vectorHex = fileContent.substring(5, 37);
                Intrinsics.checkNotNullExpressionValue(vectorHex, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                providedHashHex = fileContent.substring(37, fileContent.length() - 64);
                Intrinsics.checkNotNullExpressionValue(providedHashHex, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                // This is the same cipher call as decryptPayload, shifted one character later.
                res = StringUtils.decrypt((byte) 3, (byte) 3, tempDecryptionKey, HexCodec.fromHex(vectorHex), HexCodec.fromHex(providedHashHex));
            } else {
                res = StorageCrypto.decryptPayload(fileContent, tempDecryptionKey);
            }

            if (res.getReturnCode() != 0) {
                SecureStoreException.Companion.getClass();
                StorageErrorThrower.throwWithCode(res.getReturnCode());
                throw null;
            } else {
                SecureStorageData entries = null;

                try {
                    // parseEntries reports every failure as -4305 and wipes the decrypted bytes.
                    // An empty plaintext gives null entries, which the pair carries as they are.
                    entries = StorageCrypto.parseEntries(res.getOutputData(), dataEncryptionKey);
                } catch (SecureStoreException parseError) {
                    // Only a version 0003 file whose content fails to parse gets a second attempt,
                    // with keys derived as if the keystore alias were absent. The MAC is not
                    // checked again.
                    if (parseError.getErrorCode() == -4305 && Intrinsics.areEqual(fileType, StorageConstants.storageVersion0003)) {
                        byte[] retryKey = SecureKeyManager.getCombinedKeyParts();
                        byte[] retryDecryptionKey = new byte[32];
                        String retryFileName = StorageCrypto.hashFileName(filename);
                        String retryIdentifier = context.getPackageName();
                        Intrinsics.checkNotNullExpressionValue(retryIdentifier, "context.packageName");
                        // The retry overwrites usedV1, so the pair reports the flag of the
                        // derivation that produced the entries. A second parse failure propagates.
                        usedV1 = SecureKeyManager.deriveKey(version, auid, retryFileName, retryIdentifier, false, retryKey, retryDecryptionKey);
                        HexCodec.wipe(retryKey);
                        // The retry uses the [4,36) IV offsets of decryptPayload, which is the
                        // layout 0003 files take above.
                        res = StorageCrypto.decryptPayload(fileContent, retryDecryptionKey);
                        if (res.getReturnCode() != 0) {
                            SecureStoreException.Companion.getClass();
                            StorageErrorThrower.throwWithCode(res.getReturnCode());
                            throw null;
                        } else {
                            entries = StorageCrypto.parseEntries(res.getOutputData(), dataEncryptionKey);
                        }
                    } else {
                        throw parseError;
                    }
                }
                return new Pair(usedV1, entries);
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, and the outer throw only tells the compiler this path
            // ends.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parses decrypted storage bytes into public and hidden entry maps.
     *
     * @param decryptZone decrypted storage bytes
     * @param dataEncryptionKey in-memory data encryption key
     * @return parsed entry maps
     */
    public static SecureStorageData parseEntries(byte[] decryptZone, byte[] dataEncryptionKey) throws SecureStoreException {
        String entryKey;

        try {
            // LinkedHashMap keeps the order of entries in the file. A repeated key replaces the
            // earlier value but keeps its first position.
            Map publicEntries = new LinkedHashMap();
            Map hiddenEntries = new LinkedHashMap();
            // The plaintext is handled as hex so that separators, encoded the same way, can be
            // matched at byte boundaries by splitHex.
            String hexData = HexCodec.toHex(decryptZone);

            // 1. Calculate the HEX encoding separators
            String[] rawDataAsHexa = splitHex(hexData, HexCodec.toHex(StorageConstants.separatorKeyValuePairs.getBytes(Charsets.UTF_8)));
            // Only an empty plaintext splits into a single empty part, and it yields null rather
            // than empty maps.
            if (rawDataAsHexa.length == 1 && rawDataAsHexa[0].length() == 0) {
                return null;
            }

            // 2. HEX decoding with calculated separator
            for (String entry : rawDataAsHexa) {
                // Each entry must split into exactly a key, a value and a flag. A trailing pair
                // separator leaves an empty last entry, which splits into one part and fails with
                // -4305.
                String[] tmp = splitHex(entry, HexCodec.toHex(StorageConstants.separatorKeyValue.getBytes(Charsets.UTF_8)));
                if (tmp.length != 3) {
                    throw new SecureStoreException(-4305, null, 2, null);
                }

                byte[] key = HexCodec.fromHex(tmp[0]);
                byte[] value = HexCodec.fromHex(tmp[1]);
                // A flag of "0" marks a public entry whose value bytes are sealed directly. Any
                // other flag marks a hidden entry whose value bytes are UTF-8 hex text, decoded
                // once more before sealing; for example the text "4142" becomes the bytes 0x41
                // 0x42.
                if (Intrinsics.areEqual("0", new String(HexCodec.fromHex(tmp[2]), Charsets.UTF_8))) {
                    entryKey = new String(key, Charsets.UTF_8);
                    byte[] cipheredWithPubKey = value;
                    Intrinsics.checkNotNullExpressionValue(value, "value");
                    publicEntries.put(entryKey, StorageCrypto.encryptValue(cipheredWithPubKey, dataEncryptionKey));
                } else {
                    String valueHex = new String(value, Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(valueHex, "value");
                    byte[] cipheredWithAnonKey = HexCodec.fromHex(valueHex);
                    entryKey = new String(key, Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(cipheredWithAnonKey, "valueBytes");
                    hiddenEntries.put(entryKey, StorageCrypto.encryptValue(cipheredWithAnonKey, dataEncryptionKey));
                }

                // The entry key string was built before this wipe, so wiping the byte arrays does
                // not change the map keys.
                HexCodec.wipe(key);
                HexCodec.wipe(value);
            }

            return new SecureStorageData((LinkedHashMap) publicEntries, (LinkedHashMap) hiddenEntries);
        } catch (Exception e) {
            // Any Exception raised in the block is reported as -4305 without its cause.
            throw new SecureStoreException(-4305, null, 2, null);
        } finally {
            // The decrypted buffer is wiped on every exit, success included, so the caller's
            // response output cannot be read again afterwards.
            HexCodec.wipe(decryptZone);

        }
    }

    // Splits hex text at whole bytes only: the separator's hex found at an odd position straddles
    // two bytes of the data and is no separator.
    private static String[] splitHex(String hex, String separatorHex) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // The search resumes one character on, and odd hits are skipped. The check at >= start
        // also drops matches that overlap one just taken. For example, the bytes 41 42 become
        // "4142", the separator hex "14" is found at index 1 and skipped, and the result is
        // ["4142"].
        for (int at = hex.indexOf(separatorHex); at >= 0; at = hex.indexOf(separatorHex, at + 1)) {
            if (at % 2 == 0 && at >= start) {
                parts.add(hex.substring(start, at));
                start = at + separatorHex.length();
            }
        }
        // The tail after the last separator is always added, so n separators give n+1 parts and
        // empty input gives [""].
        parts.add(hex.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Hashes a file name with a fixed suffix before key generation.
     *
     * @param filename logical store name
     * @return hashed filename
     */
    public static final String hashFileName(String filename) {
        Intrinsics.checkNotNullParameter(filename, "filename");

        // A fixed suffix is appended before hashing with selector 3. The result is deterministic,
        // so a given name always maps to the same alias and derivation input.
        byte[] nameBytes = (filename + "329D2D6C").getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(nameBytes, "this as java.lang.String).getBytes(charset)");

        UtilitiesSDKCryptoResponse res = StringUtils.hash((byte) 3, nameBytes);
        Intrinsics.checkNotNullExpressionValue(res, "hash(\n            Utilit\u2026).toByteArray()\n        )");

        if (res.getReturnCode() != 0) {
            SecureStoreException.Companion.getClass();
            StorageErrorThrower.throwWithCode(res.getReturnCode());
            throw null;
        } else {
            return HexCodec.toHex(res.getOutputData());
        }
    }

    /**
     * Decrypts a field value into plaintext.
     *
     * @param cipherResult encrypted field payload
     * @param dataEncryptionKey in-memory data encryption key
     * @return plaintext bytes
     */
    public static final byte[] decryptValue(CipherResult cipherResult, byte[] dataEncryptionKey) {
        try {
            Intrinsics.checkNotNullParameter(dataEncryptionKey, "dataEncryptionKey");
            String pairSeparator = ValueValidator.SEPARATOR_KEY_VALUE_PAIRS;
            // A null payload fails with -4312 before the key is used.
            if (cipherResult == null) {
                throw new SecureStoreException(-4312, null, 2, null);
            } else {
                // The mode bytes (3,4) match encryptValue, so with the same key this reverses it.
                UtilitiesSDKCryptoResponse res = StringUtils.decrypt((byte)3, (byte)4, dataEncryptionKey, cipherResult.getIv(), cipherResult.getData());
                byte[] plain;
                if (res.getReturnCode() != 0) {
                    SecureStoreException.Companion.getClass();
                    StorageErrorThrower.throwWithCode(res.getReturnCode());
                    throw null;
                } else {
                    plain = res.getOutputData();
                    // A null output comes back as an empty array, so callers never receive null.
                    return plain != null ? plain : new byte[0];
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Encrypts a plaintext field value with a random IV.
     *
     * @param data plaintext bytes
     * @param dataEncryptionKey per-store data encryption key
     * @return encrypted cipher result
     */
    public static final CipherResult encryptValue(byte[] data, byte[] dataEncryptionKey) {

        SecureKeyManager ivCryptoOps = SecureKeyManager.INSTANCE;
        // A fresh 16-byte IV on each call makes equal plaintexts encrypt differently, and the IV
        // travels with the ciphertext in CipherResult.
        UtilitiesSDKCryptoResponse res = StringUtils.randomBytes(16);

        if(res.getReturnCode() != 0) {
            SecureStoreException.Companion.getClass();
            StorageErrorThrower.throwWithCode(res.getReturnCode());
            throw null;
        }

        byte[] iv = res.getOutputData();
        byte[] vector = iv;
        res = StringUtils.encrypt((byte) 3, (byte) 4, dataEncryptionKey, vector, data);

        if(res.getReturnCode() != 0) {
            SecureStoreException.Companion.getClass();
            StorageErrorThrower.throwWithCode(res.getReturnCode());
            throw null;
        }

        byte[] output = res.getOutputData();
        return new CipherResult(vector, output);
    }

    /**
     * T is inferred as RuntimeException at each call, so checked throwables pass without a throws
     * clause. The cast is erased and the throwable is rethrown unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
