/*
 * Sends one transaction-authentication request and turns the reply into a result dialog, a
 * transaction-list screen or a restarted flow. The constructor used decides whether execute builds
 * the simple request or the one carrying a secondary id. The reply Hashtable is kept in response,
 * which onExecuted then reads, so it depends on execute having completed.
 * TransactionAuthFlow.suppressPrompt is raised in execute and lowered in onExecuted. Several
 * failure paths clear the notification before the ManagerException propagates.
 */
package app.task;

import app.activation.AbstractNetworkManager;
import app.activation.TdsMessageBuilder;
import app.activation3.TransactionAuthFlow;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import exceptions.ManagerException;
import listeners.FlowListener;
import items.ApplicationItem;
import requests.RequestParameters;
import utils.StringUtils;

import java.util.Hashtable;
import java.util.List;

/**
 *
 * A task used to execute a client request when authenticating an online transaction.
 */
public class TransactionTask extends ManagedTask
{
    /**
     *
     * The id of the account performing the transaction.
     */
    private String accountId;

    /**
     *
     * The person id of the account performing the transaction.
     */
    private String secondaryId;

    /**
     *
     * The application item associated with the request.
     */
    private ApplicationItem connection;

    /**
     *
     * The response data.
     */
    private Hashtable response;

    /**
     *
     * Tells whether the simple transaction request should be used.
     */
    private boolean useSimpleRequest;

    /**
     * Supplying a secondary id makes execute call buildOtpRequest with both ids.
     */
    public TransactionTask(ApplicationItem connection, FlowListener listener, String secondaryId,  String accountId)
    {
        this.listener = listener;
        this.secondaryId = secondaryId;
        this.accountId = accountId;
        this.connection = connection;
        this.useSimpleRequest = false;
    }

    /**
     * The secondary id stays null here, and execute calls buildRequest with only the account id.
     */
    public TransactionTask(ApplicationItem connection, FlowListener listener, String accountId)
    {
        this.listener = listener;
        this.accountId = accountId;
        this.connection = connection;
        this.useSimpleRequest = true;
    }


    @Override
    protected void execute() throws ManagerException
    {
        // Raised before the request is built; onExecuted is the only place in this class that sets
        // it back to false.
        TransactionAuthFlow.suppressPrompt = true;
        try
        {

            RequestParameters parameters;

            if(useSimpleRequest){
                parameters = TdsMessageBuilder.buildRequest(connection, accountId);
            }
            else{
                parameters = TdsMessageBuilder.buildOtpRequest(connection, secondaryId, accountId);
            }


            AbstractNetworkManager networkManager = AbstractNetworkManager.getInstance();

            this.response = networkManager.sendRequest(parameters, connection);
        }
        catch (ManagerException me)
        {
            // Only an InternalValidationError clears the notification here; every ManagerException
            // is rethrown unchanged.
            if (me.getErrorCode().equals("InternalValidationError"))
            {
                com.cyvevex.dp4mobile.common.managers.NotificationManager2.clearNotification();
            }
            throw me;
        }
    }


    @Override
    protected void onExecuted() throws ManagerException
    {
        TransactionAuthFlow.suppressPrompt = false;
        // When the connection demands a return code, a missing or empty RETCODE is treated as an
        // unparseable reply, with its text taken from the active customization profile.
        if (this.connection.isReturnCodeRequired() && StringUtils.isEmpty((String) response.get("RETCODE")))
        {
            com.cyvevex.dp4mobile.common.managers.NotificationManager2.clearNotification();
            throw new ManagerException("CouldNotParseHTTPResponse",
                    com.cyvevex.dp4mobile.common.managers.CustomizationManager.getActiveCustomization().getProfileInfo().getMessage("CouldNotParseHTTPResponse").getText());
        }

        // May be null: validateMessages receives it as is, and the later branches check for both
        // null and empty.
        List transactionList = (List) response.get("TRANSACTIONLIST");
        try
        {
            TdsMessageBuilder.validateMessages(this.connection, false, transactionList);
        }
        catch (ManagerException me)
        {
            com.cyvevex.dp4mobile.common.managers.NotificationManager2.clearNotification();
            throw me;
        }

        String message = (String) response.get("MESSAGE");
        String code = (String) response.get("CONFIRMATIONCODE");
        // Example: MESSAGE "Done" and CONFIRMATIONCODE "42" give "Done", a newline, the
        // ResultHostCode text, then "42"; with only a code, no newline is added.
        if (!StringUtils.isEmpty(message) || !StringUtils.isEmpty(code))
        {
            StringBuffer info = new StringBuffer();
            if (!StringUtils.isEmpty(message)) {
                info.append(message);
            }

            if (!StringUtils.isEmpty(code))
            {
                if (!StringUtils.isEmpty(message))
                {
                    info.append((char) '\n');
                }
                info.append(this.connection.getMessage("ResultHostCode").getText());
                info.append(code);
            }

            // A non-empty list is stored with server origin; otherwise the notification is
            // cleared, but the dialog below is shown either way.
            if (!(transactionList == null) && !transactionList.isEmpty())
            {
                ContextDataManager.storeWithOrigin(transactionList, ContextDataManager.Type.TRANSACTION_LIST,
                        ContextDataManager.Origin.SERVER);
            }
            else
            {
                // no transaction details returned
                com.cyvevex.dp4mobile.common.managers.NotificationManager2.clearNotification();
            }

            listener.showDialog(policy.MessageResult.fromText(info.toString()));
            // Set to true only on this message-or-code path, after the dialog request.
            TransactionAuthFlow.pendingRetry = true;
        }
        else
        {
            // With neither a message nor a code, the list alone decides: a non-empty one is stored
            // and shown as a screen.
            if (!(transactionList == null) && !transactionList.isEmpty())
            {
                ContextDataManager.storeWithOrigin(transactionList, ContextDataManager.Type.TRANSACTION_LIST,
                        ContextDataManager.Origin.SERVER);
                listener.showScreen(policy.ResultMapper.createTransactionList(this.connection, transactionList));
            }
            else
            {
                // A missing or empty list clears the notification, makes the listener the flow
                // manager's view and restarts the flow.
                com.cyvevex.dp4mobile.common.managers.NotificationManager2.clearNotification();
                com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().setView(listener);
                com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().restartFlow();
            }
        }
    }
}
