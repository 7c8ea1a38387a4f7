package items;

import messages.MessageCatalog;

/**
 * An item the bank's push notifications can open: they name it by its action id and are shown in
 * its message format.
 */
public class NotifiedItem extends MessageCatalog {

    public String getId() {
        return getString("id");
    }

    public String getActionId() {
        return getString("actionId");
    }

    public String getMessageFormat() {
        return getString("messageFormat");
    }
}
