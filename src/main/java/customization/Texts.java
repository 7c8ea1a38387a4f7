package customization;

import messages.MessageCatalog;
import risk.ScoringInput;

import java.util.List;

/**
 * The app's texts: the title, the catalogs of the server-time and biometric prompts, the help
 * topics of the menu, and the risk-scoring input that comes with them.
 */
public class Texts extends MessageCatalog {

    public String getAppTitle() {
        return getString("appTitle");
    }

    public boolean isHomeEnabled() {
        return getBoolean("homeEnabled");
    }

    public boolean isSecondaryIdEnabled() {
        return getBoolean("secondaryIdEnabled");
    }

    public MessageCatalog getTimeMessages() {
        return part("timeMessages", MessageCatalog::new);
    }

    public MessageCatalog getFingerprintMessages() {
        return part("fingerprintMessages", MessageCatalog::new);
    }

    public MessageCatalog getFaceMessages() {
        return part("faceMessages", MessageCatalog::new);
    }

    public List getHelpTopics() {
        return list("helpTopics");
    }

    public ScoringInput getScoringInput() {
        return part("scoringInput", ScoringInput::new);
    }
}
