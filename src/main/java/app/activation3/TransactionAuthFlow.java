/*
 * Confirms or rejects server-side transactions for one session. proceed unlocks a value through a
 * biometric prompt, a PIN fallback or a given token, then signs it. The OTP of that signature
 * starts a background task that fetches the transaction list. onOtherEvent then dispatches each
 * user event on context.getStep(): handlers show a screen, start a TransactionTask, or call
 * generateIdentifier and advance the flow manager. Handlers share the list, the selected group and
 * a pending response through ContextDataManager entries. Four public static flags, read by
 * getInstance, decide how the flow resumes after a task result or a cancel.
 */
package app.activation3;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.NotificationManager2;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import requests.AccountRequest;
import requests.RequestParameters;
import app.activation.AbstractBiometricManager;
import app.activation.AbstractPinFallbackManager;
import app.activation.ActivationUtils;
import app.activation.SecureBuffer;
import app.activation.TdsMessageBuilder;
import app.obneza.OtpData;
import app.parser.ParseState;
import app.session.ActivationState;
import app.task.BackgroundTask;
import app.task.TransactionListTask;
import app.task.TransactionTask;
import app.ui.model.Cell;
import app.ui.model.Group;
import results.AuthResponse;
import items.ApplicationItem;
import config.ApplicationOptions;
import obneza.ObnezaApi;
import exceptions.CancelException;
import exceptions.ManagerException;
import listeners.FlowListener;
import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;
import utils.StringUtils;

import java.util.List;
import java.util.Map;

public class TransactionAuthFlow
  extends BaseAuthenticationHandler
{
  /**
   * Static, so these flags are shared by every instance; the constructor resets all of them except
   * suppressPrompt.
   */
  public static boolean fallbackAllowed;
  /**
   * At steps 8, 13 and 39 getInstance returns to the transaction list while this is set; its
   * finally block clears the flag on every call.
   */
  public static boolean pendingRetry;
  /**
   * Set while handleSelectedAction signs or sends. getInstance treats it like the session key flag
   * and defers to the superclass.
   */
  public static boolean responding;
  /**
   * When set, getInstance does nothing at step 20 and stops early on the non-key path of steps 8,
   * 13 and 39.
   */
  public static boolean suppressPrompt;
  private final ApplicationItem session;
  
  public TransactionAuthFlow(ApplicationItem session, FlowListener listener)
  {
    super(listener);
    this.session = session;
    fallbackAllowed = false;
    responding = false;
    pendingRetry = false;
  }
  
  /**
   * Always throws. A non-blank entry value becomes the message. Otherwise, at step 0 the screen id
   * is set to 31 before the given message is thrown.
   */
  private void failWithMessage(String message, Map.Entry entry) throws ManagerException {
      if (!StringUtils.isBlank((String)entry.getValue())) {
          throw new ManagerException((String)entry.getValue());
      }
      if (context.getStep() == 0) {
          context.setScreenId(31);
      }
      throw new ManagerException(message);
  }

  
  /**
   * Unlocks with context parameter 2, then builds the auth result from the session's parse-state
   * options (flag bit 5, length, encoding). A CancelException from unlocking propagates to the
   * caller.
   */
  private void submitSignedTransaction(ParseState state, AccountRequest request) throws ManagerException, CancelException {
      AuthResponse response = MessageUtils.unlockAndProcess(context.getParam(2), session, request, state.getLength(), session.isConfirmRequired());
      ApplicationOptions next = session.getParseState();
      context.showScreen(ResultMapper.createAuthResult(session, state, response, false, next.isFlagBit5(), next.getLength(), next.getEncoding()));
  }

  
  /**
   * A list with at least one entry is shown. A null or empty list ends the step instead, and a
   * failure while advancing is shown as an error.
   */
  private void showTransactionList() {
      List list = (List)ContextDataManager.getByType(ContextDataManager.Type.TRANSACTION_LIST);
      if (list != null && !list.isEmpty()) {
          context.showScreen(ResultMapper.createTransactionList(session, list));
          return;
      }
      generateIdentifier();
      try {
          AbstractFlowManager.getInstance().proceedNext();
      } catch (ManagerException e) {
          context.showError(ErrorMapper.fromException(e));
      }
  }

  
  /**
   * Code 0 leaves the list. Other codes index the stored list offset by 200, so code 203 picks
   * entry 3; a code outside the list throws IndexOutOfBoundsException.
   */
  private void selectTransaction(int code) throws ManagerException {
      if (code == 0) {
          generateIdentifier();
          AbstractFlowManager.getInstance().proceedNext();
          return;
      }
      List list = (List)ContextDataManager.getByType(ContextDataManager.Type.TRANSACTION_LIST);
      // List entries are reported with codes starting at 200
      Group selected = (Group)list.get(code - 200);
      // The old selection is removed first; handleSelectedAction, sendTransaction and
      // handleResponseResult read this entry back later.
      ContextDataManager.removeByType(ContextDataManager.Type.SELECTED_TRANSACTION);
      ContextDataManager.store(selected, ContextDataManager.Type.SELECTED_TRANSACTION);
      processTransaction(selected);
  }

  
  /**
   * Index 0 goes back, index 31 rejects the group, and any other index confirms it.
   */
  private void handleSelectedAction(int index) throws ManagerException, CancelException {
      Group group = (Group)ContextDataManager.getByType(ContextDataManager.Type.SELECTED_TRANSACTION);
      if (index == 0) {
          List list = (List)ContextDataManager.getByType(ContextDataManager.Type.TRANSACTION_LIST);
          // With a single transaction there is no list to return to, so the flow advances instead.
          if (list.size() == 1) {
              generateIdentifier();
              AbstractFlowManager.getInstance().proceedNext();
              return;
          }
          context.showScreen(ResultMapper.createTransactionList(session, list));
          return;
      }
      if (index == 31) {
          rejectTransaction(group.getName());
          return;
      }
      String token;
      // Account mode parses the group's stored request and either signs it or sends it. Otherwise
      // the group's cell values are signed directly.
      if (session.isAccountSelected()) {
          responding = true;
          AccountRequest request = ObnezaApi.loadProfile(group.getIcon()).getAccountRequest();
          ParseState state = MessageUtils.parseMessage(request, session);
          if (session.getParseState().getKey()) {
              submitSignedTransaction(state, request);
          } else {
              sendTransaction(request, state.getLength());
          }
          responding = false;
      } else {
          // The array length is the count of the profile block for this session's profile id. Cell
          // indexes are 1-based, so a cell with index 2 fills slot 1. Cells with index 0 or below
          // are skipped, and an index above the count throws ArrayIndexOutOfBoundsException.
          int importIndex = StorageManager.getCurrentProfile().findBlock(session.getProfileId()).getCount();
          String[] signatures = new String[importIndex];
          
          for (Object obj : group.getItems()) {
              Cell cell = (Cell)obj;
              if (cell.getIndex() > 0) {
                  signatures[cell.getIndex() - 1] = cell.getValue();
              }
          }
          responding = true;
          // A biometric prompt is shown only when biometrics are on and no value is
          // buffered yet. Otherwise context parameter 2 serves as the token.
          if (AuthRules.isBiometricEnabled() && !SecureBuffer.hasData()) {
              OtpData data = StorageManager.getCurrentProfile();
              String message;
              if (AuthRules.getBiometricType() == 0) {
                  message = session.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
              } else {
                  message = session.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
              }
              // Key 1 throws through checkBiometricResult, 2 cancels, 3 opens the PIN fallback,
              // and any other key is a success.
              Map.Entry result = promptBiometricChoice(data, message);
              if (((Integer)result.getKey()).intValue() == 1) {
                  checkBiometricResult(message, result);
                  return;
              }
              if (((Integer)result.getKey()).intValue() == 2) {
                  throw new CancelException();
              }
              if (((Integer)result.getKey()).intValue() == 3) {
                  String description;
                  if (AuthRules.getBiometricType() == 0) {
                      description = session.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                  } else {
                      description = session.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                  }
                  result = AbstractPinFallbackManager.getInstance().generateFallbackPin(description, session.getMessage("Cancel").getText(), session.getMessage("OK").getText(), data.getSequence());
                  if (((Integer)result.getKey()).intValue() == 1) {
                      checkBiometricResult(message, result);
                  } else if (((Integer)result.getKey()).intValue() == 2) {
                      throw new CancelException();
                  }
                  token = (String)result.getValue();
              } else {
                  // Only a biometric success is buffered, so later hasData checks skip the prompt.
                  // A value from the PIN fallback is not stored.
                  token = AbstractBiometricManager.getInstance().getValue(data.getSerialNumber());
                  SecureBuffer.store(token);
              }
          } else {
              token = context.getParam(2);
          }
          // With the key flag set, the response is kept under RESPONSE and shown for confirmation,
          // which handleResponseResult picks up at step 40 or 20. Otherwise its OTP is validated
          // at once against the group name.
          AuthResponse response = ActivationUtils.generateSignature(session, session.getProfileId(), token, signatures, session.isConfirmRequired());
          responding = false;
          if (session.getParseState().getKey()) {
              ContextDataManager.removeByType(ContextDataManager.Type.RESPONSE);
              ContextDataManager.store(response, ContextDataManager.Type.RESPONSE);
              context.showScreen(ResultMapper.createResponseResult(session, response));
          } else {
              validateTransaction(response.getOtp(), group.getName());
          }
      }
  }

  /**
   * Index 0 advances. Index 18 requests the list only when context parameter 2 is set, while any
   * other index requests it even when that parameter is null. A cancel resumes through
   * getInstance.
   */
  private void handleBiometricResult(int index) throws ManagerException
  {
    if (index == 0)
    {
      generateIdentifier();
      AbstractFlowManager.getInstance().proceedNext();
      return;
    }
    try
    {
      if (index == 18)
      {
        if (context.getParam(2) != null) {
          requestTdsList(context.getParam(2));
        }
      }
      else {
        requestTdsList(context.getParam(2));
      }
    }
    catch (CancelException e) {
      getInstance();
    }
  }
  
  /**
   * Index 10 validates the OTP of the stored response against the stored selection's name; any
   * other index ends the step and advances.
   */
  private void handleResponseResult(int index) throws ManagerException
  {
    if (index == 10)
    {
      AuthResponse response = (AuthResponse)ContextDataManager.getByType(ContextDataManager.Type.RESPONSE);
      Object transactionList = ContextDataManager.getByType(ContextDataManager.Type.SELECTED_TRANSACTION);
      validateTransaction(response.getOtp(), ((Group)transactionList).getName());
    } else {
      generateIdentifier();
      AbstractFlowManager.getInstance().proceedNext();
    }
  }
  
  /**
   * Runs when the session key flag is off. It unlocks with context parameter 2 and validates the
   * resulting OTP against the selected group's name; a cancel resumes through getInstance.
   */
  private void sendTransaction(AccountRequest request, int length)
    throws ManagerException
  {
    try
    {
      Group group = (Group)ContextDataManager.getByType(ContextDataManager.Type.SELECTED_TRANSACTION);
      AuthResponse response = MessageUtils.unlockAndProcess(context.getParam(2), session, request, length, session.isConfirmRequired());
      
      validateTransaction(response.getOtp(), group.getName());
    }
    catch (CancelException cancel) {
      getInstance();
    }
  }
  
  /**
   * The fallback is offered only when alternates are enabled and the manager holds a non-empty
   * value for the serial number. The manager's (key, value) entry is returned as it is.
   */
  private Map.Entry promptBiometricChoice(OtpData data, String message) {
      String biometricText = (AuthRules.getBiometricType() == 0)
          ? session.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText()
          : session.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
      String fallbackLabel = session.getMessage("Fallback").getText();
      boolean fallbackSupported = CustomizationManager.getActiveCustomization().getSettings().isAlternateEnabled()
              && AbstractBiometricManager.getInstance().getValue(data.getSerialNumber()) != null
              && !AbstractBiometricManager.getInstance().getValue(data.getSerialNumber()).isEmpty();
      return AbstractBiometricManager.getInstance().authenticate(
              biometricText, AuthRules.getBiometricType(), session.getMessage("Cancel").getText(), message, fallbackLabel, fallbackSupported);
  }

  
  /**
   * The value is resolved as in handleSelectedAction, but failures go through failWithMessage and
   * the token is used only when no prompt runs. The signature covers the session slot with no cell
   * values, and its OTP feeds a TransactionListTask started with a wait message.
   */
  private void requestTdsList(String token) throws ManagerException, CancelException {
      String value;
      if (AuthRules.isBiometricEnabled() && !SecureBuffer.hasData()) {
          OtpData data = StorageManager.getCurrentProfile();
          String message;
          if (AuthRules.getBiometricType() == 0) {
              message = session.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
          } else {
              message = session.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
          }
          Map.Entry result = promptBiometricChoice(data, message);
          if (((Integer)result.getKey()).intValue() == 1) {
              failWithMessage(message, result);
              return;
          }
          if (((Integer)result.getKey()).intValue() == 2) {
              throw new CancelException();
          }
          if (((Integer)result.getKey()).intValue() == 3) {
              String description;
              if (AuthRules.getBiometricType() == 0) {
                  description = session.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
              } else {
                  description = session.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
              }
              result = AbstractPinFallbackManager.getInstance().generateFallbackPin(description, session.getMessage("Cancel").getText(), session.getMessage("OK").getText(), data.getSequence());
              if (((Integer)result.getKey()).intValue() == 1) {
                  failWithMessage(message, result);
              } else if (((Integer)result.getKey()).intValue() == 2) {
                  throw new CancelException();
              }
              value = (String)result.getValue();
          } else {
              value = AbstractBiometricManager.getInstance().getValue(data.getSerialNumber());
              SecureBuffer.store(value);
          }
      } else {
          value = token;
      }
      AuthResponse response = ActivationUtils.generateSignature(session, session.getSlot(), value, null, session.isBiometricRequired());
      BackgroundTask task = new TransactionListTask(session, context, response.getOtp());
      String message = session.getMessage("GetTDSListWaitMessage").getText();
      task.start(TransactionListTask.class.getName(), message, "GetTDSListWaitMessage");
  }
  
  private void rejectTransaction(String account)
  {
    // The list is cleared before the rejection task starts.
    ContextDataManager.removeByType(ContextDataManager.Type.TRANSACTION_LIST);
    BackgroundTask background = new TransactionTask(session, context, account);
    String message = session.getMessage("TransactionRejectionWaitMessage").getText();
    background.start(TransactionTask.class.getName(), message, "TransactionRejectionWaitMessage");
  }
  
  private void validateTransaction(String token, String account) throws ManagerException
  {
    // With the parse state's count flag set, validation runs as a background task. Otherwise an
    // OTP request is built and handed straight to the flow manager after generateIdentifier.
    ContextDataManager.removeByType(ContextDataManager.Type.TRANSACTION_LIST);
    if (session.getParseState().getCount())
    {
      BackgroundTask background = new TransactionTask(session, context, token, account);
      String message = session.getMessage("TransactionValidationtWaitMessage").getText();
      background.start(TransactionTask.class.getName(), message, "TransactionValidationtWaitMessage");
    }
    else
    {
      generateIdentifier();
      RequestParameters response = TdsMessageBuilder.buildOtpRequest(session, token, account);
      AbstractFlowManager.getInstance().processResponse(response);
    }
  }
  
  /**
   * Always throws: with the entry's value when that value is non-blank, otherwise with the given
   * key.
   */
  private void checkBiometricResult(String key, Map.Entry result) throws ManagerException {
    if (StringUtils.isBlank((String)result.getValue())) {
      throw new ManagerException(key);
    }
    throw new ManagerException((String)result.getValue());
  }
  
  @Override
  public void getDeviceIdentifier()
  {
    // Geolocation is checked first only when first entry is allowed and the session needs
    // confirmation or biometrics; otherwise runStep starts directly.
    if ((AuthRules.isFirstEntryAllowed()) && ((session.isConfirmRequired()) || (session.isBiometricRequired()))) {
      checkGeolocation();
    } else {
      runStep();
    }
  }
  
  @Override
  public void getInstance()
  {
    try
    {
      // Nothing happens while the flow manager has a check pending, but the finally block still
      // clears pendingRetry.
      if (!AbstractFlowManager.getInstance().checkPending) {
        int step = context.getStep();
        switch (step) {
          case 1: 
          case 2: 
            if (!AbstractFlowManager.getInstance().checkPending) {
              generateIdentifier();
            }
            break;
          case 0: 
            generateIdentifier();
            AbstractFlowManager.getInstance().proceedNext();
            break;
          // Step 7 advances only when fallbackAllowed is set; otherwise the superclass decides.
          case 7: 
            if (fallbackAllowed) {
              generateIdentifier();
              AbstractFlowManager.getInstance().proceedNext();
            } else {
              super.getInstance();
            }
            break;
          case 20: 
            if (!suppressPrompt) {
              showTransactionList();
            }
            break;
          // For steps 8, 13 and 39 the checks run in this order. A pending retry returns to the
          // list first. Next, the key flag or an in-progress response defers to the superclass.
          // Then suppressPrompt stops here. Last, without the common flag the whole flow restarts,
          // and with it the list is shown again.
          case 8: 
          case 13: 
          case 39: 
            if (pendingRetry) {
              showTransactionList();
            }
            else if ((session.getParseState().getKey()) || (responding))
            {
              super.getInstance();
            } else {
              if (suppressPrompt) {
                return;
              }
              if (!AuthRules.hasCommonFlag()) {
                generateIdentifier();
                AbstractFlowManager.getInstance().restartFlow();
              } else {
                showTransactionList();
              }
            }
            
            break;
        }
        
      }
    } catch (ManagerException e) {
      context.showError(ErrorMapper.fromException(e));
    } finally {
      pendingRetry = false;
    }
  }
  
  /** The answer to a server's message (TransactionTask) goes on as the step's retry asks. */
  @Override
  public void onResult(int i) {
    getInstance();
  }
  
  @Override
  protected void runStep()
  {
    try {
      // A pending notification goes straight to proceed. With complete entries, account-list mode
      // and more than one account, the account list is shown. Otherwise, when entries are
      // complete, the first stored account is selected before proceeding.
      if (NotificationManager2.checkNotification()) {
        proceed();
      } else if ((AuthRules.hasCompleteEntries()) && (AuthRules.isAccountListMode()) && (AuthRules.getCount() > 1)) {
        context.showScreen(ResultMapper.accountList());
      } else {
        if (AuthRules.hasCompleteEntries()) {
          AbstractFlowManager.getInstance().setSelectedAccount((ActivationState)StorageManager.getInstance().getState().getAccounts().get(0));
        }
        proceed();
      }
    } catch (ManagerException e) {
      // Any failure is shown and followed by generateIdentifier.
      context.showError(ErrorMapper.fromException(e));
      generateIdentifier();
    }
  }
  
  @Override
  protected void onFirstStep() throws ManagerException
  {
    generateIdentifier();
    AbstractFlowManager.getInstance().proceedNext();
  }
  
  @Override
  public void onOtherEvent(int i) {
    try {
      // Steps 8 and 39 act on the selected group, 40 and 20 on a response, 7 on
      // handleBiometricResult, and 13 and 46 on a list choice. Events at other steps are ignored.
      switch (context.getStep()) {
        case 8: 
        case 39: 
          try {
            handleSelectedAction(i);
          }
          catch (CancelException cancel) {
            getInstance();
          }
          break;
        
        case 40: 
          handleResponseResult(i);
          break;
        case 7: 
          handleBiometricResult(i);
          break;
        case 13: 
        case 46: 
          selectTransaction(i);
          break;
        case 20: 
          handleResponseResult(i);
        }
        
      }
      catch (ManagerException e) {
      context.showError(ErrorMapper.fromException(e));
    }
  }
  
  @Override
  protected void proceed() throws ManagerException {
    // When a PIN is required, the blocked screen is shown. Otherwise the list is requested with a
    // null token, so the value must come from the prompt or the fallback when biometrics are on
    // and nothing is buffered.
    if (AuthRules.isPinEntryRequired()) {
      context.showScreen(ResultMapper.createBlockedResult(session));
    } else {
      try {
        requestTdsList(null);
      }
      catch (CancelException cancel) {
        getInstance();
      }
    }
  }
  
  public void processTransaction(Group group) throws ManagerException
  {
    try {
      // With an account selected, a PIN to type or a key flag on the parsed state shows the
      // prompt screen. Without an account, the transaction details are shown.
      if (session.isAccountSelected()) {
        AccountRequest request = ObnezaApi.loadProfile(group.getIcon()).getAccountRequest();
        ParseState state = MessageUtils.parseMessage(request, session);
        // The direct path needs no PIN and no key on the parsed state. Then the session key flag
        // signs the request, two-step mode shows the prompt, and otherwise the request is sent at
        // once.
        if ((!AuthRules.isPinEntryRequired()) && (state.getKey() == null)) {
          if (session.getParseState().getKey()) {
            submitSignedTransaction(state, request);
          } else if (session.isTwoStep()) {
            context.showScreen(ResultMapper.createPromptResult(session, state));
          } else {
            sendTransaction(request, state.getLength());
          }
        }
        else {
          // The idle timer starts before a screen waits for input.
          AbstractFlowManager.getInstance().startIdleTimer();
          // The prompt is shown unless the session key flag is set, no PIN is required and the
          // parsed state has no key; in that case the request is signed directly.
          if ((!session.getParseState().getKey()) || (AuthRules.isPinEntryRequired()) || (state.getKey() != null)) {
            context.showScreen(ResultMapper.createPromptResult(session, state));
          } else {
            submitSignedTransaction(state, request);
          }
        }
      } else {
        // Without an account, the timer starts and the group's details are shown.
        AbstractFlowManager.getInstance().startIdleTimer();
        context.showScreen(ResultMapper.createTransactionResult(session, group));
      }
    } catch (CancelException cancel) {
      getInstance();
    }
  }
}
