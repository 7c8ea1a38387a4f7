package profile;

import messages.MessageCatalog;

import java.util.List;

/**
 * Length bounds of the data fields when the stored profile gives none, and whether password
 * checks are restricted.
 */
public class DeviceProfile extends MessageCatalog {

    public boolean isRestricted() {
        return getBoolean("restricted");
    }

    public ProfileEntry getDefaultRange() {
        return part("defaultRange", ProfileEntry::new);
    }

    /** One range per data field. */
    public List getRanges() {
        return list("ranges");
    }
}
