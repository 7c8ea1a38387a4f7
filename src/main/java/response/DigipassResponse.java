package response;

import com.cyvevex.obneza.sdk.obfuscated.OtpView;
import com.cyvevex.obneza.sdk.obfuscated.RuntimeFlags;

/**
 * The token profile the app reads (ObnezaApi.createSessionKeys): what the static and dynamic
 * vectors say about the token and each of its applications.
 */
public class DigipassResponse {
    private final int returnCode;
    private String serialNumber;
    private boolean sequence;
    private int sequenceNumber;
    private byte mode;
    private byte digits;
    private int window;
    private boolean retired;
    private boolean pinRequired;
    private boolean locked;
    private boolean active;
    private long timestamp;
    private byte status;
    private int maxPinLength;
    private ResponseBlock[] blocks = new ResponseBlock[0];

    public DigipassResponse(int returnCode) {
        this.returnCode = returnCode;
    }

    /** A static vector alone (no dynamic vector yet) is a token not activated: not active. */
    public DigipassResponse(OtpView view, boolean activated, long timestamp) {
        this(0);
        serialNumber = view.protocol.serialNumber;
        sequence = view.protocol.variant >= 8;
        sequenceNumber = view.state.sessionCounter;
        mode = view.state.keyVersion;
        digits = view.state.retriesLeft;
        window = view.protocol.minChallengeLength;
        retired = view.protocol.challengeRequired;
        pinRequired = view.state.flag;
        locked = !view.protocol.numeric;
        active = activated && view.isReady();
        this.timestamp = timestamp;
        status = view.state.authStatus;
        maxPinLength = view.protocol.maxChallengeLength;
        RuntimeFlags[] slots = view.getSlots();
        blocks = new ResponseBlock[view.count];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new ResponseBlock(slots[i]);
        }
    }

    /**
     * One application of the token.
     */
    public static class ResponseBlock {
        private final byte index;
        private final boolean valid;
        private final boolean flagged;
        private final boolean counterEnabled;
        private final long value;
        private final byte count;
        private final byte[] minBytes;
        private final byte[] maxBytes;

        ResponseBlock(RuntimeFlags app) {
            index = app.index;
            valid = app.valid;
            flagged = app.options.tsEnabled;
            counterEnabled = app.options.hasCounter;
            value = app.counter;
            count = (byte) app.fieldCount;
            minBytes = app.minLengths;
            maxBytes = app.maxLengths;
        }

        public byte getIndex() {
            return index;
        }

        public boolean isValid() {
            return valid;
        }

        // Time based.
        public boolean isFlagged() {
            return flagged;
        }

        public boolean isCounterEnabled() {
            return counterEnabled;
        }

        // The event counter.
        public long getValue() {
            return value;
        }

        // The number of data fields, with their minimum and maximum lengths.
        public byte getCount() {
            return count;
        }

        public byte[] getMinBytes() {
            return minBytes;
        }

        public byte[] getMaxBytes() {
            return maxBytes;
        }
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getSerialNumberLength() {
        return serialNumber == null ? 0 : serialNumber.length();
    }

    public boolean hasSequence() {
        return sequence;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    // The key version (56 is the oldest).
    public byte getMode() {
        return mode;
    }

    // PIN tries left.
    public byte getDigits() {
        return digits;
    }

    // Minimum PIN length.
    public int getWindow() {
        return window;
    }

    // A PIN is required.
    public boolean isRetired() {
        return retired;
    }

    // Activated with a PIN.
    public boolean isPinRequired() {
        return pinRequired;
    }

    // The activation code is decimal.
    public boolean isLocked() {
        return locked;
    }

    // Not locked by wrong PINs.
    public boolean isActive() {
        return active;
    }

    // When the profile was read, in epoch seconds.
    public long getTimestamp() {
        return timestamp;
    }

    public ResponseBlock[] getBlocks() {
        return blocks;
    }

    public byte[] getSerial() {
        return serialNumber == null ? null : serialNumber.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    // Maximum PIN length.
    public int getSequence() {
        return maxPinLength;
    }

    // The static vector's sequence number.
    public byte getKeyType() {
        return (byte) sequenceNumber;
    }

    // The token status: 0 not yet activated, 1 ok, 2 locked, 3 over the retry limit.
    public byte getResponseType() {
        return status;
    }

    public boolean isFlagged() {
        return sequence;
    }

    // Activated and usable (what the account checks call a ready entry).
    public boolean isSuspended() {
        return status == 1;
    }

    // Locked: the token must be activated again.
    public boolean isExpired() {
        return status == 2;
    }
}
