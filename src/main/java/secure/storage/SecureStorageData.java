/*
 * Holds two insertion-ordered maps, one for string entries and one for byte entries, compared and
 * hashed by their contents; the fields are final but the maps stay mutable.
 */
package secure.storage;

import java.util.LinkedHashMap;
import java.util.Objects;

public final class SecureStorageData {
    public final LinkedHashMap bytesMap;
    public final LinkedHashMap stringsMap;

    /**
     * Arguments come as strings then bytes, the reverse of the field declarations; the maps are
     * stored as given, so the caller and this object share them.
     */
    public SecureStorageData(LinkedHashMap stringsMap, LinkedHashMap bytesMap) {
        this.stringsMap = stringsMap;
        this.bytesMap = bytesMap;
    }

    public SecureStorageData() {
        this(new LinkedHashMap(), new LinkedHashMap());
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof SecureStorageData)) {
            return false;
        }
        SecureStorageData secureStorageData = (SecureStorageData) obj;
        return Objects.equals(this.stringsMap, secureStorageData.stringsMap) && Objects.equals(this.bytesMap, secureStorageData.bytesMap);
    }

    /**
     * Equal map contents give equal hashes, so this stays consistent with equals.
     */
    public final int hashCode() {
        return this.bytesMap.hashCode() + (this.stringsMap.hashCode() * 31);
    }

    public final String toString() {
        LinkedHashMap linkedHashMap = this.stringsMap;
        LinkedHashMap linkedHashMap2 = this.bytesMap;
        return "SecureStorageData(stringsMap=" + ((Object) linkedHashMap) + ", bytesMap=" + ((Object) linkedHashMap2) + ")";
    }
}
