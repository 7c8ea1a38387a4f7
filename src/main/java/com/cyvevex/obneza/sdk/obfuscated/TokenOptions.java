package com.cyvevex.obneza.sdk.obfuscated;

/**
 * How one application builds its OTP (OtpCalculator reads these and may switch some on for the
 * call it runs).
 */
public class TokenOptions {
    public boolean rawInput;
    public boolean binaryMode;
    public boolean packedMode;
    public boolean mixFirstHalf;
    public boolean mixSecondHalf;
    public boolean stateful;
    public boolean textOutputA;
    public boolean textOutputB;
    public boolean luhnEnabled;
    public boolean reversed;
    public boolean hasCounter;
    public boolean tsEnabled;
    public boolean shiftMode;
    public boolean useChain;
    public boolean extraMac;
    public boolean swapHalves;
    public boolean useSlice;
    public boolean copyLow;
    public boolean copyHigh;
    public boolean copyLastByte;
    // 0 hex, 1 and 2 alphanumeric, 3 hex right-aligned.
    public long encoding;
    public long stepCode;
    public int paddingLength;
    public int fillLow;
    public int fillHigh;
}
