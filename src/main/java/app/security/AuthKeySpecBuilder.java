/*
 * Builds a KeyGenParameterSpec.Builder for a keystore key that can be used only after the user
 * authenticates, adding authentication settings on top of the base spec from KeyGenSpecBuilder.
 * SecretKeyGenerator picks this builder when authKeyRequired is true, and the caller still has to
 * call build() on the result.
 */
package app.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import kotlin.jvm.internal.Intrinsics;

public final class AuthKeySpecBuilder {
    private final Context context;
    private final String keyAlias;
    private final boolean invalidatedByBiometric;
    private final boolean strongBoxRequested;

    public AuthKeySpecBuilder(Context context, String keyAlias, boolean invalidatedByBiometric, boolean strongBox) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(keyAlias, "keyAlias");
        this.context = context;
        this.keyAlias = keyAlias;
        this.invalidatedByBiometric = invalidatedByBiometric;
        this.strongBoxRequested = strongBox;
    }

    public KeyGenParameterSpec.Builder createBuilder() {
        KeyGenParameterSpec.Builder builder = new KeyGenSpecBuilder(context, keyAlias, strongBoxRequested).createSpecBuilder();
        builder.setUserAuthenticationRequired(true);
        // When invalidatedByBiometric is true, enrolling a new biometric makes the key permanently
        // unusable.
        builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometric);
        return builder;
    }
}
