package items;

import messages.MessageCatalog;

import java.util.List;

/**
 * A signature operation: the crypto application (block) it signs with, its data fields and how
 * the result is sent.
 */
public class ImageDefinition extends MessageCatalog {

    public String getId() {
        return getString("id");
    }

    /** The name of the app-to-app action that starts this operation. */
    public String getAction() {
        return getString("action");
    }

    public int getType() {
        return getInt("type", 0);
    }

    /** The crypto application of the stored profile, as OtpData.findBlock takes it (1-based). */
    public int getBlockId() {
        return getInt("block", 0);
    }

    public boolean isValid() {
        return getBoolean("valid");
    }

    public boolean isActive() {
        return getBoolean("active");
    }

    public boolean isRequired() {
        return getBoolean("required");
    }

    public boolean isRequiredField() {
        return getBoolean("requiredField");
    }

    public boolean isOptionalField() {
        return getBoolean("optionalField");
    }

    public boolean isAutoLaunch() {
        return getBoolean("autoLaunch");
    }

    /** The data fields, in order, in the eight slots the rules read (a slot without a field is empty). */
    public Boundary[] getBoundaries() {
        List<Object> fields = list("dataFields");
        Boundary[] slots = fields.toArray(new Boundary[Math.max(8, fields.size())]);
        for (int i = fields.size(); i < slots.length; i++) {
            slots[i] = new Boundary();
        }
        return slots;
    }

    /** How many data fields the definition gives. */
    public int getFieldCount() {
        return list("dataFields").size();
    }

    /** Where the result goes once signed. */
    public RequestConfig getRequestConfig() {
        return part("send", RequestConfig::new);
    }

    public SecurityFlags getSecurityFlags() {
        return part("securityFlags", SecurityFlags::new);
    }

    public static class SecurityFlags extends MessageCatalog {
        public boolean isAutoSubmit() {
            return getBoolean("autoSubmit");
        }

        public boolean shouldStore() {
            return getBoolean("store");
        }

        public boolean requiresInternalValidation() {
            return getBoolean("internalValidation");
        }
    }
}
