/*
 * Static helpers for a multi-step activation flow, used while the flow manager's current step is a
 * BaseActivationHandler. Each method casts that step to reach its activationContext, so calling
 * one during any other kind of step fails with a ClassCastException. The request builders fill
 * placeholder tokens in template RequestParameters. The validators throw ManagerException with a
 * message-catalog key and its text. The activate methods check their inputs, call ObnezaApi, raise
 * the handler's inError flag for certain return codes, process the result and hand its data to
 * handleResponse, while storeActivationData copies server-supplied values into ContextDataManager.
 */
package app.activation2;

import messages.MessageCatalog;

import requests.RequestParameters;

import results.FinishResult;
import results.OperationResult;

import app.activation.ActivationUtils;
import app.activation.AbstractKeyManager;
import app.activation3.BaseActivationHandler;

import app.obneza.MessageDispatcher;
import app.obneza.OtpData;
import app.obneza.RandomBytes;
import app.obneza.StringUtil;

import obneza.ObnezaApi;

import exceptions.ErrorCodeException;
import exceptions.ManagerException;

import utils.StringUtils;

import policy.AuthRules;

import config.ServerItem;
import config.ActivationConfig;
import config.ActivationSettings;
import config.ServerConfig;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.Hashtable;

/**
 * Only static members; extending ActivationBase lets inherited helpers such as checkSerial,
 * isWellFormed and handleResponse be called unqualified.
 */
public abstract class SimpleActivationHelper extends ActivationBase {

    /**
     * Picks one of three fillings for the template. Offline requests always use
     * fillActivationRequest with true. Online requests use it with false only when the rules
     * require a PIN and serverData is non-null. Anything else gets the registration fields, with
     * token as the value.
     */
    public static RequestParameters buildChallengeRequest(String token, String pin, String serverData, String source, boolean offline) {
        RequestParameters rp = (
            (BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep()
        ).activationContext.getSettings().getTemplates().getRequest();

        if (offline) {
            ActivationHelper.fillActivationRequest(rp, token, serverData, source, true);
        } else if (AuthRules.hasPinRequired() && serverData != null) {
            ActivationHelper.fillActivationRequest(rp, token, serverData, source, false);
        } else {
            addRegistrationFields(rp, token);
        }

        // An empty string is substituted when no pin is given, so the challenge placeholder is
        // replaced either way.
        if (StringUtils.isEmpty(pin)) {
            StringUtil.replaceInMessage(rp, "%_Challenge_%", "");
        } else {
            StringUtil.replaceInMessage(rp, "%_Challenge_%", pin);
        }
        return rp;
    }

    /**
     * Fills the registration identifier from the selected account's server URL and the serial
     * number from the current profile. The same value goes into both the derivation code and the
     * OTP placeholders.
     */
    private static void addRegistrationFields(RequestParameters request, String value) {
        ActivationSettings settings = ((BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep()).activationContext.getSettings();

        StringUtil.replaceInMessage(request, "%_RegistrationIdentifier_%", AbstractFlowManager.getInstance().getSelectedAccount().getServerUrl());
        StringUtil.replaceInMessage(request, "%_SerialNumber_%", StorageManager.getCurrentProfile().getSerialNumber());
        String userId = AbstractFlowManager.getInstance().getSelectedAccount().getUserId();
        // With no user id the placeholder is left in the request untouched.
        if (!StringUtils.isEmpty(userId)) {
            StringUtil.replaceInMessage(request, "%_UserIdentifier_%", userId);
        }
        if (settings.usesDerivationCode()) {
            StringUtil.replaceInMessage(request, "%_DerivationCode_%", value);
        }
        // OTP is filled only when the template contains its token, so templates without it pass
        // through unchanged.
        if (StringUtil.containsText(request, "%_OTP_%")) {
            StringUtil.replaceInMessage(request, "%_OTP_%", value);
        }
    }

    /**
     * Reads the keys XFAD, XERC, USERID and CHALLENGE from the table. Every check runs before any
     * state is written, so a rejected response leaves the account and context data as they were.
     * The errorMessage argument is what becomes the account's server URL.
     */
    public static void storeActivationData(Hashtable table, String errorMessage) throws ManagerException {
        MessageCatalog messageCatalog = ((BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep())
            .activationContext.getActivationConfig();

        String activationData = (String) table.get("XFAD");
        if (StringUtils.isEmpty(activationData)) {
            throw new ManagerException("ActivationDataMissing", messageCatalog.getMessage("ActivationDataMissing").getText());
        }
        // Well-formedness is checked before parsing, so malformed data gets its own message rather
        // than an OtpData error code.
        if (!isWellFormed(activationData)) {
            throw new ManagerException("ActivationDataInconsistent", messageCatalog.getMessage("ActivationDataInconsistent").getText());
        }
        OtpData otpData;
        try {
            otpData = new OtpData(activationData);
            // checkSerial receives the first three characters of the parsed serial number joined
            // to the value OtpData.extractValue reads from the raw data. An ErrorCodeException
            // from parsing or from this check becomes a ManagerException built from its code.
            checkSerial(otpData.getSerialNumber().substring(0, 3) + OtpData.extractValue(activationData), messageCatalog);
        } catch (ErrorCodeException ex) {
            throw new ManagerException(ActivationUtils.createErrorFromResult(messageCatalog, new OperationResult(ex.errorCode), 0), ex);
        }

        String challenge = (String) table.get("CHALLENGE");
        ActivationBase.validateChallenge(otpData, challenge);

        // Persisted through StorageManager.save only after the challenge has been validated.
        AbstractFlowManager.getInstance().getSelectedAccount().setServerUrl(errorMessage);
        StorageManager.getInstance().save();
        String xerc = (String) table.get("XERC");
        String userId = (String) table.get("USERID");
        ContextDataManager.Type type = ContextDataManager.Type.FULL_ACTIVATION_DATA;
        ContextDataManager.Origin origin = ContextDataManager.Origin.SERVER;
        // The full activation data is always stored; the three optional values follow only when
        // non-empty, so a missing key leaves any earlier entry of that type in place.
        ContextDataManager.storeWithOrigin(activationData, type, origin);
        if (!StringUtils.isEmpty(xerc)) {
            ContextDataManager.storeWithOrigin(xerc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SERVER);
        }
        if (!StringUtils.isEmpty(userId)) {
            ContextDataManager.storeWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        }
        if (!StringUtils.isEmpty(challenge)) {
            ContextDataManager.storeWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SERVER);
        }
    }

    /**
     * An empty code fails first. Without otpData2 the length must equal otpData's limit; with it,
     * either limit is accepted. For example, with limits of 8 and 12, a 12-character code passes
     * only when otpData2 is given.
     */
    public static void validateActivationCode(ActivationConfig params, OtpData otpData, OtpData otpData2, String value) throws ManagerException {
        if (StringUtils.isEmpty(value)) {
            throw new ManagerException("ActivationCodeEmpty", params.getMessage("ActivationCodeEmpty").getText());
        }

        int limit = AuthRules.computeLimit(otpData);
        if (otpData2 == null && value.length() != limit) {
            throw new ManagerException("ActivationCodeIncorrectLength", params.getMessage("ActivationCodeIncorrectLength").getText());
        }

        if (otpData2 != null && value.length() != limit && value.length() != AuthRules.computeLimit(otpData2)) {
            throw new ManagerException("ActivationCodeIncorrectLength", params.getMessage("ActivationCodeIncorrectLength").getText());
        }
    }

    public static void validateUserIdentifier(
        MessageCatalog identity,
        String userId
    ) throws ManagerException {
        // A user identifier is demanded only while the rules report a pending sign; otherwise any
        // value, including empty, passes.
        if (AuthRules.hasPendingSign()) {
            if (StringUtils.isEmpty(userId)) {
                throw new ManagerException("UserIdentifierEmpty", identity.getMessage("UserIdentifierEmpty").getText());
            }
        }
    }

    public static void validateSerialNumber(
        MessageCatalog messageCatalog,
        String number,
        boolean withPrefix
    ) throws ManagerException {
        // Ten characters with the prefix, seven without, matching the three-character prefix that
        // activateWithActivationCode prepends to seven-character values.
        int expectedLength = withPrefix ? 10 : 7;
        if (StringUtils.isEmpty(number)) {
            throw new ManagerException("SerialNumberEmpty", messageCatalog.getMessage("SerialNumberEmpty").getText());
        }
        if (number.length() != expectedLength) {
            throw new ManagerException("SerialNumberIncorrectLength", messageCatalog.getMessage("SerialNumberIncorrectLength").getText());
        }
    }

    public static void requireSerialNumber(OtpData otpData, MessageCatalog messageCatalog, String value) throws ManagerException {
        // The value is mandatory only for profiles in mode 0.
        if (otpData.isMode0() && StringUtils.isEmpty(value)) {
            throw new ManagerException("SerialNumberEmpty", messageCatalog.getMessage("SerialNumberEmpty").getText());
        }
    }

    /**
     * Returns the configured alternate value only when one is set, an active profile exists, and
     * str has exactly that profile's computed length; every other case falls back to the default
     * value.
     */
    private static String selectActivationSerial(String str) {
        String alternate;
        String defaultValue = CustomizationManager.getActiveCustomization().getServerConfig().getDefaultValue();
        String alternateValue = CustomizationManager.getActiveCustomization().getServerConfig().getAlternateValue();
        if (!StringUtils.isEmpty(alternateValue)) {
            OtpData active = StorageManager.getActiveProfile();
            if (active != null && str.length() == AuthRules.computeLimit(active)) {
                alternate = alternateValue;
                return alternate;
            }
        }
        alternate = defaultValue;
        return alternate;
    }

    /**
     * Fills the registration identifier, then the nonce and authorization code only when the
     * template and rules call for them.
     */
    public static RequestParameters buildNonceRequest(
        String registrationId,
        String authorizationCode,
        String value
    ) {
        ServerItem activationContext = ((BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep()).activationContext;
        ActivationConfig params = activationContext.getActivationConfig();
        RequestParameters rp = params.getRules().getTemplate();
        StringUtil.replaceInMessage(rp, "%_RegistrationIdentifier_%", registrationId);
        if (StringUtil.containsText(rp, "%_Nonce_%")) {
            // 32 random bytes hex-encode to 64 characters. The nonce is stored as CLIENT_NONCE
            // before it goes into the request, so the value sent is also kept in the context data.
            String nonce = StringUtils.encodeHex(RandomBytes.randomBytes(32));
            if (nonce != null) {
                ContextDataManager.storeWithOrigin(nonce, ContextDataManager.Type.CLIENT_NONCE, ContextDataManager.Origin.SERVER);
            }
            StringUtil.replaceInMessage(rp, "%_Nonce_%", nonce);
        }
        if (params.getRules().isAuthorizationCodeRequired()) {
            StringUtil.replaceInMessage(rp, "%_AuthorizationCode_%", authorizationCode);
        }
        return rp;
    }

    /**
     * Runs no input validation of its own before calling ObnezaApi. The serial is chosen from the
     * length of activationCode2, and the registration id is upper-cased.
     */
    public static void activateRegistration(
        String registrationId,
        String response,
        String nonce,
        String activationCode,
        String activationCode2,
        String activationCode3,
        String userId
    ) throws ManagerException {
        BaseActivationHandler activationHandler = (BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep();
        ActivationConfig params = activationHandler.activationContext.getActivationConfig();
        FinishResult result = ObnezaApi.generateChallengeResponse(
            selectActivationSerial(activationCode2),
            registrationId.toUpperCase(),
            activationCode2,
            activationCode3,
            null,
            response,
            AbstractKeyManager.getInstance().getDefaultKey(),
            AbstractFlowManager.getInstance().getSelectedAccount().getPayload()
        );
        // Any of these four return codes marks the handler as in error. The flag and the cleanup
        // below are set before processResult sees the result.
        if (result.getReturnCode() == -4027 || result.getReturnCode() == -4026 || result.getReturnCode() == -4025 || result.getReturnCode() == -4028) {
            activationHandler.inError = true;
        }
        // This code clears the stored activation code and serial number from the context data.
        if (result.getReturnCode() == -4023) {
            ContextDataManager.removeByType(ContextDataManager.Type.ACTIVATION_CODE);
            ContextDataManager.removeByType(ContextDataManager.Type.SERIAL_NUMBER);
        }
        ActivationUtils.processResult(params, result, false, 0, (byte) 0);
        // The account's user id is set from activationCode, when non-empty, only after
        // processResult.
        if (!StringUtils.isEmpty(activationCode)) {
            AbstractFlowManager.getInstance().getSelectedAccount().setUserId(activationCode);
        }
        handleResponse(result.getData(), response);
    }

    /**
     * Parses serialNumber into OtpData, verifies the credentials, checks the user id, then signs
     * through ObnezaApi.generateSignature. Afterwards the result is handed to processResultFull
     * together with the serial number.
     */
    public static void activateWithSerialNumber(
        String activationCode,
        String activationCode2,
        String activationCode3,
        String serialNumber,
        String response,
        String signatureResult,
        String nonce
    ) throws ManagerException {
        BaseActivationHandler activationHandler = (BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep();
        ServerItem activationContext = activationHandler.activationContext;
        ActivationConfig params = activationContext.getActivationConfig();
        MessageCatalog messageCatalog = activationContext.getMessages();
        OtpData otpData;
        try {
            otpData = new OtpData(serialNumber);
        } catch (ErrorCodeException ex) {
            throw new ManagerException(ActivationUtils.createErrorFromResult(params, new OperationResult(ex.errorCode), 0), ex);
        }
        // Cleared here so the flag reflects only this attempt. A credential failure sets it again
        // before rethrowing, so callers can tell verification failures apart from other errors.
        activationHandler.inError = false;
        try {
            ActivationBase.verifyCredentials(otpData, activationCode, activationCode2, messageCatalog);
        } catch (ManagerException ex2) {
            activationHandler.inError = true;
            throw ex2;
        }
        // The user identifier becomes mandatory when the active customization's server config
        // requires it.
        if (CustomizationManager.getActiveCustomization().getServerConfig().isUserIdRequired() && StringUtils.isEmpty(activationCode3)) {
            throw new ManagerException("UserIdentifierEmpty", messageCatalog.getMessage("UserIdentifierEmpty").getText());
        }
        FinishResult result = ObnezaApi.generateSignature(
            serialNumber,
            response,
            signatureResult,
            nonce,
            activationCode,
            AbstractKeyManager.getInstance().getDefaultKey(),
            AbstractFlowManager.getInstance().getSelectedAccount().getPayload()
        );
        if (result.getReturnCode() == -4027 || result.getReturnCode() == -4026 || result.getReturnCode() == -4025 || result.getReturnCode() == -4028) {
            activationHandler.inError = true;
        }
        ActivationUtils.processResultFull(params, result, true, serialNumber, 0, (byte) 0);
        // Any non-empty activationCode3 becomes the account's user id, whether or not the config
        // requires one.
        if (!StringUtils.isEmpty(activationCode3)) {
            AbstractFlowManager.getInstance().getSelectedAccount().setUserId(activationCode3);
        }
        handleResponse(result.getData(), activationCode);
    }

    /**
     * Checks run in a fixed order, and the first failing one decides the message: credentials
     * against the current profile, serial, activation code, password, user id, then challenge. The
     * ObnezaApi call is reached only after all of them pass.
     */
    public static void activateWithActivationCode(String userId, String activationCode, String activationCode2, String activationCode3, String serialNumber, String response, String signatureResult, String nonce) throws ManagerException {
        ServerConfig serverConfig = CustomizationManager.getActiveCustomization().getServerConfig();
        BaseActivationHandler activationHandler = (BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep();
        ServerItem activationContext = activationHandler.activationContext;
        ActivationConfig params = activationContext.getActivationConfig();
        MessageCatalog messageCatalog = activationContext.getMessages();
        OtpData currentProfile = StorageManager.getCurrentProfile();
        // The serial argument is forwarded to ObnezaApi only when the rules require an identifier;
        // otherwise null is sent.
        String optionalSerial = !params.getRules().isIdentifierRequired() ? null : serialNumber;
        activationHandler.inError = false;
        try {
            ActivationBase.verifyCredentials(currentProfile, signatureResult, nonce, messageCatalog);
        } catch (ManagerException ex) {
            activationHandler.inError = true;
            throw ex;
        }
        // Reported with the serial-number message because userId carries the serial here.
        if (currentProfile.isMode0() && StringUtils.isEmpty(userId)) {
            throw new ManagerException("SerialNumberEmpty", params.getMessage("SerialNumberEmpty").getText());
        }
        // A seven-character value gets the current profile's three-character prefix.
        if (userId.length() == 7) {
            // For example, with a profile serial ABC0000001 and userId 1234567, checkSerial
            // receives ABC1234567. Values of any other length are checked as given.
            userId = currentProfile.getSerialNumber().substring(0, 3) + userId;
        }
        ActivationBase.checkSerial(userId, params);
        if (StringUtils.isEmpty(activationCode)) {
            throw new ManagerException("ActivationCodeEmpty", params.getMessage("ActivationCodeEmpty").getText());
        }
        if (params.isPasswordRequired()) {
            if (StringUtils.isEmpty(activationCode2)) {
                throw new ManagerException("ActivationPasswordEmpty", params.getMessage("ActivationPasswordEmpty").getText());
            }
            // When the password is also checked, a false return from MessageDispatcher.sendMessage
            // rejects it.
            if (params.isPasswordChecked() && !MessageDispatcher.sendMessage(activationCode2)) {
                throw new ManagerException("ActivationPasswordInvalid", params.getMessage("ActivationPasswordInvalid").getText());
            }
        }
        if (serverConfig.isUserIdRequired() && StringUtils.isEmpty(activationCode3)) {
            throw new ManagerException("UserIdentifierEmpty", messageCatalog.getMessage("UserIdentifierEmpty").getText());
        }
        // The challenge is validated last, after every local input check has passed.
        ActivationBase.validateChallenge(currentProfile, response);
        FinishResult result = ObnezaApi.generateChallengeResponse(
            selectActivationSerial(activationCode),
            userId.toUpperCase(),
            activationCode,
            optionalSerial,
            activationCode2,
            signatureResult,
            AbstractKeyManager.getInstance().getDefaultKey(),
            AbstractFlowManager.getInstance().getSelectedAccount().getPayload()
        );
        if (result.getReturnCode() == -4027 || result.getReturnCode() == -4026 || result.getReturnCode() == -4025 || result.getReturnCode() == -4028) {
            activationHandler.inError = true;
        }
        // Whether a password was required is passed through to result processing.
        ActivationUtils.processResult(params, result, params.isPasswordRequired(), 0, (byte) 0);
        // Unlike activateWithSerialNumber, the user id is stored only when the server config
        // requires one.
        if (!StringUtils.isEmpty(activationCode3) && serverConfig.isUserIdRequired()) {
            AbstractFlowManager.getInstance().getSelectedAccount().setUserId(activationCode3);
        }
        handleResponse(result.getData(), signatureResult);
    }
}
