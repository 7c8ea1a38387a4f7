/*
 * Unchecked exception holding a Feature, whose message is "Missing " followed by that feature's
 * string form.
 */
package exception;

import com.google.android.gms.common.Feature;

public final class MissingDependencyException extends UnsupportedOperationException {

    private final Feature missingFeature;

    public MissingDependencyException(Feature feature) {
        this.missingFeature = feature;
    }

    @Override
    public final String getMessage() {
        String featureName = String.valueOf(missingFeature);
        // String.valueOf turns a null feature into "null", and the 8 extra characters fit "Missing
        // " exactly.
        int capacity = featureName.length() + 8;
        StringBuilder sb = new StringBuilder(capacity);
        sb.append("Missing ");
        sb.append(featureName);
        return sb.toString();
    }
}
