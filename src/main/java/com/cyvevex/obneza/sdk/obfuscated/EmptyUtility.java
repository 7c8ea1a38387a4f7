package com.cyvevex.obneza.sdk.obfuscated;

import app.errors.CodedException;
import response.DigipassResponse;

/**
 * The token profile for the app and the server time offset (ObnezaApi's j_2).
 */
public abstract class EmptyUtility {

    // Without a dynamic vector the profile is that of a token not activated yet.
    public static DigipassResponse decodeProfile(byte[] sv, byte[] dv) {
        try {
            OtpView view = dv == null ? SessionFactory.createSession(sv) : SessionFactory.createSession(sv, dv);
            return new DigipassResponse(view, dv != null, System.currentTimeMillis() / 1000);
        } catch (CodedException e) {
            return new DigipassResponse(e.getErrorCode());
        }
    }

    // The offset in seconds from this device's clock to the given server time (epoch seconds).
    public static long convertTimestamp(long serverTime) {
        return serverTime - System.currentTimeMillis() / 1000;
    }
}
