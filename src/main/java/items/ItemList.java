package items;

import messages.MessageCatalog;

import java.util.List;

/**
 * The items the home menu offers, in order: image definitions (signature operations), application
 * items (transactions), credential items (secure channel) and help windows.
 */
public class ItemList extends MessageCatalog {

    public List getItems() {
        return children();
    }

    /** The id of the item started without a choice, or null. */
    public String getDefaultItemId() {
        return getString("defaultItemId");
    }

    /** The position of the application item that action 8 starts. */
    public int getSelectedIndex() {
        return getInt("selectedIndex", -1);
    }
}
