package policy;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import model.DialogMessage;

/**
 * A message of the server shown in a dialog the user closes with OK (17).
 */
public class MessageResult extends DialogMessage {

    private MessageResult(String text) {
        super(text, null);
    }

    public static MessageResult fromText(String text) {
        MessageResult result = new MessageResult(text);
        result.addOption(CustomizationManager.getActiveCustomization().getTexts().getMessage("OK").getText(), 17);
        return result;
    }
}
