package policy;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import config.ActivationConfig;
import exceptions.ManagerException;
import items.CredentialItem;
import messages.MessageCatalog;
import model.DialogMessage;
import model.ErrorEvent;

/**
 * The errors, messages and dialogs the flow shows, with their texts from the customization. A
 * dialog's options give 17 for yes or OK and 0 for no or cancel.
 */
public abstract class ErrorMapper {

    private static MessageCatalog texts() {
        return CustomizationManager.getActiveCustomization().getTexts();
    }

    public static ErrorEvent fromException(ManagerException e) {
        return new ErrorEvent(e);
    }

    /**
     * An error after which the app cannot go on, such as a missing camera permission or an update
     * that must be installed: when finishOnCancel is set, dismissing it closes the app.
     */
    public static ErrorEvent fromException(ManagerException e, boolean finishOnCancel) {
        ErrorEvent event = new ErrorEvent(e);
        return new ErrorEvent(event.getMessage(), event.getErrorId(), event.getDetails(), false, finishOnCancel);
    }

    /** The wait message shown while a task runs. */
    public static ErrorEvent mapError(String message, String messageId) {
        return new ErrorEvent(message, messageId, null, true, false);
    }

    /** A message from the server. */
    public static ErrorEvent mapMessage(String message) {
        return new ErrorEvent(message, null, null, false, false);
    }

    /** Whether a transaction list is fetched at start: 6 always, 7 never, 8 later. */
    public static DialogMessage autoLaunchDialog() {
        return new DialogMessage(texts().getMessage("TDSChoiceMessage").getText(), "popup_tdsChoice")
                .addOption(texts().getMessage("TDSChoiceAlways").getText(), 6)
                .addOption(texts().getMessage("TDSChoiceNever").getText(), 7)
                .addOption(texts().getMessage("TDSChoiceLater").getText(), 8);
    }

    public static DialogMessage newActivationDialog() {
        return confirmation(texts(), "NewActivationMessage", null);
    }

    public static DialogMessage enableBiometricDialog(boolean fingerprint) {
        return confirmation(biometricTexts(fingerprint), "EnableMessage", "popup_biometricSensorActivation");
    }

    public static DialogMessage disableBiometricDialog(boolean fingerprint) {
        return confirmation(biometricTexts(fingerprint), "DisableMessage", "popup_biometricSensorDeactivation");
    }

    public static DialogMessage buildReplaceNotice(ActivationConfig texts) {
        return confirmation(texts, "ReplaceInstanceConfirmationMessage", "popup_replaceInstance");
    }

    public static DialogMessage createUpdateDialog() {
        return confirmation(CustomizationManager.getActiveCustomization().getProfileInfo().getSettings(),
                "OptionalApplicationUpdateAvailable", null);
    }

    /** Asks before the selected activation is removed. */
    public static DialogMessage createDefaultError() {
        return confirmation(texts(), "DeleteInstanceConfirmationMessage", "popup_deleteInstance");
    }

    /** Asks before a deactivation message of the credential is carried out. */
    public static DialogMessage deactivateError(CredentialItem item) {
        return confirmation(item, "DeactivateConfirmationMessage", "popup_deactivation");
    }

    private static MessageCatalog biometricTexts(boolean fingerprint) {
        return fingerprint ? CustomizationManager.getActiveCustomization().getTexts().getFingerprintMessages()
                : CustomizationManager.getActiveCustomization().getTexts().getFaceMessages();
    }

    private static DialogMessage confirmation(MessageCatalog texts, String titleId, String popupId) {
        return new DialogMessage(texts.getMessage(titleId).getText(), popupId)
                .addOption(texts.getMessage("OK").getText(), 17)
                .addOption(texts.getMessage("Cancel").getText(), 0);
    }
}
