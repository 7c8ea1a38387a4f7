package items;

import messages.MessageCatalog;
import requests.RequestParameters;

/**
 * A request the app may send, with the texts shown while it runs. getRequest hands out a fresh
 * copy of the template each time.
 */
public class RequestConfig extends MessageCatalog {

    public RequestParameters getRequest() {
        return request("request");
    }

    public boolean isEnabled() {
        return getBoolean("enabled");
    }

    public boolean isEmpty() {
        return child("request") == null;
    }
}
