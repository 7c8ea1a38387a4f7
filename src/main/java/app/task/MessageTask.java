/*
 * Sends the active customization's current request and shows any non-blank MESSAGE value through
 * the listener's error display. A blank or absent message shows nothing, and the flow is left to
 * ManagedTask's cleanup and finish steps.
 */
package app.task;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import java.util.Hashtable;

import exceptions.ManagerException;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import policy.ErrorMapper;
import items.RequestConfig;
import requests.RequestParameters;
import utils.StringUtils;

/**
 * Representation of a message retrieval background task.
 */
public class MessageTask extends ManagedTask
{
    /**
     * String containing the message to be displayed.
     */
    String message;

    /**
     * @param listener user interface callback handler
     */
    public MessageTask(FlowListener listener)
    {
        this.listener = listener;
    }

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        // The request config comes from the customization's request context, and the same object
        // is passed as the config to sendRequest().
        RequestConfig requestInfo = CustomizationManager.getActiveCustomization().getRequestContext().getCurrentRequest();
        RequestParameters params = requestInfo.getRequest();

        Hashtable data = AbstractNetworkManager.getInstance().sendRequest(params, requestInfo);

        // The message is kept in a field because onExecuted() runs later in BackgroundTask's
        // sequence, after onCleanup().
        message = (String)data.get("MESSAGE");

    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
    {
        // Empty or whitespace-only messages are skipped.
        if (!StringUtils.isBlank(message))
        {
            listener.showError(ErrorMapper.mapMessage(message));
        }
    }
}
