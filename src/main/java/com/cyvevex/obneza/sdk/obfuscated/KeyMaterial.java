package com.cyvevex.obneza.sdk.obfuscated;

/**
 * The dynamic vector's part of the token context: keys, PIN state and versions. A stored key is
 * kept encrypted; the plain key beside it (primaryKey for storageKey, secondaryKey for
 * secondStorageKey, derivationKey for encryptedDerivationKey, tokenKey for encryptedTokenKey) is
 * only held while a call runs and is never serialized.
 */
public class KeyMaterial {
    // 0 not yet activated, 1 ok, 2 locked, 3 over the retry limit.
    public byte authStatus;
    public byte retriesLeft;
    public byte windowLow;
    public boolean passwordEnabled;
    // Activated with a PIN.
    public boolean flag;
    public boolean challengeUpdated;
    public byte formatVersion;
    public byte keyVersion;
    public byte phase;
    public final byte[] checkValue = new byte[4];
    public byte[] storageKey = new byte[16];
    public byte[] secondStorageKey = new byte[16];
    public byte[] encryptedDerivationKey = new byte[16];
    public byte[] encryptedTokenKey = new byte[16];
    public byte[] primaryKey = new byte[16];
    public byte[] secondaryKey = new byte[16];
    public byte[] derivationKey = new byte[16];
    public byte[] tokenKey = new byte[16];
    // The sequence number of the static vector.
    public byte sessionCounter;
    public boolean responseComputed;
    // Secure channel.
    public boolean activated;
    public boolean tokenEnabled;
    public boolean cardDataPresent;
    public byte platform;
    public byte stage;
    public byte protocolVersion;
}
