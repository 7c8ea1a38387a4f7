package images;

import messages.MessageCatalog;

/**
 * An image entry with its state.
 */
public class ImageEntryDetail extends ImageEntry {

    public Image getImage() {
        return part("image", Image::new);
    }

    public static class Image extends MessageCatalog {
        public boolean isInvalid() {
            return getBoolean("invalid");
        }
    }
}
