package com.cyvevex.obneza.sdk.utils.utilities;

/**
 * What every call of the crypto facade (crypto.StringUtils) returns: a status, 0 on success or a
 * negative -42xx code, and the output bytes, null when the status is not 0.
 */
public final class UtilitiesSDKCryptoResponse {
    private final int returnCode;
    private final byte[] outputData;

    public UtilitiesSDKCryptoResponse(int returnCode) {
        this(returnCode, null);
    }

    public UtilitiesSDKCryptoResponse(int returnCode, byte[] outputData) {
        this.returnCode = returnCode;
        this.outputData = outputData;
    }

    public byte[] getOutputData() {
        return outputData;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
