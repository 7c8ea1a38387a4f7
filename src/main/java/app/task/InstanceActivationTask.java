/*
 * Sends an instance activation request and then loads the returned activation message as a
 * profile. The request template comes from the current activation step's instance request
 * configuration, with five placeholders filled from the constructor values. execute() stores only
 * the raw response table. onExecuted() extracts the message, challenge and optional user id, and
 * throws a ManagerException when loadProfile reports a nonzero return code. Otherwise it passes
 * the account request and challenge to the current step, cast as an ActivationFlow.
 */
package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import java.util.Hashtable;

import config.ServerItem;
import items.RequestConfig;
import app.obneza.StringUtil;
import errors.ErrorDescriptor;
import exceptions.ManagerException;
import app.activation3.ActivationFlow;
import app.activation3.BaseActivationHandler;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import app.activation.ActivationUtils;
import requests.RequestParameters;
import results.InitResponse;
import obneza.ObnezaApi;
import utils.StringUtils;

/**
 * Representation of an instance activation request background task.
 */
public class InstanceActivationTask extends ManagedTask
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
     * Instance activation nonce.
     */
    private String nonce;

    /**
     * Instance activation initial vector.
     */
    private String initialVector;

    /**
     * Table containing activation request response data.
     */
    private Hashtable response;

    /**
     * @param listener               user interface callback handler
     * @param serialNumber           Token Serial Number.
     * @param deviceCode             Device code associated to the token.
     * @param registrationIdentifier Activation registration identifier.
     * @param nonce                  Instance activation nonce.
     * @param initialVector          Instance activation initial vector.
     */
    public InstanceActivationTask(FlowListener listener, String serialNumber, String deviceCode, String registrationIdentifier, String nonce, String initialVector)
    {
        super();
        this.listener = listener;
        this.serialNumber = serialNumber;
        this.deviceCode = deviceCode;
        this.registrationIdentifier = registrationIdentifier;
        this.nonce = nonce;
        this.initialVector = initialVector;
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
        // This config supplies the request template and is also the config given to sendRequest()
        // and, on failure, to the error builder.
        RequestConfig params1 = session.getInstanceParams();

        RequestParameters params = params1.getRequest();
        // Each placeholder is replaced in the params object returned by getRequest(); the five
        // values come straight from the constructor without checks.
        StringUtil.replaceInMessage(params, "%_SerialNumber_%", serialNumber);
        StringUtil.replaceInMessage(params, "%_DeviceCode_%", deviceCode);
        StringUtil.replaceInMessage(params, "%_RegistrationIdentifier_%", registrationIdentifier);
        StringUtil.replaceInMessage(params, "%_Nonce_%", nonce);
        StringUtil.replaceInMessage(params, "%_InitialVector_%", initialVector);

        // The response table is kept for onExecuted(), which BackgroundTask runs only when the
        // task was not cancelled.
        response = AbstractNetworkManager.getInstance().sendRequest(params, params1);
    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
        throws ManagerException
    {
        // With a null response, the message, the challenge and the user id all stay null.
        String response1 = response != null ? (String)response.get("INSTANCE_ACTIVATION_MESSAGE") : null;
        String challengeKey = response != null ? (String)response.get("CHALLENGE") : null;

        // Save User Id if it is returned
        String userId = response != null ? (String)response.get("USERID") : null;
        // The user id is stored before the profile is checked, so it remains stored even when
        // loadProfile fails below.
        if (!StringUtils.isBlank(userId))
        {
            ContextDataManager.storeWithOrigin(userId, Type.USER_ID, Origin.SERVER);
        }

        InitResponse initResponse = ObnezaApi.loadProfile(response1);
        // Any nonzero return code, positive or negative, aborts; the ManagerException goes to
        // handleError after onCleanup.
        if (initResponse.getReturnCode() != 0)
        {
            BaseActivationHandler flow = (BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep();
            ServerItem session = flow.activationContext;
            RequestConfig params = session.getInstanceParams();
            // The error is built from the instance request config, the returned code and the type
            // value 1.
            ErrorDescriptor error = ActivationUtils.createErrorFromCodeAndType(params, initResponse.getReturnCode(), (byte)1);
            throw new ManagerException(error);
        }

        // The current step is cast a second time, this time as an ActivationFlow, which must hold
        // for the call below.
        ActivationFlow flow = (ActivationFlow)AbstractFlowManager.getInstance().getCurrentStep();
        flow.activateInstance(initResponse.getAccountRequest(), challengeKey);
    }
}
