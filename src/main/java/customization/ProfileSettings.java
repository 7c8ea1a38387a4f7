package customization;

import messages.MessageCatalog;
import requests.RequestParameters;

/**
 * The update check: its request and what a mandatory update or an unreachable server leads to.
 */
public class ProfileSettings extends MessageCatalog {

    public RequestParameters getRequest() {
        return request("request");
    }

    public boolean isMandatoryAllowed() {
        return getBoolean("mandatoryAllowed");
    }

    /** Whether an unreachable server is reported instead of being ignored. */
    public boolean isFallbackEnabled() {
        return getBoolean("fallback");
    }
}
