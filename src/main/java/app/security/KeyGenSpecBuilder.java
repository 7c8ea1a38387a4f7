/*
 * Creates the base KeyGenParameterSpec.Builder for a keystore key under the given alias. Keys
 * without user authentication use it directly, and AuthKeySpecBuilder starts from it.
 */
package app.security;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import kotlin.jvm.internal.Intrinsics;

public final class KeyGenSpecBuilder {
    private final Context context;
    private final String keyAlias;
    private final boolean strongBox;

    public KeyGenSpecBuilder(Context context, String keyAlias, boolean strongBox) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(keyAlias, "keyAlias");
        this.context = context;
        this.keyAlias = keyAlias;
        this.strongBox = strongBox;
    }

    public KeyGenParameterSpec.Builder createSpecBuilder() {
        // Purpose 4: signing key
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias, 4);
        // StrongBox is set only when it was requested, the API level is 28 or higher, and the
        // device reports the StrongBox keystore feature. Otherwise the spec silently keeps the
        // default keystore.
        if (strongBox && Build.VERSION.SDK_INT >= 28 && context.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore")) {
            builder.setIsStrongBoxBacked(true);
        }
        return builder;
    }
}
