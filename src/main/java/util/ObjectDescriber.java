package util;

/**
 * Utility for appending a short description of an object identity.
 */
public abstract class ObjectDescriber {
    /**
     * Appends a short identifier for the given object to the builder.
     *
     * @param object target object
     * @param builder output builder
     */
    public static void appendIdentity(Object object, StringBuilder builder) {
        if (object == null) {
            builder.append("null");
        } else {
            String name = object.getClass().getSimpleName();

            // Anonymous classes have an empty simple name. The binary name is used instead, cut
            // after its last dot, e.g. "a.b.Foo$1" becomes "Foo$1".
            if (name.length() <= 0) {
                name = object.getClass().getName();
                // 46 is '.'
                int index = name.lastIndexOf(46);

                // An index of 0 or -1 keeps the whole name. This covers names in the default
                // package.
                if (index > 0) {
                    name = name.substring(index + 1);
                }
            }

            builder.append(name);
            // No closing brace is appended. The caller is expected to finish the text.
            builder.append('{');
            builder.append(Integer.toHexString(System.identityHashCode(object)));
        }
    }
}
