/*
 * Keeps string and byte values in memory, each encrypted under a random data key that is drawn per
 * instance, and persists them to a single file. initialize validates its arguments, records the
 * package and file names, draws that key, and then loads the existing file with the password and
 * iteration count or starts empty. The put, get and remove methods touch memory only.
 * generateAndSave derives a storage key from the password; save then decrypts every entry,
 * serializes the entries, encrypts the blob under that key and writes it with a trailing seal.
 * initialize must run first because the key and names stay unset until then.
 */
package app.qrscanner.error;

import android.content.Context;

import crypto.model.CipherResult;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import crypto.StringUtils;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import secure.storage.FileStorage;
import secure.storage.HexCodec;
import secure.storage.KeyStoreType;
import secure.storage.SecureKeyManager;
import secure.storage.SecureStorageData;
import secure.storage.StorageCrypto;
import secure.storage.StorageDefaults;
import secure.storage.StorageErrorThrower;
import secure.storage.StorageFileDeleter;
import secure.storage.StorageFileMigrator;
import secure.storage.ValueValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class SecureStoreReader {
    public static final StorageFileDeleter fileHelper = new StorageFileDeleter();
    /**
     * Set by initialize to 32 random bytes. Every value in store is encrypted under it, and save
     * and the getters decrypt with it. The storage key passed to save is a separate key.
     */
    public byte[] dataKey;
    /**
     * Set by initialize. getKeyName hashes it into the keystore alias, and save uses it to build
     * the on-disk file name.
     */
    public String fileName;
    /**
     * The context's package name, recorded by initialize and passed into each key derivation.
     */
    public String packageName;
    /**
     * Declared volatile so that a store swapped in by replaceStore becomes visible to methods that
     * read it without locking. The maps are LinkedHashMaps, so save and getAll emit entries in the
     * order their keys were first inserted.
     */
    public volatile SecureStorageData store = new SecureStorageData(new LinkedHashMap(), new LinkedHashMap());

    /**
     * Replaces the whole store reference at once. Code already holding the old object keeps using
     * it, and the put and remove methods change the current maps without taking this lock.
     */
    public final void replaceStore(SecureStorageData secureStorageData) {
        synchronized (this) {
            this.store = secureStorageData;
            Unit unit = Unit.INSTANCE;
        }
    }

    /**
     * Produces a 32-byte key from the password and iteration count, together with the keystore key
     * whose alias is the hashed file name and the package name. It creates the keystore key when
     * the alias is missing. If derivation fails or reports failure, it deletes the alias and
     * derives again with the keystore flag set to false.
     */
    public final byte[] deriveKeyData(String str, int i) throws SecureStoreException {
        String keyStoreName = KeyStoreType.NAME;
        String keyName = getKeyName();
        if (this.packageName == null) {
            // throwUninitializedPropertyAccessException throws, so the method never continues with
            // a null package name.
            Intrinsics.throwUninitializedPropertyAccessException("packageName");
        }
        boolean zHasSecurityLevel = false;
        boolean keyExists = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStoreType.NAME);
            keyStore.load(null);
            // Any keystore error is swallowed and left as keyExists false, which leads to
            // generating a fresh key under the alias.
            keyExists = keyStore.containsAlias(keyName);
        } catch (Exception unused) {
        }
        if (!keyExists) {
            SecureKeyManager.generateHmacKey(getKeyName());
        }
        byte[] bArrCombineKeyParts = SecureKeyManager.getCombinedKeyParts();
        // Output buffer that deriveKey fills in place; it is the value returned in both paths.
        byte[] bArr = new byte[32];
        try {
            String currentKeyName = getKeyName();
            if (this.packageName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("packageName");
            }
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStoreType.NAME);
                keyStore.load(null);
                // The alias is checked again after the possible generation above, and this result
                // is what deriveKey receives.
                zHasSecurityLevel = keyStore.containsAlias(currentKeyName);
            } catch (Exception unused) {
            }
            String derivedKeyName = getKeyName();
            String packageName = this.packageName;
            if (packageName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("packageName");
                packageName = null;
            }
            // A true return is treated as failure and raises -4316. That exception is caught by
            // the handler below, so a reported failure also leads to the delete-and-retry path.
            if (SecureKeyManager.deriveKey(i, str, derivedKeyName, packageName, zHasSecurityLevel, bArrCombineKeyParts, bArr)) {
                throw new SecureStoreException(-4316, null, 2, null);
            }
        } catch (Exception unused) {
            // Drop the stored key and derive again without it
            String staleKeyName = getKeyName();
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStoreType.NAME);
                keyStore.load(null);
                if (keyStore.containsAlias(staleKeyName)) {
                    keyStore.deleteEntry(staleKeyName);
                }
            } catch (Exception e) {
                // If the stale alias cannot be deleted, the method stops with -4300 and the cause
                // attached instead of deriving again.
                throw new SecureStoreException(-4300, e);
            }
            String derivedKeyName = getKeyName();
            String packageName = this.packageName;
            if (packageName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("packageName");
                packageName = null;
            }
            // The second derivation passes false for the keystore flag and does not check the
            // return value, so whatever deriveKey writes into bArr is returned.
            SecureKeyManager.deriveKey(i, str, derivedKeyName, packageName, false, bArrCombineKeyParts, bArr);
        }
        return bArr;
    }

    /**
     * Returns the keystore alias for this store, which is the hash of fileName. Throws -4300
     * before initialize has set fileName or when hashing yields null.
     */
    public String getKeyName() throws SecureStoreException {
        String strHashFileName;
        String str = this.fileName;
        if (str != null && (strHashFileName = StorageCrypto.hashFileName(str)) != null) {
            return strHashFileName;
        }
        throw new SecureStoreException(-4300, null, 2, null);
    }

    /**
     * Must run once before any other instance method. Coded validation errors pass through
     * unchanged, any other exception is wrapped as -4300, and the outer catch lets the checked
     * exception escape without a throws clause.
     */
    public final void initialize(String str, String str2, int i, Context context) {
        try {
            Intrinsics.checkNotNullParameter(str, "fileName");
            Intrinsics.checkNotNullParameter(context, "context");
            try {
                ValueValidator.validateName(str);
                // A zero or negative iteration count is rejected with -4307 before any file or key
                // work.
                if (i <= 0) {
                    throw new SecureStoreException(-4307, null, 2, null);
                }
                StorageFileMigrator.migrateToNoBackupDir(str, context);
                String packageName = context.getPackageName();
                Intrinsics.checkNotNullExpressionValue(packageName, "context.packageName");
                this.packageName = packageName;
                this.fileName = str;
                SecureKeyManager secureKeyManager = SecureKeyManager.INSTANCE;
                // A new 32-byte data key is drawn on every initialize. It is passed to
                // readEncryptedFile, and the getters later decrypt loaded entries with it.
                UtilitiesSDKCryptoResponse response = StringUtils.randomBytes(32);
                if (response.getReturnCode() != 0) {
                    StorageErrorThrower errorThrower = SecureStoreException.Companion;
                    int code = response.getReturnCode();
                    errorThrower.getClass();
                    StorageErrorThrower.throwWithCode(code);
                    // This line is reached only if throwWithCode returns, and then throwing null
                    // raises a NullPointerException.
                    throw null;
                }
                byte[] outputData = response.getOutputData();
                Intrinsics.checkNotNullExpressionValue(outputData, "res.outputData");
                this.dataKey = outputData;
                if (FileStorage.containsFile(str, context)) {
                    byte[] bArr = this.dataKey;
                    if (bArr == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dataEncryptionKey");
                        bArr = null;
                    }
                    // The pair holds a failure flag and the loaded data. A true flag raises -4316,
                    // while a null data value without failure leaves the empty initial store in
                    // place.
                    Pair readResult = StorageCrypto.readEncryptedFile(str2, i, str, context, bArr);
                    boolean zBooleanValue = ((Boolean) readResult.component1()).booleanValue();
                    SecureStorageData secureStorageDataB = (SecureStorageData) readResult.component2();
                    if (zBooleanValue) {
                        throw new SecureStoreException(-4316, null, 2, null);
                    }
                    if (secureStorageDataB != null) {
                        replaceStore(secureStorageDataB);
                    }
                } else {
                    // No file exists yet, so the store starts empty and is only created on disk by
                    // a later save.
                    replaceStore(new SecureStorageData());
                }
            } catch (SecureStoreException e) {
                // Coded errors keep their code, and anything else becomes -4300 with its cause.
                throw e;
            } catch (Exception e2) {
                throw new SecureStoreException(-4300, e2);
            }
        } catch (Throwable thrown) {
            // The same Throwable is rethrown without wrapping, so checked exceptions escape even
            // though this method declares none.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Serializes every entry as plaintext, encrypts the blob under sek with a fresh 16-byte
     * vector, appends a seal over the header and ciphertext, and overwrites the store file in the
     * no-backup directory. The two flags select a single mode digit that is stored in the header.
     */
    public final void save(byte[] bArr, Context context, boolean z, boolean z2) {
        try {
            byte[] bArrDrainToArray;
            Intrinsics.checkNotNullParameter(bArr, "sek");
            Intrinsics.checkNotNullParameter(context, "context");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                // The flag marks the first entry across both loops, so a separator is written only
                // between entries and never before the first one.
                boolean z3 = true;
                for (Map.Entry entry : (Set<Map.Entry>) this.store.stringsMap.entrySet()) {
                    if (z3) {
                        z3 = false;
                    } else {
                        byte[] bytes = StorageDefaults.SEPARATOR_ENTRY.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                        byteArrayOutputStream.write(bytes);
                    }
                    // Each string entry is written as key, key-value separator, raw UTF-8
                    // plaintext, separator, then type tag 0. For example, key a with value b
                    // becomes a, sep, b, sep, 0.
                    String str = (String) entry.getKey();
                    Charset charset = Charsets.UTF_8;
                    byte[] bytes2 = str.getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(bytes2, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes2);
                    byte[] bytes3 = StorageDefaults.SEPARATOR_KEY_VALUE.getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(bytes3, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes3);
                    CipherResult cipherResult = (CipherResult) entry.getValue();
                    byte[] bArr2 = this.dataKey;
                    if (bArr2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dataEncryptionKey");
                        bArr2 = null;
                    }
                    // The in-memory ciphertext is decrypted back to plaintext bytes, which are
                    // written raw. putString runs validateNoSeparators on values before they can
                    // reach this point.
                    byteArrayOutputStream.write(StorageCrypto.decryptValue(cipherResult, bArr2));
                    byte[] bytes4 = StorageDefaults.SEPARATOR_KEY_VALUE.getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(bytes4, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes4);
                    byte[] bytes5 = "0".getBytes(charset);
                    Intrinsics.checkNotNullExpressionValue(bytes5, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes5);
                }
                for (Map.Entry entry2 : (Set<Map.Entry>) this.store.bytesMap.entrySet()) {
                    CipherResult cipherResult2 = (CipherResult) entry2.getValue();
                    byte[] bArr3 = this.dataKey;
                    if (bArr3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dataEncryptionKey");
                        bArr3 = null;
                    }
                    // Byte values use the same layout but are written as hex text with type tag 1.
                    // For example, the bytes 0A FF become the hex of those two bytes followed by
                    // sep and 1.
                    byte[] bArrDecryptValue = StorageCrypto.decryptValue(cipherResult2, bArr3);
                    if (z3) {
                        z3 = false;
                    } else {
                        byte[] bytes6 = StorageDefaults.SEPARATOR_ENTRY.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes6, "this as java.lang.String).getBytes(charset)");
                        byteArrayOutputStream.write(bytes6);
                    }
                    String str2 = (String) entry2.getKey();
                    Charset charset2 = Charsets.UTF_8;
                    byte[] bytes7 = str2.getBytes(charset2);
                    Intrinsics.checkNotNullExpressionValue(bytes7, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes7);
                    byte[] bytes8 = StorageDefaults.SEPARATOR_KEY_VALUE.getBytes(charset2);
                    Intrinsics.checkNotNullExpressionValue(bytes8, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes8);
                    String hex = HexCodec.toHex(bArrDecryptValue);
                    Intrinsics.checkNotNullExpressionValue(hex, "bytesToHexa(value)");
                    byte[] bytes9 = hex.getBytes(charset2);
                    Intrinsics.checkNotNullExpressionValue(bytes9, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes9);
                    byte[] bytes10 = StorageDefaults.SEPARATOR_KEY_VALUE.getBytes(charset2);
                    Intrinsics.checkNotNullExpressionValue(bytes10, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes10);
                    byte[] bytes11 = "1".getBytes(charset2);
                    Intrinsics.checkNotNullExpressionValue(bytes11, "this as java.lang.String).getBytes(charset)");
                    byteArrayOutputStream.write(bytes11);
                }
                // This is the complete plaintext serialization; it is wiped right after encryption
                // below.
                bArrDrainToArray = byteArrayOutputStream.toByteArray();
                Intrinsics.checkNotNullExpressionValue(bArrDrainToArray, "stream.toByteArray()");
                byteArrayOutputStream.flush();
            } catch (IOException unused) {
                // Any IOException from building the serialization surfaces as -4300 with no cause
                // attached.
                throw new SecureStoreException(-4300, null, 2, null);
            }
            SecureKeyManager secureKeyManager = SecureKeyManager.INSTANCE;
            // A new random 16-byte vector is drawn for each save and written in hex into the file
            // header.
            UtilitiesSDKCryptoResponse response = StringUtils.randomBytes(16);
            if (response.getReturnCode() != 0) {
                StorageErrorThrower errorThrower = SecureStoreException.Companion;
                int code = response.getReturnCode();
                errorThrower.getClass();
                StorageErrorThrower.throwWithCode(code);
                throw null;
            }
            byte[] vector = response.getOutputData();
            Intrinsics.checkNotNullParameter(bArr, "key");
            Intrinsics.checkNotNullParameter(bArrDrainToArray, "data");
            Intrinsics.checkNotNullParameter(vector, "vector");
            UtilitiesSDKCryptoResponse response2 = StringUtils.encrypt((byte) 3, (byte) 3, bArr, vector, bArrDrainToArray);
            // The plaintext is wiped before the return code is checked, so it is cleared on a
            // failed encryption as well.
            HexCodec.wipe(bArrDrainToArray);
            Intrinsics.checkNotNull(response2);
            if (response2.getReturnCode() != 0) {
                StorageErrorThrower errorThrower = SecureStoreException.Companion;
                int code = response2.getReturnCode();
                errorThrower.getClass();
                StorageErrorThrower.throwWithCode(code);
                throw null;
            }
            // Mode digit: both flags true gives "2", only z true gives "1", and z false gives "0"
            // whatever z2 is.
            String string = "0";
            if (z && z2) {
                string = "2";
            } else if (z && !z2) {
                string = "1";
            }
            String hex2 = HexCodec.toHex(vector);
            String hex3 = HexCodec.toHex(response2.getOutputData());
            // The file text is the version, then the mode digit, the hex vector and the hex
            // ciphertext. A 16-byte vector contributes 32 hex characters.
            String str3 = StorageDefaults.STORAGE_VERSION + string + hex2 + hex3;
            // fromHex parses this whole string, so the version and the mode digit are included in
            // the sealed bytes.
            byte[] bArrHexaToBytes = HexCodec.fromHex(str3);
            Intrinsics.checkNotNullExpressionValue(bArrHexaToBytes, "hexaToBytes(dataToHash)");
            // The seal is computed with the same sek over the decoded bytes of everything before
            // it and appended as the final part of the text.
            String str4 = str3 + SecureKeyManager.sealData(bArrHexaToBytes, bArr);
            File file = new File(context.getNoBackupFilesDir(), FileStorage.withPrefix(this.fileName));
            // FileOutputStream truncates an existing file, so the new text replaces the previous
            // store content.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                byte[] bytes12 = str4.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes12, "this as java.lang.String).getBytes(charset)");
                fileOutputStream.write(bytes12);
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    // closeFinally closes the stream and records any close failure as suppressed
                    // on the original error. The success path closes with null below.
                    kotlin.io.CloseableKt.closeFinally(fileOutputStream, th);
                }
            }
            kotlin.io.CloseableKt.closeFinally(fileOutputStream, null);
        } catch (Throwable thrown) {
            // The same unchecked rethrow as in initialize, so errors from encryption, sealing or
            // file I/O reach the caller as they are.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Decrypts every entry into a new map in which string values become Strings and byte values
     * stay byte arrays. Because byte entries are added second, a key found in both maps would end
     * with its byte value. The put methods remove the key from the other map, so they never leave
     * a key in both.
     */
    public LinkedHashMap getAll() throws SecureStoreException {
        try {
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            Set setEntrySet = getStringMap().entrySet();
            Intrinsics.checkNotNullExpressionValue(setEntrySet, "stringsMap.entries");
            Iterator it = setEntrySet.iterator();
            while (true) {
                // Reset on each pass; the null check below throws before a null key could be used.
                byte[] bArr = null;
                if (!it.hasNext()) {
                    break;
                }
                Map.Entry entry = (Map.Entry) it.next();
                CipherResult cipherResult = (CipherResult) entry.getValue();
                byte[] bArr2 = this.dataKey;
                if (bArr2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dataEncryptionKey");
                } else {
                    bArr = bArr2;
                }
                byte[] bArrDecryptValue = StorageCrypto.decryptValue(cipherResult, bArr);
                Object key = entry.getKey();
                Intrinsics.checkNotNullExpressionValue(key, "entry.key");
                linkedHashMap.put(key, new String(bArrDecryptValue, Charsets.UTF_8));
            }
            Set setEntrySet2 = getBinaryMap().entrySet();
            Intrinsics.checkNotNullExpressionValue(setEntrySet2, "bytesMap.entries");
            Iterator it2 = setEntrySet2.iterator();
            while (it2.hasNext()) {
                Map.Entry entry2 = (Map.Entry) it2.next();
                Object key2 = entry2.getKey();
                Intrinsics.checkNotNullExpressionValue(key2, "entry.key");
                CipherResult cipherResult2 = (CipherResult) entry2.getValue();
                byte[] bArr3 = this.dataKey;
                if (bArr3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dataEncryptionKey");
                    bArr3 = null;
                }
                linkedHashMap.put(key2, StorageCrypto.decryptValue(cipherResult2, bArr3));
            }
            return linkedHashMap;
        } catch (Exception e) {
            // Any failure, including a coded SecureStoreException raised during decryption, is
            // rewrapped here as -4300.
            throw new SecureStoreException(-4300, e);
        }
    }

    /**
     * Returns the current store's live map rather than a copy, so changes made through it alter
     * the store directly.
     */
    public LinkedHashMap getBinaryMap() {
        return this.store.bytesMap;
    }

    public String getString(String str) {
        try {
            Intrinsics.checkNotNullParameter(str, "key");
            try {
                ValueValidator.validateKey(str);
                // A key holding bytes is rejected with -4315 instead of being decoded as text, and
                // a key in neither map gives -4311.
                if (getBinaryMap().containsKey(str)) {
                    throw new SecureStoreException(-4315, null, 2, null);
                }
                if (!getStringMap().containsKey(str)) {
                    throw new SecureStoreException(-4311, null, 2, null);
                }
                CipherResult cipherResult = (CipherResult) getStringMap().get(str);
                byte[] bArr = this.dataKey;
                if (bArr == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dataEncryptionKey");
                    bArr = null;
                }
                // The decrypted bytes are decoded as UTF-8, the same charset putString encodes
                // with.
                return new String(StorageCrypto.decryptValue(cipherResult, bArr), Charsets.UTF_8);
            } catch (SecureStoreException e) {
                throw e;
            } catch (Exception e2) {
                throw new SecureStoreException(-4300, e2);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public LinkedHashMap getStringMap() {
        return this.store.stringsMap;
    }

    public void putBytes(String str, byte[] bArr) {
        try {
            Intrinsics.checkNotNullParameter(str, "key");
            Intrinsics.checkNotNullParameter(bArr, "value");
            try {
                ValueValidator.validateKey(str);
                if (bArr == null) {
                    throw new SecureStoreException(-4312, null, 2, null);
                }
                // Dropping any string under this key keeps the two maps disjoint, so getString on
                // it now fails with -4315 rather than returning the old string.
                this.store.stringsMap.remove(str);
                Map bytesMap = this.store.bytesMap;
                byte[] bArr2 = this.dataKey;
                if (bArr2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dataEncryptionKey");
                    bArr2 = null;
                }
                // Only the ciphertext from encryptValue is stored. It is encrypted under the data
                // key, which stays fixed until the next initialize.
                bytesMap.put(str, StorageCrypto.encryptValue(bArr, bArr2));
            } catch (SecureStoreException e) {
                throw e;
            } catch (Exception e2) {
                throw new SecureStoreException(-4300, e2);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public void putString(String str, String str2) {
        try {
            Intrinsics.checkNotNullParameter(str, "key");
            Intrinsics.checkNotNullParameter(str2, "value");
            try {
                ValueValidator.validateKey(str);
                // save writes string values raw between separators, so values are checked here
                // before they reach the map.
                ValueValidator.validateNoSeparators(str2);
                // This mirrors putBytes: a previous byte value under the key is dropped so the key
                // lives in only one map.
                this.store.bytesMap.remove(str);
                Map stringMap = this.store.stringsMap;
                byte[] bytes = str2.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                byte[] bArr = this.dataKey;
                if (bArr == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dataEncryptionKey");
                    bArr = null;
                }
                stringMap.put(str, StorageCrypto.encryptValue(bytes, bArr));
            } catch (SecureStoreException e) {
                throw e;
            } catch (Exception e2) {
                throw new SecureStoreException(-4300, e2);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Removes the key from whichever map holds it, checking strings first; a key in neither map
     * throws -4311. Like the put methods, it changes memory only, and the file keeps the old entry
     * until the next save.
     */
    public void remove(String str) {
        try {
            Intrinsics.checkNotNullParameter(str, "key");
            try {
                ValueValidator.validateKey(str);
                if (this.store.stringsMap.containsKey(str)) {
                    this.store.stringsMap.remove(str);
                } else {
                    if (!this.store.bytesMap.containsKey(str)) {
                        throw new SecureStoreException(-4311, null, 2, null);
                    }
                    this.store.bytesMap.remove(str);
                }
            } catch (SecureStoreException e) {
                throw e;
            } catch (Exception e2) {
                throw new SecureStoreException(-4300, e2);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Derives the storage key from the password and iteration count, then writes the file with
     * both mode flags false, which gives mode digit 0. The derived key is wiped on success and on
     * every caught failure. When the iteration check fails, keyData is still null and wipe
     * receives null.
     */
    public void generateAndSave(String password, int iterations, Context context) throws SecureStoreException {
        Intrinsics.checkNotNullParameter(context, "context");
        byte[] keyData = null;
        try {
            if (iterations <= 0) {
                throw new SecureStoreException(-4307, null, 2, null);
            }
            keyData = deriveKeyData(password, iterations);
            save(keyData, context, false, false);
            HexCodec.wipe(keyData);
        } catch (SecureStoreException e) {
            HexCodec.wipe(keyData);
            throw e;
        } catch (Exception e2) {
            HexCodec.wipe(keyData);
            throw new SecureStoreException(-4300, e2);
        }
    }

    // Lets checked exceptions pass through methods that do not declare them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable is erased, so no check happens at run time and the
        // original Throwable is thrown as is. The RuntimeException return type only lets callers
        // write it after throw.
        throw (T) thrown;
    }
}
