package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import java.util.Hashtable;

import app.activation2.ActivationHelper;
import config.ServerItem;
import config.ActivationConfig;
import errors.ErrorDescriptor;
import exceptions.ManagerException;
import app.activation3.ActivationFlow;
import app.activation3.BaseActivationHandler;
import prompt.PromptStrings;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import app.activation.ActivationUtils;
import requests.RequestParameters;
import results.InitResponse;
import obneza.ObnezaApi;
import utils.StringUtils;

/**
 * Representation of an end activation request background task.
 */
public class ActivationCompletionTask extends ManagedTask
{

    /**
     * Device SN.
     */
    private String code;

    /**
     * Activation registration identifier.
     */
    private String registrationIdentifier;

    /**
     * Registration key data, parsed before the request is sent.
     */
    private String keyData;

    /**
     * Table containing activation completion request response data.
     */
    Hashtable response;

    /**
     * Activation license message.
     */
    private String activationResult;

    /**
     * Key data parsed from keyData.
     */
    PromptStrings activationKey;

    /**
     * @param listener               user interface callback handler
     * @param code                   Device SN.
     * @param registrationIdentifier Activation registration identifier.
     * @param keyData                Registration key data to be parsed.
     */
    public ActivationCompletionTask(FlowListener listener, String code, String registrationIdentifier, String keyData)
    {
        super();
        this.listener = listener;
        this.code = code;
        this.registrationIdentifier = registrationIdentifier;
        this.keyData = keyData;
    }

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        BaseActivationHandler flow = (BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep();
        ServerItem session = flow.activationContext;
        ActivationConfig auth = session.getActivationConfig();

        // The key is parsed in execute() and kept in a field, because building the request and
        // decrypting the license message both need it.
        activationKey = ActivationHelper.parseCryptoData(keyData);

        RequestParameters params = ActivationHelper.buildRegistrationRequest(code, registrationIdentifier, activationKey);
        response = AbstractNetworkManager.getInstance().sendRequest(params, auth);
    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
        throws ManagerException
    {
        // The license message is decrypted with the same code and key that were used to build the
        // request.
        activationResult = ActivationHelper.decryptLicenseMessage(response, code, activationKey);
        InitResponse initResponse = ObnezaApi.loadProfile(activationResult);
        // A non-zero return code is converted with type byte 0, whereas InstanceActivationTask
        // uses 1.
        if (initResponse.getReturnCode() != 0)
        {
            BaseActivationHandler flow = (BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep();
            ServerItem session = flow.activationContext;
            ActivationConfig auth = session.getActivationConfig();
            ErrorDescriptor error = ActivationUtils.createErrorFromCodeAndType(auth, initResponse.getReturnCode(), (byte)0);
            throw new ManagerException(error);
        }

        // Save User Id if it is returned
        String userId = (String)response.get("USERID");
        if (!StringUtils.isBlank(userId))
        {
            ContextDataManager.storeWithOrigin(userId, Type.USER_ID, Origin.SERVER);
        }

        // The current step must be an ActivationFlow when the license context is handed over.
        ActivationFlow flow = (ActivationFlow)AbstractFlowManager.getInstance().getCurrentStep();
        flow.handleLicenseMessage(initResponse.getAccountRequest());
    }
}
