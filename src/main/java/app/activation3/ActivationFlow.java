/*
 * Drives the activation steps for a stored account booking. navigateTo dispatches a user action by
 * the current step number to a handler. Each handler reads a scanned image, manual entries or
 * stored context data, then shows a screen, starts a background task or authenticates against the
 * instance activation message. Steps pass data through ContextDataManager (challenge, user id,
 * license and instance activation messages, credential values) and through the flow manager's
 * selected account. proceedToNextStep, getInstance and onResult remove that account, replace it
 * with a new verified booking or hand over to another flow. Each step handler treats action 0 as
 * leaving the flow through proceedToNextStep.
 */
package app.activation3;

import messages.MessageCatalog;
import requests.RequestParameters;
import listeners.FlowListener;
import requests.AccountRequest;
import results.AuthResponse;
import results.InitResponse;
import config.ActivationConfig;
import config.ServerConfig;
import config.ServerState;
import items.CredentialItem;

import app.activation.AbstractBiometricManager;
import app.activation.ActivationUtils;
import app.activation2.ActivationChecker;
import app.activation2.AuthenticationHelper;
import app.obneza.OtpData;
import app.obneza.RandomBytes;
import app.parser.MessageParser;
import app.parser.ParsedMessage;
import app.session.ActivationState;
import app.session.Session;
import app.task.ActivationCompletionTask;
import app.task.BackgroundTask;
import app.task.InstanceActivationTask;
import obneza.ObnezaApi;
import errors.CodedException;
import exceptions.CancelException;
import exceptions.ManagerException;
import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;
import utils.StringUtils;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.List;

/**
 * Activation flow handling license and instance activation steps.
 */
public class ActivationFlow extends BaseActivationHandler {

	/**
	 * Index into the active customization's item list. activateWithIndex sets it, and getInstance
	 * reads it at step 38 to pick the item whose handler takes over the flow.
	 */
	private int instanceIndex;

	/**
	 * When true, getInstance at step 37 skips the device binding check and the creation of a next
	 * booking. The constructor starts it as false.
	 */
	private boolean bypassCheck;

	public ActivationFlow(FlowListener context) {
		super(context);
		bypassCheck = false;
		instanceIndex = 0;
	}

	/**
	 * Action 0 abandons the flow through proceedToNextStep. Any other action authenticates against the
	 * stored instance activation message, or first asks for a password when auto activation
	 * applies.
	 */
	private void handleActivationRequest(int action) throws ManagerException {
		if (action == 0) {
			proceedToNextStep();
		}
		else {
			String pin = context.getParam(2);
			String challenge = context.getParam(11);
			String userId = context.getParam(4);
			// The secondary id is null unless the customization enables it. It is then the PIN
			// when AuthRules marks the PIN as the secondary id, and otherwise parameter 14.
			String secondaryId = com.cyvevex.dp4mobile.common.managers.CustomizationManager.getActiveCustomization().getTexts().isSecondaryIdEnabled() ? !AuthRules.isPinSecondaryId() ? context.getParam(14) : pin : null;

			// Use stored challenge/user-id values when the current step did not provide them explicitly.
			if (challenge == null) {
				challenge = (String) ContextDataManager.getByType(ContextDataManager.Type.CHALLENGE);
			}

			// A user id stored with server origin wins over one stored with any origin.
			if (userId == null) {
				if (ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER) != null) {
					userId = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
				}
				else {
					userId = (String) ContextDataManager.getByType(ContextDataManager.Type.USER_ID);
				}
			}

			MessageCatalog resources = activationContext.getMessages();
			ServerState state = activationContext.getServerState();

			// This check runs after the stored fallbacks, so a user id saved by an earlier step
			// satisfies it.
			if (AuthRules.hasPendingSign() && StringUtils.isEmpty(userId)) {
				throw new ManagerException("UserIdentifierEmpty", resources.getMessage("UserIdentifierEmpty").getText());
			}

			ServerConfig serverConfig = com.cyvevex.dp4mobile.common.managers.CustomizationManager.getActiveCustomization().getServerConfig();

			boolean hasPassword = ActivationChecker.isProfileReady(com.cyvevex.dp4mobile.common.managers.StorageManager.getCurrentProfile());
			boolean needsInput = (pin == null && !AuthRules.isBiometricEnabled());

			// With a ready profile, no PIN entered and biometrics off, the values are kept
			// in context data so the password screen can reuse them after it is shown.
			if (hasPassword && needsInput && serverConfig.isAutoActivation()) {
				if (!StringUtils.isEmpty(challenge)) {
					ContextDataManager.store(challenge, ContextDataManager.Type.CHALLENGE);
				}

				if (!StringUtils.isEmpty(userId)) {
					ContextDataManager.store(userId, ContextDataManager.Type.USER_ID);
				}

				// Returning here skips authentication. The next call reads back the challenge and
				// user id stored above through the fallbacks at the top of this branch.
				context.showScreen(ResultMapper.buildActivationScreen(resources, state, true, false, false));
				return;
			}

			try {
				// Reads the request that activateInstance stored, so this step depends on that
				// call having run first.
				AccountRequest request = (AccountRequest) ContextDataManager.getByType(ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);
				AuthenticationHelper.authenticateWithBiometric(activationContext, request, pin, secondaryId, userId);
				startFlow();
			}
			catch (CancelException canceled) {
				// A cancel from authentication is not reported as an error. It takes the same
				// getInstance path as leaving the step.
				getInstance();
			}
		}
	}

	/**
	 * Loads a profile from the serial in parameter 12 and only accepts an account request of
	 * message type 1. That request goes to activateInstance with no requested user.
	 */
	private void handleMultiDeviceImage(int action) throws ManagerException {
		if (action == 0) {
			proceedToNextStep();
		}
		else {
			String serial = context.getParam(12);
			InitResponse response = ObnezaApi.loadProfile(serial);

			int error = response.getReturnCode();

			// A nonzero return code becomes an error built with type byte 1 against the secondary
			// config, while handleInstanceImage uses type 0 for the same check.
			if (error != 0) {
				ActivationConfig msg = activationContext.getSecondaryConfig();
				throw new ManagerException(ActivationUtils.createErrorFromCodeAndType(msg, error, (byte) 1));
			}

			AccountRequest instance = response.getAccountRequest();

			if (instance.messageType != 1) {
				MessageCatalog resources = activationContext.getSecondaryConfig();
				throw new ManagerException("MultiDeviceInstanceActivationMessageImageNotValid", resources.getMessage("MultiDeviceInstanceActivationMessageImageNotValid").getText());
			}

			activateInstance(instance, null);
		}
	}

	private void handleInstanceStatus(int action) throws ManagerException {
		if (action == 0) {
			proceedToNextStep();
		}
		else {
			// Only shows the status screen, built from the secondary config. No task starts here.
			context.showScreen(ResultMapper.buildStatusScreen(activationContext.getSecondaryConfig()));
		}
	}

	private void handleCredentialImage(int action) throws ManagerException {
		if (action == 0) {
			proceedToNextStep();
		}
		else {
			// Resources are taken from the flow manager's current step, not from this handler's
			// own activationContext, so the current step must be a BaseActivationHandler.
			ActivationConfig resources = ((BaseActivationHandler) com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().getCurrentStep()).activationContext.getActivationConfig();
			String token = context.getParam(12);
			ParsedMessage credentials;

			try {
				credentials = MessageParser.parseMultiPart(token);
			}
			catch (CodedException pe) {
				// Any parse failure is reported as this one not-valid error, and the parser's own
				// code is dropped.
				throw new ManagerException("CredentialMessageImageNotValid", resources.getMessage("CredentialMessageImageNotValid").getText());
			}

			boolean needsRegistration = resources.getPolicy().isPrimary();
			boolean needsAuthCode = resources.getPolicy().isSecondary();
			boolean needsPin = resources.isExtraAllowed();
			boolean needsUserId = CustomizationManager.getActiveCustomization().getServerConfig().isUserIdRequired();

			// Fields the policy does not require become null, so they are neither stored nor
			// passed on even when the image holds them.
			String regId = needsRegistration ? credentials.getRegistrationId() : null;
			String authCode = needsAuthCode ? credentials.getAuthorizationCode() : null;
			String pin = needsPin ? credentials.getActivationPassword() : null;
			String userId = needsUserId ? credentials.getUserId() : null;

			// A field counts as missing only when it is required and empty. A field that is not
			// required is never missing.
			boolean missingReg = needsRegistration && StringUtils.isEmpty(regId);
			boolean missingAuth = needsAuthCode && StringUtils.isEmpty(authCode);
			boolean missingPin = needsPin && StringUtils.isEmpty(pin);

			// The three credential values are stored under scanner origin even when null, but the
			// user id only when it is non-empty.
			ContextDataManager.storeWithOrigin(regId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(authCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(pin, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);

			if (!StringUtils.isEmpty(userId)) {
				ContextDataManager.storeWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
			}

			// For example, if the policy requires a registration id and a PIN and the image holds
			// only the registration id, missingPin is true and the credential screen is shown with
			// just that flag set.
			if (!missingReg && !missingAuth && !missingPin) {
				validateInputs(regId, authCode, pin);

				BackgroundTask completion = new ActivationCompletionTask(context, regId, authCode, pin);
				String message = resources.getMessage("GetLicenseActivationWaitMessage").getText();
				completion.start(ActivationCompletionTask.class.getName(), message, "GetLicenseActivationWaitMessage");
			}
			else {
				context.showScreen(ResultMapper.buildCredentialScreen(resources, missingReg, missingAuth, missingPin));
			}
		}
	}

	/**
	 * Empty form fields fall back to values stored earlier under any origin, for example from a
	 * scanned image or from submitCredentials.
	 */
	private void handleManualRegistration(int action) throws ManagerException {
		if (action == 0) {
			proceedToNextStep();
		}
		else {
			MessageCatalog resources = activationContext.getActivationConfig();

			String regId = context.getParam(7);
			String authCode = context.getParam(6);
			String pin = context.getParam(5);

			if (StringUtils.isEmpty(regId)) {
				regId = (String) ContextDataManager.getByType(ContextDataManager.Type.REGISTRATION_ID);
			}

			if (StringUtils.isEmpty(authCode)) {
				authCode = (String) ContextDataManager.getByType(ContextDataManager.Type.AUTHORIZATION_CODE);
			}

			if (StringUtils.isEmpty(pin)) {
				pin = (String) ContextDataManager.getByType(ContextDataManager.Type.ACTIVATION_PASSWORD);
			}

			// The merged values go straight to validateInputs. Unlike the scanner path, no
			// missing-field screen is offered here.
			validateInputs(regId, authCode, pin);

			BackgroundTask completion = new ActivationCompletionTask(context, regId, authCode, pin);
			String message = resources.getMessage("GetLicenseActivationWaitMessage").getText();
			completion.start(ActivationCompletionTask.class.getName(), message, "GetLicenseActivationWaitMessage");
		}
	}

	private void handleInstanceImage(int action) throws ManagerException {
		if (action == 0) {
			proceedToNextStep();
		}
		else {
			String token = context.getParam(12);
			// A successful load goes to handleLicenseMessage rather than activateInstance, so it
			// can end in a replace dialog as well as in instance activation.
			InitResponse response = ObnezaApi.loadProfile(token);

			int error = response.getReturnCode();

			if (error != 0) {
				ActivationConfig msg = activationContext.getActivationConfig();
				throw new ManagerException(ActivationUtils.createErrorFromCodeAndType(msg, error, (byte) 0));
			}

			handleLicenseMessage(response.getAccountRequest());
		}
	}

	private void startInstanceActivation(AccountRequest request) throws ManagerException {
		// The OTP is generated before the mode is checked, because both branches use it.
		String otpValue = AuthenticationHelper.generateOtpValue(activationContext.getActivationConfig(), request);

		ActivationConfig info = activationContext.getSecondaryConfig();

		// In instance mode, a background task sends the OTP with the selected account's server URL
		// and the stored initial vector and encrypted server nonce. Otherwise the OTP is only
		// shown on the instance screen.
		if (info.isInstanceMode()) {
			String serverUrl = com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().getSelectedAccount().getServerUrl();
			String initialVector = (String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
			String encryptedToken = (String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
			BackgroundTask completion = new InstanceActivationTask(context, request.serialNumber, otpValue, serverUrl, encryptedToken, initialVector);
			String message = info.getMessage("GetInstanceActivationWaitMessage").getText();
			completion.start(InstanceActivationTask.class.getName(), message, "GetInstanceActivationWaitMessage");
		}
		else {
			context.showScreen(ResultMapper.buildInstanceScreen(info, otpValue));
		}
	}

	/**
	 * Evaluates activation readiness for a decoded license message.
	 * Starts the available activation method or starts local instance activation.
	 *
	 * @param request decoded instance activation request
	 * @throws ManagerException when activation policy validation fails
	 */
	public void activateInstance(AccountRequest request, String requestedUser) throws ManagerException {
		// Evaluate input requirements.
		boolean userRequired = AuthRules.isFirstEntryAllowed() && StringUtils.isEmpty(requestedUser);
		// A profile counts as verified only when it is ready and biometrics are off.
		boolean profileVerified = ActivationChecker.isProfileReady(com.cyvevex.dp4mobile.common.managers.StorageManager.getCurrentProfile());
		profileVerified = profileVerified && (!AuthRules.isBiometricEnabled());
		String resolvedUserId;
		// As in handleActivationRequest, a user id stored with server origin wins over one from
		// any origin.
		if (ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER) != null) {
			resolvedUserId = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
		}
		else {
			resolvedUserId = (String) ContextDataManager.getByType(ContextDataManager.Type.USER_ID);
		}
		// True when the server config requires a user id and none is stored.
		boolean alternateSupported = (StringUtils.isEmpty(resolvedUserId) && CustomizationManager.getActiveCustomization().getServerConfig().isUserIdRequired());
		boolean autoActivation = CustomizationManager.getActiveCustomization().getServerConfig().isAutoActivation();

		// Stored before any branch, so that handleActivationRequest and computeCredentials can
		// read it after a screen has been shown.
		ContextDataManager.store(request, ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE);
		MessageCatalog resources = activationContext.getMessages();
		ServerState serverState = activationContext.getServerState();

		// Decide which activation action to perform.
		if ((userRequired || alternateSupported) && profileVerified && autoActivation) {
			// For example, with a ready profile, biometrics off, no stored user id while one is
			// required and auto activation on, the screen is shown with the profile flag false and
			// alternateSupported true.
			context.showScreen(ResultMapper.buildActivationScreen(resources, serverState, false, userRequired, alternateSupported));
		}
		else if (!userRequired && !alternateSupported && !profileVerified) {
			try {
				// Reached when nothing is required and the profile is not verified, for example
				// when biometrics are on. It authenticates at once with no PIN or secondary id.
				AuthenticationHelper.authenticateWithBiometric(activationContext, request, null, null, resolvedUserId);
				startFlow();
			}
			catch (CancelException canceled) {
				getInstance();
			}
		}
		else {
			// Covers input required with an unverified profile, input required with auto
			// activation off, and a verified profile with nothing required. profileVerified is
			// passed through to the screen.
			context.showScreen(ResultMapper.buildActivationScreen(resources, serverState, profileVerified, userRequired, alternateSupported));
		}
	}

	/**
	 * Routes decoded instance requests to instance activation or replacement confirmation.
	 *
	 * @param request decoded instance activation request
	 * @throws ManagerException when instance policy validation fails
	 */
	public void handleLicenseMessage(AccountRequest request) throws ManagerException {
		ActivationConfig resources = activationContext.getActivationConfig();

		// A serial that ActivationChecker accepts leads to the replace path. The request is stored
		// as the license message, and the dialog's answer comes back through onResult, where
		// action 17 uses it.
		if (ActivationChecker.isSerialValid(request.serialNumber)) {
			if (!CustomizationManager.getActiveCustomization().getServerConfig().isReplaceAllowed()) {
				throw new ManagerException("ReplaceInstanceNotPermitted", resources.getMessage("ReplaceInstanceNotPermitted").getText());
			}

			ContextDataManager.store(request, ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE);
			context.showDialog(ErrorMapper.buildReplaceNotice(resources));
		}
		else {
			// Outside account list mode, a count above 1 blocks a new instance. Counts of 0 or 1
			// continue.
			if (!AuthRules.isAccountListMode() && AuthRules.getCount() > 1) {
				throw new ManagerException("MultiInstanceNotPermitted", resources.getMessage("MultiInstanceNotPermitted").getText());
			}

			startInstanceActivation(request);
		}
	}

	/**
	 * Removes the selected instance entry and returns the user to a valid next state.
	 *
	 * @throws ManagerException
	 */
	@Override
	protected void proceedToNextStep() throws ManagerException {
		// Remove the current pending instance entry.
		StorageManager.getInstance().getState().removeAccount(com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().getSelectedAccount());
		// The removal is saved before any branch, so every path below starts without the old
		// booking.
		StorageManager.getInstance().save();
		AbstractFlowManager.getInstance().setSelectedAccount(null);

		// A new booking is made only when more remain and either the count is 0 or a pending
		// setting exists. pendingSetting is cleared first, so later calls depend on the count
		// alone.
		boolean countAllowed = AuthRules.hasMultipleRemaining();
		boolean modeAllowed = AuthRules.getCount() == 0;

		if (countAllowed && (modeAllowed || pendingSetting != null)) {
			pendingSetting = null;

			// Build the next account booking.
			ActivationState booking = new ActivationState();
			booking.setVerified(true);

			// Set the booking version.
			if (AuthRules.hasCompleteEntries()) {
				// The version comes from the active type id when complete entries exist, and from
				// the mode otherwise. The same rule is used in activateWithIndex and getInstance.
				booking.setVersion(AuthRules.getActiveTypeId());
			}
			else {
				booking.setVersion(AuthRules.getMode());
			}

			AbstractFlowManager.getInstance().setSelectedAccount(booking);
			StorageManager.getInstance().getState().addAccount(booking);
			StorageManager.getInstance().save();

			// Drop any temporary values before the next flow starts.
			ContextDataManager.clearEntries();
			context.showScreen(ResultMapper.buildWelcomeScreen());
		}
		else if (pendingSetting != null) {
			// With a pending setting but no room for another booking, context data is cleared and
			// the home view is shown.
			this.generateIdentifier();

			AbstractFlowManager.getInstance().showHome();
		}
		else if (AuthRules.hasCompleteEntries() && AuthRules.getCount() > 0) {
			this.generateIdentifier();

			AbstractFlowManager.getInstance().startFlow();
		}
		else if (!AuthRules.hasCompleteEntries() && AuthRules.getCount() > 0) {
			this.generateIdentifier();

			AbstractFlowManager.getInstance().showPendingScreen();
		}
		else {
			// Nothing left to show, so the view closes.
			context.close();
		}
	}

	/**
	 * prepareSettings runs before the main screen is built from the activation config.
	 */
	public void showRetry() throws ManagerException {
		prepareSettings();
		context.showScreen(ResultMapper.buildMainScreen(activationContext.getActivationConfig()));
	}

	public void activateWithIndex(int index, AccountRequest request) {
		// Stores the index for getInstance at step 38. It then saves a verified booking as the
		// selected account before handleLicenseMessage runs, so after an error that booking stays
		// stored.
		instanceIndex = index;
		try {
			// Create an activation booking.
			ActivationState booking = new ActivationState();
			booking.setVerified(true);

			// Set the booking version.
			if (AuthRules.hasCompleteEntries()) {
				booking.setVersion(AuthRules.getActiveTypeId());
			}
			else {
				booking.setVersion(AuthRules.getMode());
			}

			AbstractFlowManager.getInstance().setSelectedAccount(booking);
			StorageManager.getInstance().getState().addAccount(booking);
			StorageManager.getInstance().save();
			handleLicenseMessage(request);
		}
		catch (ManagerException error) {
			context.showError(ErrorMapper.fromException(error));
		}
	}

	/**
	 * Handles leaving the current step according to the pending state and the current screen.
	 */
	@Override
	public void getInstance() {
		try {
			StorageManager manager = StorageManager.getInstance();
			AbstractFlowManager flowManager = AbstractFlowManager.getInstance();
			ActivationState removed = flowManager.getSelectedAccount();
			Session state = manager.getState();
			// Handle a requested restart.
			if (autoLoginPending) {
				// A pending auto login takes precedence: the view is reattached and the flow
				// restarted. The flag is cleared only after restartFlow returns.
				AbstractFlowManager.getInstance().setView(this.context);
				AbstractFlowManager.getInstance().restartFlow();
				autoLoginPending = false;
			}
			else {
				if (awaitingResult) {
					// The flag is cleared first, so this branch runs once per awaited result. The
					// selected account is then kept but disabled and expired.
					awaitingResult = false;
					// Mark the selected account as disabled and expired.
					removed.setEnabled(false);
					removed.setExpired(true);
					manager.save();

					this.startFlow();
				}
				else {
					// Every step number other than 33, 34, 36, 37 and 38 goes to the superclass.
					switch (context.getStep()) {
						// The scanners open again on the way back, not when a task started from
						// them ends (checkPending), which would open one over the task's result.
						case 33:
							if (!flowManager.checkPending) {
								context.showScreen(ResultMapper.buildRetryScreen(activationContext.getActivationConfig()));
							}
							break;

						case 34:
							if (!flowManager.checkPending) {
								context.showScreen(ResultMapper.buildMainScreen(activationContext.getActivationConfig()));
							}
							break;

						case 36:
							// Remove the selected account before preparing the next entry.
							state.removeAccount(removed);
							manager.save();

							flowManager.setSelectedAccount(null);

							// Restart an already valid activation entry when one exists.
							if (AuthRules.hasCompleteEntries()) {
								this.generateIdentifier();
								flowManager.startFlow();
								break;
							}

							// Build the next account booking.
							ActivationState booking = new ActivationState();

							if (AuthRules.hasCompleteEntries()) {
								booking.setVersion(AuthRules.getActiveTypeId());
							}
							else {
								booking.setVersion(AuthRules.getMode());
							}

							booking.setVerified(true);
							state.addAccount(booking);
							manager.save();

							flowManager.setSelectedAccount(booking);

							// Clear the cached form state before rerendering the next screen.
							ContextDataManager.clearEntries();

							// The welcome screen is shown when more bookings may follow, and the
							// main screen otherwise.
							if (AuthRules.hasMultipleRemaining()) {
								context.showScreen(ResultMapper.buildWelcomeScreen());
							}
							else {
								context.showScreen(ResultMapper.buildMainScreen(activationContext.getActivationConfig()));
							}

							break;

						case 37:
							// get(0) needs at least one stored account. Only the first account's
							// profile is checked.
							OtpData data = StorageManager.getProfile((ActivationState) state.getAccounts().get(0));

							// Clear all stored accounts and close when the first account's profile is in mode 2.
							if (data.isMode2()) {
								state.getAccounts().clear();
								manager.save();
								context.close();
								return;
							}

							if (!bypassCheck) {
								ServerState serverState = activationContext.getServerState();
								// Device binding on with an unverified selected account removes
								// that account. In every other case the duplicate check in
								// showAuthentication runs.
								boolean verified = AbstractFlowManager.getInstance().getSelectedAccount().isVerified();
								boolean bindingCheck = serverState.getServerConfig().isDeviceAllowed();
								// The flow manager's current step must be an ActivationFlow for
								// this cast.
								ActivationFlow handlerCandidate = (ActivationFlow) flowManager.getCurrentStep();
								// Remove the unverified selected account when device binding is enabled.
								if (bindingCheck && !verified) {
									state.removeAccount(flowManager.getSelectedAccount());
									manager.save();
									flowManager.setSelectedAccount(null);
								}
								else {
									handlerCandidate.showAuthentication();
								}

								// pendingSetting is read from the current step's handler, not
								// necessarily from this object.
								if (!AuthRules.hasCompleteEntries() && handlerCandidate.pendingSetting == null) {
									// Build the next account booking.
									booking = new ActivationState();
									booking.setVerified(true);

									if (AuthRules.hasCompleteEntries()) {
										booking.setVersion(AuthRules.getActiveTypeId());
									}
									else {
										booking.setVersion(AuthRules.getMode());
									}

									state.addAccount(booking);
									manager.save();
									flowManager.setSelectedAccount(booking);

									// Clear the cached form state.
									ContextDataManager.clearEntries();

									if (AuthRules.hasMultipleRemaining()) {
										context.showScreen(ResultMapper.buildWelcomeScreen());
									}
									else {
										context.showScreen(ResultMapper.buildMainScreen(activationContext.getActivationConfig()));
									}
								}
								else {
									this.generateIdentifier();
									flowManager.startFlow();
								}
							}
							break;

						case 38:

							// Remove the current instance before the selected item's flow starts.
							state.removeAccount(removed);
							manager.save();
							AbstractFlowManager.getInstance().setSelectedAccount(null);
							this.generateIdentifier();
							// Load the chosen alternate item.
							CredentialItem account = (CredentialItem) CustomizationManager.getActiveCustomization().getItemList().getItems().get(instanceIndex);
							// From here, a SecureChannelHandler for the chosen item owns the
							// current step with this view.
							flowManager.setCurrentStepValue(new SecureChannelHandler(this.context, account));

							// Show the item's detail screen.
							context.showScreen(ResultMapper.buildDetailScreen(account));

							break;


						default:
							super.getInstance();
							break;
					}

				}
			}

		}
		catch (ManagerException error) {
			context.showError(ErrorMapper.fromException(error));
		}
	}

	@Override
	public void onResult(int action) {
		try {
			// While a result is awaited, the superclass handles it. Otherwise only steps 32, 33,
			// 34 and 38 react, and other steps ignore the action.
			if (awaitingResult) {
				super.onResult(action);
			}
			else if (context.getStep() == 38 || context.getStep() == 34 || context.getStep() == 32 || context.getStep() == 33) {
				// Override an existing instance.
				if (action == 17) {
					// Uses the license message stored by handleLicenseMessage before the replace
					// dialog was shown.
					startInstanceActivation((AccountRequest) ContextDataManager.getByType(ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE));
				}
				else {
					// Drop the selected account and restart the flow.
					if (AuthRules.hasCompleteEntries()) {
						StorageManager.getInstance().getState().removeAccount(AbstractFlowManager.getInstance().getSelectedAccount());
						StorageManager.getInstance().save();
						AbstractFlowManager.getInstance().setSelectedAccount(null);
						this.generateIdentifier();
						AbstractFlowManager.getInstance().startFlow();
					}
					else {
						// Without complete entries, the account is removed through
						// proceedToNextStep, which may create a new booking or close the view.
						proceedToNextStep();
					}

				}
			}

		}
		catch (ManagerException error) {
			context.showError(ErrorMapper.fromException(error));
		}
	}

	@Override
	protected RequestParameters createRequest(String pin, String secondaryCode) {
		return AuthenticationHelper.buildChallengeRequest(activationContext, pin, secondaryCode);
	}

	@Override
	protected void navigateTo(int action) {
		try {
			int step = context.getStep();
			// Steps 21 and 41 are handled before the switch. A step matching neither and no case
			// does nothing.
			if (step == 21) { // Handles item selection.
				onSelectItem(action);
			}
			else if (step == 41) {
				proceedToNextStep();
			}
			else {

				switch (step) {

					case 37:
						handleActivationRequest(action);
						break;

					case 36:
						handleMultiDeviceImage(action);
						break;

					case 35:
						handleInstanceStatus(action);
						break;

					case 34:
						handleInstanceImage(action);
						break;

					case 32:
						handleManualRegistration(action);

						break;

					case 33:
						handleCredentialImage(action);
						break;
				}
			}

		}
		catch (ManagerException error) {
			// Only a camera permission error is mapped with the extra flag set to true.
			if ("CameraPermissionRequired".equals(error.getErrorCode())) {
				context.showError(ErrorMapper.fromException(error, true));
			}
			else {
				context.showError(ErrorMapper.fromException(error));
			}
		}

	}

	@Override
	protected String[] computeCredentials() throws ManagerException {
		ServerState serverState = activationContext.getServerState();
		OtpData data = StorageManager.getCurrentProfile();

		// The server state's block index selects a block of the current profile. Only a valid
		// block is handled here, and every other case falls back to the superclass.
		int block = serverState.getBlockIndex();
		boolean isInstanceBlock = RandomBytes.isBlockValid(data.findBlock(block));

		if (isInstanceBlock) {
			// With biometrics on, the PIN comes from the biometric manager keyed by the profile's
			// serial number. Otherwise it comes from parameter 2.
			String pin = AuthRules.isBiometricEnabled() ? AbstractBiometricManager.getInstance().getValue(data.getSerialNumber()) : context.getParam(2);
			String[] credentials = new String[2];
			AuthResponse response = ActivationUtils.performTransaction(pin, (AccountRequest) ContextDataManager.getByType(ContextDataManager.Type.INSTANCE_ACTIVATION_MESSAGE), block, serverState, false);
			// The array holds the OTP at index 0 and the second part at index 1.
			credentials[0] = response.getOtp();
			credentials[1] = response.getSecondPart();
			return credentials;
		}
		else {
			return super.computeCredentials();
		}
	}

	/**
	 * Removes another stored account whose profile name matches the current profile.
	 */
	@Override
	public void showAuthentication() throws ManagerException {
		// Compares serial numbers ignoring case, skipping the selected account's own index. If the
		// selected account is not in the list, indexOf returns -1 and no index is skipped.
		String serial = StorageManager.getCurrentProfile().getSerialNumber();
		List<ActivationState> bookings = StorageManager.getInstance().getState().getAccounts();
		int currentIndex = bookings.indexOf(AbstractFlowManager.getInstance().getSelectedAccount());
		ActivationState duplicate = null;
		for (int i = 0, size = bookings.size(); i < size && duplicate == null; ++i) {
			if (i == currentIndex) {
				continue;
			}

			if (StorageManager.getProfile(bookings.get(i)).getSerialNumber().compareToIgnoreCase(serial) == 0) {

				duplicate = bookings.get(i);
			}

			// The match is removed in the same iteration that finds it. The duplicate check in the
			// loop condition then stops the scan, so at most one account is removed.
			if (duplicate != null) {
				StorageManager.getInstance().getState().removeAccount(duplicate);
				StorageManager.getInstance().save();
			}

		}

	}

	@Override
	public void submitCredentials(String regId, String activationCode, String pin, String userId) throws ManagerException {
		// Missing fields are computed as in handleCredentialImage. Here all four values, the user
		// id included, are stored under autolaunch origin even when empty.
		prepareSettings();
		ActivationConfig info = activationContext.getActivationConfig();

		boolean needsRegistration = info.getPolicy().isPrimary();
		boolean needsAuthCode = info.getPolicy().isSecondary();
		boolean needsPin = info.isExtraAllowed();

		boolean missingReg = needsRegistration && StringUtils.isEmpty(regId);
		boolean missingAuth = needsAuthCode && StringUtils.isEmpty(activationCode);
		boolean missingPin = needsPin && StringUtils.isEmpty(pin);
		// Store the submitted credential values.
		ContextDataManager.storeWithOrigin(regId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.storeWithOrigin(activationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.storeWithOrigin(pin, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.AUTOLAUNCH);
		ContextDataManager.storeWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.AUTOLAUNCH);

		if (!missingReg && !missingAuth && !missingPin) {
			validateInputs(regId, activationCode, pin);

			BackgroundTask completion = new ActivationCompletionTask(this.context, regId, activationCode, pin);
			String message = info.getMessage("GetLicenseActivationWaitMessage").getText();
			completion.start(ActivationCompletionTask.class.getName(), message, "GetLicenseActivationWaitMessage");
		}
		else {
			context.showScreen(ResultMapper.buildCredentialScreen(info, missingReg, missingAuth, missingPin));
		}

	}

	@Override
	protected void showNextStep() {
		// checkAutoLogin runs before the config is read.
		checkAutoLogin();
		ActivationConfig resources = activationContext.getActivationConfig();

		// Offline configs show the main screen. Online ones show the retry screen in policy mode
		// 1, or the credential screen flagged with every required field once
		// hasCompletedFlow(false) holds, or otherwise start license activation.
		if (resources.isOnline()) {
			if (resources.getPolicy().getMode() == 1) {
				context.showScreen(ResultMapper.buildRetryScreen(resources));
			}
			else if (AuthRules.hasCompletedFlow(false)) {
				boolean needsRegistration = resources.getPolicy().isPrimary();
				boolean needsAuthCode = resources.getPolicy().isSecondary();
				boolean needsPin = resources.isExtraAllowed();

				context.showScreen(ResultMapper.buildCredentialScreen(resources, needsRegistration, needsAuthCode, needsPin));
			}
			else {
				// The task starts with a null registration id, code and PIN, because no credential
				// input was collected on this path.
				BackgroundTask completion = new ActivationCompletionTask(context, null, null, null);
				String message = resources.getMessage("GetLicenseActivationWaitMessage").getText();
				completion.start(ActivationCompletionTask.class.getName(), message, "GetLicenseActivationWaitMessage");
			}
		}
		else {
			context.showScreen(ResultMapper.buildMainScreen(resources));
		}
	}
}
