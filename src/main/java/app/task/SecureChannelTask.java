/*
 * Sends a secure channel request with the serial number and challenge filled in. On success, it
 * stores the returned message and the challenge with SERVER origin and makes a new
 * SecureChannelHandler the current flow step. That handler is then driven with callback value 17.
 * Any pending notification is cleared before the request is sent. An InternalValidationError
 * switches the listener to the main menu and is then rethrown, so ManagedTask.handleError still
 * shows the error.
 */
package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.NotificationManager2;

import java.util.Hashtable;

import app.obneza.StringUtil;
import exceptions.ManagerException;
import app.activation3.SecureChannelHandler;
import items.CredentialItem;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import policy.ResultMapper;
import requests.RequestParameters;

/**
 * Representation of a secure channel request background task.
 */
public class SecureChannelTask extends ManagedTask
{

    /**
     * The current server connection.
     */
    private CredentialItem session;

    /**
     * Device SN.
     */
    private String serialNumber;

    /**
     * Request challenge.
     */
    private String challenge;

    /**
     * Table containing secure channel response data.
     */
    private Hashtable response;

    /**
     * @param listener         user interface callback handler
     * @param session          the current server connection.
     * @param serialNumber     Device SN.
     * @param serverChallenge2 Request challenge.
     */
    public SecureChannelTask(FlowListener listener, CredentialItem session, String serialNumber, String serverChallenge2)
    {
        super();
        this.listener = listener;
        this.session = session;
        this.serialNumber = serialNumber;
        this.challenge = serverChallenge2;
    }

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        try
        {
            RequestParameters params = session.getRequest();
            StringUtil.replaceInMessage(params, "%_SerialNumber_%", serialNumber);
            StringUtil.replaceInMessage(params, "%_Challenge_%", challenge);

            // The notification is cleared before sending, so it is gone whether the request
            // succeeds or fails.
            NotificationManager2.clearNotification();
            response = AbstractNetworkManager.getInstance().sendRequest(params, session);
        }
        catch (ManagerException e)
        {
            // Only this error code changes the screen, and only when a listener exists; every
            // ManagerException is still rethrown.
            if (e.getErrorCode().equals("InternalValidationError") && listener != null)
            {
                listener.showScreen(ResultMapper.mainMenu());
            }
            throw e;
        }
    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
        throws ManagerException
    {
        String message = (String)response.get("SECURE_CHANNEL_MESSAGE");
        // Both values are stored before the handler is created, so they are in the context store
        // when its callback runs.
        ContextDataManager.storeWithOrigin(message, Type.SECURE_CHANNEL_MESSAGE, ContextDataManager.Origin.SERVER);
        ContextDataManager.storeWithOrigin(challenge, Type.CHALLENGE_KEY, ContextDataManager.Origin.SERVER);

        SecureChannelHandler flow = new SecureChannelHandler(listener, session);
        // The handler is marked and registered as the current step before
        // handleTransactionCallback() is called on it.
        flow.markDetailRequested();
        AbstractFlowManager.getInstance().setCurrentStepValue(flow);

        flow.handleTransactionCallback(17);
    }
}
