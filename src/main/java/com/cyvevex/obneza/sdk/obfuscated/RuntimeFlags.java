package com.cyvevex.obneza.sdk.obfuscated;

/**
 * One crypto application of the token (OtpVerifier's key slot): its settings from the static
 * vector and its counter from the dynamic vector. A position with no application gets an empty,
 * invalid record.
 */
public class RuntimeFlags {
    public TokenOptions options = new TokenOptions();
    public byte index;
    public boolean valid;
    public boolean primary;
    public boolean secondary;
    public boolean legacy;
    public boolean hasCheckDigit;
    public byte keyType;
    // 0 decimal, 1 hex, 2 decimal from 64 bits.
    public byte formatMode;
    // 2: one input field needed, 3: a list of data fields needed.
    public int state;
    public int fieldCount;
    public byte[] minLengths = new byte[0];
    public byte[] maxLengths = new byte[0];
    public int firstLen;
    public int secondLen;
    // The token serial followed by the two-digit sequence number.
    public String serial;
    // Dynamic vector.
    public long counter;
    public long lastTime;
}
