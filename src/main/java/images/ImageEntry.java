package images;

import messages.MessageCatalog;

/**
 * An image a multi-device activation message may name.
 */
public class ImageEntry extends MessageCatalog {

    public String getName() {
        return getString("name");
    }
}
