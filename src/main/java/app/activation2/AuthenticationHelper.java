package app.activation2;

import app.activation.AbstractBiometricManager;
import app.activation.AbstractKeyManager;
import app.activation.ActivationUtils;
import app.obneza.OtpData;
import app.session.ActivationState;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import config.ActivationConfig;
import config.ServerItem;
import exceptions.CancelException;
import exceptions.ManagerException;
import messages.MessageCatalog;
import obneza.ObnezaApi;
import policy.AuthRules;
import requests.AccountRequest;
import requests.RequestParameters;
import results.FinishResult;
import results.ProcessResult;
import utils.StringUtils;

import java.util.Map;

/**
 * The two engine steps of a multi-device activation, on the selected account: the licence message
 * gives the device code (step 1), the instance message activates the instance under the PIN
 * (step 2); and the online login request of that activation.
 */
public abstract class AuthenticationHelper {

    /**
     * Step 1: the licence message, with the configured static vector, gives the account its
     * vectors and the device code the server or the user enters.
     */
    public static String generateOtpValue(ActivationConfig texts, AccountRequest licenceMessage) throws ManagerException {
        ActivationState account = AbstractFlowManager.getInstance().getSelectedAccount();
        ProcessResult result = ObnezaApi.createChallenge(licenceMessage,
                CustomizationManager.getActiveCustomization().getServerConfig().getStaticVectorHex(),
                AbstractKeyManager.getInstance().getKeyForPolicy(account), (byte) account.getVersion(),
                StorageManager.getInstance().getState().getTime(false));
        if (result.getReturnCode() != 0) {
            throw new ManagerException(ActivationUtils.createErrorFromCodeAndType(texts, result.getReturnCode(), (byte) 0));
        }
        account.setPayload(result.getData());
        account.setSignature(result.getSignature());
        StorageManager.getInstance().save();
        return result.getOtp();
    }

    /**
     * Step 2: the instance message activates the instance. The PIN is the one given (confirmed by
     * the secondary id); without one, the biometric prompt unlocks the stored one when biometrics
     * are in use. A user id given is kept on the account.
     */
    public static void authenticateWithBiometric(ServerItem item, AccountRequest instanceMessage, String pin,
            String secondaryId, String userId) throws ManagerException, CancelException {
        MessageCatalog texts = item.getSecondaryConfig();
        OtpData profile = StorageManager.getCurrentProfile();
        if (pin == null && AuthRules.isBiometricEnabled()) {
            boolean fingerprint = AuthRules.getBiometricType() == 0;
            String kind = fingerprint ? "BiometricFingerprintRecognition" : "BiometricFaceRecognition";
            String failed = texts.getMessage(kind + "AuthenticationFailed").getText();
            Map.Entry result = AbstractBiometricManager.getInstance().authenticate(
                    texts.getMessage(kind + "DescriptionMessage").getText(), AuthRules.getBiometricType(),
                    texts.getMessage("Cancel").getText(), failed, "", false);
            if (((Integer) result.getKey()) == 1) {
                throw new ManagerException(StringUtils.isEmpty((String) result.getValue()) ? failed : (String) result.getValue());
            } else if (((Integer) result.getKey()) == 2) {
                throw new CancelException();
            }
            pin = AbstractBiometricManager.getInstance().getValue(profile.getSerialNumber());
        } else if (pin != null) {
            ActivationBase.verifyCredentials(profile, pin, secondaryId, item.getMessages());
        }
        ActivationState account = AbstractFlowManager.getInstance().getSelectedAccount();
        FinishResult result = ObnezaApi.generateResponseWithPin(account.getPayload(), account.getSignature(), instanceMessage,
                pin, AbstractKeyManager.getInstance().getKeyForPolicy(account));
        ActivationUtils.processResult(texts, result, false, 0, (byte) 1);
        if (!StringUtils.isEmpty(userId)) {
            account.setUserId(userId);
        }
        ActivationBase.handleResponse(result.getData(), pin);
    }

    /**
     * The online login request of a multi-device activation, filled as the single-device one is:
     * the OTP, the challenge, and the initial vector and server nonce kept in the context data.
     */
    public static RequestParameters buildChallengeRequest(ServerItem item, String token, String challenge) {
        return SimpleActivationHelper.buildChallengeRequest(token, challenge,
                (String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR),
                (String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE),
                AbstractFlowManager.getInstance().getSelectedAccount().isLocked());
    }
}
