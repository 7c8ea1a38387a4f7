package app.activation2;

import app.activation.ActivationUtils;
import app.activation.SecureBuffer;
import app.activation3.BaseActivationHandler;
import app.obneza.OtpData;
import app.obneza.StringUtil;
import app.session.ActivationState;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import config.ServerItem;
import exceptions.ManagerException;
import messages.MessageCatalog;
import policy.AuthRules;
import response.DigipassResponse;
import utils.StringUtils;

/**
 * The checks every activation makes on what the user or the server gave (the new password and
 * its confirmation, the serial number, the challenge, the activation data) and the last step,
 * which keeps the engine's answer on the selected account. Like SimpleActivationHelper, the methods
 * read the activation context of the current step, a BaseActivationHandler.
 */
public abstract class ActivationBase {

    /**
     * The password protects a profile that asks for one: it must be given, use the allowed
     * characters, reach the profile's minimum length and, where the rules ask for it, match its
     * confirmation.
     */
    public static void verifyCredentials(OtpData profile, String password, String confirmation, MessageCatalog messages)
            throws ManagerException {
        if (profile == null || !profile.isRetired()) {
            return;
        }
        if (StringUtils.isEmpty(password)) {
            throw new ManagerException("PasswordEmpty", messages.getMessage("PasswordEmpty").getText());
        }
        ActivationUtils.validatePassword(password, "PasswordCharactersNotAlphanumeric",
                "PasswordCharactersNotNumeric", messages);
        if (password.length() < profile.getWindow()) {
            throw new ManagerException("PasswordTooShort", StringUtil.replaceAll(messages.getMessage("PasswordTooShort").getText(),
                    "%_MinLength_%", Integer.toString(profile.getWindow())));
        }
        if (AuthRules.isRetryAllowed() && !password.equals(confirmation)) {
            throw new ManagerException("ConfirmationPasswordIncorrect",
                    messages.getMessage("ConfirmationPasswordIncorrect").getText());
        }
    }

    /**
     * A full serial number has 10 characters; it is kept as the flow's serial number.
     */
    public static void checkSerial(String serialNumber, MessageCatalog messages) throws ManagerException {
        if (StringUtils.isEmpty(serialNumber)) {
            throw new ManagerException("SerialNumberEmpty", messages.getMessage("SerialNumberEmpty").getText());
        }
        if (serialNumber.length() != 10) {
            throw new ManagerException("SerialNumberIncorrectLength",
                    messages.getMessage("SerialNumberIncorrectLength").getText());
        }
        ContextDataManager.store(serialNumber, ContextDataManager.Type.SERIAL_NUMBER);
    }

    /**
     * A challenge, when there is one, must reach the minimum length of the profile's block that the
     * activation signs with (the first minimum byte of the block, as the engine reports -4035).
     */
    public static void validateChallenge(OtpData profile, String challenge) throws ManagerException {
        if (StringUtils.isEmpty(challenge) || profile == null) {
            return;
        }
        ServerItem item = ((BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep()).activationContext;
        DigipassResponse.ResponseBlock block = profile.findBlock(item.getSettings().getSlotIndex());
        if (block != null && block.getMinBytes().length > 0 && challenge.length() < block.getMinBytes()[0]) {
            MessageCatalog messages = item.getActivationConfig();
            throw new ManagerException("ChallengeTooShort", StringUtil.replaceAll(messages.getMessage("ChallengeTooShort").getText(),
                    "%_MinLength_%", Integer.toString(block.getMinBytes()[0])));
        }
    }

    /** Activation data from the server is hexadecimal text. */
    public static boolean isWellFormed(String activationData) {
        return StringUtils.isHexString(activationData);
    }

    /**
     * Keeps what the engine returned for the activation as the selected account's data, marks the
     * account as activated and named, and keeps the password for the operations that follow.
     */
    public static void handleResponse(byte[] data, String password) throws ManagerException {
        ActivationState account = AbstractFlowManager.getInstance().getSelectedAccount();
        if (data != null) {
            account.setPayload(data);
        }
        account.setReceived(true);
        // The storage keeps named activations only: a new one is named by its serial number, as
        // the migration of an old store names them.
        if (account.getActivationCode() == null) {
            account.setActivationCode(StorageManager.getProfile(account).getSerialNumber());
        }
        if (!StringUtils.isEmpty(password)) {
            SecureBuffer.store(password);
        }
        StorageManager.getInstance().save();
    }
}
