package app.activation2;

import app.activation3.BaseActivationHandler;
import app.obneza.RandomBytes;
import app.obneza.StringUtil;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import config.ActivationConfig;
import config.ServerItem;
import exceptions.ManagerException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Hashtable;
import prompt.PromptStrings;
import requests.RequestParameters;
import utils.StringUtils;

/**
 * The PIN-protected registration (AuthRules.hasPinRequired()), under the key parsed from the
 * activation password or the PIN. The registration request carries the client nonce encrypted
 * under that key, as the hex of a random 16-byte initial vector followed by the ciphertext; the
 * server proves it holds the key with its nonce encrypted under the same key and vector (the
 * "nonces" of its Activation answer), which is kept for the engine. The licence message of a
 * multi-device activation comes encrypted under the key with the vector the server gives. The
 * templates are the activation context's registration request, as in
 * SimpleActivationHelper.buildNonceRequest.
 */
public abstract class ActivationHelper extends ActivationBase {

    /** Both nonces are 32 random bytes. */
    private static final int NONCE_LENGTH = 32;

    public static PromptStrings parseCryptoData(String keyData) throws ManagerException {
        if (StringUtils.isEmpty(keyData)) {
            throw new ManagerException("ActivationPasswordEmpty", currentConfig().getMessage("ActivationPasswordEmpty").getText());
        }
        try {
            return new PromptStrings(keyData);
        } catch (GeneralSecurityException e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }

    /**
     * The registration request with the encrypted client nonce; the nonce and its initial vector
     * are kept in the context data for the steps after the server's answer.
     */
    public static RequestParameters buildInitialRegistrationRequest(String registrationId, String authorizationCode, PromptStrings key, boolean offline)
            throws ManagerException {
        ActivationConfig params = currentConfig();
        RequestParameters rp = params.getRules().getTemplate();
        StringUtil.replaceInMessage(rp, "%_RegistrationIdentifier_%", registrationId);
        if (StringUtil.containsText(rp, "%_Nonce_%")) {
            byte[] nonce = RandomBytes.randomBytes(NONCE_LENGTH);
            byte[] iv = RandomBytes.randomBytes(16);
            ContextDataManager.storeWithOrigin(StringUtils.encodeHex(nonce), ContextDataManager.Type.CLIENT_NONCE, ContextDataManager.Origin.SERVER);
            ContextDataManager.storeWithOrigin(StringUtils.encodeHex(iv), ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR, ContextDataManager.Origin.SERVER);
            StringUtil.replaceInMessage(rp, "%_Nonce_%", StringUtils.encodeHex(iv) + StringUtils.encodeHex(crypt(key, iv, nonce, true)));
        }
        if (params.getRules().isAuthorizationCodeRequired()) {
            StringUtil.replaceInMessage(rp, "%_AuthorizationCode_%", authorizationCode);
        }
        return rp;
    }

    /**
     * The server's encrypted nonce must open under the key and the client's initial vector to a
     * nonce of the client's length before anything is stored; the activation data is then stored as
     * the unprotected registration does, and the encrypted nonce kept for performRegistration.
     */
    public static void completeActivation(Hashtable response, String registrationId, PromptStrings key, boolean offline) throws ManagerException {
        String serverNonce = (String) response.get("NONCE");
        String initialVector = (String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
        if (StringUtils.isEmpty(serverNonce) || StringUtils.isEmpty(initialVector)) {
            throw new ManagerException("ActivationDataMissing", currentConfig().getMessage("ActivationDataMissing").getText());
        }
        if (open(key, initialVector, serverNonce).length != NONCE_LENGTH) {
            throw new ManagerException("ActivationDataInconsistent", currentConfig().getMessage("ActivationDataInconsistent").getText());
        }
        SimpleActivationHelper.storeActivationData(response, registrationId);
        ContextDataManager.storeWithOrigin(serverNonce, ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE, ContextDataManager.Origin.SERVER);
    }

    /** The licence request of a multi-device activation: the same request, with a fresh encrypted nonce. */
    public static RequestParameters buildRegistrationRequest(String registrationId, String authorizationCode, PromptStrings key) throws ManagerException {
        return buildInitialRegistrationRequest(registrationId, authorizationCode, key, false);
    }

    /** The licence message the server encrypted under the key; an absent message is an error. */
    public static String decryptLicenseMessage(Hashtable response, String registrationId, PromptStrings key) throws ManagerException {
        String message = response != null ? (String) response.get("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE") : null;
        String initialVector = response != null ? (String) response.get("LICENSE_ACTIVATION_MESSAGE_IV") : null;
        if (StringUtils.isEmpty(message) || StringUtils.isEmpty(initialVector)) {
            throw new ManagerException("ActivationDataMissing", currentConfig().getMessage("ActivationDataMissing").getText());
        }
        return new String(open(key, initialVector, message), StandardCharsets.UTF_8);
    }

    /**
     * The login request of a PIN-protected activation: serial number, OTP, the user id when there is
     * one and, online, the initial vector and encrypted server nonce where the template asks for them.
     */
    public static void fillActivationRequest(RequestParameters rp, String token, String initialVector, String serverNonce, boolean offline) {
        StringUtil.replaceInMessage(rp, "%_SerialNumber_%", StorageManager.getCurrentProfile().getSerialNumber());
        StringUtil.replaceInMessage(rp, "%_OTP_%", token);
        String userId = AbstractFlowManager.getInstance().getSelectedAccount().getUserId();
        if (!StringUtils.isEmpty(userId)) {
            StringUtil.replaceInMessage(rp, "%_UserIdentifier_%", userId);
        }
        if (!offline) {
            StringUtil.replaceInMessage(rp, "%_InitialVector_%", initialVector);
            StringUtil.replaceInMessage(rp, "%_EncryptedServerNonce_%", serverNonce);
        }
    }

    /**
     * The registration itself runs as the unprotected one, the engine taking the encrypted server
     * nonce and the initial vector in place of the activation password and client nonce.
     */
    public static void performRegistration(String password, String confirmPassword, String userId, String activationData, String erc,
            String serverNonce, String initialVector) throws ManagerException {
        SimpleActivationHelper.activateWithSerialNumber(password, confirmPassword, userId, activationData, erc, serverNonce, initialVector);
    }

    private static byte[] open(PromptStrings key, String initialVector, String hex) throws ManagerException {
        if (!isWellFormed(hex) || !isWellFormed(initialVector) || initialVector.length() != 32) {
            throw new ManagerException("ActivationDataInconsistent", currentConfig().getMessage("ActivationDataInconsistent").getText());
        }
        return crypt(key, StringUtils.hexToBytes(initialVector), StringUtils.hexToBytes(hex), false);
    }

    private static byte[] crypt(PromptStrings key, byte[] iv, byte[] data, boolean encrypt) throws ManagerException {
        try {
            return encrypt ? key.encrypt(iv, data) : key.decrypt(iv, data);
        } catch (GeneralSecurityException e) {
            throw new ManagerException("ActivationDataInconsistent", currentConfig().getMessage("ActivationDataInconsistent").getText(), e);
        }
    }

    private static ActivationConfig currentConfig() {
        return ((ServerItem) ((BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep()).activationContext).getActivationConfig();
    }
}
