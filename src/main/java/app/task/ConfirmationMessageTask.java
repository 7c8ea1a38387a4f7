package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import java.util.Hashtable;

import messages.MessageCatalog;
import exceptions.ManagerException;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import policy.ErrorMapper;
import requests.RequestParameters;
import utils.StringUtils;

/**
 * Representation of a background task waiting for a message response.
 */
public class ConfirmationMessageTask extends ManagedTask
{

    /**
     * Transaction object.
     */
    private MessageCatalog transaction;

    /**
     * String to display a message to the user.
     */
    private String message;

    /**
     * String to display a confirmation code to the user.
     */
    private String confirmationCode;

    /**
     * Server request parameters object.
     */
    private RequestParameters params;

    /**
     * @param listener user interface callback handler
     * @param transaction Transaction object.
     * @param params Server request parameters object.
     */
    public ConfirmationMessageTask(FlowListener listener, MessageCatalog transaction, RequestParameters params)
    {
        this.listener = listener;
        this.transaction = transaction;
        this.params = params;
    }

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        Hashtable response = AbstractNetworkManager.getInstance().sendRequest(params, transaction);

        // A null response leaves both fields null, so onExecuted() takes the cancel-and-proceed
        // branch.
        if (response != null)
        {
            message = (String)response.get("MESSAGE");
            confirmationCode = (String)response.get("CONFIRMATIONCODE");
        }
    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
        throws ManagerException
    {
        StringBuffer buffer = new StringBuffer();
        if (!StringUtils.isBlank(message))
        {
            buffer.append(message);
        }

        if (!StringUtils.isBlank(confirmationCode))
        {
            if (!StringUtils.isBlank(message))
            {
                // The newline is added only when both the message and the code are present.
                // Example: message "Done" and code "42" become "Done", a newline, then the
                // ResultHostCode text followed by "42".
                buffer.append('\n');
            }
            buffer.append(transaction.getMessage("ResultHostCode").getText());
            buffer.append(confirmationCode);
        }

        if (!StringUtils.isBlank(buffer.toString()))
        {
            listener.showError(ErrorMapper.mapMessage(buffer.toString()));
        }
        else
        {
            // With nothing to show, the current step is cancelled and the flow moves on to the
            // next step.
            AbstractFlowManager.getInstance().getCurrentStep().generateIdentifier();
            AbstractFlowManager.getInstance().proceedNext();
        }

    }
}
