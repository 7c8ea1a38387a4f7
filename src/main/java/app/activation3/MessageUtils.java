/*
 * Static helpers that turn an account request into message text and run the
 * unlock-then-transaction step. extractMessageData returns the plain body, or for encrypted
 * requests the text from ActivationUtils.computeResponse. parseMessage parses that text and maps
 * parser failures to TransactionMessageNotValid. unlockAndProcess may replace the caller's
 * password with one from a biometric or fallback-PIN prompt, then passes it to
 * ActivationUtils.performTransaction.
 */
package app.activation3;

import requests.AccountRequest;
import app.activation.ActivationUtils;
import app.activation.AbstractBiometricManager;
import app.activation.AbstractPinFallbackManager;
import app.activation.SecureBuffer;
import messages.MessageCatalog;
import app.parser.MessageParser;
import app.parser.ParseState;
import results.AuthResponse;
import errors.CodedException;
import exceptions.CancelException;
import exceptions.ManagerException;
import java.util.Map.Entry;
import policy.AuthRules;
import utils.StringUtils;
import app.obneza.OtpData;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * This class offers utility methods to deal with different message types.
 */
public abstract class MessageUtils {

    public static ParseState parseMessage(AccountRequest request, MessageCatalog instance)
            throws ManagerException {
        ParseState state;
        String message = extractMessageData(request, instance);
        try {
            state = MessageParser.parseMessage(message);
        } catch (CodedException caught) {
            String txt = instance.getMessage("TransactionMessageNotValid").getText();
            throw new ManagerException("TransactionMessageNotValid", txt);
        }
        return state;
    }

    public static String extractMessageData(AccountRequest request, MessageCatalog instance)
            throws ManagerException {
        String message;
        // The encrypted flag alone chooses the path; plain requests return their body unchanged.
        if (request.encrypted) {
            message = ActivationUtils.computeResponse(request, instance);
        } else {
            message = request.body;
        }
        return message;
    }

	public static AuthResponse unlockAndProcess(String password, MessageCatalog instance,
                                         AccountRequest request, int cryptoAppIndex,
                                         boolean secureChannel) throws ManagerException, CancelException {
        // The prompt runs only when biometrics are enabled and SecureBuffer holds no data.
        // Otherwise the password argument is used as given.
        if (AuthRules.isBiometricEnabled() && !SecureBuffer.hasData()) {
             OtpData profile = StorageManager.getCurrentProfile();
             String description;
             String fallback;
             String failure;
             // Biometric type 0 selects the fingerprint texts; any other value selects the face
             // texts.
             if (AuthRules.getBiometricType() == 0) {
                 description = instance.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                 fallback = instance.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                 failure = instance.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
             } else {
                 description = instance.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                 fallback = instance.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                 failure = instance.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
             }
             String fallbackLabel = instance.getMessage("Fallback").getText();
             // The fallback is offered only when alternates are enabled and a non-null, non-empty
             // value is stored for the profile's serial number.
             boolean hasUserPinValue = CustomizationManager.getActiveCustomization().getSettings().isAlternateEnabled() &&
                AbstractBiometricManager.getInstance().getValue(profile.getSerialNumber()) != null &&
                !AbstractBiometricManager.getInstance().getValue(profile.getSerialNumber()).isEmpty();
             Entry<Integer, String> result = AbstractBiometricManager.getInstance().authenticate(
                     description, AuthRules.getBiometricType(), instance.getMessage("Cancel").getText(),
                     failure, fallbackLabel, hasUserPinValue);
             // Key 1 raises a password error, key 2 a CancelException and key 3 switches to the
             // fallback PIN prompt. Any other key uses the stored biometric value.
             if (result.getKey() == 1) {
                 return throwPasswordError(failure, result);
             }
             if (result.getKey() == 2) {
                 throw new CancelException();
             }
             if (result.getKey() == 3) {
                 result = AbstractPinFallbackManager.getInstance().generateFallbackPin(
                         fallback, instance.getMessage("Cancel").getText(),
                         instance.getMessage("OK").getText(), profile.getSequence());
                 // The fallback result is read the same way: key 1 errors and key 2 cancels. Only
                 // other keys reach the assignment below, because throwPasswordError always
                 // throws.
                 if (result.getKey() == 1) {
                     throwPasswordError(failure, result);
                 } else if (result.getKey() == 2) {
                     throw new CancelException();
                 }
    			password = result.getValue();
             }
             else
             {
 				// Storing the value in SecureBuffer means a later call finds data there and skips
 				// the biometric prompt.
 				password = AbstractBiometricManager.getInstance().getValue(profile.getSerialNumber());
                 SecureBuffer.store(password);
             }
         }
    	return ActivationUtils.performTransaction(password, request, cryptoAppIndex, instance, secureChannel);
	}

    /**
     * Always throws; the AuthResponse return type only lets callers write it as a return. The
     * message is the result's value, or the given description when StringUtils reports that value
     * empty.
     */
    private static AuthResponse throwPasswordError(String description, Entry<Integer, String> result)
            throws ManagerException {
        if (StringUtils.isEmpty(result.getValue())) {
            throw new ManagerException(description);
         }
        throw new ManagerException(result.getValue());
    }

}
