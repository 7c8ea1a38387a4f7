/*
 * Asks the update server whether an application update exists. It sends the serial number of the
 * first stored account whose profile reports isMode1or3(), or an empty string if there is none. An
 * unreachable server throws CheckUpdateUnreachable when fallback is enabled; otherwise an empty
 * table is used, which reads as no update. onExecuted() maps UPDATE_APPLICATION: blank or "no"
 * resumes the flow, and "mandatory" throws. Any other value shows an update dialog when mandatory
 * updates are allowed, and otherwise throws OptionalApplicationUpdateAvailable.
 */
package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.Hashtable;
import java.util.List;

import app.session.ActivationState;
import app.obneza.OtpData;
import app.obneza.StringUtil;
import customization.ProfileSettings;
import model.DialogMessage;
import exceptions.ManagerException;
import listeners.FlowListener;
import app.activation.AbstractNetworkManager;
import policy.ErrorMapper;
import requests.RequestParameters;
import utils.StringUtils;

/**
 * Representation of an application update request background task.
 */
public class UpdateCheckTask extends ManagedTask
{

    /**
     * @param listener user interface callback handler
     */
    public UpdateCheckTask(FlowListener listener)
    {
        this.listener = listener;
    }

    /**
     * Table containing update request response data.
     */
    private Hashtable response;

    /**
     * @see app.task.BackgroundTask#execute() execute
     */
    @Override
    protected void execute()
        throws ManagerException
    {
        ProfileSettings settings = com.cyvevex.dp4mobile.common.managers.CustomizationManager.getActiveCustomization().getProfileInfo().getSettings();
        RequestParameters params = settings.getRequest();

        List list = StorageManager.getInstance().getState().getAccounts();
        // The empty default is sent when no account qualifies.
        String str = "";

        // Add serial number
        for (int i = 0; i < list.size(); ++i)
        {
            ActivationState idn = (ActivationState)list.get(i);
            OtpData device = StorageManager.getProfile(idn);
            if (device != null)
            {
                // The loop stops at the first match. For accounts [A with no profile, B not in
                // mode 1 or 3, C in mode 1], C's serial number is sent.
                if (device.isMode1or3())
                {
                    str = device.getSerialNumber();
                    break;
                }
            }
        }
        // The placeholder is replaced even when the serial number is empty.
        StringUtil.replaceInMessage(params, "%_SerialNumber_%", str);

        try
        {
            response = AbstractNetworkManager.getInstance().sendRequest(params, settings);
        }
        catch (ManagerException e)
        {
            // ManagedTask.handleError shows CheckUpdateUnreachable with its extra true flag.
            if (CustomizationManager.getActiveCustomization().getProfileInfo().getSettings().isFallbackEnabled())
            {
                throw new ManagerException("CheckUpdateUnreachable", CustomizationManager.getActiveCustomization().getProfileInfo().getSettings().getMessage("CheckUpdateUnreachable").getText());
            }
            else
            {
                // An empty table makes UPDATE_APPLICATION null below, which is blank and leads to
                // resumeFlow().
                response = new Hashtable();
            }
        }
    }

    /**
     * @see app.task.BackgroundTask#onExecuted() onExecuted
     */
    @Override
    protected void onExecuted()
        throws ManagerException
    {
        String update = (String)response.get("UPDATE_APPLICATION");
        AbstractFlowManager flowMngr = AbstractFlowManager.getInstance();
        ProfileSettings settings = CustomizationManager.getActiveCustomization().getProfileInfo().getSettings();
        // setScreenId(45) is sent before any outcome is decided, including outcomes that later throw.
        listener.setScreenId(45);
        // compareTo() == 0 is an exact, case-sensitive match, so "No" counts as an update value.
        if (StringUtils.isBlank(update) ||
            (update.compareTo("no") == 0))
        {
            flowMngr.resumeFlow();
        }
        else
        {
            if (settings.isMandatoryAllowed())
            {
                // "mandatory" throws in both branches. handleError passes the extra true flag only
                // when mandatory updates are not allowed.
                if (update.compareTo("mandatory") == 0)
                {
                    throw new ManagerException("MandatoryApplicationUpdateAvailable", CustomizationManager.getActiveCustomization().getProfileInfo().getSettings().getMessage("MandatoryApplicationUpdateAvailable").getText());
                }
                // optional update
                DialogMessage dlg = ErrorMapper.createUpdateDialog();
                // Any other non-blank value, e.g. "optional", reaches this dialog.
                listener.showDialog(dlg);
            }
            else
            {
                if (update.compareTo("mandatory") == 0)
                {
                    throw new ManagerException("MandatoryApplicationUpdateAvailable", CustomizationManager.getActiveCustomization().getProfileInfo().getSettings().getMessage("MandatoryApplicationUpdateAvailable").getText());
                }
                // When mandatory updates are not allowed, optional updates are reported as errors
                // instead of a dialog.
                throw new ManagerException("OptionalApplicationUpdateAvailable", CustomizationManager.getActiveCustomization().getProfileInfo().getSettings().getMessage("OptionalApplicationUpdateAvailable").getText());
            }
        }
    }
}
