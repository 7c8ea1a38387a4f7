/*
 * Requests the pending transaction list for an activation code, validates it, and then processes a
 * lone transaction directly or shows a list screen. Each failure path clears the notification and,
 * when a listener exists, shows the main menu before throwing. These paths are an
 * InternalValidationError in execute(), a blank RETCODE where one is required, and failed
 * validation. The shared TransactionAuthFlow.fallbackAllowed flag is set false at the start; on
 * any error, BackgroundTask sets it back to true before handleError.
 */
package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.NotificationManager2;

import java.util.Hashtable;
import java.util.List;

import exceptions.ManagerException;
import app.activation3.TransactionAuthFlow;
import items.ApplicationItem;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import app.activation.TdsMessageBuilder;
import policy.ResultMapper;
import requests.RequestParameters;
import app.ui.model.Group;
import utils.StringUtils;

/**
 * Representation of a transaction retrieval request background task.
 */
public class TransactionListTask extends ManagedTask
{

    /**
     * The current server connection.
     */
    private ApplicationItem session;

    /**
     * Table containing transaction data.
     */
    private Hashtable response;

    /**
     * Activation Activation Code.
     */
    private String activationCode;

    /**
     * @param session Data Secure server connection.
     * @param listener user interface callback handler
     * @param activationCode Activation Code.
     */
    public TransactionListTask(ApplicationItem session, FlowListener listener, String activationCode)
    {
        this.session = session;
        this.listener = listener;
        this.activationCode = activationCode;
    }

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        // Cleared before the request and left false on success; only the error path in
        // BackgroundTask restores it.
        TransactionAuthFlow.fallbackAllowed = false;
        try
        {
            RequestParameters params = TdsMessageBuilder.buildPostdOtpRequest(session, activationCode);

            response = AbstractNetworkManager.getInstance().sendRequest(params, session);
        }
        catch (ManagerException e)
        {
            // Other error codes are rethrown without clearing the notification or changing the
            // screen.
            if (e.getErrorCode().equals("InternalValidationError"))
            {
                NotificationManager2.clearNotification();
                if (listener != null)
                {
                    listener.showScreen(ResultMapper.mainMenu());
                }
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
        // The blank RETCODE check runs only when the session requires a return code; otherwise a
        // missing RETCODE is accepted.
        if (session.isReturnCodeRequired() && StringUtils.isBlank((String)response.get("RETCODE")))
        {
            NotificationManager2.clearNotification();
            if (listener != null)
            {
                listener.showScreen(ResultMapper.mainMenu());
            }
            throw new ManagerException("CouldNotParseHTTPResponse", CustomizationManager.getActiveCustomization().getProfileInfo().getMessage("CouldNotParseHTTPResponse").getText());
        }

        List list = (List)response.get("TRANSACTIONLIST");

        try
        {
            // Validation is given the session, the value true and the raw list; a failure gets the
            // same cleanup as a bad return code.
            TdsMessageBuilder.validateMessages(session, true, list);
        }
        catch (ManagerException e)
        {
            NotificationManager2.clearNotification();
            if (listener != null)
            {
                listener.showScreen(ResultMapper.mainMenu());
            }
            throw e;
        }

        // The whole list is stored before branching, so it is available in both cases.
        ContextDataManager.storeWithOrigin(list, Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER);

        // Exactly one entry is processed at once. Zero entries or two or more go to the list
        // screen, so an empty list also shows a list.
        if (list.size() == 1)
        {
            Group transactionToProcess = (Group)list.get(0);

            // The old selection is removed before the new one is stored.
            ContextDataManager.removeByType(Type.SELECTED_TRANSACTION);
            ContextDataManager.store(transactionToProcess, Type.SELECTED_TRANSACTION);

            // The current step must be a TransactionAuthFlow for this cast to hold.
            TransactionAuthFlow authFlow = (TransactionAuthFlow)AbstractFlowManager.getInstance().getCurrentStep();
            authFlow.processTransaction(transactionToProcess);
        }
        else
        {
            this.listener.showScreen(ResultMapper.createTransactionList(session, list));
        }
    }
}
