package app.task;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import exceptions.ManagerException;
import policy.ErrorMapper;

/**
 * Default implementation of a background task running parallel to the main application thread.
 * Including application flow management.
 */
public abstract class ManagedTask extends BackgroundTask
{

    /**
     * Indicates if the current task is pending.
     */
    private boolean pending = false;

    /**
     * @see app.task.BackgroundTask#onFinished() onFinished
     */
    @Override
    protected void onFinished()
    {
        AbstractFlowManager.getInstance().taskFinished();
    }

    /**
     * @see app.task.BackgroundTask#onCleanup() onCleanup
     */
    @Override
    protected void onCleanup()
    {
        // pending is set by prepare() and cleared here after the first run, so the flow step is
        // cancelled and the wait message prepare() showed closed at most once even though
        // onCleanup() may be called twice.
        if (pending)
        {
            listener.dismissProgressDialog();
            // checkPending is raised only for the duration of cancelCurrentStep() and lowered
            // again right after it.
            AbstractFlowManager.getInstance().checkPending = true;
            AbstractFlowManager.getInstance().cancelCurrentStep();
            AbstractFlowManager.getInstance().checkPending = false;
            pending = false;
        }
    }

    /**
     * @see app.task.BackgroundTask#prepare(String, String) prepare
     */
    @Override
    protected void prepare(String cfgServerEntity, String str)
    {
        // prepare() shows whatever ErrorMapper.mapError() builds from the two start() values
        // before the task is registered; listener must already be set.
        listener.showError(ErrorMapper.mapError(cfgServerEntity, str));
        pending = true;
    }

    /**
     * Holds back the flow's events while the task runs.
     *
     * @see app.task.BackgroundTask#onStart() onStart
     */
    @Override
    protected void onStart()
    {
        AbstractFlowManager.getInstance().taskStarted();
    }

    /**
     * @see app.task.BackgroundTask#handleError(Throwable) handleError
     */
    @Override
    protected void handleError(Throwable error)
    {
        // Application specific error handling
        if (error instanceof ManagerException)
        {
            ManagerException e = ((ManagerException)error);
            // Error codes are compared with ==, so a branch only matches when the code string is
            // the identical instance, such as the literals thrown by UpdateCheckTask.
            if (("MandatoryApplicationUpdateAvailable".equals(e.getErrorCode()) &&
                !CustomizationManager.getActiveCustomization().getProfileInfo().getSettings().isMandatoryAllowed()) ||
                ("CheckUpdateUnreachable".equals(e.getErrorCode())))
            {
                // An unreachable update check, or a mandatory update that the settings do not
                // allow, is shown through mapFatal().
                listener.showError(ErrorMapper.fromException(e, true));
            }
            else
            {
                listener.showError(ErrorMapper.fromException(e));
            }
        }
        else
        {
            // Throwables that are not ManagerException are wrapped with their class name and also
            // shown as fatal.
            listener.showError(ErrorMapper.fromException(new ManagerException("An unexpected error occurred: " + error.getClass().getName(), error), true));
        }
    }
}
