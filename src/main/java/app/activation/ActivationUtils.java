/*
 * Wraps the engine calls made for the selected activation: password checks, time OTPs, signatures,
 * counter responses, sequence responses, password changes, and request or activation parameter
 * maps. Most methods read the selected activation from AbstractFlowManager and its profile from
 * StorageManager. Each engine call runs on the activation's payload and current signature. Where a
 * call returns a new signature, the code stores it on the activation and saves state before
 * checking the return code, so tries used up survive an error. Non-zero codes become an
 * ErrorDescriptor through buildErrorInfo and its catalog lookup, and are thrown as
 * ManagerException. SecureBuffer receives a password only after a call has succeeded.
 */
package app.activation;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import app.obneza.OtpData;
import app.obneza.StringUtil;
import app.scoring.Rule;
import app.scoring.RuleSet;
import app.scoring.ValidationException;
import app.scoring.VoteEvaluator;
import app.session.ActivationState;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.GeolocationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import obneza.ObnezaApi;
import exceptions.ErrorCodeException;
import exceptions.ManagerException;
import utils.StringUtils;
import parameters.ParameterNames;
import policy.AuthRules;
import config.ServerConfig;
import config.ServerItem;
import config.ServerContext;
import items.ApplicationItem;
import items.ImageDefinition;
import messages.MessageCatalog;
import requests.RequestParameters;
import requests.AccountRequest;
import errors.ErrorDescriptor;
import results.AuthResponse;
import results.ChallengeResult;
import response.DigipassResponse;
import results.EngineResult;
import results.KeyRequestResult;
import results.OperationResult;
import results.ServerResponse;
import risk.ScoringInput;

/**
 * Holds only static methods and keeps no fields, so all shared state lives in the manager
 * singletons, StorageManager and SecureBuffer that the methods call.
 */
public abstract class ActivationUtils {
	/**
	 * Verifies the password against every stored activation.
     * @param password The current password
     * @param messages the set of localized messages used for error reporting
     * @param includeCurrent if 'false', the selected activation is skipped / if 'true', every activation is checked.
     */
    public static void verifyPasswordForApplications(String password,
                                                      MessageCatalog messages, boolean includeCurrent) throws ManagerException {
        // When isEmpty holds for the password, the method returns at once without calling the
        // engine or saving, so an empty input is not reported as an error here.
        if (!StringUtils.isEmpty(password)) {
            List<ActivationState> otpDatas = StorageManager.getInstance().getState().getAccounts();
            // A null or empty account list also ends the call silently, with no save.
            if (otpDatas != null && otpDatas.size() > 0) {
                AbstractFlowManager flowManager = AbstractFlowManager.getInstance();
                // List.indexOf gives -1 when the selected account is not in the list; no index
                // equals -1, so every activation is then checked even when includeCurrent is
                // false.
                int indexToExclude = otpDatas.indexOf(flowManager.getSelectedAccount());
                ChallengeResult resultGen = null;
                int previousReturnCode = -1;
                int remainingTries = -1;
                // Starts true and is cleared by the first -4029 result; previousReturnCode and
                // remainingTries use -1 as their "nothing seen" value.
                boolean aValueChecked = true;
                boolean blocked = false;
                // The loop never stops early: every included activation is tried, even after one
                // has failed, so each one's signature gets updated.
                for (int i = 0; i < otpDatas.size(); i++) {
                    if (includeCurrent || i != indexToExclude) {
                        ActivationState otpData = otpDatas.get(i);
                        // Each activation gets its own key from the key manager's policy, so
                        // activations under different policies are checked with different keys.
                        String deviceKey = AbstractKeyManager.getInstance().getKeyForPolicy(otpData);
                        resultGen = ObnezaApi.generateResponseFromChars(otpData.getPayload(), otpData.getSignature(), password, deviceKey);
                        // The returned signature replaces the stored one whatever the code, so a
                        // failed attempt's state change is kept in memory until the single save
                        // below.
                        otpData.setSignature(resultGen.getSignature());
                        if (resultGen.getReturnCode() == -4029) {
                            // Only the last -4029 seen sets this value: if activations 0 and 2
                            // both report -4029 with 3 and 1 tries left, the message shows 1.
                            remainingTries = resultGen.getRemainingTries();
                            aValueChecked = false;
                            continue;
                        }
                        if (resultGen.getReturnCode() == -4030) {
                            blocked = true;
                            continue;
                        }
                        if (resultGen.getReturnCode() != 0) {
                            previousReturnCode = resultGen.getReturnCode();
                        }
                    }
                }
                // The save comes after the whole loop and before any throw, so the signature
                // updates from every attempt are persisted even when an exception follows.
                StorageManager.getInstance().save();
                // Errors are ranked: a locked activation wins over a wrong password, which wins
                // over any other code. A loop that saw -4030 and -4029 throws ApplicationLocked.
                if (blocked) {
                    String error = "ApplicationLocked";
                    // Without a catalog, the error id itself serves as the message text.
                    String message = messages != null ? messages.getMessage(error).getText() : error;
                    throw new ManagerException(error, message);
                }
                if (!aValueChecked) {
                    String error = "PasswordWrong";
                       // remainingTries is set here, because this branch runs only after some
                       // activation returned -4029.
                       String message = StringUtil.replaceAll(messages != null ? messages.getMessage(error).getText() : error,
                            "%_RemainingTries_%", Integer.toString(remainingTries));
                    throw new ManagerException(error, message);
                }
                // previousReturnCode holds the last non-zero code other than -4029 and -4030, and
                // the error is built from it.
                if (previousReturnCode != -1) { // return the last error
                    // Index 0 is passed as the policy index, so a -4035 code would read the
                    // minimum bytes of block 0 of the current profile.
                    throw new ManagerException(createErrorFromResult(messages, new OperationResult(previousReturnCode), 0));
                }
            }
        }
    }

    /**
     * Checks the password against the selected activation only. An empty password returns without
     * an engine call or a save.
     */
    public static void verifyPassword(String password, MessageCatalog messages) throws ManagerException {
        if (!StringUtils.isEmpty(password)) {
            ActivationState activation = AbstractFlowManager.getInstance().getSelectedAccount();
            String deviceKey = AbstractKeyManager.getInstance().getKeyForPolicy(activation);
            ChallengeResult resultGen = ObnezaApi.generateResponseFromChars(activation.getPayload(), activation.getSignature(), password, deviceKey);
            // The updated signature (its try counter) is saved before the error checks below, as in
            // verifyPasswordForApplications, so a wrong password counts after a restart too.
            activation.setSignature(resultGen.getSignature());
            StorageManager.getInstance().save();
            // The order of checks matches verifyPasswordForApplications: the -4029 code gives
            // PasswordWrong with the engine's remaining tries filled in, then -4030 gives
            // ApplicationLocked.
            if (resultGen.getReturnCode() == -4029) {
                int remainingTries = resultGen.getRemainingTries();
                String error = "PasswordWrong";
                String message = StringUtil.replaceAll(messages != null ? messages.getMessage(error).getText() : error,
                        "%_RemainingTries_%", "" + remainingTries);
                throw new ManagerException(error, message);
            }
            if (resultGen.getReturnCode() == -4030) {
                String error = "ApplicationLocked";
                String message = messages != null ? messages.getMessage(error).getText() : error;
                throw new ManagerException(error, message);
            }
            if (resultGen.getReturnCode() != 0) {
                // Any other non-zero code goes through createErrorFromCodeWithIndex with -1, which
                // buildErrorInfo's default branch turns into InternalError with "-1" in the text
                // when a catalog is given.
                throw new ManagerException(createErrorFromCodeWithIndex(messages, -1, 0));
            }
        }
    }

    /**
     * Passes includeCurrent false, which only reaches the getTime call that gives the time value
     * for the OTP.
     */
    public static String generateOtp(String password, String challenge) throws ManagerException {
        return generateOtpWithOptions(password, challenge, false);
    }

    /**
     * The includeCurrent flag is used only as the argument to getTime; it selects no activations.
     */
    public static String generateOtpWithOptions(String password, String challenge, boolean includeCurrent) throws ManagerException {
            OtpData otpData = StorageManager.getCurrentProfile();
            // When a server config exists, its first item is cast to ServerItem, so the config
            // must hold at least one item of that type. Its session supplies both message texts
            // and the OTP length.
            ServerConfig config = CustomizationManager.getActiveCustomization().getServerConfig();
            ServerContext session = null;
            if (config != null) {
                session = ((ServerItem) config.getItems().get(0)).getSession();
            }
            // A null password is replaced by the PIN held in SecureBuffer ("" when none). An empty string is kept as it
            // is.
            if (password == null) {
                password = SecureBuffer.decrypt();
            }
            // Only retired profiles refuse an empty password; for other profiles an empty value
            // goes on to the engine as it is.
            if (otpData != null && otpData.isRetired()) {
                if (StringUtils.isEmpty(password)) {
                    final String errorPasswordEmpty = "PasswordEmpty";
                    String message = "PasswordEmpty";
                    if (session != null) {
                        // With no session, the id "PasswordEmpty" is also used as the message
                        // text.
                        message = session.getMessage(errorPasswordEmpty).getText();
                    }
                    throw new ManagerException(errorPasswordEmpty, message);
                }
            }
            // Payload and signature come from the selected account, not from the profile read
            // above.
            byte[] payload = AbstractFlowManager.getInstance().getSelectedAccount().getPayload();
            byte[] signature = AbstractFlowManager.getInstance().getSelectedAccount().getSignature();
            long sessionDelay = StorageManager.getInstance().getState().getTime(includeCurrent);
            // With no session the OTP length stays 0, and that 0 is passed to the engine.
            int otpLength = 0;
            if (session != null) {
                otpLength = session.getLength();
            }
            // The default key serves as the format argument of the time OTP call.
            String format = AbstractKeyManager.getInstance().getDefaultKey();
            EngineResult otpResult = ObnezaApi.generateTimeOtp(payload, signature, password, sessionDelay,
                    otpLength, format, challenge);
            // This stores the new signature, saves, and throws on any non-zero return code. The
            // password is therefore buffered only after a successful generation.
            processResultFull(session, otpResult, false, null,
                    otpLength, (byte) 0);
            SecureBuffer.store(password);
            // Reached only when processResultFull did not throw, so the OTP returned comes from a
            // zero return code.
            return otpResult.getOtp();
    }

    /**
     * Builds three rule sets, one for version and status, one for the profile and biometrics, and
     * one for the device, and lets VoteEvaluator reduce them to a single risk byte. Every failure
     * becomes a ManagerException whose text is drawn from an InternalError message.
     */
    public static byte computeRiskLevel(MessageCatalog messages, int applicationNumber) throws ManagerException {
        try {
            ScoringInput scoringInput = CustomizationManager.getActiveCustomization().getTexts().getScoringInput();

            Vector rulesRF = new Vector();
            byte state = AbstractFlowManager.getInstance().getCachedStatus();
            // The first rule fires when the cached status byte equals 2, weighted by the base
            // score.
            rulesRF.add(new Rule(state == 2, (float) scoringInput.getBaseScore()));
            boolean versionCheck = false;

            String currentVersion = AbstractScoringManager.getInstance().getScoringVersion();
            int appVersion = AbstractScoringManager.getInstance().getScore();
            double versionWeight;
            // The score selects which version limit and weight apply. For example, score 2 uses
            // the secondary value and weight, and the rule fires when the current version is not
            // at least that value. Scores outside 0 to 3 leave versionCheck false and the weight
            // at 0.0, so that rule never contributes.
            switch (appVersion) {
                case 0:
                    versionCheck = !StringUtil.isVersionAtLeast(currentVersion, scoringInput.getVersionValue());
                    versionWeight = scoringInput.getVersionWeight();
                    break;
                case 1:
                    versionCheck = !StringUtil.isVersionAtLeast(currentVersion, scoringInput.getTertiaryValue());
                    versionWeight = scoringInput.getTertiaryWeight();
                    break;
                case 2:
                    versionCheck = !StringUtil.isVersionAtLeast(currentVersion, scoringInput.getSecondaryValue());
                    versionWeight = scoringInput.getSecondaryWeight();
                    break;
                case 3:
                    versionCheck = !StringUtil.isVersionAtLeast(currentVersion, scoringInput.getPrimaryValue());
                    versionWeight = scoringInput.getPrimaryWeight();
                    break;
                default:
                    versionWeight = 0.0;
            }
            rulesRF.addElement(new Rule(versionCheck, (float) versionWeight));
            // The primary threshold belongs to this first set; the other two sets use the
            // secondary and tertiary thresholds.
            RuleSet ruleSetRF = new RuleSet(rulesRF, (float) scoringInput.getPrimaryThreshold());

            Vector rulesOTP = new Vector();
            // The rule fires for a profile that is not retired. A null current profile raises an
            // exception here, which the generic catch below turns into InternalError.
            rulesOTP.addElement(new Rule(!StorageManager.getCurrentProfile().isRetired(), (float) scoringInput.getFlagWeight()));
            // The biometric rule is added only on supported devices, so this set holds one or two
            // rules.
            if (AbstractBiometricManager.getInstance().isSupported()) {
                rulesOTP.addElement(new Rule(!AuthRules.isBiometricEnabled(), (float) scoringInput.getExtraWeight()));
            }
            RuleSet ruleSetOTP = new RuleSet(rulesOTP, (float) scoringInput.getSecondaryThreshold());

            Vector rulesDevice = new Vector();

            // The device rule fires when no location has been acquired.
            rulesDevice.addElement(new Rule(!GeolocationManager.getInstance().isAcquired(), (float) scoringInput.getDeviceWeight()));
            RuleSet ruleSetDevice = new RuleSet(rulesDevice, (float) scoringInput.getTertiaryThreshold());

            return VoteEvaluator.evaluate(ruleSetRF, ruleSetOTP, ruleSetDevice);
        } catch (ValidationException ex) {
            String error = "InternalError";
            String message = StringUtil.replaceAll(messages != null ? messages.getMessage("InternalError").getText() : error,
                    "%_ErrorCode_%", Integer.toString(ex.getCode()));
            throw new ManagerException(message, ex);
        } catch (Exception ex) {
            MessageCatalog messages2 = CustomizationManager.getActiveCustomization().getTexts();
            String error = "InternalError";
            String message = messages2.getMessage(error).getText();
            throw new ManagerException(error, message, ex);
        }
    }

    /**
     * Passes old false, so the currently active character rules decide.
     */
    public static void validatePassword(String password, String charactersNotAlphanumericMessageId, String charactersNotNumericMessageId,
                                  MessageCatalog messages) throws ManagerException {
        checkPasswordCharacters(password, charactersNotAlphanumericMessageId, charactersNotNumericMessageId, messages, false);
    }

    /**
     * The old flag switches from the isActive* rules to the isMode* rules. The numeric check runs
     * first, so with both modes on, a non-numeric password is reported with the numeric message
     * id.
     */
    public static void checkPasswordCharacters(String password, String charactersNotAlphanumericMessageId,
                                        String charactersNotNumericMessageId, MessageCatalog messages, boolean old) throws ManagerException {
        boolean mode = AuthRules.isActiveModeThree();
        boolean mode2 = AuthRules.isActiveModeTwo();
        if (old) {
            mode = AuthRules.isModeThree();
            mode2 = AuthRules.isModeTwo();
        }
        if (mode && !StringUtils.isNumeric(password)) {
            String error = charactersNotNumericMessageId;
            // Without a catalog, the message id is used as the text.
            String message = messages != null ? messages.getMessage(charactersNotNumericMessageId).getText() : charactersNotNumericMessageId;
            throw new ManagerException(error, message);
        }
        if (mode2 && !StringUtils.isAlphanumeric(password)) {
            String error = charactersNotAlphanumericMessageId;
            String message = messages != null ? messages.getMessage(charactersNotAlphanumericMessageId).getText() : charactersNotAlphanumericMessageId;
            throw new ManagerException(error, message);
        }
    }

    /**
     * Runs the engine's sequence call on the selected activation with the default key. No
     * signature is stored and nothing is saved here.
     */
    public static String computeResponse(AccountRequest challengeResponse, MessageCatalog
            messages) throws ManagerException {
        ActivationState activation = AbstractFlowManager.getInstance().getSelectedAccount();

        String format = AbstractKeyManager.getInstance().getDefaultKey();
        ServerResponse resultSeq = ObnezaApi.createSequence(activation.getPayload(), activation.getSignature(),
                challengeResponse, format);
        if (resultSeq.getReturnCode() != 0) {
            // The request's messageType is passed as the application id. buildErrorInfo uses it to
            // pick among license, instance, deactivation and transaction texts for the -4071 and
            // -4068 to -4070 codes.
            ErrorDescriptor info = createErrorFromCodeAndType(messages, resultSeq.getReturnCode(), challengeResponse.messageType);
            throw new ManagerException(info);
        }
        return resultSeq.getValue();
    }

    /**
     * Passes a null policy name, so policy lookups in buildErrorInfo use the current profile.
     */
    public static void processResult(MessageCatalog messages, OperationResult resultGen,
                               boolean isPasswordResetAllowed, int i, byte applicationId) throws ManagerException {
        processResultFull(messages, resultGen, isPasswordResetAllowed, null, i, applicationId);
    }

    /**
     * A new signature from the result is stored on the selected account, state is saved in every
     * case, and then any non-zero code is thrown as a ManagerException.
     */
    public static void processResultFull(MessageCatalog messages, OperationResult resultGen,
                               boolean isPasswordResetAllowed, String otpDataName, int i, byte applicationId) throws ManagerException {
        // A result without a signature leaves the stored signature unchanged.
        byte[] signature = resultGen != null ? resultGen.getSignature() : null;
        if (signature != null) {
            AbstractFlowManager.getInstance().getSelectedAccount().setSignature(signature);
        }
        // The save also runs on success and when no signature came back.
        StorageManager.getInstance().save();
        // A null result is treated as code -1, so the method always throws for it.
        int returnCode = resultGen != null ? resultGen.getReturnCode() : -1;
        if (returnCode != 0) {
            ErrorDescriptor info = buildErrorInfo(messages, resultGen, isPasswordResetAllowed,
                    applicationId, otpDataName, i);
            throw new ManagerException(info);
        }
    }

    /**
     * Runs the engine's token-info call with mode 1 and the activation's policy key. It returns
     * null for any non-zero code, so callers must handle null. No signature is stored and nothing
     * is saved.
     */
    public static AccountRequest loadApplicationData(ActivationState activation, String chars) {
        byte mode = 1;
        KeyRequestResult result = ObnezaApi.createTokenInfo(activation.getPayload(), activation.getSignature(),
                chars, mode, AbstractKeyManager.getInstance().getKeyForPolicy(activation));
        int returnCode = result.getReturnCode();
        if (returnCode == 0) {
            return result.getAccount();
        }
        return null;
    }

    public static AuthResponse performTransaction(String password, AccountRequest challengeResponse,
                                           int applicationNumber, MessageCatalog messages,
                                           boolean generateResponse) throws ManagerException {
        OtpData otpData = StorageManager.getCurrentProfile();
        // May throw before any engine call, and for retired profiles it may run verifyPassword,
        // which spends a try on a wrong PIN.
        password = validateAndNormalizePassword(password, otpData, messages);

        AuthResponse res;
        ActivationState activation = AbstractFlowManager.getInstance().getSelectedAccount();
        String deviceKey = AbstractKeyManager.getInstance().getKeyForPolicy(activation);
        // Uses getTime(false) as the timestamp for both engine calls.
        long timestamp = StorageManager.getInstance().getState().getTime(false);
        // The signature variant also receives computeRiskLevel's byte. That byte is computed
        // before the engine call, so a scoring failure throws without touching the activation.
        if (generateResponse) {
            res = ObnezaApi.generateCounterSignature(activation.getPayload(), activation.getSignature(), challengeResponse,
                    password, timestamp,
                    applicationNumber, deviceKey, computeRiskLevel(messages, applicationNumber));
        } else {
            res = ObnezaApi.generateCounterResponse(activation.getPayload(), activation.getSignature(), challengeResponse,
                    password, timestamp,
                    applicationNumber, deviceKey);
        }
        // applicationNumber becomes the policy index for error texts, and applicationId 0 picks
        // the license-activation texts.
        processResult(messages, res, false, applicationNumber, (byte) 0);
        // The buffered value is the normalized password, and this is reached only when
        // processResult did not throw.
        SecureBuffer.store(password);
        return res;
    }

    /**
     * applyPostd is called on the request read from the application's config before it is
     * returned. buildRequestParameters then fills placeholders into the object it gets back.
     */
    public static RequestParameters getApplicationMessage(ImageDefinition application) {
        RequestParameters activationInfo = application.getRequestConfig().getRequest();
        PostdUtil.applyPostd(activationInfo);
        return activationInfo;
    }

    /**
     * Returns the value to hand to the engine. An empty input becomes the buffered PIN, and
     * all further rules apply only to retired profiles.
     */
    private static String validateAndNormalizePassword(String password, OtpData otpData, MessageCatalog messages) throws ManagerException {
        // An empty or null input is replaced by the buffered value, so callers may omit a PIN that
        // an earlier successful call buffered.
        String normalized;
        if (StringUtils.isEmpty(password)) {
            normalized = SecureBuffer.decrypt();
        } else {
            normalized = password;
        }
        // For profiles that are not retired, none of the checks below run, and the value is
        // returned even if empty.
        if (otpData != null && otpData.isRetired()) {
            if (StringUtils.isEmpty(normalized)) {
                String error = "PasswordEmpty";
                String message = messages != null ? messages.getMessage(error).getText() : error;
                throw new ManagerException(error, message);
            }
            validatePassword(password, "PasswordCharactersNotAlphanumeric",
                    "PasswordCharactersNotNumeric", messages);
            // The profile window acts as the minimum length. With a window of 6, a 4-character
            // value throws PasswordTooShort with "6" in the message.
            if (normalized.length() < otpData.getWindow()) {
                final String errorPasswordTooShort = "PasswordTooShort";
                String message = StringUtil.replaceAll(messages != null ? messages.getMessage(errorPasswordTooShort).getText() : errorPasswordTooShort,
                        "%_MinLength_%", Integer.toString(otpData.getWindow()));
                throw new ManagerException(errorPasswordTooShort, message);
            }
            // When this rule holds, the password is also checked against the selected activation
            // (each activation has its own PIN: another one's would refuse it and lose a try).
            if (AuthRules.hasCompleteEntries()) {
                verifyPassword(password, messages);
            }
        }
        return normalized;
    }

    /**
     * Scans every block and keeps the value of the last block whose index matches, so duplicates
     * resolve to the final one and no match gives 0.
     */
    private static long findApplicationCounter(DigipassResponse activationInfo,
                                        int applicationNumber) {
        long value = 0;
        for (int i = 0; i < activationInfo.getBlocks().length; i++) {
            DigipassResponse.ResponseBlock block = activationInfo.getBlocks()[i];
            if (block.getIndex() == applicationNumber) {
                value = block.getValue();
            }
        }
        return value;
    }

    /**
     * Fills placeholders in the application's request: serial number, sequence number, OTP, the
     * positional values, then challenge and user id when they apply.
     */
    public static RequestParameters buildRequestParameters(ImageDefinition application, String otp, String[] values) {
        RequestParameters params = getApplicationMessage(application);
        OtpData otpData = StorageManager.getCurrentProfile();
        // With no current profile the serial number placeholder becomes an empty string.
        StringUtil.replaceInMessage(params, "%_SerialNumber_%", otpData != null ? otpData.getSerialNumber() : "");
        StringUtil.replaceInMessage(params, "%_SequenceNumber_%",
                Integer.toString(StorageManager.getCurrentProfile().getKeyType()));
        StringUtil.replaceInMessage(params, "%_OTP_%", otp);
        // values[i] replaces the placeholder named ParameterNames.names[i], matched by position.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                StringUtil.replaceInMessage(params, ParameterNames.names[i], values[i]);
            }
        }
        // For a unique slot the challenge placeholder takes the first value, or null when no
        // values were given.
        if (otpData != null && AuthRules.isUniqueSlot(otpData, application.getBlockId())) {
            StringUtil.replaceInMessage(params, "%_Challenge_%", values != null ? values[0] : null);
        }
        String challenge = AbstractFlowManager.getInstance().getSelectedAccount().getUserId();
        // The user-id placeholder is left in place when the selected account has no user id.
        if (!StringUtils.isEmpty(challenge)) {
            StringUtil.replaceInMessage(params, "%_UserIdentifier_%", challenge);
        }
        return params;
    }

    /**
     * Builds the parameters for the currently selected account.
     */
    public static Hashtable getActivationParameters() {
        return buildActivationParameters(AbstractFlowManager.getInstance().getSelectedAccount());
    }

    /**
     * Builds a map of string values for an activation from the engine's session keys: serial
     * number, an optional sequence number, device and user ids, per-block counters, and time
     * fields when needed.
     */
    public static Hashtable buildActivationParameters(ActivationState activation) {
        Hashtable params = new Hashtable();

        DigipassResponse aObnezaResponse = ObnezaApi.createSessionKeys(activation.getPayload(), activation.getSignature());
        params.put("SERIALNUMBER", aObnezaResponse.getSerialNumber());
        // SEQUENCENUMBER is added only when the response carries one.
        if (aObnezaResponse.hasSequence()) {
            params.put("SEQUENCENUMBER", Integer.toString(aObnezaResponse.getSequenceNumber()));
        }

        String identifier = activation.getDeviceId();
        // IDENTIFIER and USERID are left out when empty rather than stored as empty strings.
        if (!StringUtils.isEmpty(identifier)) {
            params.put("IDENTIFIER", identifier);
        }

        String challenge = activation.getUserId();
        if (!StringUtils.isEmpty(challenge)) {
            params.put("USERID", challenge);
        }

        List items = CustomizationManager.getActiveCustomization().getItemList().getItems();
        boolean mustFixTime = false;
        // Multi-device setups with a secondary item take counters from every valid block.
        // Otherwise only blocks referenced by active customization items are used.
        if (AuthRules.isMultiDevice() && AuthRules.hasSecondaryItem()) {
            DigipassResponse.ResponseBlock[] blocks = aObnezaResponse.getBlocks();
            int i = 0;
            // For example, a valid, counter-enabled block with index 3 and value 42 adds
            // "APPCOUNTER_3" = "42". Any valid block that is flagged turns on the time fields.
            while (i < blocks.length) {
                if (blocks[i].isValid()) {
                    mustFixTime = mustFixTime || blocks[i].isFlagged();
                    if (blocks[i].isCounterEnabled()) {
                        params.put("APPCOUNTER_" + (int) blocks[i].getIndex(), Long.toString(blocks[i].getValue()));
                    }
                }
                i++;
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof ImageDefinition) {
                    ImageDefinition application = (ImageDefinition) items.get(i);
                    // An image item counts only when it passes the candidate rule and is active.
                    if (AuthRules.isCandidateValid(application) && application.isActive()) {
                        // Block ids are 1-based, so block id 1 reads getBlocks()[0]. A null entry
                        // is treated as invalid.
                        DigipassResponse.ResponseBlock block = aObnezaResponse.getBlocks()[application.getBlockId() - 1];
                        boolean valid = block != null && block.isValid();
                        if (valid) {
                            mustFixTime = mustFixTime || block.isFlagged();
                            // The counter value comes from findApplicationCounter by block index,
                            // not from the positional block just checked.
                            if (block.isCounterEnabled())
                                params.put("APPCOUNTER_" + application.getBlockId(),
                                        Long.toString(findApplicationCounter(aObnezaResponse, application.getBlockId())));
                        }
                    }
                } else if (items.get(i) instanceof ApplicationItem) {
                    ApplicationItem item = (ApplicationItem) items.get(i);
                    // A two-index item counts only when the factor rule holds and both of its
                    // blocks are present and valid.
                    if (AuthRules.isFactorValid(item)) {
                        DigipassResponse.ResponseBlock block1 = aObnezaResponse.getBlocks()[item.getFirstIndex() - 1];
                        DigipassResponse.ResponseBlock block2 = aObnezaResponse.getBlocks()[item.getSecondIndex() - 1];
                        boolean valid = block1 != null && block1.isValid() && block2 != null && block2.isValid();
                        if (valid) {
                            // A flag on either block is enough to turn on the time fields.
                            mustFixTime = mustFixTime || (block1.isFlagged() || block2.isFlagged());
                            if (block1.isCounterEnabled())
                                params.put("APPCOUNTER_" + item.getFirstIndex(),
                                        Long.toString(findApplicationCounter(aObnezaResponse, item.getFirstIndex())));
                            if (block2.isCounterEnabled())
                                params.put("APPCOUNTER_" + item.getSecondIndex(),
                                        Long.toString(findApplicationCounter(aObnezaResponse, item.getSecondIndex())));
                        }
                    }
                }
            }
        }

        // The time fields are added only when some block counted above was flagged. They carry the
        // response's timestamp and the stored session delay.
        if (mustFixTime) {
            long realTime = aObnezaResponse.getTimestamp();
            params.put("GMTTIME", Long.toString(realTime));
            params.put("CSTIMESHIFT", String.valueOf(AbstractFlowManager.getInstance().getSessionDelay()));
        }

        return params;
    }

    /**
     * A null name selects the current profile, which may itself be null. A named policy is built
     * from its name, and its ErrorCodeException is mapped through createErrorFromResult with the
     * same index.
     */
    private static OtpData parsePasswordPolicy(MessageCatalog messages, String otpDataName, int i) throws ManagerException {
        if (otpDataName == null) {
            return StorageManager.getCurrentProfile();
        }
        try {
            return new OtpData(otpDataName);
        } catch (ErrorCodeException e) {
            throw new ManagerException(createErrorFromResult(messages, new OperationResult(e.errorCode), i), e);
        }
    }

    /**
     * Goes through createErrorInfo, so it still returns a descriptor when no customization is
     * active.
     */
    public static ErrorDescriptor createErrorFromReturnCode(int returnCode) throws ManagerException {
        return createErrorInfo(new OperationResult(returnCode));
    }

    /**
     * Only the application id varies here; the reset flag is false and the policy index is 0.
     */
    public static ErrorDescriptor createErrorFromCodeAndType(MessageCatalog messages, int returnCode,
                                                       byte applicationId) throws ManagerException {
        return buildErrorInfo(messages, new OperationResult(returnCode), false, applicationId, null, 0);
    }

    public static ErrorDescriptor createErrorFromCodeWithIndex(MessageCatalog messages, int returnCode,
                                                        int applicationNumber) throws ManagerException {
        return createErrorFromResult(messages, new OperationResult(returnCode), applicationNumber);
    }

    /**
     * Uses application id 0 and no policy name, so policy lookups read the current profile.
     */
    public static ErrorDescriptor createErrorFromResult(MessageCatalog messages, OperationResult resultGen,
                                                 int i) throws ManagerException {
        return buildErrorInfo(messages, resultGen, false, (byte) 0, null, i);
    }

    /**
     * Maps an engine return code to a catalog message id and text. Without a catalog the switch is
     * skipped and the descriptor holds null id and null text. Any exception raised inside,
     * including a ManagerException from a policy lookup, is rethrown as a new ManagerException
     * carrying its message.
     */
    private static ErrorDescriptor buildErrorInfo(MessageCatalog messages, OperationResult resultGen,
                                                  boolean isPasswordResetAllowed, byte applicationId,
                                                  String otpDataName, int i) throws ManagerException {
        String errorMessage = null;
        String errorId = null;
        try {
            if (messages != null) {
                switch (resultGen.getReturnCode()) {
                    case -4074:
                        errorId = "MultiDeviceLicenseActivationMessageGroupIncorrect";
                        errorMessage = messages.getMessage(errorId).getText();
                        break;
                    case -4077:
                        errorId = "MultiDeviceInstanceActivationMessageDeviceIdIncorrect";
                        errorMessage = messages.getMessage(errorId).getText();
                        break;
                    case -4076:
                        errorId = "MultiDeviceInstanceActivationMessageLicenseIncorrect";
                        errorMessage = messages.getMessage(errorId).getText();
                        break;
                    case -4071:
                        // The signature message depends on the application id: 0 for license
                        // activation, 1 for instance activation, 2 for deactivation and 3 for a
                        // transaction. Any other id is reported as an internal error (below).
                        if (applicationId == 0) {
                            errorId = "MultiDeviceLicenseActivationMessageSignatureNotValid";
                            errorMessage = messages.getMessage(errorId).getText();
                            break;
                        }
                        if (applicationId == 1) {
                            errorId = "MultiDeviceInstanceActivationMessageSignatureNotValid";
                            errorMessage = messages.getMessage(errorId).getText();
                            break;
                        }
                        if (applicationId == 3) {
                            errorId = "TransactionMessageSignatureNotValid";
                            errorMessage = messages.getMessage(errorId).getText();
                            break;
                        }
                        if (applicationId == 2) {
                            errorId = "DeactivateMessageSignatureNotValid";
                            errorMessage = messages.getMessage(errorId).getText();
                            break;
                        }
                        errorMessage = null;
                        errorId = null;
                        break;
                    case -4070:
                    case -4069:
                    case -4068:
                        if (applicationId == 0) {
                            errorId = "MultiDeviceLicenseActivationMessageImageNotValid";
                            errorMessage = messages.getMessage(errorId).getText();
                            break;
                        }
                        if (applicationId == 1) {
                            errorId = "MultiDeviceInstanceActivationMessageImageNotValid";
                            errorMessage = messages.getMessage(errorId).getText();
                            break;
                        }
                        if (applicationId == 3) {
                            errorId = "TransactionMessageImageNotValid";
                            errorMessage = messages.getMessage(errorId).getText();
                            break;
                        }
                        if (applicationId == 2) {
                            errorId = "DeactivateMessageNotValid";
                            errorMessage = messages.getMessage(errorId).getText();
                            break;
                        }
                        errorMessage = null;
                        errorId = null;
                        break;
                    // Code -4524 forces the reset flag on and falls into the -4023 branch, so it
                    // always yields ActivationPasswordInvalid.
                    case -4524:
                        isPasswordResetAllowed = true;
                        // falls through
                    case -4023:
                        // With the reset flag off, -4023 yields ActivationCodeInvalid.
                        if (isPasswordResetAllowed) {
                            errorMessage = messages.getMessage("ActivationPasswordInvalid").getText();
                            errorId = "ActivationPasswordInvalid";
                        } else {
                            errorMessage = messages.getMessage("ActivationCodeInvalid").getText();
                            errorId = "ActivationCodeInvalid";
                        }
                        break;
                    case -4028:
                        errorMessage = messages.getMessage("PasswordWeak").getText();
                        errorId = "PasswordWeak";
                        break;
                    case -4029:
                        errorMessage = messages.getMessage("PasswordWrong").getText();
                        errorId = "PasswordWrong";
                        break;
                    case -4030:
                        errorMessage = messages.getMessage("ApplicationLocked").getText();
                        errorId = "ApplicationLocked";
                        break;
                    case -4026:
                        errorId = "PasswordTooShort";
                        // The minimum length is the policy's window, read from the named policy or
                        // from the current profile.
                        int minLength = parsePasswordPolicy(messages, otpDataName, i).getWindow();
                        errorMessage = StringUtil.replaceAll(messages.getMessage(errorId).getText(),
                                "%_MinLength_%", Integer.toString(minLength));
                        break;
                    case -4035:
                        errorId = "ChallengeTooShort";
                        // The minimum challenge length is the first byte of the minimum bytes of
                        // block i in the policy.
                        byte challengeMinLength = parsePasswordPolicy(messages, otpDataName, i).findBlock(i).getMinBytes()[0];
                        errorMessage = StringUtil.replaceAll(messages.getMessage(errorId).getText(),
                                "%_MinLength_%", Integer.toString(challengeMinLength));
                        break;
                    case -4065:
                        errorMessage = messages.getMessage("DataFieldsNotContiguous").getText();
                        errorId = "DataFieldsNotContiguous";
                        break;
                    case -4044:
                        errorMessage = messages.getMessage("DataFieldsCharactersInvalid").getText();
                        errorId = "DataFieldsCharactersInvalid";
                        break;
                    case -4063:
                        errorMessage = messages.getMessage("TokenDerivationNotSupported").getText();
                        errorId = "TokenDerivationNotSupported";
                        break;
                    case -4025:
                        errorMessage = messages.getMessage("PasswordEmpty").getText();
                        errorId = "PasswordEmpty";
                        break;
                    case -4010:
                        errorMessage = messages.getMessage("SerialNumberIncorrectLength").getText();
                        errorId = "SerialNumberIncorrectLength";
                        break;
                    case -4009:
                        errorMessage = messages.getMessage("SerialNumberEmpty").getText();
                        errorId = "SerialNumberEmpty";
                        break;
                    case -4021:
                    case -4015:
                        errorMessage = messages.getMessage("EventReactivationCounterIncorrectFormat").getText();
                        errorId = "EventReactivationCounterIncorrectFormat";
                        break;
                    case -4020:
                    case -4014:
                        errorMessage = messages.getMessage("EventReactivationCounterIncorrectLength").getText();
                        errorId = "EventReactivationCounterIncorrectLength";
                        break;
                    case -4016:
                        errorMessage = messages.getMessage("EventReactivationCounterInvalid").getText();
                        errorId = "EventReactivationCounterInvalid";
                        break;
                    case -4019:
                        errorMessage = messages.getMessage("ActivationDataIncorrectFormat").getText();
                        errorId = "ActivationDataIncorrectFormat";
                        break;
                    case -4018:
                        errorMessage = messages.getMessage("ActivationDataIncorrectLength").getText();
                        errorId = "ActivationDataIncorrectLength";
                        break;
                    case -4013:
                        // -4013 and -4012 pick activation-data texts when the reset flag is on,
                        // and activation-code texts otherwise.
                        if (isPasswordResetAllowed) {
                            errorMessage = messages.getMessage("ActivationDataIncorrectFormat").getText();
                            errorId = "ActivationDataIncorrectFormat";
                        } else {
                            errorMessage = messages.getMessage("ActivationCodeIncorrectFormat").getText();
                            errorId = "ActivationCodeIncorrectFormat";
                        }
                        break;
                    case -4012:
                        if (isPasswordResetAllowed) {
                            errorMessage = messages.getMessage("ActivationDataIncorrectLength").getText();
                            errorId = "ActivationDataIncorrectLength";
                        } else {
                            errorMessage = messages.getMessage("ActivationCodeIncorrectLength").getText();
                            errorId = "ActivationCodeIncorrectLength";
                        }
                        break;
                    case -4003:
                        errorMessage = messages.getMessage("StaticVectorIncorrectFormat").getText();
                        errorId = "StaticVectorIncorrectFormat";
                        break;
                    case -4002:
                    case -4001:
                        errorMessage = messages.getMessage("StaticVectorIncorrectLength").getText();
                        errorId = "StaticVectorIncorrectLength";
                        break;
                    default:
                        // Unlisted codes yield InternalError with the code in the text; for
                        // example, -4099 puts "-4099" in place of the placeholder.
                        errorMessage = StringUtil.replaceAll(messages.getMessage("InternalError").getText(),
                                "%_ErrorCode_%", Integer.toString(resultGen.getReturnCode()));
                        errorId = "InternalError";
                }
                // A code left without text (an application id other than 0..3) is an internal error.
                if (errorMessage == null) {
                    errorMessage = StringUtil.replaceAll(messages.getMessage("InternalError").getText(),
                            "%_ErrorCode_%", Integer.toString(resultGen.getReturnCode()));
                    errorId = "InternalError";
                }
                // replace the text in the error message
                if (errorMessage.indexOf("%_RemainingTries_%") != -1) {
                    // The tries count filled in here comes from the policy's getDigits, not from
                    // the engine result.
                    int remainingTries = parsePasswordPolicy(messages, otpDataName, i).getDigits();
                    errorMessage = StringUtil.replaceAll(errorMessage, "%_RemainingTries_%", Integer.toString(remainingTries));
                }
            }
        } catch (Exception ex) {
            // in case of exception, rethrow with its message
            throw new ManagerException(ex.getMessage(), ex);
        }
        return new ErrorDescriptor(errorId, errorMessage);
    }

    /**
     * Creates a meaningful error for the given return code returned by the ObnezaApi.
     *
     * @param result the result object returned by the ObnezaApi
     * @return the error descriptor
     */
    public static ErrorDescriptor createErrorInfo(OperationResult result) throws ManagerException {
        // With no active customization, a fixed English text carrying the code is returned with a
        // null id. For example, -4029 gives "An internal error occurred with code : -4029.".
        if (CustomizationManager.getActiveCustomization() == null) {
            String message = StringUtil.replaceAll("An internal error occurred with code : %_ErrorCode_%.",
                    "%_ErrorCode_%",
                    Integer.toString(result.getReturnCode()));
            return new ErrorDescriptor(null, message);
        }
        return buildErrorInfo(CustomizationManager.getActiveCustomization().getTexts(), result,
                false, (byte) 0, null, 0);
    }

    /**
     * Validates the input, picks a format, then runs one of four engine signature calls chosen by
     * whether the block takes a parameter list and whether generateResponse is set. It stores and
     * saves the result through processResult and buffers the normalized value.
     */
    public static AuthResponse generateSignature(MessageCatalog messages, int applicationNumber,
                                           String c, String[] listParameters,
                                           boolean generateResponse) throws ManagerException {
        OtpData otpData = StorageManager.getCurrentProfile();
        // From here on, c holds the normalized value, and that value goes to the engine and to
        // SecureBuffer.
        c = validateAndNormalizePassword(c, otpData, messages);

        DigipassResponse.ResponseBlock block = null;
        // Without a profile there is no block, so the single-value calls are used.
        if (otpData != null) {
            block = otpData.findBlock(applicationNumber);
        }

        String format = null;
        byte mode = otpData != null ? otpData.getMode() : 0;
        // A format is used when the mode is 3 or more other than 0x38, or whenever the
        // device-bound rule holds. For example, mode 2 without that rule passes a null format,
        // while mode 5 passes the default key.
        if ((mode != 0x38 && mode >= 3) || AuthRules.isDeviceBound()) {
            format = AbstractKeyManager.getInstance().getDefaultKey();
        }

        AuthResponse res;

        // The list calls run only when the block declares a positive count and parameters were
        // supplied. listParameters needs at least that many entries.
        if (block != null && block.getCount() > 0 && listParameters != null) {
            for (int i = 0; i < block.getCount(); i++) {
                String value = listParameters[i];
                if (value == null) {
                    value = "";
                }
                // Null entries are replaced with empty strings in the caller's own array.
                listParameters[i] = value;
            }
            // Only the response variants take computeRiskLevel's byte, which is evaluated before
            // the engine call.
            if (generateResponse) {
                res = ObnezaApi.generateListEventSignature(AbstractFlowManager.getInstance().getSelectedAccount().getPayload(),
                        AbstractFlowManager.getInstance().getSelectedAccount().getSignature(),
                        listParameters, c,
                        AbstractFlowManager.getInstance().getSessionDelay(), applicationNumber, format,
                        computeRiskLevel(messages, applicationNumber));
            } else {
                res = ObnezaApi.generateListSignature(AbstractFlowManager.getInstance().getSelectedAccount().getPayload(),
                        AbstractFlowManager.getInstance().getSelectedAccount().getSignature(),
                        listParameters, c,
                        AbstractFlowManager.getInstance().getSessionDelay(), applicationNumber, format);
            }
        } else {
            if (generateResponse) {
                res = ObnezaApi.generateEventSignature(AbstractFlowManager.getInstance().getSelectedAccount().getPayload(),
                        AbstractFlowManager.getInstance().getSelectedAccount().getSignature(), c,
                        AbstractFlowManager.getInstance().getSessionDelay(), applicationNumber, format,
                        computeRiskLevel(messages, applicationNumber));
            } else {
                res = ObnezaApi.generateTimeSignature(AbstractFlowManager.getInstance().getSelectedAccount().getPayload(),
                        AbstractFlowManager.getInstance().getSelectedAccount().getSignature(), c,
                        AbstractFlowManager.getInstance().getSessionDelay(), applicationNumber, format);
            }
        }
        // Stores the new signature, saves, and throws on a non-zero code before anything is
        // buffered.
        processResult(messages, res, false, applicationNumber, (byte) 0);
        SecureBuffer.store(c);
        return res;
    }

    /**
     * Changes the password, checking its validity first. Throws an exception if the password is invalid or missing.
     *
     * @param currentPassword the current password
     * @param newPassword     the new password
     * @param confirmPassword the confirmation of the new password
     */
    public static void changePassword(String currentPassword, String newPassword, String confirmPassword) throws ManagerException {
        // The texts come from the active customization, and the current profile is dereferenced
        // without a null check, so both must exist.
        MessageCatalog mesages = CustomizationManager.getActiveCustomization().getTexts();
        OtpData otpData = StorageManager.getCurrentProfile();
        // A current password is required only for retired profiles; a new password is always
        // required.
        if (StringUtils.isEmpty(currentPassword) && otpData.isRetired()) {
            String error = "OldPasswordEmpty";
            String message = mesages.getMessage(error).getText();
            throw new ManagerException(error, message);
        }

        if (StringUtils.isEmpty(newPassword)) {
            String error = "NewPasswordEmpty";
            String message = mesages.getMessage(error).getText();
            throw new ManagerException(error, message);
        }
        int minLength = otpData.getWindow();
        // The old password's length is checked only for retired profiles, the new one's always.
        // With a window of 4, the new password "123" throws NewPasswordTooShort with "4".
        if (otpData.isRetired() && currentPassword.length() < minLength) {
            String error = "OldPasswordTooShort";
            String message = StringUtil.replaceAll(mesages.getMessage(error).getText(),
                    "%_MinLength_%", Integer.toString(minLength));
            throw new ManagerException(error, message);
        }
        if (newPassword.length() < minLength) {
            String error = "NewPasswordTooShort";
            String message = StringUtil.replaceAll(mesages.getMessage(error).getText(),
                    "%_MinLength_%", Integer.toString(minLength));
            throw new ManagerException(error, message);
        }

        // The old password is checked against the active rules (flag false) and the new one
        // against the isMode* rules (flag true).
        checkPasswordCharacters(currentPassword, "OldPasswordCharactersNotAlphanumeric",
                "OldPasswordCharactersNotNumeric", mesages, false);
        checkPasswordCharacters(newPassword, "NewPasswordCharactersNotAlphanumeric",
                "NewPasswordCharactersNotNumeric", mesages, true);

        // The confirmation must match only when the retry rule holds; otherwise confirmPassword is
        // ignored.
        if (AuthRules.isRetryAllowed()) {
            if (!newPassword.equals(confirmPassword)) {
                String error = "ConfirmationPasswordIncorrect";
                String message = mesages.getMessage(error).getText();
                throw new ManagerException(error, message);
            }
        }

        int returnCode;
        // When the complete-entries rule holds, the password is changed on every stored
        // activation; otherwise only on the selected one.
        if (AuthRules.hasCompleteEntries()) {
            List<ActivationState> otpDatas = StorageManager.getInstance().getState().getAccounts();
            returnCode = -1;
            int remainingTries = -1;
            boolean aValueChecked = true;
            boolean blocked = false;
            boolean weak = false;
            // Every activation is tried even after a failure, and each stores its returned
            // signature.
            for (ActivationState otpData1 : otpDatas) {
                String deviceKey = AbstractKeyManager.getInstance().getKeyForPolicy(otpData1);
                ChallengeResult resultGen = ObnezaApi.generateDualResponseFromChars(otpData1.getPayload(), otpData1.getSignature(), currentPassword,
                        newPassword, deviceKey);
                otpData1.setSignature(resultGen.getSignature());
                if (resultGen.getReturnCode() == -4029) {
                    remainingTries = resultGen.getRemainingTries();
                    aValueChecked = false;
                    continue;
                }
                if (resultGen.getReturnCode() == -4028) {
                    weak = true;
                    continue;
                }
                if (resultGen.getReturnCode() == -4030) {
                    blocked = true;
                    continue;
                }
                // if it fails for other reasons than 'invalid password',
                // 'password too weak' or 'locked', store
                // the last code to be returned to the caller
                if (resultGen.getReturnCode() != 0) {
                    returnCode = resultGen.getReturnCode();
                }
            }
            // One save persists all signatures before any error is thrown.
            StorageManager.getInstance().save();
            // Errors are ranked: locked, then weak, then wrong password, then any other code.
            if (blocked) {
                String error = "ApplicationLocked";
                String message = mesages.getMessage(error).getText();
                throw new ManagerException(error, message);
            }
            if (weak) {
                String error = "PasswordWeak";
                String message = mesages.getMessage(error).getText();
                throw new ManagerException(error, message);
            }
            if (!aValueChecked) {
                String error = "PasswordWrong";
                String message = StringUtil.replaceAll(mesages.getMessage(error).getText(), "%_RemainingTries_%", Integer.toString(remainingTries));
                throw new ManagerException(error, message);
            }
            // Other codes are reported directly as InternalError with the code, without going
            // through buildErrorInfo.
            if (returnCode != -1) {
                String error = "InternalError";
                String message = StringUtil.replaceAll(mesages.getMessage(error).getText(),
                        "%_ErrorCode_%", Integer.toString(returnCode));
                throw new ManagerException(error, message);
            }
            // When the active type id differs from the mode, every activation's version is set to
            // the mode and state is saved again.
            if (AuthRules.getActiveTypeId() != AuthRules.getMode()) {
                for (ActivationState otpData1 : otpDatas) {
                    otpData1.setVersion(AuthRules.getMode());
                }
                StorageManager.getInstance().save();
            }
        } else {
            ActivationState activation = AbstractFlowManager.getInstance().getSelectedAccount();
            String deviceKey = AbstractKeyManager.getInstance().getKeyForPolicy(activation);
            OperationResult resultGen = ObnezaApi.generateDualResponseFromChars(activation.getPayload(), activation.getSignature(), currentPassword,
                    newPassword, deviceKey);
            // processResult stores the signature, saves, and throws the mapped error before the
            // version update can run.
            processResult(mesages, resultGen, false, 0, (byte) 0);
            if (AuthRules.getActiveTypeId() != AuthRules.getMode()) {
                AbstractFlowManager.getInstance().getSelectedAccount().setVersion(AuthRules.getMode());
                StorageManager.getInstance().save();
            }
        }

        // Only the new password is buffered, replacing a buffered old one.
        SecureBuffer.store(newPassword);
    }

    public static void synchronizeTime(long timestamp) throws ManagerException {
        // Integer division truncates milliseconds to seconds: 5999 gives 5.
        long localTime = timestamp / 1000L;
        // The engine converts the seconds value, and the result is stored as the session delay
        // that later signature calls and the CSTIMESHIFT field read.
        long realTime = ObnezaApi.convertTimestamp(localTime);
        AbstractFlowManager.getInstance().setSessionDelay(realTime);
        StorageManager.getInstance().save();
    }
}
