package app.task;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.Hashtable;

import app.session.ActivationState;
import requests.AccountRequest;
import app.obneza.OtpData;
import app.obneza.StringUtil;
import customization.ProfileInfo;
import exceptions.ManagerException;
import app.activation.AbstractNetworkManager;
import app.activation.ActivationUtils;
import requests.RequestParameters;

/**
 * Representation of a notification token background task.
 */
public class NotificationRetryTask extends DefaultBackgroundTask
{

    /**
     * Token linked to the notification.
     */
    private ActivationState device;

    /**
     * Notification identifier.
     */
    private String key;

    /**
     * The value of the delay before delivery is tried.
     */
    private int retryDelay;

    /**
     * Result code returned by the server.
     */
    private String returnCode;

    /**
     * @param device Token linked to the notification.
     * @param key Notification identifier.
     * @param retryDelay The value of the delay before delivery is tried.
     */
    public NotificationRetryTask(ActivationState device, String key, int retryDelay)
    {
        super();
        this.device = device;
        this.key = key;
        this.retryDelay = retryDelay;
    }

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        // A null AccountRequest skips the request entirely; returnCode stays null, so onExecuted()
        // does nothing.
        AccountRequest acc = ActivationUtils.loadApplicationData(device, key);

        if (acc != null)
        {
            RequestParameters params = CustomizationManager.getActiveCustomization().getProfileRequests().getRequest();
            OtpData otpdata = StorageManager.getProfile(device);
            StringUtil.replaceInMessage(params, "%_VascoNotificationIdentifier_%", acc.mac);
            StringUtil.replaceInMessage(params, "%_SerialNumber_%", otpdata.getSerialNumber());
            // The sequence-number placeholder is filled with String.valueOf(getKeyType()).
            StringUtil.replaceInMessage(params, "%_SequenceNumber_%", String.valueOf(otpdata.getKeyType()));

            if (device.getUserId() != null)
            {
                // The challenge is split on "@". Example: "user@domain" gives the user "user" and
                // the domain "domain"; with no "@", only the user identifier is filled. Any part
                // after a second "@" is ignored.
                String[] challenge = device.getUserId().split("@");
                if (challenge.length > 1)
                {
                    StringUtil.replaceInMessage(params, "%_UserIdentifier_%", challenge[0]);
                    StringUtil.replaceInMessage(params, "%_Domain_%", challenge[1]);
                }
                else
                {
                    StringUtil.replaceInMessage(params, "%_UserIdentifier_%", challenge[0]);
                }
            }

            ProfileInfo info = CustomizationManager.getActiveCustomization().getProfileInfo();
            Hashtable response = AbstractNetworkManager.getInstance().sendRequest(params, info);

            returnCode = response != null ? (String)response.get("RETCODE") : null;
        }
    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
        throws ManagerException
    {
        // The device ID is saved only when RETCODE is exactly "0".
        if (!(returnCode == null || !"0".equals(returnCode)))
        {
            device.setDeviceId(key);
            StorageManager.getInstance().save();
        }
    }

    /**
     * @see app.task.BackgroundTask#handleError(Throwable) handleError
     */
    @Override
    protected void handleError(Throwable error)
    {
        // Every error leads to another attempt, and no upper limit is set on the number of
        // retries.
        retry();
    }

    /**
     * Waits for the retry delay, then starts a new attempt with a doubled delay unless cancelled.
     */
    protected void retry()
    {
        try
        {
            // The sleep runs on the task thread. An interrupt ends the wait early without stopping
            // the retry.
            Thread.sleep(retryDelay);
        }
        catch (InterruptedException e)
        {
            // do nothing    
        }

        if (!isCancelled())
        {
            // The delay doubles on each attempt: 1000 ms gives 2000, then 4000, and so on. Because
            // this is int arithmetic, the delay eventually overflows to a negative value, and
            // Thread.sleep() throws IllegalArgumentException for negative values.
            NotificationRetryTask task = new NotificationRetryTask(device, key, retryDelay * 2);
            // The new attempt registers itself, so cancelAll() stops the retry chain before its
            // next attempt.
            task.start(NotificationRetryTask.class.getName(), null, null);
        }
    }
}
