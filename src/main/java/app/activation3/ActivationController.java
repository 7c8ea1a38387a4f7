/*
 * Runs the step screens of an OTP device activation. getInstance decides what to show when the
 * flow resumes at the current step, and navigateTo sends a screen's result code to the handler for
 * that step. Handlers read screen values by parameter index and keep or look up values in
 * ContextDataManager by type and origin (UI, SCANNER, SERVER, AUTOLAUNCH). After checking the
 * values they show another screen, start an ActivationTask in the background, or pass the data to
 * a helper and call startFlow. In most handlers a result of 0 means continue or show the entry
 * screen, and any other value submits the entered data. The inError flag is set around credential
 * checks and read by getInstance at step 28, and both getInstance and navigateTo turn a
 * ManagerException into an error screen.
 */
package app.activation3;

import messages.MessageCatalog;

import app.activation.ActivationUtils;
import app.activation.XmlResponseParser;
import app.activation2.ActivationHelper;
import app.activation2.ActivationBase;
import app.activation2.SimpleActivationHelper;
import app.obneza.OtpData;
import app.parser.MessageParser;
import app.parser.ParsedMessage;
import app.task.ActivationTask;
import app.task.BackgroundTask;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import errors.CodedException;

import exceptions.ErrorCodeException;
import exceptions.ManagerException;

import requests.RequestParameters;

import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;

import listeners.FlowListener;

import results.OperationResult;

import utils.StringUtils;

import java.util.Hashtable;

import config.ServerItem;
import config.ActivationConfig;
import config.ServerConfig;

/**
 * Handles the steps of activating an OTP device.
 */
public class ActivationController extends BaseActivationHandler {

	/**
	 * Instantiates a new ActivationController.
	 * @param context The view to use
	 */
	public ActivationController(FlowListener context) {
		super(context);
	}

	/**
	 * Show authentication screen. Nothing is shown here.
	 */
	@Override
	public void showAuthentication() {
	}

	/**
	 * Show the credentials screen with the provided values.
	 * 
	 * @param serialNumber the device serial number
	 * @param activationCode the activation code
	 * @param erc the ERC value
	 * @param userId the user identifier
	 * @param challenge the challenge
	 * @throws ManagerException the OTPManager exception
	 */
	public void activateWithCodes(String serialNumber, String activationCode, String erc, String userId, String challenge) throws ManagerException {
		// Settings are prepared before the credentials screen is built. submitCredentials uses the
		// same order before it reads activationContext.
		prepareSettings();
		// The five values go straight to the credentials screen without checks. The ERC is not
		// upper-cased here, while startSerialActivation upper-cases a non-empty ERC before it
		// builds the same screen.
		context.showScreen(ResultMapper.mapCredentials(this.activationContext, serialNumber, activationCode, erc, userId, challenge));
	}

	/**
	 * Resumes the activation flow for the current step.
	 */
	@Override
	public void getInstance() {
		// Only ManagerException is caught here. Unchecked exceptions from the calls below reach
		// whoever called getInstance.
		try {
			ServerItem actx = this.activationContext;
			// This branch runs before every step check, so a started offline flow always marks the
			// selected account as biometric-disabled and expired, and persists it before
			// restarting. The save must come before startFlow so that the flags are already stored
			// when the flow runs.
			if(started && !onlineMode)
			{
				AbstractFlowManager.getInstance().getSelectedAccount().setEnabled(false);
				AbstractFlowManager.getInstance().getSelectedAccount().setExpired(true);
				StorageManager.getInstance().save();
				// This is the handler's own startFlow. The other branches call startFlow on the
				// flow manager instead.
				startFlow();
				return;
			}
			// autoLoginPending is cleared only after restartFlow returns. If restartFlow throws, the
			// flag stays set and the next call tries the restart again.
			if(autoLoginPending) {
				// Pick up activation where we left off
				AbstractFlowManager.getInstance().setView(context);
				AbstractFlowManager.getInstance().restartFlow();
				autoLoginPending = false;
				return;
			}
			// Step 11 gets the password prompt in both online and offline mode, because onlineMode
			// is not checked. All stored context entries are cleared first.
			if(context.getStep() == 11)
			{
				ContextDataManager.clearEntries();
				context.showScreen(ResultMapper.mapPasswordPrompt(actx));
				return;
			}

			// Step 29 is handled here only when offline. If the full activation data cannot be
			// parsed, the error code is turned into a ManagerException and shown through the outer
			// catch. When inError is set, nothing is shown and the method returns without a result.
			if(context.getStep() == 29 && !this.onlineMode)
			{
				ActivationConfig st = actx.getActivationConfig();
				OtpData otp;
				try {
					String fulldata = (String)ContextDataManager.getByType(ContextDataManager.Type.FULL_ACTIVATION_DATA);
					// Building OtpData from the stored string is the call that throws
					// ErrorCodeException. Its errorCode is wrapped in an OperationResult so that
					// createErrorFromResult can build the error, and the original exception is
					// kept as the cause.
					otp = new OtpData(fulldata);
				} catch (ErrorCodeException ex) {
					throw new ManagerException(ActivationUtils.createErrorFromResult(st, new OperationResult(ex.errorCode), 0), ex);
				}
				if(!inError) {
					String userId = (String)ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
					String serverUserId = (String)ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
					String scannedUserId = (String)ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
					// The prompt is needed only when a pending sign is required and no user ID
					// came from the server or a scanner. A UI value alone does not satisfy this.
					// For example, with hasPendingSign true, no server ID and no scanner ID,
					// needPending is true even if the user typed an ID earlier, and that typed ID
					// prefills the prompt.
					boolean needPending = AuthRules.hasPendingSign() && serverUserId == null && scannedUserId == null;
					if (needPending) {
						// needPending is always true in this branch. It matches the literal true
						// that handleRegistrationStep passes for the same prompt.
						context.showScreen(ResultMapper.mapUserPrompt(actx, userId, otp.isFlagged(), otp.getSequence(), needPending));
						return;
					} else if(AuthRules.hasCompletedFlow(true)) {
						context.showScreen(ResultMapper.mapSetupComplete(st));
						return;
					} else {
						proceedToNextStep();
						return;
					}
				}
			} else {
				// This block handles every step except offline 29. Offline step 28 skips it and
				// reaches the serial activation check at the bottom, while any other step, or any
				// step in online mode, is dealt with inside.
				if(context.getStep() != 28 || this.onlineMode) {
					// Offline step 16 clears the stored entries and goes back to the account
					// choice screen.
					if(context.getStep() == 16 && !this.onlineMode)
					{
						ContextDataManager.clearEntries();
						context.showScreen(ResultMapper.mapAccountChoice(actx));
						return;
					}
					// When a started flow has no pending check, a required account that is
					// not yet verified is removed and the state saved first. The selection is then
					// cleared before runStep, so the next run does not see the same account again.
					if(this.started && !AbstractFlowManager.getInstance().checkPending) {
						// The requirement comes from the session's account info, while the
						// verified state comes from the account currently selected in the flow
						// manager.
						boolean requiresObneza = actx.getSession().getAccountInfo().isRequired();
						boolean obnezaExists = AbstractFlowManager.getInstance().getSelectedAccount().isVerified();
						if(requiresObneza && !obnezaExists) {
							StorageManager.getInstance().getState().removeAccount(AbstractFlowManager.getInstance().getSelectedAccount());
							StorageManager.getInstance().save();
							AbstractFlowManager.getInstance().setSelectedAccount(null);
							// runStep is called only after the account is removed, the state saved
							// and the selection set to null.
							this.runStep();
							return;
						} else {
							// An identifier is generated before the manager's startFlow, the same
							// order proceedToNextStep uses for an active profile.
							this.generateIdentifier();
							AbstractFlowManager.getInstance().startFlow();
							return;
						}
					}

					// Steps 9 and 15 skip saveStep and go to the base handler. So does any step
					// once the flow is completed or the profile is multi-device, or while a pending
					// check is active.
					if(context.getStep() != 9 &&
							context.getStep() != 15 &&
							!AuthRules.hasCompletedFlow(true) &&
							!AuthRules.isMultiDevice() && !AbstractFlowManager.getInstance().checkPending) {
						// For an ordinary step in an unfinished, single-device flow, resuming only
						// saves the step and shows nothing.
						saveStep();
						return;
					}

					// Every case left over is handed to the base handler's resume logic.
					super.getInstance();
					return;
				}
				if(!this.inError) {
					// A result of 0 makes startSerialActivation only rebuild the credentials
					// screen from stored UI or scanner values. No passwords are read or checked on
					// this path.
					startSerialActivation(0);
					return;
				}
			}
		}
		catch (ManagerException e) {
			// Errors raised while resuming are mapped without the extra flag that navigateTo
			// passes for CameraPermissionRequired.
			context.showError(ErrorMapper.fromException(e));
		}
	}

	/**
	 * Applies the activation data and starts the activation flow.
	 * 
	 * @param serialNumber the device serial number
	 * @param password the entered password
	 * @param confirmPassword the entered password confirmation
	 * @param userId the user identifier
	 * @param activationCode the activation code
	 * @param erc the ERC value
	 * @param challenge the challenge
	 * @throws ManagerException the OTPManager exception
	 */
	private void submitActivation(String serialNumber, String password, String confirmPassword, String userId, String activationCode, String erc, String challenge) throws ManagerException {
		// The registration is applied before the flow starts. If activateRegistration throws,
		// startFlow is not reached and the exception goes to the step handler's caller.
		SimpleActivationHelper.activateRegistration(serialNumber, password, confirmPassword, userId, activationCode, erc, challenge);
		this.startFlow();
	}

	/**
	 * Handle step: serial activation.
	 * 
	 * @param result 0 to show the credentials screen, otherwise the entered data is submitted
	 * @throws ManagerException an activation error
	 */
	private void startSerialActivation(int result) throws ManagerException {
		String defaultSn;
		String defaultUserId;
		String defaultActivationCode;
		String defaultErc;
		String challenge;

		// Each default is looked up over the UI and SCANNER origins, passed in that order. The
		// same five lookups feed both the credentials screen and the submission below.
		defaultSn = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.SERIAL_NUMBER, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});

		defaultUserId = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.USER_ID, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});

		defaultActivationCode = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.ACTIVATION_CODE, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});

		defaultErc = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.ERC, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});

		challenge = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.CHALLENGE, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});

		// The ERC is upper-cased only when it is non-empty. For example, "ab12" becomes "AB12".
		if(!StringUtils.isEmpty(defaultErc))
			defaultErc = defaultErc.toUpperCase();
		if(result == 0) {
			context.showScreen(ResultMapper.mapCredentials(this.activationContext, defaultSn, defaultActivationCode, defaultErc, defaultUserId, challenge));
		} else {
			// Parameter indexes 2 and 14 hold the password and its confirmation in every method of
			// this class that reads them.
			String password = context.getParam(2);
			String confirmPassword = context.getParam(14);
			// verifyCredentials receives the current stored profile and the message catalog
			// together with both passwords.
			OtpData od = StorageManager.getCurrentProfile();
			MessageCatalog ast = this.activationContext.getMessages();
			// The inError flag is raised before verification and cleared only if verifyCredentials
			// returns, so a thrown ManagerException leaves inError set to true. getInstance reads
			// that flag to decide whether step 28 reopens the credentials screen.
			this.inError = true;
			ActivationBase.verifyCredentials(od, password, confirmPassword, ast);
			this.inError = false;
			// The values submitted are the stored defaults looked up above, not fields re-read
			// from the screen, with only the passwords taken from the screen.
			this.submitActivation(defaultSn, password, confirmPassword, defaultUserId, defaultActivationCode, defaultErc, challenge);
		}
	}

	/**
	 * Show the next step of the activation.
	 *
	 * @throws ManagerException 
	 */
	protected void proceedToNextStep() throws ManagerException {
		// The profile may be null. The isActive check below guards against that and falls through
		// to saveStep.
		OtpData otp = StorageManager.getCurrentProfile();
		// A multi-device profile takes precedence over everything else and ends with the
		// completion screen after the stored entries are cleared.
		if(AuthRules.isMultiDevice()) {
			ContextDataManager.clearEntries();
			context.showScreen(ResultMapper.mapCompletion());
			return;
		}
		// An active profile skips saveStep. An identifier is generated and the flow manager starts
		// the flow.
		if(otp != null && otp.isActive()) {
			generateIdentifier();
			AbstractFlowManager.getInstance().startFlow();
			return;
		}
		// Reached when the profile is missing or not active.
		saveStep();
	}

	@Override
	protected RequestParameters createRequest(String firstValue, String secondValue) {
		// Both values are sent along with the stored DSAPP initial vector and encrypted server
		// nonce. isLocked is called directly on the selected account, so an account must be
		// selected when a request is built.
		return SimpleActivationHelper.buildChallengeRequest(firstValue, secondValue,
				(String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR),
				(String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE),
				AbstractFlowManager.getInstance().getSelectedAccount().isLocked());
	}

	@Override
	protected void navigateTo(int result) {
		try {
			// The current step picks the handler. A step with no branch here is ignored and
			// nothing is shown.
			int step = context.getStep();
			if(step == 9) {
				processManualActivation(result);
			}
			else if(step == 10) {
				this.fetchActivationData(result);
			}
			else if(step == 11) {
				this.handleCredentialImage(result);
			}
			else if(step == 12) {
				this.handleFullActivation(result);
			}
			else if(step == 28) {
				this.startSerialActivation(result);
			}
			else if(step == 29) {
				this.handleRegistrationStep(result);
			}
			else if(step == 30) {
				this.handleSecurityState(result);
			}
			else if(step == 15) {
				this.handleScannedCodes(result);
			}
			else if(step == 16) {
				this.handleImageScan(result);
			}
			else if(step == 21) {
				this.onSelectItem(result);
			} 
			else if(step == 41) {
				this.proceedToNextStep();
			}
		} catch (final ManagerException ex) {
			// Only the error code CameraPermissionRequired gets the extra true flag for the error
			// mapper. Comparing from the literal side means a null error code does not throw.
			if("CameraPermissionRequired".equals(ex.getErrorCode()))
				context.showError(ErrorMapper.fromException(ex, true));
			else
				context.showError(ErrorMapper.fromException(ex));
		}
	}

	/**
	 * Handle step: manual activation.
	 *
	 * @param result activation result
	 * @throws ManagerException 
	 */
	private void processManualActivation(int result) throws ManagerException {
		if(result == 0) {
			this.proceedToNextStep();
		} else {
			// Screen parameter indexes used here: 9 is the serial, 4 the user ID, 3 the activation
			// code, 8 the ERC and 11 the challenge.
			String enteredSerialNumber = context.getParam(9);
			String password = context.getParam(2);
			String confirmPassword = context.getParam(14);
			String enteredUserId = context.getParam(4);
			String enteredActivationCode = context.getParam(3);
			String enteredErc = context.getParam(8);
			String enteredChallenge = context.getParam(11);
			if(!StringUtils.isEmpty(enteredErc))
				enteredErc = enteredErc.toUpperCase();
			OtpData otp = StorageManager.getCurrentProfile();
			OtpData activeOtp = StorageManager.getActiveProfile();
			ActivationConfig ast = this.activationContext.getActivationConfig();
			// The checks run in a fixed order: serial format, presence of a serial, serial range,
			// activation code, user ID, then challenge. The first one that fails throws and ends
			// the step.
			SimpleActivationHelper.validateSerialNumber(ast, enteredSerialNumber, ast.getSettings().getSerialFormat());
			SimpleActivationHelper.requireSerialNumber(otp, ast, enteredSerialNumber);
			// A 10-character serial is used as entered. Any other length gets the first three
			// characters of the current profile's serial in front. For example, entering "1234567"
			// with a profile serial starting "XYZ" gives "XYZ1234567". Only checkSerial sees this
			// form; submitActivation further down receives the serial as entered.
			String storedserial = enteredSerialNumber.length() == 10? enteredSerialNumber : otp.getSerialNumber().substring(0, 3) + enteredSerialNumber;
			ActivationBase.checkSerial(storedserial, ast);
			SimpleActivationHelper.validateActivationCode(ast, otp, activeOtp, enteredActivationCode);
			MessageCatalog mst = this.activationContext.getMessages();
			SimpleActivationHelper.validateUserIdentifier(mst, enteredUserId);
			ActivationBase.validateChallenge(otp, enteredChallenge);

			// With no queued action, or a current profile that is not flagged, the credentials are
			// verified and submitted now. Otherwise the entered values are kept and a summary
			// screen is shown.
			if(!AuthRules.hasQueuedAction() || !StorageManager.getCurrentProfile().isFlagged()) {
				// Same pattern as in startSerialActivation: inError stays true if verifyCredentials
				// throws, so a failed check is remembered across the next getInstance call and
				// submitActivation is skipped.
				this.inError = true;
				ActivationBase.verifyCredentials(otp, password, confirmPassword, mst);
				this.inError = false;
				this.submitActivation(enteredSerialNumber, password, confirmPassword, enteredUserId, enteredActivationCode, enteredErc, enteredChallenge);
			} else {
				// Collect user input
				ContextDataManager.storeWithOrigin(enteredSerialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI);
				ContextDataManager.storeWithOrigin(enteredUserId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
				ContextDataManager.storeWithOrigin(enteredActivationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI);
				ContextDataManager.storeWithOrigin(enteredErc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
				ContextDataManager.storeWithOrigin(enteredChallenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
				context.showScreen(ResultMapper.mapStoredData(mst));
			}
		}
	}

	/**
	 * Handle step: get activation data from QR Code.
	 *
	 * @param result activation result
	 * @throws ManagerException 
	 */
	private void handleCredentialImage(int result) throws ManagerException {
		if(result == 0) {
			proceedToNextStep();
		} else {
			// The configuration comes from the flow manager's current step, cast to
			// BaseActivationHandler, not from this handler's activationContext. The cast throws
			// ClassCastException if the current step is of another type.
			ActivationConfig est = ((BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep()).activationContext.getActivationConfig();
			ParsedMessage message;
			try{
				// Parameter 12 carries the scanned message. A parse failure becomes
				// CredentialMessageImageNotValid, and the parser's exception is not attached as
				// the cause.
				message = MessageParser.parseMultiPart(context.getParam(12));
			} catch(CodedException p) {
				throw new ManagerException("CredentialMessageImageNotValid", 
						est.getMessage("CredentialMessageImageNotValid").getText());
			}
			
			// Each value is taken from the message only if the policy needs it and is null
			// otherwise.
			boolean legacy = est.getPolicy().isLegacy();
			boolean needServerURL = est.getPolicy().isSecure();
			boolean needPassSign = est.hasPendingPrompt();
			boolean needUser = CustomizationManager.getActiveCustomization().getServerConfig().isUserIdRequired();

			String registrationId = legacy? message.getRegistrationId() : null;
			String serverUrl = needServerURL? message.getAuthorizationCode() : null;
			String passsign = needPassSign? message.getActivationPassword() : null;
			String user = needUser? message.getUserId() : null;

			boolean emptyRegistrationId = StringUtils.isEmpty(registrationId);
			boolean emtpyServerUrl = StringUtils.isEmpty(serverUrl);
			boolean emptyPasssign = StringUtils.isEmpty(passsign);

			// A value counts as missing only when it is both needed and empty. For example, with
			// legacy false the registration ID is null, yet registrationIdMissing stays false.
			boolean registrationIdMissing = emptyRegistrationId && legacy;
			boolean serverCodeMissing = emtpyServerUrl && needServerURL;
			boolean passSignMissing = emptyPasssign && needPassSign;

			// Store parsed credentials
			ContextDataManager.storeWithOrigin(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(serverUrl, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(passsign, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
			// The three values above are stored under SCANNER origin even when null. The user ID
			// is stored only when it is non-empty.
			if(!StringUtils.isEmpty(user)) {
				ContextDataManager.storeWithOrigin(user, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
			}
			// With nothing missing, the inputs are validated and the activation data is fetched in
			// the background. The wait message key is passed both to look up its text and as the
			// task's message identifier.
			if(!registrationIdMissing && !serverCodeMissing && !passSignMissing) {

				validateInputs(registrationId, serverUrl, passsign);
				BackgroundTask task = new ActivationTask(context, registrationId, serverUrl, passsign);
				String waitingMessage = est.getMessage("GetActivationDataWaitMessage").getText(); //$NON-NLS-1$
				task.start(ActivationTask.class.getName(), waitingMessage, "GetActivationDataWaitMessage");
			} else {
				// Some credentials are missing, ask for them
				context.showScreen(ResultMapper.mapStatus(est, registrationIdMissing, serverCodeMissing, passSignMissing, null, null, null));
			}
		}
	}

	/**
	 * Handle step: get activation data from webservice.
	 *
	 * @param result activation result
	 * @throws ManagerException 
	 */
	private void fetchActivationData(int result) throws ManagerException {
		if(result == 0) {
			proceedToNextStep();
		} else {
			BackgroundTask task;
			AbstractFlowManager mgr = AbstractFlowManager.getInstance();
			// As in handleCredentialImage, the configuration comes from the manager's current step
			// through a cast, not from activationContext.
			ActivationConfig est = ((BaseActivationHandler)mgr.getCurrentStep()).activationContext.getActivationConfig();
			// Parameters 7, 6, 5 and 4 hold the registration ID, authorization code, activation
			// password and user ID. For each one, an empty entry falls back on the value stored
			// for that type, and a non-empty entry is stored under UI origin.
			String registrationId = context.getParam(7);
			String serverUrl = context.getParam(6);
			String passsign = context.getParam(5);
			String user = context.getParam(4);
			if(StringUtils.isEmpty(registrationId)) {
				registrationId = (String) ContextDataManager.getByType(ContextDataManager.Type.REGISTRATION_ID);
			} else {
				ContextDataManager.storeWithOrigin(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.UI);
			}
			if(StringUtils.isEmpty(serverUrl)) {
				serverUrl = (String) ContextDataManager.getByType(ContextDataManager.Type.AUTHORIZATION_CODE);
			} else {
				ContextDataManager.storeWithOrigin(serverUrl, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.UI);
			}
			if(StringUtils.isEmpty(passsign)) {
				passsign = (String) ContextDataManager.getByType(ContextDataManager.Type.ACTIVATION_PASSWORD);
			} else {
				ContextDataManager.storeWithOrigin(passsign, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
			}
			if(StringUtils.isEmpty(user)) {
				user = (String) ContextDataManager.getByType(ContextDataManager.Type.USER_ID);
			} else {
				ContextDataManager.storeWithOrigin(user, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
			}

			// The user ID is stored or looked up above, but only the other three values go to
			// validateInputs and the task.
			validateInputs(registrationId, serverUrl, passsign);
			task = new ActivationTask(context, registrationId, serverUrl, passsign);
			String waitingMessage = est.getMessage("GetActivationDataWaitMessage").getText(); //$NON-NLS-1$
			task.start(ActivationTask.class.getName(), waitingMessage, "GetActivationDataWaitMessage");
		}
	}

	/**
	 * Handle step: registration.
	 *
	 * @param result registration result
	 * @throws ManagerException 
	 */
	private void handleRegistrationStep(int result) throws ManagerException {
		// ErrorCodeException from parsing the stored activation data is turned into a
		// ManagerException built from its error code, with the original as the cause.
		try {
			String userId;

			if(result == 0) {
				// With result 0, a pending sign requirement and no server user ID, the user prompt
				// is shown instead of moving on. It is filled with the UI user ID and the parsed
				// data's flag and sequence.
				if(AuthRules.hasPendingSign()) {
					String token = (String)ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
					if(token == null) {

						String fulldata = (String)ContextDataManager.getByType(ContextDataManager.Type.FULL_ACTIVATION_DATA);
						OtpData data = new OtpData(fulldata);
						userId = (String)ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
						context.showScreen(ResultMapper.mapUserPrompt(this.activationContext, userId, data.isFlagged(), data.getSequence(), true));
						return;
					}
				}
				proceedToNextStep();
			} else {
				// Any non-zero result submits the stored data at once.
				submitStoredData();
			}
		} catch (ErrorCodeException ex) {
			ActivationConfig die = this.activationContext.getActivationConfig();
			throw new ManagerException(ActivationUtils.createErrorFromResult(die, new OperationResult(ex.errorCode), 0), ex);
		}
	}

	/**
	 * Handle step: full activation.
	 *
	 * @param result full activation result
	 * @throws ManagerException 
	 */
	private void handleFullActivation(int result) throws ManagerException {
		if(result == 0) {
			proceedToNextStep();
		} else {
			String userId, fulldata;
			ActivationConfig die = this.activationContext.getActivationConfig();
			MessageCatalog est = this.activationContext.getMessages();
			try {
				fulldata = (String)ContextDataManager.getByType(ContextDataManager.Type.FULL_ACTIVATION_DATA);
				OtpData data = new OtpData(fulldata);
				// The stored data is submitted at once unless it is flagged and an action is
				// queued. For example, flagged true with no queued action still submits, while
				// flagged true with a queued action asks for the user ID first.
				if(!(data.isFlagged() && AuthRules.hasQueuedAction())) {
					submitStoredData();
				} else {
					// Collect user input
					userId = context.getParam(4);
					boolean needPending = AuthRules.hasPendingSign();
					// An empty user ID fails only when a pending sign is required. Otherwise even
					// an empty ID is stored under UI origin and the user-ID screen is shown.
					if(StringUtils.isEmpty(userId) && needPending) {
						throw new ManagerException("UserIdentifierEmpty", est.getMessage("UserIdentifierEmpty").getText());
					} else {
						ContextDataManager.storeWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
						context.showScreen(ResultMapper.mapUserIdRequired(est, userId, data.isFlagged(), data.getSequence()));
					}
				}

			} catch (ErrorCodeException ex) {
				throw new ManagerException(ActivationUtils.createErrorFromResult(die, new OperationResult(ex.errorCode), 0), ex);
			}
		}
	}

	/**
	 * Handle step: scanner code.
	 *
	 * @param result scanner result
	 * @throws ManagerException 
	 */
	private void handleScannedCodes(int result) throws ManagerException {
		if(result == 0) {
			proceedToNextStep();
		} else {
			// This uses the same rule as processManualActivation: with no queued action or an
			// unflagged profile, the entered data is submitted directly through
			// collectManualInput.
			if(!AuthRules.hasQueuedAction() || !StorageManager.getCurrentProfile().isFlagged()) {
				collectManualInput();
			} else {
				String serialNumber = context.getParam(9);
				String userId = context.getParam(4);
				String activationCode = context.getParam(3);
				String erc = context.getParam(8);
				String challenge = context.getParam(11);
				String manualPassword = context.getParam(5);
				if(!StringUtils.isEmpty(erc))
					erc = erc.toUpperCase();
				MessageCatalog mst = this.activationContext.getMessages();
				boolean needPending = AuthRules.hasPendingSign();
				// An empty user ID is rejected only when a pending sign is required.
				if(StringUtils.isEmpty(userId) && needPending) {
					throw new ManagerException("UserIdentifierEmpty", mst.getMessage("UserIdentifierEmpty").getText());
				} else {
					// Only non-empty fields are stored, so an empty field leaves any earlier
					// stored value of that type untouched. Parameter 5 adds the activation
					// password to the fields that processManualActivation stores.
					if(!StringUtils.isEmpty(serialNumber))
						ContextDataManager.storeWithOrigin(serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI);
					if(!StringUtils.isEmpty(userId))
						ContextDataManager.storeWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
					if(!StringUtils.isEmpty(activationCode))
						ContextDataManager.storeWithOrigin(activationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI);
					if(!StringUtils.isEmpty(erc))
						ContextDataManager.storeWithOrigin(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
					if(!StringUtils.isEmpty(challenge))
						ContextDataManager.storeWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
					if(!StringUtils.isEmpty(manualPassword))
						ContextDataManager.storeWithOrigin(manualPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);

					context.showScreen(ResultMapper.mapScannedCodes(this.activationContext));
				}
			}
		}
	}

	/**
	 * Handle step: scanner image.
	 *
	 * @param result scanner image result
	 * @throws ManagerException 
	 */
	private void handleImageScan(int result) throws ManagerException {
		if(result == 0) {
			proceedToNextStep();
		} else {
			ActivationConfig est = this.activationContext.getActivationConfig();
			// Parameter 12 holds the image data and parameter 15 a number parsed with
			// Integer.parseInt. A missing or non-numeric value throws NumberFormatException, which
			// navigateTo does not catch.
			Hashtable<String,String> vals = XmlResponseParser.parseQrCode(context.getParam(12), Integer.parseInt(context.getParam(15)), est, true);
			// Validation runs before anything is stored, so an invalid image stores no values.
			validateImageData(vals);

			// A key absent from the parsed table gives null for that value.
			String serialNumber = vals.get("SN");
			String activationCode = vals.get("AC");
			String passsign = vals.get("ACTIVATION_PASSWORD");
			String userId = vals.get("USERID");
			String erc = vals.get("ERC");
			String challenge = vals.get("CHALLENGE");

			// Every value, including nulls for absent keys, is stored under SCANNER origin.
			ContextDataManager.storeWithOrigin(serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(activationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(passsign, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SCANNER);
			ContextDataManager.storeWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SCANNER);

			OtpData otp = StorageManager.getCurrentProfile();

			// Both shortcut branches need no pending prompt, disabled settings, and either a
			// scanned USERID or no pending sign requirement. A flagged profile also needs a
			// pending action and gets the scanned-codes screen. An unflagged profile submits
			// through collectManualInput. For example, a flagged profile with no pending action
			// falls to the input-state screen.
			if(otp.isFlagged() && AuthRules.hasPendingAction() && !est.hasPendingPrompt() 
					&& (vals.containsKey("USERID") || !AuthRules.hasPendingSign()) && !est.getSettings().isEnabled()) {
				// can perform full activation
				context.showScreen(ResultMapper.mapScannedCodes(this.activationContext));
				return;
			} else if(!otp.isFlagged() && !est.hasPendingPrompt()
					&& (vals.containsKey("USERID") || !AuthRules.hasPendingSign()) && !est.getSettings().isEnabled()) {
				// needs credentials for completion
				collectManualInput();
				return;
			} else {
				// Show scanner results since it doesn't contain enough information
				context.showScreen(ResultMapper.mapInputState(this.activationContext, serialNumber, activationCode, passsign, userId, erc, challenge, !StringUtils.isEmpty(userId)));
				return;
			}
		}
	}

	/**
	 * Validates the values read from a scanned activation image.
	 *
	 * @param values the parsed image values
	 * @throws ManagerException if the image content is invalid
	 */
	private void validateImageData(Hashtable<String,String> values) throws ManagerException {
		MessageCatalog messages = this.activationContext.getActivationConfig();
		// SN and AC must both be present and SN must be exactly 10 characters. A Hashtable holds
		// no null values, so once containsKey passes, get returns a string and length cannot
		// throw.
		if(!values.containsKey("SN") || !values.containsKey("AC")
				|| values.get("SN").length() != 10) {
			throw new ManagerException("ImageInvalid", messages.getMessage("ImageInvalid").getText());
		}
		OtpData otp = StorageManager.getCurrentProfile();
		// A serial that passes the length check must also pass checkSerial.
		ActivationBase.checkSerial(values.get("SN"), messages);
		String activationCode = values.get("AC");
		// The profile's locked state chooses the format rule. An unlocked profile needs an
		// extended code and a locked one a standard code, so exactly one of these two checks
		// applies.
		if(!otp.isLocked() && !StringUtils.isValidExtendedCode(activationCode)) {
			throw new ManagerException("ImageInvalid", messages.getMessage("ImageInvalid").getText());
		}
		if(otp.isLocked() && !StringUtils.isValidStandardCode(activationCode)) {
			throw new ManagerException("ImageInvalid", messages.getMessage("ImageInvalid").getText());
		}
		// The limit comes from the current profile. A code as long as the limit passes; for
		// example, with a limit of 16, a 17-character code fails.
		int maxLength = AuthRules.computeLimit(otp);
		if(activationCode.length() > maxLength) {
			throw new ManagerException("ImageInvalid", messages.getMessage("ImageInvalid").getText());
		}
	}

	/**
	 * Handle step: input state.
	 *
	 * @param result the result code
	 * @throws ManagerException 
	 */
	private void handleSecurityState(int result) throws ManagerException {
		// All six values are looked up over the UI and SCANNER origins before the result is
		// checked. Only the result-0 input-state screen uses them.
		String serialNumber = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.SERIAL_NUMBER, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
		String userId = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.USER_ID, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
		String activationCode = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.ACTIVATION_CODE, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
		String erc = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.ERC, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
		String challenge = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.CHALLENGE, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
		String passsign = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.ACTIVATION_PASSWORD, 
				new ContextDataManager.Origin[] {ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});

		if(result == 0) {
			ServerConfig serverConfig = CustomizationManager.getActiveCustomization().getServerConfig();
			BaseActivationHandler hand = (BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep();
			ActivationConfig ast = hand.activationContext.getActivationConfig();
			// The user ID is shown when a scanner user ID is stored, whatever its content.
			boolean showUserId = ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER) != null;
			boolean askSign = ast.hasPendingPrompt();
			// A user ID is needed only if the server configuration requires one and none was
			// scanned.
			boolean needUser = serverConfig.isUserIdRequired() && !showUserId;
			// The flow moves on only when no pending prompt is asked for, no user ID is needed and
			// the settings are disabled. Any one of these brings back the input-state screen with
			// the stored values.
			if(!askSign && !needUser && !ast.getSettings().isEnabled()) {
				this.proceedToNextStep();
			} else {
				context.showScreen(ResultMapper.mapInputState(this.activationContext, serialNumber, activationCode, passsign, userId, erc, challenge, showUserId));
			}
		} else {
			// Any non-zero result submits the entered values.
			collectManualInput();
		}	
	}

	/**
	 * Collects the entered activation data, falling back on scanned values, and starts the activation.
	 *
	 * @throws ManagerException 
	 */
	private void collectManualInput() throws ManagerException {
		String serialNumber = context.getParam(9);
		String activationCode = context.getParam(3);
		String activationPassword = context.getParam(5);
		String userId = context.getParam(4);
		String enteredErc = context.getParam(8);
		String challenge = context.getParam(11);
		String password = context.getParam(2);
		String confirmPassword = context.getParam(14);
		// Each non-empty field is stored under UI origin and used as entered. An empty field falls
		// back only on the SCANNER value, not on an earlier UI value.
		if(!StringUtils.isEmpty(serialNumber)) {
			ContextDataManager.storeWithOrigin(serialNumber, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI);
		} else {
			serialNumber = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.SCANNER);
		}
		if(!StringUtils.isEmpty(activationCode)) {
			ContextDataManager.storeWithOrigin(activationCode, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI);
		} else {
			activationCode = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.SCANNER);
		}
		if(!StringUtils.isEmpty(activationPassword)) {
			ContextDataManager.storeWithOrigin(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
		} else {
			activationPassword = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
		}
		if(!StringUtils.isEmpty(userId)) {
			ContextDataManager.storeWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
		} else {
			userId = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
		}
		String erc;
		if(!StringUtils.isEmpty(enteredErc)) {
			// An entered ERC is upper-cased before it is stored. A scanned ERC is used as stored.
			erc = enteredErc.toUpperCase();
			ContextDataManager.storeWithOrigin(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
		} else {
			erc = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.ERC, ContextDataManager.Origin.SCANNER);
		}
		if(!StringUtils.isEmpty(challenge)) {
			ContextDataManager.storeWithOrigin(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
		} else {
			challenge = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SCANNER);
		}
		// The passwords go straight to the helper and are never stored. startFlow is reached only
		// if the activation call returns.
		SimpleActivationHelper.activateWithActivationCode(serialNumber, activationCode, activationPassword, userId, erc, challenge, password, confirmPassword);
		startFlow();
	}

	@Override
	protected void showNextStep() {
		// The auto-login check runs before any screen is chosen.
		checkAutoLogin();
		ActivationConfig est = this.activationContext.getActivationConfig();
		// A complete configuration leads either to the final screen or, if the flow is not yet
		// completed, to a fetch of the activation data. Policy mode 1 chooses the password prompt
		// over the setup-complete screen.
		if(est.isComplete()) {
			// Proceed to final step
			if(AuthRules.hasCompletedFlow(true)) {
				if(est.getPolicy().getMode() == 1)
					context.showScreen(ResultMapper.mapPasswordPrompt(this.activationContext));
				else
					context.showScreen(ResultMapper.mapSetupComplete(est));
			} else {
				// The task gets no registration ID, authorization code or password.
				BackgroundTask task = new ActivationTask(context, null, null, null);
				String waitingMessage = est.getMessage("GetActivationDataWaitMessage").getText();
				task.start(ActivationTask.class.getName(), waitingMessage, "GetActivationDataWaitMessage");
			}
		} 
		else if(est.getSettings().getCount() == 0) {
			context.showScreen(ResultMapper.mapPasswordNeeded(this.activationContext));;
		}
		else if(AbstractFlowManager.getInstance().hasCamera()) {
			// The user needs to select an account
			context.showScreen(ResultMapper.mapAccountChoice(this.activationContext));;
		} else {
			context.showScreen(ResultMapper.mapInputState(this.activationContext, null, null, null, null, null, null, false));;
		}
	}

	/**
	 * Computes the OTP from the entered password and the challenge; the second entry stays empty.
	 */
	@Override
	protected String[] computeCredentials() throws ManagerException {
		// When the flow can be completed, the OTP is computed from the password in parameter 2 and
		// a challenge. Otherwise the base handler computes the credentials.
		if(AuthRules.isCompletable()) {
			String password = context.getParam(2);
			String challenge = context.getParam(11);
			// Only a null challenge triggers the fallback, not an empty one. The fallback looks
			// over the SERVER, UI and SCANNER origins, passed in that order.
			if(challenge == null) {
				challenge = (String)ContextDataManager.getByTypeAndOrigins(ContextDataManager.Type.CHALLENGE, 
						new ContextDataManager.Origin[] {ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
			}
			String timeVal = ActivationUtils.generateOtp(password, challenge);
			return new String[] { timeVal, null };
		}
		return super.computeCredentials();
	}

	/**
	 * Stores the credentials received at launch and fetches the activation data, or asks for missing credentials.
	 */
	@Override
	public void submitCredentials(String codeValue, String prefix, String part, String userId) throws ManagerException {
		// Settings are prepared first because the configuration read next comes from
		// activationContext.
		this.prepareSettings();
		ActivationConfig st = this.activationContext.getActivationConfig();
		boolean needLegacy = st.getPolicy().isLegacy();
		boolean needURL = st.getPolicy().isSecure();
		boolean needPassSign = st.hasPendingPrompt();

		boolean emptyRegistrationId = StringUtils.isEmpty(codeValue);
		boolean emtpyServerUrl = StringUtils.isEmpty(prefix);
		boolean emptyPasssign = StringUtils.isEmpty(part);
		boolean emptyUser = StringUtils.isEmpty(userId);

		// The same missing rule as handleCredentialImage applies: a value counts only when the
		// policy needs it and it is empty. For example, an empty part with no pending prompt is
		// not missing.
		boolean registrationIdMissing = emptyRegistrationId && needLegacy;
		boolean serverCodeMissing = emtpyServerUrl && needURL;
		boolean passSignMissing = emptyPasssign && needPassSign;

		// Store parsed credentials
		if(!emptyRegistrationId)
			ContextDataManager.storeWithOrigin(codeValue, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.AUTOLAUNCH);
		if(!emtpyServerUrl)
			ContextDataManager.storeWithOrigin(prefix, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.AUTOLAUNCH);
		if(!emptyPasssign)
			ContextDataManager.storeWithOrigin(part, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.AUTOLAUNCH);
		if(!emptyUser)
			ContextDataManager.storeWithOrigin(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.AUTOLAUNCH);

		// With nothing missing, the raw values go to the background task. Otherwise they are
		// passed to the status screen so that the fields already received can be prefilled.
		if(!registrationIdMissing && !serverCodeMissing && !passSignMissing) {

			BackgroundTask task = new ActivationTask(context, codeValue, prefix, part);
			String waitingMessage = st.getMessage("GetActivationDataWaitMessage").getText(); //$NON-NLS-1$
			task.start(ActivationTask.class.getName(), waitingMessage, "GetActivationDataWaitMessage");
		} else {
			// Some credentials are missing, ask for them
			context.showScreen(ResultMapper.mapStatus(st, registrationIdMissing, serverCodeMissing, passSignMissing, codeValue, prefix, part));
		}
	}

	/**
	 * Complete the activation.
	 * @throws ManagerException 
	 */
	public void submitStoredData() throws ManagerException {
		String userId = context.getParam(4);
		String password = context.getParam(2);
		String confirmPassword = context.getParam(14);
		// An empty screen user ID falls back on the SERVER-origin value only.
		if(StringUtils.isEmpty(userId)) {
			userId = (String) ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
		}
		String fulldata = (String) ContextDataManager.getByType(ContextDataManager.Type.FULL_ACTIVATION_DATA);
		String erc = (String) ContextDataManager.getByType(ContextDataManager.Type.ERC);
		// With a PIN required, registration uses the stored DSAPP nonce and initial vector.
		// Otherwise it uses the stored activation password and client nonce, through the serial
		// number helper.
		if(AuthRules.hasPinRequired()) {
			String serverNonce = (String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
			String initialVector = (String) ContextDataManager.getByType(ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
			ActivationHelper.performRegistration(password, confirmPassword, userId, fulldata, erc, serverNonce, initialVector);
		} else {
			String activationPassword = (String) ContextDataManager.getByType(ContextDataManager.Type.ACTIVATION_PASSWORD);
			String clientNonce = (String) ContextDataManager.getByType(ContextDataManager.Type.CLIENT_NONCE);
			SimpleActivationHelper.activateWithSerialNumber(password, confirmPassword, userId, fulldata, erc, activationPassword, clientNonce);
		}
		// The flow starts only if the registration call returns without throwing.
		startFlow();
	}

}
