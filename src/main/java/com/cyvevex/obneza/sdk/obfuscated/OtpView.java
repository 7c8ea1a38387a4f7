package com.cyvevex.obneza.sdk.obfuscated;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The token context: a static vector (protocol and the application records) and a dynamic vector
 * (state) as SessionFactory reads them. Fields the engine reads only come from the static vector,
 * fields it writes go back into the dynamic vector.
 */
public class OtpView {
    public final Protocol protocol = new Protocol();
    public final KeyMaterial state = new KeyMaterial();
    // Application records in index order; the one with index 100 (if any) comes last.
    RuntimeFlags[] slots = new RuntimeFlags[0];
    // Number of records with an index below 100.
    public int count;
    public byte[] macInput;

    /**
     * Token settings of the static vector.
     */
    public static class Protocol {
        public byte variant = 8;
        public byte[] keySeed;
        // The static vector's serial; the dynamic vector keeps the one set at activation.
        public String serialNumber;
        public String deviceId;
        public byte[] keyData;
        // PIN policy.
        public boolean challengeRequired;
        public boolean checkChallengeValue;
        public int minChallengeLength;
        public int maxChallengeLength;
        public byte checkValueType;
        public int iterationCount;
        public int iterationExponent;
        public byte maxRetries;
        public byte retryPolicy;
        public byte rangeLow;
        // Activation code layout.
        public boolean locked;
        public boolean numeric;
        public boolean doubleBlock;
        public boolean doubleBlockAlt;
        public boolean checksum;
        public boolean dualMode;
        public boolean secondKey;
        // Key diversification and challenge/response.
        public boolean aesMode;
        public boolean hashMode;
        public byte responseLength;
        // Secure channel.
        public boolean channelEnabled;
        public boolean usePlatformKey;
        public byte protocolVersion;
    }

    /**
     * A locked token (status 2) is not ready: it must be activated again.
     */
    public boolean isReady() {
        return state.authStatus != 2;
    }

    public RuntimeFlags flagsAt(int position) {
        for (RuntimeFlags slot : slots) {
            if (slot.index == position) {
                return slot;
            }
        }
        return new RuntimeFlags();
    }

    public RuntimeFlags[] getSlots() {
        return slots;
    }

    /**
     * Sets the application records, sorted by index, and gives each the token serial followed by
     * the two-digit sequence number.
     */
    public void setSlots(RuntimeFlags[] apps) {
        slots = apps.clone();
        Arrays.sort(slots, Comparator.comparingInt(a -> a.index));
        count = 0;
        for (RuntimeFlags slot : slots) {
            count += slot.index < 100 ? 1 : 0;
            slot.serial = protocol.serialNumber == null ? null
                    : protocol.serialNumber + (state.sessionCounter < 10 ? "0" : "") + state.sessionCounter;
        }
    }

    // The activation code carries the second key half too.
    public boolean isDualMode() {
        return protocol.dualMode;
    }

    public boolean hasSecondaryKey() {
        return protocol.secondKey;
    }

    /**
     * Clears the keys that are only ever held in the clear while a call runs; they are not part of
     * the dynamic vector.
     */
    public void save() {
        ByteUtils.wipe(state.primaryKey);
        ByteUtils.wipe(state.secondaryKey);
        ByteUtils.wipe(state.derivationKey);
        ByteUtils.wipe(state.tokenKey);
    }

    /**
     * Clears every key the context holds.
     */
    public void wipe() {
        save();
        ByteUtils.wipe(protocol.keySeed);
        ByteUtils.wipe(protocol.keyData);
        ByteUtils.wipe(state.checkValue);
        ByteUtils.wipe(state.storageKey);
        ByteUtils.wipe(state.secondStorageKey);
        ByteUtils.wipe(state.encryptedDerivationKey);
        ByteUtils.wipe(state.encryptedTokenKey);
        ByteUtils.wipe(macInput);
    }
}
