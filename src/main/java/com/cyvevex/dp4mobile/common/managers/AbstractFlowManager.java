package com.cyvevex.dp4mobile.common.managers;

import requests.AccountRequest;
import app.activation.AbstractBiometricManager;
import app.activation.AbstractDeviceIdentifierManager;
import app.activation.AbstractNetworkManager;
import app.activation.ActivationUtils;
import app.activation.SecureBuffer;
import config.ConfigSource;
import customization.SessionHolder;
import app.obneza.OtpData;
import model.ErrorEvent;
import exceptions.CancelException;
import exceptions.ManagerException;
import app.help.HelpWindow;
import items.ApplicationItem;
import items.CredentialItem;
import items.ImageDefinition;
import items.ItemList;
import lombok.SneakyThrows;
import messages.MessageCatalog;
import notification.ActivationInfo;
import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;
import customization.ProfileInfo;
import requests.RequestParameters;
import config.ServerConfig;
import config.ServerItem;
import app.session.ActivationState;
import app.session.Session;
import app.activation3.ActivationController;
import app.activation3.ActivationFlow;
import app.activation3.BaseActivationHandler;
import app.activation3.BiometricAuthFlow;
import app.activation3.FlowBase;
import app.activation3.InstanceNameEditor;
import app.activation3.PinStep;
import app.activation3.ReviewStep;
import app.activation3.SecureChannelHandler;
import app.activation3.TransactionAuthFlow;
import app.task.BackgroundTask;
import app.task.MessageTask;
import app.task.UpdateCheckTask;
import listeners.FlowListener;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base flow manager, one per process: routes screen selections, dialog results and back actions
 * either to the active FlowBase step or, when no step is set, to handlers chosen by the view's
 * screen id. Subclasses supply the platform parts such as computeStatus, tryStartTask and taskFinished.
 */
public abstract class AbstractFlowManager {

    // Singleton
    protected static AbstractFlowManager instance = null;
    protected static boolean ready = false;

    /**
     * Throws until a subclass has assigned instance, so callers must not reach this before setup
     * has run.
     */
    public static AbstractFlowManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractFlowManager not initialized");
        }
        return instance;
    }

    public static boolean isReady() {
        return ready;
    }

    // Current flow step
    private FlowBase currentStep;

    // Current view
    protected FlowListener view;

    public boolean checkPending = false;

    // Restart the activation when going back from screen 2
    private boolean retryRequested = false;

    // Idle timer
    private AbstractFlowManager.IdleTimeoutThread timer;

    // Flow stage tracking
    private int stage;

    // Set once the auto-launch question or flow has been started
    private static boolean inProgress;

    // Selected user
    private ActivationState selectedAccount;

    // Cached device status, -1 until computed
    private byte cachedStatus = -1;

    /**
     * Finds the index of the default item in the item list.
     *
     * @return index of default item or -1 if not found
     */
    private static int findDefaultItemIndex() {

        // Get item list
        List items = CustomizationManager.getActiveCustomization().getItemList().getItems();

        // Get default item
        String defaultItem = CustomizationManager.getActiveCustomization().getItemList().getDefaultItemId();

        // Default not set
        if (StringUtils.isEmpty(defaultItem)) {
            return -1;
        }

        // Search for matching item
        for(int i = 0; i < items.size(); i++) {

            Object item = items.get(i);

            // Image definition
            if (item instanceof ImageDefinition) {
                ImageDefinition imageDef = (ImageDefinition) item;
                if (defaultItem.equals(imageDef.getId())
                        && AuthRules.isCandidateValid(imageDef)) {
                    return i;
                }
            }

            // Application item
            else if (item instanceof ApplicationItem) {
                ApplicationItem mbAppItem = (ApplicationItem) item;
                if (defaultItem.equals(mbAppItem.getId())
                        && AuthRules.isFactorValid(mbAppItem)) {
                    return i;
                }
            }

            // Credential item
            else if (item instanceof CredentialItem) {
                CredentialItem credentialItem = (CredentialItem) item;
                if (defaultItem.equals(credentialItem.getId())
                        && AuthRules.hasSecondaryItem()) {
                    return i;
                }
            }
        }

        // Default item not found
        return -1;
    }

    /**
     * Idle timeout thread.
     * Stopped via interrupt(), which only sets a flag.
     */
    private class IdleTimeoutThread extends Thread {

        /**
         * Volatile because interrupt() is called from another thread and the sleep loop reads the
         * flag once per second.
         */
        private volatile boolean stopRequested = false;
        private volatile long lastActivity;

        /**
         * Called by resetIdleTimer on user interaction. It moves the idle window forward and
         * restarts the SecureBuffer wipe countdown.
         */
        public void markActivity() {
            lastActivity = System.currentTimeMillis();
            SecureBuffer.startTimer();
        }

        /**
         * Overridden so that stopping only sets the flag and never wakes the sleeping thread. The
         * loop ends within about one second, and the timeout branch is skipped because
         * stopRequested is true.
         */
        @Override
        public void interrupt() {
            stopRequested = true;
        }

        @Override
        public void run() {
            try {

                // Check if session exists
                if (CustomizationManager.getActiveCustomization() != null) {

                    // Get timeout
                    int timeoutSec = CustomizationManager.getActiveCustomization().getProfileInfo().getIdleSettings().getTimeoutSeconds();
                    lastActivity = System.currentTimeMillis();
                    SecureBuffer.startTimer();

                    // Sleep loop
                    while(!stopRequested && ((System.currentTimeMillis() - lastActivity) / 1000L) < timeoutSec) {
                        Thread.sleep(1000L);
                    }
                }

            } catch (InterruptedException e) {
                if (!stopRequested) {
                    handleStepResult(0);
                    return;
                }
            }

            // Trigger timeout
            if (!stopRequested) {
                // A timeout is sent as selection 0, the cancel or home code of most screens.
                // handleStepResult stops the timer before it dispatches.
                handleStepResult(0);
            }
        }
    }

    /**
     * Access to internal current step.
     * Used by the anonymous thread in startSelectedFlow.
     */
    static void setCurrentStep(AbstractFlowManager manager, FlowBase step) {
        manager.currentStep = step;
    }

    /**
     * Displays server time wait message.
     */
    private void showServerTimeWaitMessage() {

        // Create task
        BackgroundTask task = new MessageTask(view);

        // Get message
        String message = CustomizationManager.getActiveCustomization().getTexts().getTimeMessages().getMessage("GetServerTimeWaitMessage").getText();

        // Start task
        task.start(MessageTask.class.getName(), message, "GetServerTimeWaitMessage");
    }

    /**
     * Validates the provided password against defined rules.
     *
     * @throws ManagerException if validation fails
     */
    private void validatePassword(String prehash, MessageCatalog messages) throws ManagerException {

        // Empty password check
        if (StringUtils.isEmpty(prehash)) {
            if (AuthRules.isPasswordMandatory()) {
                throw new ManagerException(messages.getMessage("PasswordEmpty").getText());
            }
        }

        // Character validation
        ActivationUtils.validatePassword(prehash, "PasswordCharactersNotAlphanumeric",
                "PasswordCharactersNotNumeric", messages);
    }

    /**
     * Runs biometric authentication flow.
     * Handles both fingerprint and face recognition.
     *
     * @param prehash The password hash, or empty if no password
     */
    private void runBiometricAuth(String prehash) throws ManagerException {

        try {

            // Type 0 selects fingerprint (mode 1), and any other type selects face (mode 0). The
            // fingerprint and face message catalogs and keys depend on this mapping.
            int biometricMode = 1;
            MessageCatalog messages = null;
            if (AuthRules.getBiometricType() == 0) {
                biometricMode = 1;
            } else {
                biometricMode = 0;
            }
            if (biometricMode != 0) {
                messages = CustomizationManager.getActiveCustomization().getTexts().getFingerprintMessages();
            } else {
                messages = CustomizationManager.getActiveCustomization().getTexts().getFaceMessages();
            }

            // Password check
            validatePassword(prehash, messages);

            String desc;
            String failed;
            if (biometricMode != 0) {
                desc = messages.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                failed = messages.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
            } else {
                desc = messages.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                failed = messages.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
            }

            // Password check
            validatePassword(prehash, messages);

            // Secure channel
            if (AuthRules.hasCompleteEntries()) {

                // Prepare state
                ActivationUtils.verifyPasswordForApplications(prehash, messages, true);

                // Perform auth
                Map.Entry result = AbstractBiometricManager.getInstance().authenticate(desc,
                        AuthRules.getBiometricType(),
                        messages.getMessage("Cancel").getText(),
                        failed,
                        "", false);

                // Error
                if (((Integer)result.getKey()) == 1) {
                    throwDialogError(failed, result);
                }

                // Cancelled
                else if (((Integer)result.getKey()) == 2) {
                    throw new CancelException();
                }

                // Save all accounts
                List items = StorageManager.getInstance().getState().getAccounts();
                int size = items.size();
                // Runs from the end toward the start, and every account stores the same prehash
                // under its own profile name.
                for(int i=size-1; i >= 0; i--) {

                    // Mark enabled
                    ((ActivationState)items.get(i)).setEnabled(true);

                    // Set raw data
                    OtpData currentProfile = StorageManager.getProfile(((ActivationState)items.get(i)));
                    AbstractBiometricManager.getInstance().setValue(prehash, currentProfile.getSerialNumber());
                }
            }
            else {

                // Prepare state
                ActivationUtils.verifyPassword(prehash, messages);

                // Perform auth
                Map.Entry result = AbstractBiometricManager.getInstance().authenticate(desc,
                        AuthRules.getBiometricType(),
                        messages.getMessage("Cancel").getText(),
                        failed,
                        "", false);

                // Error
                if (((Integer)result.getKey()) == 1) {
                    throwDialogError(failed, result);
                }

                // Cancelled
                else if (((Integer)result.getKey()) == 2) {
                    throw new CancelException();
                }

                // Get profile
                OtpData currentProfile = StorageManager.getCurrentProfile();

                // Set raw data
                AbstractBiometricManager.getInstance().setValue(prehash, currentProfile.getSerialNumber());

                // Set enabled
                selectedAccount.setEnabled(true);
            }

            // Wipe prehash
            SecureBuffer.wipe();

            // Save
            StorageManager.getInstance().save();

            // Back home when started from the menu, else continue the flow
            if (stage == 800) {
                view.showScreen(ResultMapper.home());
            } else {
                routeNextStep(true);
            }
        }
        catch (CancelException e) {
            recoverFromError();
        }
    }

    /**
     * Throws the proper exception based on the error returned by the biometric dialog.
     */
    private void throwDialogError(String failed, Map.Entry result) throws ManagerException{

        if (StringUtils.isEmpty((String)result.getValue())) {
            throw new ManagerException(failed);
        }
        else {
            throw new ManagerException((String)result.getValue());
        }
    }

    /**
     * Prompts for biometric authentication and disables biometrics once confirmed.
     */
    private void runBiometricPrompt() throws ManagerException {

        try {

            // Dialog info
            String desc;
            String failed;
            String cancel;
            if (AuthRules.getBiometricType() == 0) {
                MessageCatalog fpMsg = CustomizationManager.getActiveCustomization().getTexts().getFingerprintMessages();
                desc = fpMsg.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                failed = fpMsg.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                cancel = fpMsg.getMessage("Cancel").getText();
            } else {
                MessageCatalog faceMsg = CustomizationManager.getActiveCustomization().getTexts().getFaceMessages();
                desc = faceMsg.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                failed = faceMsg.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
                cancel = faceMsg.getMessage("Cancel").getText();
            }

            // Authenticate
            Map.Entry result = AbstractBiometricManager.getInstance().authenticate(desc,
                    AuthRules.getBiometricType(),
                    cancel,
                    failed,
                    "", false);

            // Error
            if (((Integer)result.getKey()) == 1) {
                throwDialogError(failed, result);
                return;
            }

            // Cancelled
            else if (((Integer)result.getKey()) == 2) {
                throw new CancelException();
            }

            // Check for secure channel
            if (AuthRules.hasCompleteEntries()) {

                // Get all accounts
                List items = StorageManager.getInstance().getState().getAccounts();
                int size = items.size();
                for(int i=size-1; i >= 0; i--) {

                    // Mark disabled
                    ((ActivationState)items.get(i)).setEnabled(false);

                    // Get profile
                    OtpData profile = StorageManager.getProfile(((ActivationState)items.get(i)));

                    // Clear raw data
                    AbstractBiometricManager.getInstance().clearSession(profile.getSerialNumber());
                }
            }
            else {

                // Get profile
                OtpData currentProfile = StorageManager.getCurrentProfile();

                // Clear raw data
                AbstractBiometricManager.getInstance().clearSession(currentProfile.getSerialNumber());

                // Mark account disabled
                selectedAccount.setEnabled(false);
            }

            // Wipe prehash
            SecureBuffer.wipe();
            // Save
            StorageManager.getInstance().save();

            // Back home
            view.showScreen(ResultMapper.home());
        }
        catch (CancelException e) {
            recoverFromError();
        }
    }

    /**
     * Resets idle timer on user interaction.
     */
    public static void resetIdleTimer() {

        // Reset timeout thread
        if (AbstractFlowManager.getInstance().timer != null) {
            AbstractFlowManager.getInstance().timer.markActivity();
        }

        // Reset wipe countdown
        SecureBuffer.startTimer();
    }

    /**
     * Continues current flow step.
     */
    private void continueFlow() throws ManagerException {

        // Proceed
        proceedNext();
    }

    /**
     * Handles a selection on screen 1.
     *
     * @param index Index of the selected item
     */
    private void handleFlowCode(int index) throws ManagerException {

        // Home
        if (index == 0) {

            // Account list mode
            if (AuthRules.isAccountListMode()) {

                // Clear selection
                setSelectedAccount(null);

                // Show the view
                view.showScreen(ResultMapper.accountList());
            } else {

                // Dismiss
                view.close();
            }
        }

        // Application of the selected index
        else if (index == 8) {

            // Get item
            ItemList list = CustomizationManager.getActiveCustomization().getItemList();
            int idx = list.getSelectedIndex();
            ApplicationItem item = (ApplicationItem) list.getItems().get(idx);

            // Proceed
            if (item.requiresSecureChannel() && !AuthRules.hasCompleteEntries()) {
                throw new ManagerException("Integration issue: secure channel is not enabled on this device");
            }
            // Ask once whether the flow should start automatically
            else if (!inProgress) {
                if (selectedAccount != null) {
                    // An auto-launch value that was never set does not count as LATER.
                    if ("LATER".equals(selectedAccount.getStatus())) {
                        if (item.allowsAutoLaunch()) {
                            inProgress = true;
                            stage = 8;
                            view.showDialog(ErrorMapper.autoLaunchDialog());
                            return;
                        }
                    }
                }
            }

            // Prepare transaction flow
            currentStep = new TransactionAuthFlow(item, view);

            // Go
            getCurrentStep().getDeviceIdentifier();
        }

        // Credential item by index
        else if(index >= 500 && index < 600) {

            // Get item
            ItemList list = CustomizationManager.getActiveCustomization().getItemList();
            // Takes the item list position from the code. For example, code 503 reads item 3, and
            // the cast fails if that entry is not a CredentialItem.
            CredentialItem mbCredentialItem = (CredentialItem) list.getItems().get(index - 500);

            // Prepare authentication
            currentStep = new SecureChannelHandler(view, mbCredentialItem);

            // Go
            getCurrentStep().getDeviceIdentifier();
        }

        // Home screen
        else if (index == 9) {

            // Display view
            view.showScreen(ResultMapper.home());
        }

        // New Activation
        else if (index == 20) {

            // Ask for confirmation first
            stage = 20;
            view.showDialog(ErrorMapper.newActivationDialog());
        }

        // Operation by index
        else if (index >= 100 && index < 200) {

            // Prepare flow
            currentStep = new PinStep(view, index - 100);

            // Go
            getCurrentStep().getDeviceIdentifier();
        }

        // Help topic by index
        else if (index >= 600 && index < 700) {

            // Show content
            view.showScreen(ResultMapper.helpTopic(((HelpWindow) CustomizationManager.getActiveCustomization().getItemList().getItems().get(index - 600)), 42));
        }
    }

    /**
     * Handles password dialog selection.
     *
     * @param index 0 = cancel, else proceed with password
     */
    private void handlePasswordDialog(int index) throws ManagerException {

        // Cancel
        if (index == 0) {

            // Back home when started from the menu, else continue the flow
            if (stage == 800) {
                view.showScreen(ResultMapper.home());
            } else {
                routeNextStep(true);
            }
            return;
        }

        // Get password (if set)
        String prehash = view.getParam(2);

        // Enable biometrics with the password
        runBiometricAuth(prehash);
    }

    /**
     * Selects default account or shows account list.
     * In account list mode, displays all accounts.
     * Otherwise selects the first account and continues.
     */
    private void selectDefaultAccount() throws ManagerException {

        // Get all accounts
        List items = StorageManager.getInstance().getState().getAccounts();

        // Account list mode
        if (AuthRules.isAccountListMode()) {

            // Skip if no accounts
            if (items.size() > 0) {

                // Check view state
                if (view == null) {
                    view = getCurrentView();
                }

                // Show the view
                if (view != null) {
                    view.showScreen(ResultMapper.accountList());
                }
            } else {

                // Proceed
                setStepToSecure(false);
            }
        } else {

            // Has current
            if (items.size() > 0) {
                // Outside list mode the first stored account becomes the selection. With no
                // accounts, routeNextStep starts the activation because no profile exists.
                selectedAccount = (ActivationState) items.get(0);
            }

            // Continue
            routeNextStep(true);
        }
    }

    /**
     * Handles main menu selection.
     *
     * @param index Menu item index
     */
    private void handleMenuCode(int index) throws ManagerException {

        // Cancel
        if (index == 0) {

            // Continue
            proceedNext();
        }

        // Biometric prompt
        else if (index == 19) {

            // Prepare flow
            currentStep = new BiometricAuthFlow(view);

            // Go
            getCurrentStep().getDeviceIdentifier();
        }

        // Settings
        else if (index == 400) {
            view.showScreen(ResultMapper.settings());
        }

        // Set time
        else if (index == 15) {
            view.showScreen(ResultMapper.timeSettings());
        }

        // Server time
        else if (index == 16) {

            // Show message
            showServerTimeWaitMessage();
        }

        // Credential
        else if (index == 11) {
            view.showScreen(ResultMapper.credentials());
        }

        // Profiles
        else if (index == 12) {

            // Profiles
            List profileInfos = new ArrayList();

            // Secure channel
            if (AuthRules.hasCompleteEntries()) {

                // Get all user profiles
                List items = StorageManager.getInstance().getState().getAccounts();
                for (int i = 0; i < items.size(); i++) {

                    // Add
                    profileInfos.add(ActivationUtils.buildActivationParameters(((ActivationState)items.get(i))));
                }
            } else {

                // Single current profile
                profileInfos.add(ActivationUtils.getActivationParameters());
            }

            // Show profiles list
            view.showScreen(ResultMapper.profiles(profileInfos));
        }

        // Help
        else if (index >= 700 && index < 800) {

            // Show content
            view.showScreen(ResultMapper.helpTopic((HelpWindow) CustomizationManager.getActiveCustomization().getTexts().getHelpTopics().get(index - 700), 43));
        }

        // New activation
        else if (index == 14) {

            // Add
            BaseActivationHandler controller = new ActivationController(view);

            // Set
            controller.pendingSetting = AbstractFlowManager.getInstance().getSelectedAccount();
            // The new activation is marked as a reset of the selected account, which differs from
            // renew (code 25) on the single-device path.
            controller.reset = true;

            // Set
            currentStep = controller;

            // Go
            getCurrentStep().getDeviceIdentifier();
        }

        // State
        else if (index == 13) {
            view.showScreen(ResultMapper.state());
        }

        // Renew activation
        else if (index == 25) {

            // Multi-device
            if (AuthRules.isMultiDevice()) {

                // Add
                BaseActivationHandler flow = new ActivationFlow(view);

                // Set
                flow.pendingSetting = AbstractFlowManager.getInstance().getSelectedAccount();

                // Set
                currentStep = flow;
            } else {

                // Add
                BaseActivationHandler controller = new ActivationController(view);

                // Set
                controller.pendingSetting = AbstractFlowManager.getInstance().getSelectedAccount();

                // Set
                currentStep = controller;
            }

            // Go
            getCurrentStep().getDeviceIdentifier();
        }

        // Edit instance
        else if (index == 26) {

            // Set
            currentStep = new InstanceNameEditor(view);

            // Go
            getCurrentStep().getDeviceIdentifier();
        }

        // Biometric settings
        else if (index == 800) {

            // Update stage
            stage = 800;

            // Offer to disable biometrics when enabled
            if (AuthRules.isBiometricEnabled()) {
                view.showDialog(ErrorMapper.disableBiometricDialog(AuthRules.getBiometricType() == 0));
            } else {

                // Add
                StorageManager.getInstance().getState().setAllExpired(true);

                // Save
                StorageManager.getInstance().save();

                // Show dialog box
                view.showDialog(ErrorMapper.enableBiometricDialog(AuthRules.getBiometricType() == 0));
            }
        }

        // Review
        else if (index == 27) {

            // Set
            currentStep = new ReviewStep(view);

            // Go
            getCurrentStep().getDeviceIdentifier();
        }
    }

    /**
     * Changes the PIN (current, new and confirmation password) or cancels the change.
     *
     * @param index 0 = cancel, else confirm
     */
    private void handleConfirmation(int index) throws ManagerException {

        // Confirm
        if (index != 0) {

            // Passwords
            String currentPassword = view.getParam(0);
            String newPassword = view.getParam(1);
            String confirmPassword = view.getParam(14);

            // Change
            ActivationUtils.changePassword(currentPassword, newPassword, confirmPassword);
        }

        // Back home
        view.showScreen(ResultMapper.home());
    }

    /**
     * Shows home screen.
     */
    private void showHomeScreen() {

        // Back home
        view.showScreen(ResultMapper.home());
    }

    /**
     * Proceeds or cancels account selection.
     *
     * @param index 0 = cancel, else proceed
     */
    private void handleAccountSelection(int index) throws ManagerException {

        // Cancel
        if (index == 0) {

            // Dismiss
            view.close();
            return;
        }

        // Set
        StorageManager.getInstance().getState().setBusy(true);

        // Save
        StorageManager.getInstance().save();

        // Set
        selectDefaultAccount();
    }

    /**
     * Handles selection from multi-server menu.
     *
     * @param index 0 = cancel, else server index
     */
    private void handleSelectAccount(int index) throws ManagerException {

        // Cancel
        if (index == 0) {

            // Back home
            view.showScreen(ResultMapper.home());
            return;
        }

        // Set
        String token = ((String[]) CustomizationManager.getInstance().getServers().get(index - 400))[0];
        StorageManager.getInstance().getState().setToken(token);

        // Save
        StorageManager.getInstance().save();

        // Reload
        CustomizationManager.getInstance().reload();

        // Back home
        view.showScreen(ResultMapper.home());
    }

    /**
     * Proceeds to next step.
     */
    private void proceed() throws ManagerException {

        // Option selected
        routeNextStep(false);
    }

    /**
     * Routes to next step based on current state.
     * Offers biometrics or starts the auto-launched flow when needed.
     *
     * @param autoForce If true, forces default item selection
     */
    private void routeNextStep(boolean autoForce) throws ManagerException {

        // Profile
        OtpData profile = StorageManager.getCurrentProfile();

        // States
        boolean none = AuthRules.getBiometricType() == 0;
        boolean pin = AuthRules.getBiometricType() == 1;

        // No profile: activate
        if (profile == null) {
            setStepToSecure(false);
            return;
        }

        // Check activation state
        if (!profile.isActive()) {
            boolean force = false;

            // Reactivation allowed
            if (AuthRules.isReactivationAllowed() && profile.isExpired()) {
                force = true;
            }

            // Force
            setStepToSecure(force);
            return;
        }

        // Biometrics not offered yet
        if (AuthRules.isBiometricOffered() == false && (none || pin)) {

            // Set
            stage = 801;

            // Set
            StorageManager.getInstance().getState().setAllExpired(true);

            // Save
            StorageManager.getInstance().save();

            // Show dialog box
            view.showDialog(ErrorMapper.enableBiometricDialog(none));
            return;
        }

        // Forced flow
        if (!AuthRules.isMultiDevice() && !AuthRules.hasSecondaryItem() &&
                selectedAccount != null &&
                "ALWAYS".equals(selectedAccount.getStatus())) {

            // Item
            int index = CustomizationManager.getActiveCustomization().getItemList().getSelectedIndex();
            ApplicationItem mbAppItem = (ApplicationItem) CustomizationManager.getActiveCustomization().getItemList().getItems().get(index);

            // Prepare transaction flow
            setCurrentStepValue(new TransactionAuthFlow(mbAppItem, view));

            // Go
            getCurrentStep().getDeviceIdentifier();
            return;
        }

        // Start selected flow
        startSelectedFlow(autoForce);
    }

    /**
     * Handles account selection choice.
     *
     * @param selection Account index or flow code
     */
    private void handleAccountChoice(int selection) throws ManagerException {

        // Clear
        SecureBuffer.wipe();

        // Cancelled
        if (selection == 0) {

            // Dismiss
            view.close();
            return;
        }

        // New account
        else if (selection == 25) {

            // Clear selection
            selectedAccount = null;

            // Proceed
            BaseActivationHandler flow;
            if (AuthRules.isMultiDevice()) {
                flow = new ActivationFlow(view);
            } else {
                flow = new ActivationController(view);
            }
            currentStep = flow;

            // Go
            getCurrentStep().getDeviceIdentifier();
            return;
        }

        // Another activation requested
        else if (selection == 20) {

            // Create stage
            stage = 20;

            // Show
            view.showDialog(ErrorMapper.newActivationDialog());
            return;
        }

        // Current account
        else if (selection == 21) {

            // Get current account
            selectedAccount = StorageManager.getInstance().getState().getCurrent();

            // Proceed with next step
            routeNextStep(true);
            return;
        }

        // Get selected account index
        int index = selection - 300;

        // Get all accounts
        List items = StorageManager.getInstance().getState().getAccounts();

        // Valid index
        if (index >= 0 && index < items.size()) {
            selectedAccount = (ActivationState) items.get(index);
        } else {
            selectedAccount = null;
        }

        // Proceed with selected account
        proceed();
    }

    /**
     * Shows home screen.
     */
    private void showHomeAndClose() {

        // Back home
        view.showScreen(ResultMapper.home());
    }

    /**
     * Shows home screen.
     */
    private void showHomeQuietly() {

        // Back home
        view.showScreen(ResultMapper.home());
    }

    /**
     * Handles timestamp configuration.
     *
     * @param index 0 = cancel, else apply new timestamp
     */
    private void handleTimestamp(int index) throws ManagerException {

        // Apply
        if (index != 0) {

            // Set
            ActivationUtils.synchronizeTime(Long.parseLong(view.getParam(10)));
        }

        // Back home
        view.showScreen(ResultMapper.home());
    }

    /**
     * Public entry point for starting a flow.
     * Delegates to startSelectedFlow with no forced selection.
     */
    public void startFlow() throws ManagerException {
        startSelectedFlow(false);
    }

    /**
     * Starts the selected flow with optional force selection mode.
     *
     * @param forceSelect If true, forces selection of default item
     */
    public void startSelectedFlow(boolean forceSelect) throws ManagerException {

        // Default found
        int index = findDefaultItemIndex();

        // Item is set to be force selected
        if (forceSelect && index != -1) {

            // Get item definition
            Object item = CustomizationManager.getActiveCustomization().getItemList().getItems().get(index);

            // Image definition
            if (item instanceof ImageDefinition) {

                // Prepare flow
                currentStep = new PinStep(view, index);

                // Go
                getCurrentStep().getDeviceIdentifier();
            }

            // Credential item
            else if (item instanceof CredentialItem) {

                // Prepare flow
                currentStep = new SecureChannelHandler(view, (CredentialItem) CustomizationManager.getActiveCustomization().getItemList().getItems().get(index));

                // Go
                getCurrentStep().getDeviceIdentifier();
            }

            // Application definition
            else {

                // Set
                inProgress = true;

                // Proceed
                performSecurityChecks(false);

                // Start the transaction flow in the background
                new Thread() {
                    @Override
                    public void run() {

                        // Item
                        int index = CustomizationManager.getActiveCustomization().getItemList().getSelectedIndex();
                        ApplicationItem mbAppItem = (ApplicationItem) CustomizationManager.getActiveCustomization().getItemList().getItems().get(index);

                        // Prepare transaction flow
                        AbstractFlowManager.setCurrentStep(AbstractFlowManager.this, new TransactionAuthFlow(mbAppItem, view));

                        // Go
                        getCurrentStep().getDeviceIdentifier();
                    }
                }.start();
            }
        } else {

            // Main menu
            performSecurityChecks(false);
        }
    }

    /**
     * Shows the account list screen.
     */
    public void showPendingScreen() {

        // Show account list
        view.showScreen(ResultMapper.accountList());
    }

    /**
     * Gets the current session timeout delay.
     * Accounts for secure channel mode.
     *
     * @return Timeout delay
     */
    public long getSessionDelay() {

        // Determine channel
        boolean sc = false;
        if (selectedAccount != null) {
            sc = selectedAccount.isLocked();
        }

        // Get time
        return StorageManager.getInstance().getState().getTime(sc);
    }

    /**
     * Gets the currently selected account.
     *
     * @return Selected account or null
     */
    public ActivationState getSelectedAccount() {
        return selectedAccount;
    }

    /**
     * Returns the currently active view instance.
     * If a flow step is in progress, returns its view.
     * Otherwise returns the base view.
     *
     * @return Current FlowListener instance
     */
    public FlowListener getCurrentView() {

        // No step active
        if (currentStep == null) {
            return view;
        }

        // Return step's view
        return currentStep.getView();
    }

    /**
     * Returns the device status, computing it on first use.
     *
     * @return Status code indicating device security level
     */
    public byte getCachedStatus() throws ManagerException {

        // Get status
        if (cachedStatus == -1) {
            cachedStatus = computeStatus();
        }

        return cachedStatus;
    }

    public FlowBase getCurrentStep() {
        return currentStep;
    }

    public String getVersion() {
        return "4.30.11";
    }

    /**
     * Starts the idle timeout thread when enabled and not yet running.
     */
    public void startIdleTimer() {
        try {
            if (AuthRules.isIdleTimeoutEnabled() && timer == null) {
                (timer = new IdleTimeoutThread()).start();
                return;
            }
        } catch (ManagerException e) {
            view.showError(ErrorMapper.fromException(e));
        }
    }

    /**
     * Reloads data and runs the device and storage checks done at startup.
     *
     * @param skipLocationCheck If true, a disabled location service is accepted
     */
    @SneakyThrows
    void runStartupChecks(boolean skipLocationCheck) throws ManagerException {
        CustomizationManager.getInstance().reload();
        StorageManager.getInstance().load();
        CustomizationManager.getInstance().load();
        SessionHolder holder = CustomizationManager.getActiveCustomization();
        ConfigSource configSource = holder.getConfigSource();

        // Block rooted devices when configured
        if ("block".equals(configSource.getRootPolicy()) && (cachedStatus = computeStatus()) == 2) {
            throw new ManagerException("RootDetection", configSource.getMessage("RootDetection").getText());
        }
        StorageManager storage = StorageManager.getInstance();
        Session state = storage.getState();
        List accounts = state.getAccounts();

        // Biometrics unavailable: disable them on every account
        if (!AbstractBiometricManager.getInstance().isAvailable()) {
            for (int i = accounts.size() - 1; i >= 0; i--) {
                if (((ActivationState) accounts.get(i)).isEnabled()) {
                    ((ActivationState) accounts.get(i)).setEnabled(false);
                    OtpData profile = StorageManager.getProfile((ActivationState) accounts.get(i));
                    AbstractBiometricManager.getInstance().clearSession(profile.getSerialNumber());
                }
            }
            StorageManager.getInstance().save();
        }

        // Look for a password protected profile whose stored value is gone
        boolean valueMissing = false;
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (((ActivationState) accounts.get(i)).isEnabled()) {
                OtpData profile = StorageManager.getProfile((ActivationState) accounts.get(i));
                if (profile.isRetired() && StringUtils.isEmpty(AbstractBiometricManager.getInstance().getValue(profile.getSerialNumber()))) {
                    valueMissing = true;
                }
            }
        }

        // Reset biometrics on all accounts
        if (valueMissing) {
            for (int i = accounts.size() - 1; i >= 0; i--) {
                OtpData profile = StorageManager.getProfile((ActivationState) accounts.get(i));
                AbstractBiometricManager.getInstance().clearSession(profile.getSerialNumber());
                ((ActivationState) accounts.get(i)).setEnabled(false);
                ((ActivationState) accounts.get(i)).setExpired(false);
            }
            // Clears the expired flag that the enable offers set, which, together with the cleared
            // configured flags, should let biometrics be offered again.
            state.setAllExpired(false);
            storage.save();
        }

        // Assign a protection type to accounts that have none
        for (ActivationState account : (List<ActivationState>) StorageManager.getInstance().getState().getAccounts()) {
            // Protection type 0 means unset. It becomes 2 under strong protection and 1 otherwise,
            // and is not written back here.
            if (account.getVersion() == 0) {
                if (AuthRules.isModeTwo()) {
                    account.setVersion(2);
                    continue;
                }
                account.setVersion(1);
            }
        }
        ServerConfig serverConfig = holder.getServerConfig();
        if (AuthRules.isMultiDevice()) {
            // Multi-device mode requires the configured static vector to form valid crypto
            // application data. Otherwise startup fails with the first instance's message.
            byte[] staticVector = StringUtils.hexToBytes(serverConfig.getStaticVectorHex());
            if (!AuthRules.isSlotAllowed(new OtpData(staticVector))) {
                MessageCatalog messages = ((ServerItem) serverConfig.getItems().get(0)).getMessages();
                throw new ManagerException("MultiDeviceActivationCryptoApplicationIndexIncorrect",
                        messages.getMessage("MultiDeviceActivationCryptoApplicationIndexIncorrect").getText());
            }
        }
        GeolocationManager geolocation = GeolocationManager.getInstance();
        if (needsGeolocation()) {
            geolocation.start();
        }
        AbstractDeviceIdentifierManager.getInstance().generateIdentifier();
        storage.validateEntries();
        ProfileInfo profileInfo = holder.getProfileInfo();

        // Static vector changed since activation: drop all accounts
        if (profileInfo.checksStaticVector() && accounts.size() > 0
                && !StringUtils.bytesToHex(((ActivationState) accounts.get(0)).getPayload()).equals(serverConfig.getStaticVectorHex())) {
            state.getAccounts().clear();
            state.setCurrent(null);
            storage.save();
            selectedAccount = null;
            view.setScreenId(31);
            throw new ManagerException("SVModified", profileInfo.getMessage("SVModified").getText());
        }
        // The location check can be skipped by the caller, and it only applies when location is
        // required.
        if (profileInfo.getLocationSettings().isRequired() && !skipLocationCheck && !geolocation.isServiceEnabled()) {
            view.setScreenId(31);
            throw new ManagerException("LocationServiceDisabled", profileInfo.getMessage("LocationServiceDisabled").getText());
        }
        NotificationManager2.updateNotificationIfNeeded();
    }

    public void proceedNext() throws ManagerException {
        performSecurityChecks(true);
    }

    /**
     * Continues directly when no menu entries are enabled, else shows the main menu.
     */
    public void performSecurityChecks(boolean allowDirectLaunch) throws ManagerException {
        if (allowDirectLaunch && AuthRules.hasSelectedCandidate() && !AuthRules.hasPrimarySlot()
                && !AuthRules.hasRecords() && !AuthRules.needsExtraVerification() && !AuthRules.hasFastTrackSlot()) {
            routeNextStep(true);
            return;
        }
        FlowListener currentView = view;
        if (currentView == null) {
            return;
        }
        currentView.showScreen(ResultMapper.mainMenu());
    }

    /**
     * Starts the activation flow.
     *
     * @param reset Marks the single-device activation as a reset
     */
    public void setStepToSecure(boolean reset) {
        if (AuthRules.isMultiDevice()) {
            currentStep = new ActivationFlow(view);
        } else {
            BaseActivationHandler handler = new ActivationController(view);
            currentStep = handler;
            if (reset) {
                handler.reset = true;
            }
        }
        getCurrentStep().getDeviceIdentifier();
    }

    public void showHome() {
        view.showScreen(ResultMapper.home());
    }

    /**
     * Starts a multi-device activation for the server with the given id.
     */
    public void startFlowForAccount(AccountRequest request, String serverId, FlowListener listener, int mode) {
        attachView(listener);
        BaseActivationHandler handler = new ActivationFlow(view);
        // Does not stop at the first match, so with duplicate ids the last matching server wins.
        // With no match, serverItem stays unset.
        for (ServerItem serverItem : (List<ServerItem>) CustomizationManager.getActiveCustomization().getServerConfig().getItems()) {
            if (serverItem.getId().equals(serverId)) {
                handler.activationContext = serverItem;
            }
        }
        setCurrentStepValue(handler);
        ((ActivationFlow) getInstance().getCurrentStep()).activateWithIndex(mode, request);
    }

    public void stopIdleTimer() {
        // Takes a local copy so a concurrent clear cannot null the field between the check and the
        // interrupt call.
        IdleTimeoutThread current = this.timer;
        if (current != null) {
            current.interrupt();
            this.timer = null;
        }
    }

    /**
     * Returns from an account flow, removing the selected account when its profile is unusable.
     */
    public void handleAccountSwitch(ActivationState account, FlowListener listener) throws ManagerException {
        attachView(listener);
        // If no account was handed back and at most one account exists, there is nothing to return
        // to.
        if (StorageManager.getInstance().getState().getAccounts().size() <= 1 && account == null) {
            view.close();
            return;
        }
        OtpData profile = StorageManager.getCurrentProfile();
        // A missing or invalid current profile causes the selected account to be removed before
        // the selection is cleared.
        if (profile == null || profile.isMode0() || profile.isMode4()) {
            StorageManager.getInstance().getState().removeAccount(getInstance().getSelectedAccount());
            StorageManager.getInstance().save();
        }
        setSelectedAccount(null);
        if (account != null) {
            setSelectedAccount(account);
            showHome();
            return;
        }
        if (AuthRules.hasCompleteEntries()) {
            startFlow();
            return;
        }
        if (AuthRules.needsExtraVerification() && getCurrentView().getStep() != 25) {
            showPendingScreen();
            return;
        }
        view.close();
    }

    /**
     * Sets the base view and drops the current step.
     */
    public void attachView(FlowListener listener) {
        // Drops any active step, so later events go to the base screen handlers.
        view = listener;
        currentStep = null;
    }

    public void refreshView() {
        FlowBase step = currentStep;
        if (step != null) {
            step.getView().refresh();
            return;
        }
        FlowListener currentView = view;
        if (currentView != null) {
            currentView.refresh();
        }
    }

    public void resetFlow() {
        resetState(true);
    }

    public void processResponse(RequestParameters request) throws ManagerException {
        AbstractNetworkManager.fillRequestParameters(request);
        launchUpdate(request);
    }

    /**
     * Ends the current flow and clears the flow state.
     * A signing step in progress is backed up to the context data first.
     *
     * @param clearAll Clears all context data instead of the transient part only
     */
    public void resetState(boolean clearAll) {
        if (clearAll) {
            ContextDataManager.clear();
        } else {
            ContextDataManager.clearEntries();
        }
        SessionHolder holder = CustomizationManager.getActiveCustomization();
        if (holder != null && holder.getProfileInfo().isContextDataEnabled()) {
            FlowBase step = currentStep;
            // Screen 6 of a PinStep is the signing screen whose data can be resumed later from
            // SIGNATURE_BACKUP context data.
            if (step instanceof PinStep && step.getView().getStep() == 6) {
                try {
                    if (((PinStep) currentStep).hasDataFields()) {
                        String serialNumber = StorageManager.getCurrentProfile().getSerialNumber();
                        String[] dataFields = ((PinStep) currentStep).createDataFields();
                        String actionIndex = "" + ((PinStep) currentStep).getIndex();
                        ContextDataManager.Type type = ContextDataManager.Type.SERIAL_NUMBER;
                        ContextDataManager.Origin origin = ContextDataManager.Origin.UNDEFINED;
                        ContextDataManager.FlowStep flowStep = ContextDataManager.FlowStep.SIGNATURE_BACKUP;
                        ContextDataManager.put(serialNumber, type, origin, flowStep);
                        ContextDataManager.put(dataFields, ContextDataManager.Type.DATA_FIELDS, origin, flowStep);
                        ContextDataManager.put(actionIndex, ContextDataManager.Type.ACTION_INDEX, origin, flowStep);
                    }
                } catch (ManagerException e) {
                    view.showError(new ErrorEvent(e));
                }
            }
        }
        // Background tasks are cancelled before the subclass reset, the buffer wipe and the timer
        // stop. After this all flow state is null, and view must be attached again before the next
        // event.
        BackgroundTask.cancelAll();
        clearTasks();
        SecureBuffer.wipe();
        SecureBuffer.stopTimer();
        stopIdleTimer();
        inProgress = false;
        selectedAccount = null;
        currentStep = null;
        view = null;
    }

    public void recoverFromError() {
        if (tryStartTask()) {
            onBack();
            taskFinished();
        }
    }

    /**
     * Handles the result of a dialog.
     *
     * @param result Dialog result code
     */
    public void handleEvent(int result) {
        if (tryStartTask()) {
            try {
                FlowBase step = currentStep;
                if (step != null) {
                    step.onResult(result);
                } else if (view.getStep() == 45) {
                    // Result 17 accepts the update. Any other result skips it and resumes the
                    // flow.
                    if (result == 17) {
                        launchUpdate(CustomizationManager.getActiveCustomization().getProfileInfo().getUpdateInfo().getRequest());
                    } else {
                        view.setScreenId(0);
                        resumeFlow();
                    }
                } else {
                    int currentStage = stage;
                    if (currentStage == 8) {

                        // Store the auto-launch choice
                        if (result == 7) {
                            selectedAccount.setStatus("NEVER");
                            StorageManager.getInstance().save();
                        } else if (result == 6) {
                            selectedAccount.setStatus("ALWAYS");
                            StorageManager.getInstance().save();
                        }
                        ApplicationItem item = (ApplicationItem) CustomizationManager.getActiveCustomization().getItemList().getItems()
                                .get(CustomizationManager.getActiveCustomization().getItemList().getSelectedIndex());
                        currentStep = new TransactionAuthFlow(item, view);
                        getCurrentStep().getDeviceIdentifier();
                    } else if (currentStage == 20) {
                        if (result == 17) {
                            SecureBuffer.wipe();
                            selectedAccount = StorageManager.getInstance().getOrCreateDefaultEntry();
                            currentStep = new ActivationController(view);
                            getCurrentStep().getDeviceIdentifier();
                        }
                    } else if (currentStage == 800 || currentStage == 801) {
                        if (result == 17) {
                            // Result 17 on a biometric dialog disables biometrics if enabled.
                            // Otherwise it enables them, after a password prompt when the profile
                            // is password protected.
                            if (AuthRules.isBiometricEnabled()) {
                                runBiometricPrompt();
                            } else if (StorageManager.getCurrentProfile().isRetired()) {
                                view.showScreen(ResultMapper.passwordPrompt());
                            } else {
                                runBiometricAuth("");
                            }
                        } else if (currentStage == 801) {
                            routeNextStep(true);
                        }
                    }
                }
            } catch (ManagerException e) {
                view.showError(new ErrorEvent(e));
            }
            taskFinished();
        }
    }

    public void setSessionDelay(long delay) {
        boolean sc = false;
        if (selectedAccount != null) {
            sc = selectedAccount.isLocked();
        }
        StorageManager.getInstance().getState().setTime(delay, sc);
    }

    /**
     * Handles the back action on the current step or screen.
     */
    public void onBack() {
        try {
            if (getCurrentStep() != null) {
                getCurrentStep().getInstance();
                return;
            }
            int screen = view.getStep();
            if (screen == 0) {
                view.close();
                return;
            }
            if (screen != 19) {
                if (screen == 31) {
                    view.setScreenId(0);
                    resumeFlow();
                    return;
                }
                if (screen == 45) {
                    // A mandatory update cannot be dismissed, and back starts it again.
                    if (CustomizationManager.getActiveCustomization().getProfileInfo().getUpdateInfo().isMandatory()) {
                        launchUpdate(CustomizationManager.getActiveCustomization().getProfileInfo().getUpdateInfo().getRequest());
                        return;
                    }
                    view.setScreenId(0);
                    resumeFlow();
                    return;
                }
                if (screen == 2) {
                    if (retryRequested) {
                        currentStep = new ActivationController(view);
                        getCurrentStep().getDeviceIdentifier();
                        retryRequested = false;
                    }
                    return;
                }
                if (screen != 3 && screen != 6 && screen != 7 && screen != 8) {
                    return;
                }
            }

            // Leaving the activation screens restarts the activation
            if (!AuthRules.isCancelBlocked()) {
                // Without reactivation the stored accounts are dropped first: all of them in
                // single account mode, else only the selected one. The activation then starts
                // fresh.
                if (!AuthRules.isReactivationAllowed()) {
                    if (!AuthRules.isAccountListMode()) {
                        StorageManager.getInstance().getState().getAccounts().clear();
                    } else {
                        StorageManager.getInstance().getState().removeAccount(selectedAccount);
                    }
                    StorageManager.getInstance().save();
                    getInstance().setSelectedAccount(null);
                    selectedAccount = null;
                }
                setStepToSecure(AuthRules.isReactivationAllowed());
            }
        } catch (ManagerException e) {
            view.showError(ErrorMapper.fromException(e));
        }
    }

    public void setSelectedAccount(ActivationState account) {
        this.selectedAccount = account;
    }

    /**
     * Handles a selection on the current step or screen.
     *
     * @param selection Selected index or code
     */
    public void handleStepResult(int selection) {
        if (tryStartTask()) {
            stopIdleTimer();
            try {
                if (selection == 802) {
                    resumeFlow();
                } else if (getCurrentStep() == null) {
                    FlowListener currentView = view;
                    if (currentView == null) {
                        return;
                    }
                    switch (currentView.getStep()) {
                        case 0:
                            // Screen 0 is startup: checks run first, and then either the update
                            // check or resumeFlow goes on.
                            runStartupChecks(false);
                            if (CustomizationManager.getActiveCustomization().getProfileInfo().isUpdateCheckEnabled()) {
                                new UpdateCheckTask(view)
                                        .start(UpdateCheckTask.class.getName(), CustomizationManager.getActiveCustomization().getProfileInfo().getUpdateInfo().getMessage("CheckUpdateMessage").getText(),
                                        "CheckUpdateMessage");
                            } else {
                                resumeFlow();
                            }
                            break;
                        case 1:
                            handleFlowCode(selection);
                            break;
                        case 2:
                            handleMenuCode(selection);
                            break;
                        case 3:
                            handleConfirmation(selection);
                            break;
                        case 4:
                            showHomeScreen();
                            break;
                        case 5:
                            handleAccountSelection(selection);
                            break;
                        case 14:
                            showHomeAndClose();
                            break;
                        case 22:
                            handleTimestamp(selection);
                            break;
                        case 25:
                            handleAccountChoice(selection);
                            break;
                        case 27:
                            handleSelectAccount(selection);
                            break;
                        case 42:
                            continueFlow();
                            break;
                        case 43:
                            showHomeQuietly();
                            break;
                        case 44:
                            handlePasswordDialog(selection);
                            break;
                        case 45:
                            resumeFlow();
                            break;
                        default:
                            break;
                    }
                } else {
                    getCurrentStep().handleEvent(selection);
                }
            } catch (ManagerException e) {
                // Compares references, not contents, so only a key that is the same string object
                // matches.
                if ("CameraPermissionRequired".equals(e.getErrorCode())) {
                    view.showError(ErrorMapper.fromException(e, true));
                } else {
                    view.showError(ErrorMapper.fromException(e));
                }
            }
            taskFinished();
        }
    }

    /**
     * Sets the view on the current step, or the base view when no step is active.
     */
    public void setView(FlowListener listener) {
        FlowBase step = currentStep;
        if (step == null) {
            view = listener;
            return;
        }
        step.setView(listener);
    }

    /**
     * Hands the end of a background task to the current step's back handling, if a step runs.
     */
    public void cancelCurrentStep() {
        FlowBase step = currentStep;
        if (step != null) {
            step.getInstance();
        }
    }

    public void setCurrentStepValue(FlowBase step) {
        currentStep = step;
    }

    public boolean needsGeolocation() {
        return ContextDataManager.getByType(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED) == null;
    }

    /**
     * Resumes a pending activation or a backed-up signature, else selects an account.
     */
    public void resumeFlow() throws ManagerException {
        ActivationInfo info = StorageManager.getInstance().getState().getClient().peek();
        ContextDataManager.Type type = ContextDataManager.Type.SERIAL_NUMBER;
        ContextDataManager.Origin origin = ContextDataManager.Origin.UNDEFINED;
        ContextDataManager.FlowStep flowStep = ContextDataManager.FlowStep.SIGNATURE_BACKUP;
        String serialNumber = (String) ContextDataManager.getByTypeOriginAndStep(type, origin, flowStep);
        if (NotificationManager2.isNotificationReady()) {
            NotificationManager2.setEnabled(false);
            ContextDataManager.removeByType(ContextDataManager.Type.DATA_FIELDS);
            ContextDataManager.removeByType(ContextDataManager.Type.ACTION_INDEX);
            String pendingSerial = info.getSerialNumber();
            String applicationId = info.getTdsActionId();
            String credentialId = info.getSecureChannelActionId();
            selectedAccount = StorageManager.findEntryById(pendingSerial);

            // Find the application or credential item of the pending activation
            Iterator iterator = CustomizationManager.getActiveCustomization().getItemList().getItems().iterator();
            MessageCatalog item;
            do {
                if (!iterator.hasNext()) {
                    item = null;
                    break;
                }
                item = (MessageCatalog) iterator.next();
            } while ((!(item instanceof ApplicationItem) || !((ApplicationItem) item).getActionId().equals(applicationId))
                    && (!(item instanceof CredentialItem) || !((CredentialItem) item).getActionId().equals(credentialId)));
            if (item instanceof ApplicationItem) {
                currentStep = new TransactionAuthFlow((ApplicationItem) item, view);
            } else {
                SecureChannelHandler handler = new SecureChannelHandler(view, (CredentialItem) item);
                handler.markDetailRequested();
                handler.setChallenge(info.getPayload());
                handler.setActionId(credentialId);
                currentStep = handler;
            }
            getCurrentStep().getDeviceIdentifier();
            return;
        }
        if (serialNumber != null) {
            selectedAccount = StorageManager.findEntryById(serialNumber);
            // The action index was stored as a decimal string in reset. A missing value throws
            // NumberFormatException.
            int actionIndex = Integer.parseInt((String) ContextDataManager.getByTypeOriginAndStep(ContextDataManager.Type.ACTION_INDEX, origin,
                    flowStep));
            currentStep = new PinStep(view, actionIndex);
            getCurrentStep().getDeviceIdentifier();
            return;
        }
        // With no welcome required, busy is set at once. With welcome required and not yet busy,
        // the welcome screen shows. handleAccountSelection sets busy when the user gets past it.
        if (!CustomizationManager.getActiveCustomization().getStartupConfig().requiresWelcome() && !StorageManager.getInstance().getState().isBusy()) {
            StorageManager.getInstance().getState().setBusy(true);
            StorageManager.getInstance().save();
        }
        if (CustomizationManager.getActiveCustomization().getStartupConfig().requiresWelcome() && !StorageManager.getInstance().getState().isBusy()) {
            view.showScreen(ResultMapper.welcome());
            return;
        }
        selectDefaultAccount();
    }

    public void restartFlow() throws ManagerException {
        NotificationManager2.updateNotificationIfNeeded();
        startSelectedFlow(false);
    }

    public abstract String getFlowName();

    public abstract String getFlowLabel();

    public abstract byte computeStatus() throws ManagerException;

    public abstract String getFlowTag();

    public abstract void taskStarted();

    public abstract boolean tryStartTask();

    public abstract boolean hasCamera();

    public abstract void taskFinished();

    public abstract void launchUpdate(RequestParameters request) throws ManagerException;

    public abstract void clearTasks();
}
