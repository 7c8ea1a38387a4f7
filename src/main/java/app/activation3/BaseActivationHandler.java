/*
 * Drives an activation step: it checks the entered identifier, authorization code and password
 * against rules from the active server configuration, prepares and stores the selected activation
 * account, then either offers a biometric enrolment dialog or moves on to authentication, local
 * credential display or an online activation request. runStep prepares the account and shows a
 * home screen or the next step. startFlow chooses between the biometric dialog and the credential
 * paths, and onResult handles the dialog's answer and then calls startFlow again. The
 * awaitingResult flag links the two: startFlow sets it when the dialog is shown, and onResult
 * clears it once storage is saved. activationContext, the chosen server item, decides which
 * configuration, settings and message catalog later methods read.
 */
package app.activation3;

import app.activation.AbstractBiometricManager;
import app.activation.ActivationUtils;
import app.activation2.ActivationBase;
import results.AuthResponse;
import config.ActivationConfig;
import config.ActivationItem;
import config.ActivationSettings;
import config.ExtendedItem;
import config.ServerConfig;
import config.ServerItem;
import app.obneza.MessageDispatcher;
import app.obneza.OtpData;
import listeners.FlowListener;
import app.help.HelpWindow;
import app.help.OnlineHelpWindow;
import messages.MessageCatalog;
import requests.RequestParameters;
import app.session.ActivationState;
import app.task.LoginTask;
import utils.StringUtils;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import exceptions.ManagerException;
import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;

import java.util.Map;

public abstract class BaseActivationHandler extends FlowBase {

    protected boolean started = false;
    /**
     * Set by startFlow when it shows the biometric dialog and cleared by onResult after saving;
     * while it is set, onResult processes the answer and startFlow takes the credential path
     * instead of showing the dialog again.
     */
    protected boolean awaitingResult = false;
    protected boolean onlineMode = false;
    /**
     * When true, prepareSettings keeps the selected account instead of creating a new one, and
     * startFlow, reading it on the current flow step, ignores account expiry; startFlow clears it
     * after showing the dialog.
     */
    public boolean reset = false;
    public boolean checkedGeolocation = false;
    public boolean autoLoginPending = false;
    public boolean inError = false;
    /**
     * Handed to handleAccountSwitch by saveStep when selection 0 is chosen.
     */
    public ActivationState pendingSetting = null;
    /**
     * Starts as the first item of the active server configuration; onSelectItem replaces it with
     * the item the user picks.
     */
    public ServerItem activationContext = (ServerItem) CustomizationManager.getActiveCustomization().getServerConfig().getItems().get(0);

    public BaseActivationHandler(FlowListener aListener) {
        super(aListener);
    }

    /**
     * Static, so it reads the rules from the current flow step, which must be a
     * BaseActivationHandler. Checks run in order identifier, authorization code, password, and the
     * first failure throws a ManagerException carrying the message key and its localized text; a
     * field whose required flag is off is not checked at all.
     */
    public static void validateInputs(String anIdentifier, String anAuthorization, String aPassword) throws ManagerException {
        boolean isRequired, isSet, isChecked, isSecretRequired, isSecretSet;
        MessageCatalog messageCatalog;

        ServerConfig config = CustomizationManager.getActiveCustomization().getServerConfig();
        BaseActivationHandler flowManager = (BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep();

        // Both branches read the same accessors; only the cast of the context item differs,
        // ActivationItem for the legacy format and ExtendedItem otherwise.
        if (config.usesLegacyFormat()) {
            ActivationConfig activationConfig = ((ActivationItem) flowManager.activationContext).getActivationConfig();

            messageCatalog = activationConfig;
            isRequired = activationConfig.getRules().isIdentifierRequired();
            isSet = activationConfig.getRules().isAuthorizationCodeRequired();
            isChecked = activationConfig.getRules().isAuthorizationCodeChecked();

            isSecretRequired = activationConfig.isPasswordRequired();
            isSecretSet = activationConfig.isPasswordChecked();
        } else {
            ActivationConfig extendedConfig = ((ExtendedItem) flowManager.activationContext).getActivationConfig();

            messageCatalog = extendedConfig;
            isRequired = extendedConfig.getRules().isIdentifierRequired();
            isSet = extendedConfig.getRules().isAuthorizationCodeRequired();
            isChecked = extendedConfig.getRules().isAuthorizationCodeChecked();

            isSecretRequired = extendedConfig.isPasswordRequired();
            isSecretSet = extendedConfig.isPasswordChecked();
        }

        if (isRequired) {
            if (StringUtils.isEmpty(anIdentifier)) {
                throw new ManagerException("IdentifierEmpty", messageCatalog.getMessage("IdentifierEmpty").getText());
            }

            // Only emptiness and a 40-character limit apply to the identifier; unlike the other
            // two fields, its characters are not checked.
            if (anIdentifier.length() > 40) {
                throw new ManagerException("IdentifierInvalid", messageCatalog.getMessage("IdentifierInvalid").getText());
            }
        }

        if (isSet) {
            if (StringUtils.isEmpty(anAuthorization)) {
                throw new ManagerException("AuthorizationCodeEmpty", messageCatalog.getMessage("AuthorizationCodeEmpty").getText());
            }

            // The character check comes before the length check, and both report
            // AuthorizationCodeInvalid, so a 45-character code containing a tab fails here with
            // the same code it would get for its length.
            if (!isPrintableAscii(anAuthorization)) {
                throw new ManagerException("AuthorizationCodeInvalid", messageCatalog.getMessage("AuthorizationCodeInvalid").getText());
            }

            if (anAuthorization.length() > 40) {
                throw new ManagerException("AuthorizationCodeInvalid", messageCatalog.getMessage("AuthorizationCodeInvalid").getText());
            }

            // Only when the checked flag is set is the code passed to
            // MessageDispatcher.sendMessage, and a false answer is reported as invalid.
            if (isChecked) {
                boolean isAuthorizationValid = MessageDispatcher.sendMessage(anAuthorization);

                if (!isAuthorizationValid) {
                    throw new ManagerException("AuthorizationCodeInvalid", messageCatalog.getMessage("AuthorizationCodeInvalid").getText());
                }
            }
        }

        // The password follows the same sequence as the authorization code, with its own message
        // keys.
        if (isSecretRequired) {
            if (StringUtils.isEmpty(aPassword)) {
                throw new ManagerException("ActivationPasswordEmpty", messageCatalog.getMessage("ActivationPasswordEmpty").getText());
            }

            if (!isPrintableAscii(aPassword)) {
                throw new ManagerException("ActivationPasswordInvalid", messageCatalog.getMessage("ActivationPasswordInvalid").getText());
            }

            if (aPassword.length() > 40) {
                throw new ManagerException("ActivationPasswordInvalid", messageCatalog.getMessage("ActivationPasswordInvalid").getText());
            }

            if (isSecretSet) {
                boolean isPasswordValid = MessageDispatcher.sendMessage(aPassword);
                if (!isPasswordValid) {
                    throw new ManagerException("ActivationPasswordInvalid", messageCatalog.getMessage("ActivationPasswordInvalid").getText());
                }
            }
        }
    }

    /**
     * Accepts only characters 32 (space) through 126 (tilde); an empty string returns true.
     * Example: "ab\n" fails at index 2 because '\n' is 10, and "é" fails because it is 233.
     */
    public static boolean isPrintableAscii(String aText) {
        for (int index = 0; index < aText.length(); index++) {
            char currentChar = aText.charAt(index);

            if (currentChar < 32 || currentChar > 126) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reached from handleEvent at step 23; a new identifier is generated before the flow is
     * restarted.
     */
    private void completeActivation(int anAction) throws ManagerException {

        generateIdentifier();

        AbstractFlowManager.getInstance().restartFlow();
    }

    /**
     * Always throws: the entry's value becomes the message, or the given code when that value is
     * empty. onResult passes the localized failure text as that fallback.
     */
    private void showErrorEntry(String anErrorCode, Map.Entry anErrorEntry) throws ManagerException {
        if (StringUtils.isEmpty((String) anErrorEntry.getValue())) {
            throw new ManagerException(anErrorCode);
        }

        throw new ManagerException((String) anErrorEntry.getValue());
    }

    /**
     * Starts the context only at step 0, so calling it at any other step does nothing.
     */
    @Override
    public void getInstance() {
        if (context.getStep() == 0) {
            context.start();
        }
    }

    /**
     * The answer is acted on only while awaitingResult is set. Value 17 runs biometric
     * authentication with texts from a catalog chosen by step; any other value marks the selected
     * account disabled. startFlow runs after every call, including when no answer was awaited.
     */
    @Override
    public void onResult(int aValue) {
        try {
            if (awaitingResult) {
                if (aValue == 17) {
                    Map.Entry authenticationResult;
                    MessageCatalog messageCatalog;
                    int currentStep = context.getStep();
                    // Steps 9–12, 15, 16 and 28–30 use the ActivationItem config, 32–34 the
                    // ExtendedItem primary config, and 35–37 its secondary config; any other step
                    // throws and the catch below shows the error.
                    switch (currentStep) {
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 15:
                        case 16:
                        case 28:
                        case 29:
                        case 30:
                            messageCatalog = ((ActivationItem) activationContext).getActivationConfig();
                            break;
                        case 32:
                        case 33:
                        case 34:
                            messageCatalog = ((ExtendedItem) activationContext).getActivationConfig();
                            break;
                        case 35:
                        case 36:
                        case 37:
                            messageCatalog = ((ExtendedItem) activationContext).getSecondaryConfig();
                            break;
                        default:
                            throw new ManagerException("An internal error occured");
                    }

                    String errorCode;
                    // Biometric type 0 uses the fingerprint texts and any other type uses the face
                    // texts; errorCode is assigned inside the argument list, so it holds the
                    // localized failure text.
                    if (AuthRules.getBiometricType() == 0) {
                        authenticationResult = AbstractBiometricManager.getInstance().authenticate(
                                messageCatalog.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText(),
                                AuthRules.getBiometricType(),
                                messageCatalog.getMessage("Cancel").getText(),
                                errorCode = messageCatalog.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText(),
                                "", false
                        );
                    } else {
                        authenticationResult = AbstractBiometricManager.getInstance().authenticate(
                                messageCatalog.getMessage("BiometricFaceRecognitionDescriptionMessage").getText(),
                                AuthRules.getBiometricType(),
                                messageCatalog.getMessage("Cancel").getText(),
                                errorCode = messageCatalog.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText(),
                                "", false
                        );
                    }
                    // Key 1 throws through showErrorEntry, which skips the storage update, leaves
                    // awaitingResult set and skips startFlow; key 2 marks the account disabled;
                    // any other key marks it enabled.
                    if (((Integer) authenticationResult.getKey()).intValue() == 1) {
                        showErrorEntry(errorCode, authenticationResult);
                    } else if (((Integer) authenticationResult.getKey()).intValue() == 2) {
                        AbstractFlowManager.getInstance().getSelectedAccount().setEnabled(false);
                    } else {
                        // Session value 2 is stored under the profile serial number, which is
                        // where computeCredentials reads the identifier when biometrics are
                        // enabled.
                        if (context.getParam(2) != null) {
                            OtpData entry = StorageManager.getCurrentProfile();
                            AbstractBiometricManager.getInstance().setValue(context.getParam(2),
                                    entry.getSerialNumber());
                        }
                        AbstractFlowManager.getInstance().getSelectedAccount().setEnabled(true);
                    }
                } else {
                    AbstractFlowManager.getInstance().getSelectedAccount().setEnabled(false);
                }
                StorageManager.getInstance().getState().setAllExpired(true);
                StorageManager.getInstance().save();
                awaitingResult = false;
            }
            startFlow();
        } catch (ManagerException exception) {
            context.showError(ErrorMapper.fromException(exception));
        }
    }

    @Override
    public void handleEvent(int anEvent) {
        try {
            if (context != null) {
                // Step 23 completes the activation; every other step goes to the subclass
                // navigateTo. With no context, the event is ignored.
                if (context.getStep() != 23) {
                    navigateTo(anEvent);
                } else {
                    completeActivation(anEvent);
                }
            }
        } catch (ManagerException exception) {
            context.showError(ErrorMapper.fromException(exception));
        }
    }

    @Override
    protected void runStep() {
        try {
            // Runs first so a selected account exists, is stored and has its verified flag set
            // before any screen is shown.
            prepareSettings();
            ContextDataManager.clearEntries();
            if (context != null) {
                if (AuthRules.hasMultipleRemaining()) {
                    context.showScreen(ResultMapper.createHomeResult());
                } else {
                    showNextStep();
                }
            }
        } catch (ManagerException exception) {
            // After showing the error, a new identifier is generated.
            context.showError(ErrorMapper.fromException(exception));
            generateIdentifier();
        }
    }

    protected void onSelectItem(int aSelection) throws ManagerException {
        ServerConfig config = CustomizationManager.getActiveCustomization().getServerConfig();

        // Selection 0 switches accounts through saveStep and skips the range checks; values
        // outside 1000–3999 are ignored.
        if (aSelection == 0) {
            saveStep();
            return;
        }
        // Selection ranges index into the items, the online help windows and the help windows
        if (aSelection >= 1000 && aSelection < 2000) {
            // Example: selection 1002 selects item index 2, so later reads of settings and config
            // come from that item.
            activationContext = (ServerItem) config.getItems().get(aSelection - 1000);

            showNextStep();
        } else if (aSelection >= 2000 && aSelection < 3000) {
            OnlineHelpWindow onlineHelpWindow = (OnlineHelpWindow) config.getOnlineHelpWindows().get(aSelection - 2000);

            AbstractFlowManager.getInstance().processResponse(onlineHelpWindow.getModel());
        } else if (aSelection >= 3000 && aSelection < 4000) {
            HelpWindow helpWindow = (HelpWindow) config.getHelpWindows().get(aSelection - 3000);

            // The help window is shown as a topic with the fixed value 41.
            context.showScreen(ResultMapper.helpTopic(helpWindow, 41));
        }
    }

    /**
     * The credential path runs when the biometric type is neither 0 nor 1, when the account is
     * expired and the current step's reset is false, when distinct items exist, or while a result
     * is awaited. Otherwise the dialog path runs. Example: type 1, not expired, no distinct items,
     * not awaiting, so the dialog opens with false as its fingerprint flag.
     */
    protected void startFlow() throws ManagerException {
        started = true;

        // With a secondary item, the status "NEVER" is stored before either path runs.
        if (AuthRules.hasSecondaryItem()) {
            AbstractFlowManager.getInstance().getSelectedAccount().setStatus("NEVER");
            StorageManager.getInstance().save();
        }

        BaseActivationHandler flowManager = (BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep();
        boolean isFingerprintAllowed = AuthRules.getBiometricType() == 0;
        boolean isFaceAllowed = AuthRules.getBiometricType() == 1;

        if ((!isFingerprintAllowed && !isFaceAllowed) ||
            (AbstractFlowManager.getInstance().getSelectedAccount().isExpired() && !flowManager.reset) ||
            AuthRules.hasDistinctItems() ||
            awaitingResult
        ) {
            // When the current entry is not allowed, authentication is shown, a new identifier is
            // generated and the flow restarts; otherwise restricted settings go online and
            // unrestricted ones compute and show the credential pair locally.
            if (!AuthRules.isCurrentEntryAllowed()) {
                showAuthentication();
                generateIdentifier();
                AbstractFlowManager.getInstance().restartFlow();
            } else {
                onlineMode = true;
                if (activationContext.getSettings().isRestricted()) {
                    startOnlineActivation();
                } else {
                    showAuthentication();

                    String[] credentials = computeCredentials();
                    context.showScreen(
                            ResultMapper.createCredentialsResult(
                                    activationContext.getSettings(), credentials[0], credentials[1]
                            )
                    );
                }
            }
        } else {
            // All entries are marked expired and saved before the dialog appears; onResult does
            // the same after the answer.
            StorageManager.getInstance().getState().setAllExpired(true);
            StorageManager.getInstance().save();
            context.showDialog(ErrorMapper.enableBiometricDialog(isFingerprintAllowed));
            awaitingResult = true;
            flowManager.reset = false;
        }
    }

    /**
     * Signs with the identifier for the item's slot and returns the one-time value and the second
     * part, in that order. The challenge depends on the slot: none for an empty slot, a looked-up
     * one for a unique slot, and a single empty string otherwise.
     */
    protected String[] computeCredentials() throws ManagerException {
        ActivationSettings settings = activationContext.getSettings();
        OtpData profile = StorageManager.getCurrentProfile();
        String identifier;

        int slotIndex = settings.getSlotIndex();
        // The identifier is read from biometric storage when biometrics are on, and
        // from session value 2 otherwise.
        if (AuthRules.isBiometricEnabled()) {
            identifier = AbstractBiometricManager.getInstance().getValue(profile.getSerialNumber());
        } else {
            identifier = context.getParam(2);
        }

        AuthResponse response;
        if (AuthRules.isEmptySlot(profile, slotIndex)) {
            response = ActivationUtils.generateSignature(settings, slotIndex, identifier, null, false);

        } else if (AuthRules.isUniqueSlot(profile, slotIndex)) {
            // Session value 11 takes precedence; only when it is null is the challenge looked up
            // in context data from the server, UI and scanner origins.
            String challenge = context.getParam(11);
            if (challenge == null)
                challenge = (String) ContextDataManager.getByTypeAndOrigins(
                        ContextDataManager.Type.CHALLENGE,
                        new ContextDataManager.Origin[]{
                                ContextDataManager.Origin.SERVER,
                                ContextDataManager.Origin.UI,
                                ContextDataManager.Origin.SCANNER
                        }
                );
            // Runs before signing, so a challenge it rejects by throwing stops signature
            // generation.
            ActivationBase.validateChallenge(profile, challenge);
            response = ActivationUtils.generateSignature(settings, slotIndex, identifier, new String[]{challenge}, false);
        } else {
            response = ActivationUtils.generateSignature(settings, slotIndex, identifier, new String[]{""}, false);
        }

        return new String[]{response.getOtp(), response.getSecondPart()};
    }

    protected void prepareSettings() throws ManagerException {
        ActivationState entry = AbstractFlowManager.getInstance().getSelectedAccount();
        // The current account is kept when reset is set or the account is locked; in every other
        // case a fresh ActivationState replaces it and becomes the selected account.
        if (reset || (entry != null && entry.isLocked())) {

        } else {
            entry = new ActivationState();
            AbstractFlowManager.getInstance().setSelectedAccount(entry);
        }

        // The version comes from the active type id when complete entries exist, and from the mode
        // otherwise.
        if (AuthRules.hasCompleteEntries()) {
            entry.setVersion(AuthRules.getActiveTypeId());
        } else {
            entry.setVersion(AuthRules.getMode());
        }
        // The account is added and saved on every call, then checkAutoLogin sets its verified
        // flag.
        StorageManager.getInstance().getState().addAccount(entry);
        StorageManager.getInstance().save();
        checkAutoLogin();
    }

    protected void saveStep() throws ManagerException {
        AbstractFlowManager.getInstance().handleAccountSwitch(pendingSetting, context);
    }

    protected void startOnlineActivation() throws ManagerException {
        started = true;

        ActivationSettings settings = activationContext.getSettings();
        // The username is the first credential, the one-time value, so the same slot rules as a
        // local display apply.
        String username = computeCredentials()[0];
        String challenge = context.getParam(11);
        // Unlike computeCredentials, this lookup covers only the server and UI origins, not the
        // scanner.
        if (challenge == null)
            challenge = (String) ContextDataManager.getByTypeAndOrigins(
                    ContextDataManager.Type.CHALLENGE,
                    new ContextDataManager.Origin[]{
                            ContextDataManager.Origin.SERVER,
                            ContextDataManager.Origin.UI
                    }
            );

        RequestParameters request = createRequest(username, challenge);
        String message = settings.getMessage("OnlineServerActivationWaitMessage").getText();

        // The wait text is read from the settings, and its message key is passed along as well.
        new LoginTask(context, request).start(
                LoginTask.class.getName(),
                message,
                "OnlineServerActivationWaitMessage"
        );
    }

    /**
     * Clears the verified flag, then sets it again unless authentication is required, the settings
     * are restricted and security is strict, all three together. Example: an ActivationItem that
     * requires authentication, restricted but not strict, ends verified. With no selected account
     * it returns before changing anything.
     */
    protected void checkAutoLogin() {
        ActivationState profile = AbstractFlowManager.getInstance().getSelectedAccount();

        if (profile == null) return;
        profile.setVerified(false);

        ActivationSettings settings = activationContext.getSettings();

        boolean result;
        // Multi-device mode, or any item that is not an ActivationItem, counts as requiring
        // authentication.
        if (AuthRules.isMultiDevice() || !(activationContext instanceof ActivationItem)) {
            result = true;
        } else {
            result = ((ActivationItem) activationContext).requiresAuthentication();
        }

        boolean isRestricted = settings.isRestricted();
        boolean isStrict = settings.getSecurity().isStrict();

        if (!result || !isRestricted || (isRestricted && !isStrict)) {
            AbstractFlowManager.getInstance().getSelectedAccount().setVerified(true);
        }
    }

    /**
     * Builds the online request from the first credential and the challenge found in
     * startOnlineActivation.
     */
    protected abstract RequestParameters createRequest(String username, String challenge);

    protected abstract void navigateTo(int index);
    protected abstract void proceedToNextStep() throws ManagerException;
    public abstract void showAuthentication() throws ManagerException;
    public abstract void submitCredentials(String anId, String anAuth, String aCode, String aChallenge) throws ManagerException;
    protected abstract void showNextStep();
}
