package app.task;

/**
 * Default implementation of a background task running parallel to the main application thread.
 */
public abstract class DefaultBackgroundTask extends BackgroundTask
{

    /**
     * @see app.task.BackgroundTask#onFinished() onFinished
     */
    @Override
    protected void onFinished()
    {
        // nothing to do
    }

    /**
     * @see app.task.BackgroundTask#onCleanup() onCleanup
     */
    @Override
    protected void onCleanup()
    {
        // nothing to do
    }

    /**
     * @see app.task.BackgroundTask#prepare(String, String) prepare
     */
    @Override
    protected void prepare(String cfgServerEntity, String str)
    {
        // nothing to do
    }

    /**
     * @see app.task.BackgroundTask#onStart() onStart
     */
    @Override
    protected void onStart()
    {
        // nothing to do
    }
}
