/*
 * Attaches one throwable as suppressed under another, choosing between a direct call and the
 * inherited reflective path by the device's SDK level. The level is read reflectively once, when
 * SdkVersion is first used. A failed read or a non-positive value leaves it null.
 */
package suppression.sdk;

import android.os.Build.VERSION_CODES;

import suppression.ThrowableSuppressor;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

/**
 * Throwable suppressor that uses {@link Throwable#addSuppressed(Throwable)} when available.
 */
public abstract class SdkThrowableSuppressor extends ThrowableSuppressor {
    /**
     * A null level passes every check, so an unknown runtime takes the direct addSuppressed call.
     */
    private boolean isSdkAtLeast(int sdkLevel) {
        return SdkVersion.INSTANCE.sdkInt == null || SdkVersion.INSTANCE.sdkInt >= sdkLevel;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Objects.requireNonNull(cause, "cause");
        Objects.requireNonNull(exception, "exception");

        if (this.isSdkAtLeast(VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception);
            return;
        }

        super.addSuppressed(cause, exception);
    }

    /**
     * SDK level holder for suppressor decisions.
     */
    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();

        public final Integer sdkInt;

        private SdkVersion() {
            Integer tempSdkInt;

            try {
                var utilsClass = Class.forName("android.os.Build$VERSION");
                var sdkField = utilsClass.getField("SDK_INT");
                var sdk = sdkField.get(null);
                tempSdkInt = sdk instanceof Integer ? (Integer) sdk : null;
            } catch (Throwable ignored) {
                tempSdkInt = null;
            }

            // Zero or negative readings are stored as null, the same as a failed lookup.
            this.sdkInt = tempSdkInt == null || tempSdkInt <= 0 ? null : tempSdkInt;
        }
    }
}
