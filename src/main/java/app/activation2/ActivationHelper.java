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
 * The PIN-protected registration (AuthRules.hasPinRequired()): the client nonce travels encrypted
 * under the key parsed from the activation password or PIN, as hex of a random 16-byte initial
 * vector followed by the ciphertext; the server answers the activation data (XFAD) and the
 * licence message encrypted the same way, and an encrypted server nonce that the engine consumes
 * with the initial vector. The templates are the activation context's registration request, like
 * ActivationHelper2.buildNonceRequest.
 */
public abstract class ActivationHelper extends ActivationBase {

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
            byte[] nonce = RandomBytes.randomBytes(32);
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
     * Opens the encrypted activation data and stores it as the unprotected registration does; the
     * encrypted server nonce is kept for performRegistration.
     */
    public static void completeActivation(Hashtable response, String registrationId, PromptStrings key, boolean offline) throws ManagerException {
        Hashtable opened = new Hashtable(response);
        String data = (String) response.get("XFAD");
        if (!StringUtils.isEmpty(data)) {
            opened.put("XFAD", new String(open(key, data), StandardCharsets.UTF_8));
        }
        ActivationHelper2.storeActivationData(opened, registrationId);
        String serverNonce = (String) response.get("ENCRYPTED_SERVER_NONCE");
        if (!StringUtils.isEmpty(serverNonce)) {
            ContextDataManager.storeWithOrigin(serverNonce, ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE, ContextDataManager.Origin.SERVER);
        }
    }

    /** The licence request of a multi-device activation: the same request, with a fresh encrypted nonce. */
    public static RequestParameters buildRegistrationRequest(String registrationId, String authorizationCode, PromptStrings key) throws ManagerException {
        return buildInitialRegistrationRequest(registrationId, authorizationCode, key, false);
    }

    /** The licence message the server encrypted under the key; an absent message is an error. */
    public static String decryptLicenseMessage(Hashtable response, String registrationId, PromptStrings key) throws ManagerException {
        String message = response != null ? (String) response.get("LICENSE_ACTIVATION_MESSAGE") : null;
        if (StringUtils.isEmpty(message)) {
            throw new ManagerException("ActivationDataMissing", currentConfig().getMessage("ActivationDataMissing").getText());
        }
        return new String(open(key, message), StandardCharsets.UTF_8);
    }

    /**
     * The login request of a PIN-protected activation: serial number, OTP and, online, the initial
     * vector and encrypted server nonce where the template asks for them.
     */
    public static void fillActivationRequest(RequestParameters rp, String token, String initialVector, String serverNonce, boolean offline) {
        StringUtil.replaceInMessage(rp, "%_SerialNumber_%", StorageManager.getCurrentProfile().getName());
        StringUtil.replaceInMessage(rp, "%_OTP_%", token);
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
        ActivationHelper2.activateWithSerialNumber(password, confirmPassword, userId, activationData, erc, serverNonce, initialVector);
    }

    private static byte[] open(PromptStrings key, String hex) throws ManagerException {
        if (!isWellFormed(hex) || hex.length() <= 32) {
            throw new ManagerException("ActivationDataInconsistent", currentConfig().getMessage("ActivationDataInconsistent").getText());
        }
        byte[] all = StringUtils.hexToBytes(hex);
        byte[] iv = new byte[16];
        byte[] body = new byte[all.length - 16];
        System.arraycopy(all, 0, iv, 0, 16);
        System.arraycopy(all, 16, body, 0, body.length);
        return crypt(key, iv, body, false);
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
