package secure.storage;

import app.qrscanner.error.SecureStoreException;
import kotlin.text.StringsKt;
import utils.StringUtils;

/**
 * Validates formatting rules for storage keys and values.
 */
public abstract class ValueValidator {
    /**
     * Values must not contain these separators, because the storage format uses them to split
     * entries.
     */
    public static final String SEPARATOR_KEY_VALUE_PAIRS = StringDecoder.getSeparatorKeyValuePairs();
    public static final String SEPARATOR_KEY_VALUE = StringDecoder.getSeparatorKeyValue();

    /**
     * Validates that a storage key is ASCII letters and digits and within length limits.
     *
     * @param key storage key
     * @throws SecureStoreException when validation fails
     */
    public static final void validateKey(String key) throws SecureStoreException {
        if (key == null) {
            throw new SecureStoreException(-4308, null, 2, null);
        }

        // Keys must be 1 to 100 characters long, ASCII letters and digits.
        if (key.length() > 100 || key.length() == 0) {
            throw new SecureStoreException(-4309, null, 2, null);
        }

        if (!StringUtils.isAlphanumeric(key)) {
            throw new SecureStoreException(-4310, null, 2, null);
        }
    }

    /**
     * Ensures a value does not contain separator sequences used by storage format.
     *
     * @param value value string
     * @throws SecureStoreException when separators are detected
     */
    public static final void validateNoSeparators(String value) throws SecureStoreException {
        if (value == null) {
            throw new SecureStoreException(-4312, null, 2, null);
        }

        // Both separators are matched as case-sensitive substrings anywhere in the value.
        if (StringsKt.contains(value, SEPARATOR_KEY_VALUE_PAIRS, false) ||
                StringsKt.contains(value, SEPARATOR_KEY_VALUE, false)) {
            throw new SecureStoreException(-4314, null, 2, null);
        }
    }

    /**
     * Validates that a name is safe for file storage use.
     *
     * @param name logical store name
     * @throws SecureStoreException when validation fails
     */
    public static final void validateName(String name) throws SecureStoreException {
        if (name == null) {
            throw new SecureStoreException(-4301, null, 2, null);
        }

        String sanitized = StringsKt.replace(
                StringsKt.replace(
                        StringsKt.replace(name, '-', 'x', false),
                        '_', 'x', false
                ),
                '.', 'x', false
        );

        if (!StringUtils.isAlphanumeric(sanitized)) {
            throw new SecureStoreException(-4303, null, 2, null);
        }

        // Content is checked before length, so an empty or overlong name with bad characters
        // reports -4303 first.
        if (name.length() == 0 || name.length() > 100) {
            throw new SecureStoreException(-4302, null, 2, null);
        }
    }
}
