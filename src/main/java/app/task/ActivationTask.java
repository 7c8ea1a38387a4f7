/*
 * Sends a token's activation request on the task thread and then decides which screen, if any,
 * comes next. AuthRules.hasPinRequired() picks the protocol: when true, the registration
 * identifier is parsed into activationKey and an initial registration request is sent; otherwise a
 * nonce request is sent and no key is kept. execute() fills response, and activationKey in the
 * first branch. onExecuted() runs afterwards on the same thread and hands both to the matching
 * helper. It then reads the full activation data and the server user id from ContextDataManager
 * and chooses between a user-id screen, a user prompt, or submitting stored data directly.
 */
package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import java.util.Hashtable;

import app.activation2.ActivationHelper;
import app.activation2.SimpleActivationHelper;
import config.ServerItem;
import config.ActivationConfig;
import messages.MessageCatalog;
import app.obneza.OtpData;
import exceptions.ErrorCodeException;
import exceptions.ManagerException;
import app.activation3.ActivationController;
import app.activation3.BaseActivationHandler;
import prompt.PromptStrings;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import app.activation.ActivationUtils;
import policy.AuthRules;
import policy.ResultMapper;
import requests.RequestParameters;
import results.OperationResult;
import utils.StringUtils;

/**
 * Representation of an activation request background task.
 */
public class ActivationTask extends ManagedTask
{

    /**
     * Token Serial Number.
     */
    private String serialNumber;

    /**
     * Device code associated to the token.
     */
    private String deviceCode;

    /**
     * Activation registration identifier.
     */
    private String registrationIdentifier;

    /**
     * Table containing activation request response data.
     */
    Hashtable response;

    /**
     * Temporary variable used to decrypt response data.
     */
    PromptStrings activationKey;

    /**
     * @param listener               user interface callback handler
     * @param serialNumber           Token Serial Number.
     * @param deviceCode             Device code associated to the token.
     * @param registrationIdentifier Activation registration identifier.
     */
    public ActivationTask(FlowListener listener, String serialNumber, String deviceCode, String registrationIdentifier)
    {
        super();
        this.listener = listener;
        this.serialNumber = serialNumber;
        this.deviceCode = deviceCode;
        this.registrationIdentifier = registrationIdentifier;
    }

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        // This assumes the current flow step is a BaseActivationHandler whose context is an
        // ServerItem; otherwise a ClassCastException reaches handleError() as an unexpected
        // error.
        BaseActivationHandler flow = (BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep();
        ServerItem session = flow.activationContext;
        ActivationConfig auth = session.getActivationConfig();

        if (AuthRules.hasPinRequired())
        {
            // The registration identifier is read as crypto data here, and the resulting key is
            // kept in a field because onExecuted() needs it to complete activation.
            activationKey = ActivationHelper.parseCryptoData(registrationIdentifier);

            // The selected account's lock state is read from the flow manager at call time, both
            // here and again when the activation is completed.
            RequestParameters params = ActivationHelper.buildInitialRegistrationRequest(serialNumber, deviceCode, activationKey,
                                                                                        AbstractFlowManager.getInstance().getSelectedAccount().isLocked());

            response = AbstractNetworkManager.getInstance().sendRequest(params, auth);
        }
        else
        {
            // In this branch activationKey is never assigned, so it keeps whatever value it
            // already had.
            RequestParameters params = SimpleActivationHelper.buildNonceRequest(serialNumber, deviceCode, registrationIdentifier);

            response = AbstractNetworkManager.getInstance().sendRequest(params, auth);
        }
    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
        throws ManagerException
    {
        // Same test as in execute(), evaluated again, so the helper chosen here should match the
        // request that was sent.
        if (AuthRules.hasPinRequired())
        {
            ActivationHelper.completeActivation(response, serialNumber, activationKey,
                                                AbstractFlowManager.getInstance().getSelectedAccount().isLocked());
        }
        else
        {
            // The raw response table is passed as is, with no null check in this method.
            SimpleActivationHelper.storeActivationData(response, serialNumber);
        }

        BaseActivationHandler flow = (BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep();
        ServerItem session = flow.activationContext;
        ActivationConfig auth = session.getActivationConfig();
        // The message catalog is only used to build the user-id-required screen below.
        MessageCatalog device = session.getMessages();

        try
        {
            // Both values are looked up by type with SERVER origin; the ErrorCodeException caught
            // below covers this try block.
            String fullActivationData = (String)ContextDataManager.getByTypeAndOrigin(Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);
            String userID = (String)ContextDataManager.getByTypeAndOrigin(Type.USER_ID, ContextDataManager.Origin.SERVER);

            OtpData token = new OtpData(fullActivationData);
            boolean hasQueuedAction = AuthRules.hasQueuedAction();
            // True only when the profile enables geolocation and no server user id is stored, i.e.
            // the id is blank.
            boolean geolocationCondition = CustomizationManager.getActiveCustomization().getProfileInfo().isGeolocationEnabled() && StringUtils.isBlank(userID);
            // Outcomes: flagged, queued action and no geolocation condition gives the
            // user-id-required screen. Not flagged and no geolocation condition submits stored
            // data with no screen. Any other case, such as flagged with no queued action or a
            // blank user id under geolocation, gives the user prompt.
            if (token.isFlagged() && hasQueuedAction && !geolocationCondition)
            {
                listener.showScreen(ResultMapper.mapUserIdRequired(device, userID, token.isFlagged(), token.getSequence()));
            }
            else
            {
                // Here the current step must be an ActivationController, because
                // submitStoredData() is called on it.
                if (!token.isFlagged() && !geolocationCondition)
                {
                    ((ActivationController)AbstractFlowManager.getInstance().getCurrentStep()).submitStoredData();
                }
                else
                {
                    // The geolocation flag is passed on so the prompt can reflect it.
                    listener.showScreen(ResultMapper.mapUserPrompt(session, userID, token.isFlagged(), token.getSequence(), geolocationCondition));
                }
            }
        }
        catch (ErrorCodeException e)
        {
            // The error code is wrapped in an OperationResult and converted with the activation
            // config, so ManagedTask.handleError shows it through its ManagerException path.
            throw new ManagerException(ActivationUtils.createErrorFromResult(auth, new OperationResult(e.errorCode), 0), e);
        }
    }
}
