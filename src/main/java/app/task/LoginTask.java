package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.Hashtable;

import config.ServerContext;
import exceptions.ManagerException;
import app.activation3.BaseActivationHandler;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import policy.ErrorMapper;
import requests.RequestParameters;
import utils.StringUtils;

/**
 * Representation of a login request background task.
 */
public class LoginTask extends ManagedTask
{

    /**
     * Request parameter object.
     */
    private RequestParameters params;

    /**
     * Table containing login response data.
     */
    private Hashtable response;

    /**
     * @param listener user interface call back object
     * @param params the request parameters sent to the server.
     */
    public LoginTask(FlowListener listener, RequestParameters params)
    {
        this.listener = listener;
        this.params = params;
    }

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        BaseActivationHandler flow = (BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep();
        ServerContext session = flow.activationContext.getSession();

        response = AbstractNetworkManager.getInstance().sendRequest(params, session);

        // This check has no effect, because execute() returns straight afterwards; BackgroundTask
        // checks for cancellation again after execute().
        if (isCancelled()) return;
    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
        throws ManagerException
    {
        BaseActivationHandler flow = (BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep();
        ServerContext serverContext = flow.activationContext.getSession();

        String retcode = response != null ? (String)response.get("RETCODE") : null;
        String dataSecureMessage = response != null ? (String)response.get("MESSAGE") : null;
        // Only RETCODE "0" counts as success. A null response, or any other code, goes to the
        // message or error branch.
        if (retcode != null && "0".equals(retcode))
        {
            AbstractFlowManager.getInstance().getSelectedAccount().setVerified(true);
            // The verified flag is saved before any screen is shown, so it persists even if a
            // later step throws.
            StorageManager.getInstance().save();
            flow.showAuthentication();
            boolean serverSecurityMode = serverContext.getSession().isSecure();
            // On a secure session, a returned server message is shown and a password is then
            // required, instead of restarting the flow.
            if (!StringUtils.isBlank(dataSecureMessage) && serverSecurityMode)
            {
                listener.showError(ErrorMapper.mapMessage(dataSecureMessage));
                flow.autoLoginPending = true;
            }
            else
            {
                // the account is now verified. Restart from the beginning (the activation step
                // dropped, so the home's events go to the home)
                AbstractFlowManager.getInstance().attachView(listener);
                AbstractFlowManager.getInstance().restartFlow();
            }
        }
        else
        {
            // On failure, a server message is shown as an error when present. With no message, a
            // parse error is thrown instead.
            if (dataSecureMessage != null)
            {
                listener.showError(ErrorMapper.mapMessage(dataSecureMessage));
            }
            else
            {
                ManagerException exc = new ManagerException("CouldNotParseHTTPResponse", serverContext.getMessage("CouldNotParseHTTPResponse").getText());

                // this will raise the exception to its caller that will raise it to the FlowListener
                throw exc;
            }
        }
    }
}
