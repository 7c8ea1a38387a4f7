/*
 * Runs the secure-channel part of the flow, keyed on the context's current step. handleEvent sends
 * steps 38, 39, 40, 46 and 47 to their callbacks. Step 38 loads a profile from stored input, the
 * server message or parameter 12, then acts on the message type: it starts an account flow, checks
 * a deactivation, or handles a transaction or signed message. Those paths check the license and
 * crypto application, then show a screen or unlock through MessageUtils and send the OTP. Fields
 * set by setters or earlier steps carry state between calls, and ContextDataManager holds the
 * pending request between screens.
 */
package app.activation3;

import requests.AccountRequest;
import items.CredentialItem;
import app.obneza.OtpData;
import app.obneza.RandomBytes;
import app.obneza.StringUtil;
import listeners.FlowListener;
import images.ImageEntry;
import images.ImageEntryDetail;
import app.parser.MessageParser;
import app.parser.ParseState;
import results.AuthResponse;
import results.InitResponse;
import response.DigipassResponse.ResponseBlock;
import app.session.ActivationState;
import app.task.BackgroundTask;
import app.task.ConfirmationMessageTask;
import app.task.SecureChannelTask;
import requests.RequestParameters;
import utils.StringUtils;
import app.activation.AutoLaunchHandler;
import app.activation.ActivationUtils;
import obneza.ObnezaApi;
import errors.CodedException;
import exceptions.CancelException;
import exceptions.ManagerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import java.io.UnsupportedEncodingException;
import java.util.List;
import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;

/**
 * This class handles secure channel messages.
 */
public class SecureChannelHandler extends FlowBase {
	/**
	 * Set only by setStoredInput and never cleared. While true, results, cancels and errors go to
	 * AutoLaunchHandler instead of screens, and only message type 3 is accepted.
	 */
	private boolean usesStoredInput;
	private String storedInput;
	/**
	 * Set when step 39 catches a password-format or wrong-password code. handleEvent then shows
	 * the error on the view instead of returning it to AutoLaunchHandler, and resets the flag.
	 */
	private boolean passwordRejected;
	/**
	 * Comes from setChallenge or, for type 3 messages, from the server CHALLENGE_KEY value. A
	 * non-empty value routes to handleActionMessage and fills %_Challenge_% in templates.
	 */
	private String challenge;
    /**
     * Taken from field 3 of a transaction message or from the parsed state's length.
     * createValidationMessage later uses it for the unlock.
     */
    private int cryptoAppIndex;
    private String domainName;
    private String actionId;
    private String transactionId;
    /**
     * Set once an internal wait task starts; from then on getInstance always proceeds to the next
     * step.
     */
    private boolean internalValidation = false;
    /**
     * Set by markDetailRequested. It makes runStep start the detail task and makes step 38 read
     * its source from the server message.
     */
    private boolean detailShown = false;
    /**
     * Set when a validation message is built, so getInstance at step 47 proceeds; getInstance
     * clears it.
     */
    private boolean detailRequested = false;
    private CredentialItem instance;

	public SecureChannelHandler(FlowListener caller, CredentialItem instance) {
		super(caller);
		this.instance = instance;
	}

	/**
	 * The request is stored by type so handlePasswordCallback can read it back at step 39. The
	 * idle timer starts before the message screen is shown.
	 */
	private void showSecureChannelMessage(AccountRequest request, ParseState state) {
		ContextDataManager.store(request, Type.SECURE_CHANNEL_MESSAGE);
		AbstractFlowManager.getInstance().startIdleTimer();
		context.showScreen(ResultMapper.secureChannelResult(instance,state));
	}

	private void handleSecureChannelMessage(AccountRequest request, ParseState state)
			throws ManagerException {
		try {
			// With no context, nothing is unlocked or sent.
			if (context != null) {
				AuthResponse response = MessageUtils.unlockAndProcess(context.getParam(2), instance,
						request, state.getLength(), instance.isSecureChannelEnabled());
				if (usesStoredInput) {
						AutoLaunchHandler.getInstance().returnWithOtp(response.getOtp());
				} else {
					sendResult(request, state, response);
				}
			}
		} catch (CancelException caught) {
			// A cancelled unlock goes through getInstance, which chooses by step and flags whether
			// to proceed or show a screen.
			getInstance();
		}
	}

	private void handleDeactivateMessage(AccountRequest request) throws ManagerException {
		        // Type 2 selects the deactivation license error texts if no account matches the
		        // serial number.
		        checkLicense(request.serialNumber, (byte) 2);
				String messageData = MessageUtils.extractMessageData(request, instance);
				// The minor version parsed from the message must equal the profile's key type, or
				// the deactivation is refused.
				int code = parseDeactivateCode(messageData);
				OtpData profile = StorageManager.getCurrentProfile();
				if (code != profile.getKeyType()) {
					String message = instance.getMessage("DeactivateMessageInstanceIncorrect").getText();
					throw new ManagerException("DeactivateMessageInstanceIncorrect", message);
				}
	}

	private void handleTransactionMessage(AccountRequest request) throws ManagerException {

		checkLicense(request.serialNumber, (byte) 3);

		String messageData = MessageUtils.extractMessageData(request, instance);

	    // The decoded bytes are read with the platform default charset and must split on ";" into
	    // exactly six fields. For example, "a;b;T1;4;c;dom" gives transaction T1, index 4 and
	    // domain "dom". split drops trailing empty fields, so an empty last field yields five
	    // parts and is rejected.
	    String parenthesisString = new String(StringUtils.decodeBytes(messageData));

		String[] splitStrings = parenthesisString.split(";");
		if (splitStrings.length != 6) {
			String message = instance.getMessage("TransactionMessageNotValid").getText();
			throw new ManagerException("TransactionMessageNotValid", message);
		}

		transactionId = splitStrings[2];
	    // A non-numeric index field is reported as TransactionMessageNotValid.
	    try {
	        cryptoAppIndex = Integer.parseInt(splitStrings[3]);
	    } catch (NumberFormatException e) {
	        String message = instance.getMessage("TransactionMessageNotValid").getText();
	        throw new ManagerException("TransactionMessageNotValid", message);
	    }
		domainName = splitStrings[5];

		OtpData profile = StorageManager.getCurrentProfile();

		ResponseBlock block = profile.findBlock(cryptoAppIndex);
		if (!RandomBytes.isBlockValid(block) ||
				(instance.isSecureChannelEnabled() && !RandomBytes.isBlockValid(block))) {
			throw new ManagerException("Integration issue: crypto application is not a secure channel application");
		}

		instance.setTransactionId(transactionId);
		// The request is kept under the NOTIFICATION origin for createValidationMessage to
		// retrieve after the user confirms.
		ContextDataManager.storeWithOrigin(request, Type.SECURE_CHANNEL_MESSAGE, Origin.NOTIFICATION);
		context.showScreen(ResultMapper.transactionResult(instance));
	}

	private void handleActionMessage(AccountRequest request) throws ManagerException {
		// The action id is read back from the value runStep stored. "03" is handled as a
		// transaction, "05" as a confirmed transaction, and anything else is rejected.
		actionId = (String)ContextDataManager.getByTypeAndOrigin(Type.SECURE_CHANNEL_ACTION_ID, Origin.NOTIFICATION);
		if ("03".equals(actionId)) {
			handleTransactionMessage(request);
		} else if ("05".equals(actionId)) {
	        handleConfirmedTransaction(request);
		} else {
			String message = instance.getMessage("TransactionMessageNotValid").getText();
			throw new ManagerException("TransactionMessageNotValid", message);
		}
	}

	private void handleSignedMessage(AccountRequest request) throws ManagerException{

        ParseState state = parseAndCheckMessage(request);

        // Flag bit 7 unset: no OTP is computed and the result is sent with a null response. When
        // the PIN must be typed, or when bits 3 and 5 are both set, the message is shown first. Otherwise the
        // OTP is computed at once.
        if (state.isFlagBit7()) {
            if (AuthRules.isPinEntryRequired()) {
                showSecureChannelMessage(request, state);
            } else if (state.isFlagBit3()) {
                if (state.isFlagBit5()) {
                    showSecureChannelMessage(request, state);
                } else {
                    handleSecureChannelMessage(request, state);
                }
            } else {
                handleSecureChannelMessage(request, state);
            }
        } else {
            // Only here is a null response passed. sendResult reads the response only when flag
            // bit 7 is set, so this path skips it.
            sendResult(request, state, null);
        }
    }

	private void handleConfirmedTransaction(AccountRequest request) throws ManagerException {
        checkLicense(request.serialNumber, (byte) 3);
        ParseState state;
        try {
        	state = parseAndCheckMessage(request);
        	// The parsed length becomes the crypto application index later used by
        	// createValidationMessage.
        	cryptoAppIndex = state.getLength();
        	ContextDataManager.storeWithOrigin(request, Type.SECURE_CHANNEL_MESSAGE, Origin.NOTIFICATION);
        	context.showScreen(ResultMapper.confirmedResult(instance, state));
        }
        catch (ManagerException ex) {
			// Other error codes pass through unchanged. TransactionMessageNotValid is rethrown
			// with its text looked up again from this instance.
			if(!ex.getErrorCode().equals("TransactionMessageNotValid")){
				throw ex;
			}
			else{
	            String message = instance.getMessage("TransactionMessageNotValid").getText();
	            throw new ManagerException("TransactionMessageNotValid", message);
			}
        }
    }

    private ConfirmationMessageTask createValidationMessage() throws ManagerException, CancelException {
		AuthResponse response;
		RequestParameters parameters;
		ConfirmationMessageTask task;
		// Reads the request stored under the NOTIFICATION origin and removes it once the OTP is
		// computed, so it isn't reused.
		AccountRequest request = (AccountRequest)ContextDataManager.getByTypeAndOrigin(Type.SECURE_CHANNEL_MESSAGE, Origin.NOTIFICATION);
		response = MessageUtils.unlockAndProcess(context.getParam(2), instance, request, cryptoAppIndex,
				instance.isSecureChannelEnabled());
		ContextDataManager.removeByType(Type.SECURE_CHANNEL_MESSAGE);
		parameters = instance.getValidationTemplate().copy();
		StringUtil.replaceInMessage(parameters, "%_OTP_%", response.getOtp());
		StringUtil.replaceInMessage(parameters, "%_Challenge_%", challenge);
        String userInput = AbstractFlowManager.getInstance().getSelectedAccount().getUserId();
        if(userInput != null){
            // The user id is split on "@": "name@domain" fills identifier "name" and domain
            // "domain", and extra "@" parts are ignored. An id without "@" uses the whole id and
            // the message's domainName.
            String[] parts = userInput.split("@");
            if(parts.length >1){
                StringUtil.replaceInMessage(parameters, "%_UserIdentifier_%", parts[0]);
                StringUtil.replaceInMessage(parameters, "%_Domain_%", parts[1]);
			}
			else {
                StringUtil.replaceInMessage(parameters, "%_UserIdentifier_%", parts[0]);
                StringUtil.replaceInMessage(parameters, "%_Domain_%", domainName);
            }
        }

		task = new ConfirmationMessageTask(context, instance, parameters);
		// This flag lets getInstance move on from step 47 after this task.
		detailRequested = true;
		return task;
	}

	private ConfirmationMessageTask createRejectionMessage() throws ManagerException {
		ConfirmationMessageTask task;
		RequestParameters parameters = instance.getRejectionTemplate().copy();
    	try {

            // The challenge is UTF-8 encoded and then hex encoded, the body a key request carries,
            // before the application data is loaded. A null challenge throws here.
            AccountRequest request = ActivationUtils.loadApplicationData(AbstractFlowManager.getInstance().getSelectedAccount(), StringUtils.encodeHex(challenge.getBytes("UTF-8")));
            // The mac of the loaded request, not the raw challenge, fills %_Challenge_%.
            StringUtil.replaceInMessage(parameters, "%_Challenge_%", request.mac);
			task = new ConfirmationMessageTask(context, instance, parameters);
		} catch (UnsupportedEncodingException e) {
			throw new ManagerException("TransactionMessageNotValid",
                    instance.getMessage("TransactionMessageNotValid").getText());
		}
		return task;
	}

	private void handleValidationCallback(int event) throws ManagerException {
		try {
			// Event 17 builds and starts the validation task. Any other event finishes and
			// proceeds to the next step.
			if (event == 17) {
				ConfirmationMessageTask task = createValidationMessage();
				String message = instance.getMessage("ValidationWaitMessage").getText();
				task.start(ConfirmationMessageTask.class.getName(), message, "ValidationWaitMessage");
			} else {
				generateIdentifier();
				AbstractFlowManager.getInstance().proceedNext();
			}
		} catch (CancelException caught) {
			getInstance();
		}
	}

	private void handlePasswordCallback(int event) throws ManagerException {
		// Event 0 finishes without unlocking; with stored input the auto-launch is cancelled
		// instead of proceeding.
		if (event == 0) {
			generateIdentifier();
			if (usesStoredInput) {
                AutoLaunchHandler.getInstance().cancel();
                return;
			}
			AbstractFlowManager.getInstance().proceedNext();
			return;
		}
		try {
			AccountRequest request = (AccountRequest)ContextDataManager.getByType(Type.SECURE_CHANNEL_MESSAGE);
			ParseState state = MessageUtils.parseMessage(request, instance);
			AuthResponse response = MessageUtils.unlockAndProcess(context.getParam(2), instance,
					request, state.getLength(), instance.isSecureChannelEnabled());
			if (usesStoredInput) {
				generateIdentifier();
				String otp = response.getOtp();
				AutoLaunchHandler.getInstance().returnWithOtp(otp);
			} else {
				sendResult(request, state, response);
			}
		} catch (ManagerException caught) {
			// These codes mark a rejected password so the error is shown on the view for another
			// attempt. The exception is still rethrown to handleEvent.
			if ("PasswordEmpty".equals(caught.getErrorCode()) ||
					"PasswordCharactersNotAlphanumeric".equals(caught.getErrorCode()) ||
					"PasswordCharactersNotNumeric".equals(caught.getErrorCode()) ||
					"PasswordTooShort".equals(caught.getErrorCode()) ||
                    "PasswordWrong".equals(caught.getErrorCode())) {
				passwordRejected = true;
			}
			throw caught;
		} catch (CancelException caught) {
			getInstance();
		}
	}

	private void handleValidationWait(int event) throws ManagerException {
		String message;
		BackgroundTask task;
		String name = "ValidationWaitMessage";
		try {
			// Event 30 validates, but when the PIN must be typed it dispatches the validation result instead.
			// Event 31 rejects. Any other event leaves.
			if (event == 30) {
				if (AuthRules.isPinEntryRequired()) {
					AbstractFlowManager.getInstance().startIdleTimer();
					context.showScreen(ResultMapper.validationResult(instance));
					return;
				}
				task = createValidationMessage();
				message = instance.getMessage(name).getText();
			} else if (event == 31) {
				task = createRejectionMessage();
				name = "RejectionWaitMessage";
				message = instance.getMessage(name).getText();
			} else {
				generateIdentifier();
				AbstractFlowManager.getInstance().proceedNext();
				return;
			}
			// Validation and rejection tasks both run under the ConfirmationMessageTask class
			// name, with the message key chosen above.
			task.start(ConfirmationMessageTask.class.getName(), message, name);
		} catch (CancelException caught) {
			getInstance();
		}
	}

	private void handleFinalState(int event) throws ManagerException {
		// Event 29 restarts the selected flow; other events finish, cancel or return an empty OTP.
		if (event == 29) {
			generateIdentifier();
			AbstractFlowManager.getInstance().startSelectedFlow(false);
		} else {
			if (usesStoredInput) {
				generateIdentifier();
				if (event == 0) {
                    AutoLaunchHandler.getInstance().cancel();
                }
				else
                    AutoLaunchHandler.getInstance().returnWithOtp("");
			} else {
				// The context closes only when both rules hold; otherwise the flow proceeds to the
				// next step.
				if (AuthRules.isSingleEligible() && AuthRules.hasAnyCandidate()) {
					context.close();
				} else {
					generateIdentifier();
					AbstractFlowManager.getInstance().proceedNext();
				}
			}
		}
	}

	private RequestParameters buildChallengeParameters(AccountRequest request, AuthResponse response) {
		RequestParameters parameters = instance.getValidationTemplate().copy();
		StringUtil.replaceInMessage(parameters, "%_SecureChannelMessage_%", request.mac);
		StringUtil.replaceInMessage(parameters, "%_OTP_%", response.getOtp());
		return parameters;
	}

	private void sendResult(AccountRequest request, ParseState state, AuthResponse response) throws ManagerException {
		// Internal instances either wait on a confirmation task (requiresWait) or hand the
		// parameters straight to the flow manager. All other cases show the result screen.
		if (state.isFlagBit7() && instance.isInternal()) {
			RequestParameters parameters = buildChallengeParameters(request, response);
			if (instance.requiresWait()) {
				internalValidation = true;
				BackgroundTask task = new ConfirmationMessageTask(context, instance, parameters);
				String message = instance.getMessage("InternalValidationWaitMessage").getText();
				task.start(ConfirmationMessageTask.class.getName(), message, "InternalValidationWaitMessage");
			} else {
				AbstractFlowManager.getInstance().processResponse(parameters);
				generateIdentifier();
			}
		} else {
				context.showScreen(ResultMapper.sendResultMessage(instance, state, response, usesStoredInput,
                        instance.getMode(), instance.getOptions(), instance.getAttempts()));
		}
	}

	private int parseDeactivateCode(String value) throws ManagerException {
		int code;
		try {
			// Only the minor part of the parsed version is used as the deactivation code.
			code = MessageParser.parseVersion(value).getMinor();
		} catch (CodedException caught) {
			String message = instance.getMessage("DeactivateMessageNotValid").getText();
			throw new ManagerException("DeactivateMessageNotValid", message);
		}
		return code;
	}

    private ParseState parseAndCheckMessage(AccountRequest request) throws ManagerException {
        ParseState state;
        checkLicense(request.serialNumber, (byte) 3);
        state = MessageUtils.parseMessage(request, instance);
        OtpData profile = StorageManager.getCurrentProfile();
        ResponseBlock block = profile.findBlock(state.getLength());
        // Same block test as for transaction messages, but with the crypto-application-index error
        // code.
        if (!RandomBytes.isBlockValid(block) ||
                (instance.isSecureChannelEnabled() && !RandomBytes.isBlockValid(block))) {
            String message = instance.getMessage("TransactionMessageCryptoApplicationIndexIncorrect").getText();
            throw new ManagerException("TransactionMessageCryptoApplicationIndexIncorrect", message);
        }
        return state;
    }

	/**
	 * Selects the first stored account whose profile serial matches case-insensitively; accounts
	 * without a profile are skipped. Type 3 selects transaction texts and any other type
	 * deactivation texts.
	 */
	private void checkLicense(String serialNumber, byte type) throws ManagerException {
	    ActivationState found = null;

	    List<ActivationState> states = StorageManager.getInstance().getState().getAccounts();
	    for (int i = 0; i < states.size() && found == null; i++) {
	        ActivationState state = states.get(i);
	        OtpData profile = StorageManager.getProfile(state);
	        if (profile != null && serialNumber.compareToIgnoreCase(profile.getSerialNumber()) == 0) {
	            found = state;
	        }
	    }

		if (found == null) {
			String message;
			if (type == 3) {
				message = instance.getMessage("TransactionMessageLicenseIncorrect").getText();
				throw new ManagerException("TransactionMessageLicenseIncorrect", message);
			}
			message = instance.getMessage("DeactivateMessageLicenseIncorrect").getText();
			throw new ManagerException("DeactivateMessageLicenseIncorrect", message);
		}
        AbstractFlowManager.getInstance().setSelectedAccount(found);
    }

	@Override
	public void getDeviceIdentifier() {
		// The geolocation check runs only with a positive amount on a secure-channel instance;
		// otherwise runStep runs at once.
		if(AuthRules.hasPositiveAmount() && instance.isSecureChannelEnabled())
			checkGeolocation();
		else
			runStep();
	}

    @Override
    public void getInstance() {
        try {
            if (internalValidation) {
                generateIdentifier();
                AbstractFlowManager.getInstance().proceedNext();
            } else {
                // While checkPending is set, nothing happens here.
                if (!AbstractFlowManager.getInstance().checkPending) {
                    if (context.getStep() == 39) {
                        List<ActivationState> items = StorageManager.getInstance().getState().getAccounts();
                        // Expects at least one stored account. Only a mode-2 first profile clears
                        // all accounts, saves and closes; otherwise step 39 does nothing.
                        OtpData activeProfile = StorageManager.getProfile(items.get(0));
                        if (activeProfile.isMode2()) {
                            StorageManager.getInstance().getState().getAccounts().clear();
                            StorageManager.getInstance().save();
                            context.close();
                        }
                    } else if (context.getStep() == 38) {
                        context.showScreen(ResultMapper.cancelResult(instance));
                    } else if (context.getStep() != 47 || detailRequested) {
                        generateIdentifier();
                        AbstractFlowManager.getInstance().proceedNext();
                    }
                    detailRequested = false;
                    return;
                }
            }
        } catch (ManagerException caught) {
            context.showError(ErrorMapper.fromException(caught));
            return;
        }
    }

	@Override
	public void onResult(int event) {
		try {
			if (!AbstractFlowManager.getInstance().checkPending) {
				if (context.getStep() == 38) {
					// Event 17 in state 38 (a deactivation confirmed) removes and saves the selected
					// account and then clears the selection. A new flow starts when accounts exist.
					if (event == 17) {
						StorageManager.getInstance().getState().removeAccount(AbstractFlowManager.getInstance().getSelectedAccount());
						StorageManager.getInstance().save();
						AbstractFlowManager.getInstance().setSelectedAccount(null);
						if (StorageManager.getInstance().getState().getAccounts().size() > 0) {
							generateIdentifier();
							AbstractFlowManager.getInstance().startFlow();
						} else {
							generateIdentifier();
							// With no accounts left, the step is switched with
							// setStepToSecure(false) instead of starting a flow.
							AbstractFlowManager.getInstance().setStepToSecure(false);
						}
					} else {
						generateIdentifier();
						AbstractFlowManager.getInstance().startFlow();
					}
				}
			}
		} catch (ManagerException caught) {
			context.showError(ErrorMapper.fromException(caught));
		}
	}

	@Override
	public void handleEvent(int event) {
		try {
			switch (context.getStep()) {
				case 39:
					handlePasswordCallback(event);
					break;
				case 38:
					handleTransactionCallback(event);
					break;
				case 40:
					handleFinalState(event);
					break;
				case 46:
					handleValidationWait(event);
					break;
				case 47:
					handleValidationCallback(event);
					break;
			}
		} catch (ManagerException caught) {
			// With stored input, errors go back to AutoLaunchHandler, unless a password was
			// rejected. Then the error is shown on the current view, if one exists, and the flag
			// is reset.
			if (usesStoredInput == true && !passwordRejected) {
				generateIdentifier();
				AutoLaunchHandler.getInstance().returnException(caught);
			}else{
				passwordRejected = false;
				if (AbstractFlowManager.getInstance() != null && AbstractFlowManager.getInstance().getCurrentView() != null) {
					AbstractFlowManager.getInstance().getCurrentView().showError(ErrorMapper.fromException(caught));
				}
			}
		}
	}

	@Override
	protected void runStep() {
		try {
		    if (detailShown) {
		        // The action id is stored so handleActionMessage can read it back under the
		        // NOTIFICATION origin.
		        ContextDataManager.storeWithOrigin(actionId, Type.SECURE_CHANNEL_ACTION_ID, Origin.NOTIFICATION);
		        BackgroundTask task = new SecureChannelTask(context, instance,
		                StorageManager.getCurrentProfile().getSerialNumber(), challenge);
			    String message = instance.getMessage("DetailWaitMessage").getText();
		        task.start(SecureChannelTask.class.getName(), message, "DetailWaitMessage");
		    } else {
                // The selection is cleared first. Stored input then goes straight to
                // handleTransactionCallback(17), as if step 38 had been confirmed.
                AbstractFlowManager.getInstance().setSelectedAccount(null);
                if (usesStoredInput) {
                    handleTransactionCallback(17);
                } else {
                    context.showScreen(ResultMapper.cancelResult(instance));
                }
            }
		} catch (ManagerException caught) {
			if (usesStoredInput) {
				generateIdentifier();
				AutoLaunchHandler.getInstance().returnException(caught);
			} else {
				// The camera-permission error uses the flagged mapping and skips
				// generateIdentifier.
				if ("CameraPermissionRequired".equals(caught.getErrorCode())) {
					context.showError(ErrorMapper.fromException(caught, true));
				}else{
					context.showError(ErrorMapper.fromException(caught));
					generateIdentifier();
				}
			}
		}
	}

	public void handleTransactionCallback(int event) throws ManagerException {
		if (event == 0) {
			generateIdentifier();
			AbstractFlowManager.getInstance().proceedNext();
		} else {
			InitResponse response;
			// The source is the server message when detailShown is set, else the stored input,
			// else parameter 12.
			String source = detailShown ? 
					(String)ContextDataManager.getByTypeAndOrigin(Type.SECURE_CHANNEL_MESSAGE, Origin.SERVER) : (usesStoredInput ? storedInput : context.getParam(12));
			response = ObnezaApi.loadProfile(source);
			// Return code 0 means success here; any other code becomes an error built with message
			// type 3.
			if (response.getReturnCode() == 0) {

				AccountRequest request = response.getAccountRequest();
				if (usesStoredInput && request.messageType != 3) {
					String message = instance.getMessage("TransactionMessageNotValid").getText();
					throw new ManagerException("TransactionMessageNotValid", message);
				}
				switch (request.messageType) {
				// Type 0 needs a selected image name. Any image with that name, compared
				// case-insensitively, must not be invalid. The flow then starts for this
				// instance's position in the item list.
				case 0:
					String imageName = CustomizationManager.getActiveCustomization().getCustomization().getSelectedName();
					if (imageName == null) {
						String message = instance.getMessage("TransactionMessageNotValid").getText();
						throw new ManagerException("TransactionMessageNotValid", message);
					}
					List<ImageEntry> imageEntries = (List<ImageEntry>) CustomizationManager.getActiveCustomization().getCustomization().getImages();
					for (ImageEntry entry : imageEntries) {
						if (entry.getName().toLowerCase().equals(imageName.toLowerCase())) {
							ImageEntryDetail detail = (ImageEntryDetail)entry;
							if (detail.getImage().isInvalid()) {
								String message = instance.getMessage("TransactionMessageImageNotValid").getText();
								throw new ManagerException("TransactionMessageImageNotValid", message);
							}
						}
					}
					int accountIndex = CustomizationManager.getActiveCustomization().getItemList().getItems().indexOf(instance);
					AbstractFlowManager.getInstance().startFlowForAccount(request, imageName, context, accountIndex);
					break;
				case 2:
					handleDeactivateMessage(request);
					// After the check, a deactivation dialog is shown. onResult at step 38 removes
					// the selected account on event 17.
					context.showDialog(ErrorMapper.deactivateError(instance));
					break;
				case 3:
					// The assignment stores the server challenge in the field. A non-empty value
					// selects the action path; otherwise the message is handled as a signed
					// message.
					if (!StringUtils.isEmpty(this.challenge =
							(String)ContextDataManager.getByTypeAndOrigin(Type.CHALLENGE_KEY, Origin.SERVER))) {
						handleActionMessage(request);
					} else {
						handleSignedMessage(request);
					}
					break;
				default:
					String message = instance.getMessage("TransactionMessageNotValid").getText();
					throw new ManagerException("TransactionMessageNotValid", message);
				}
			} else {
				throw new ManagerException(
						ActivationUtils.createErrorFromCodeAndType(instance, response.getReturnCode(), (byte) 3));
			}
		}
	}

	/**
	 * The flag is never reset, so later events on this handler also use the stored-input paths.
	 */
	public void setStoredInput(String input) {
		usesStoredInput = true;
		storedInput = input;
	}

	public void setChallenge(String value) {
		challenge = value;
	}

	public void setActionId(String id) {
		actionId = id;
	}

	public void markDetailRequested() {
		detailShown = true;
	}
}
