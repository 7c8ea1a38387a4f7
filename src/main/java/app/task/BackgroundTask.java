package app.task;

import java.util.ArrayList;
import java.util.List;

import exceptions.ManagerException;
import app.activation3.TransactionAuthFlow;
import listeners.FlowListener;

/**
 * Abstract class representing a background task running parallel to the main application thread.
 */
public abstract class BackgroundTask
{
    /**
     * The callback method interface used to communicate with the application.
     */
    protected FlowListener listener;

    /**
     * List of all currently registered background tasks.
     */
    protected static List running = new ArrayList();

    /**
     * Register a background task in the list of all background tasks.
     *
     * @param task BackgroundTask object to be registered.
     */
    public static synchronized void register(BackgroundTask task)
    {
        // The list is a raw ArrayList shared by every task thread and guarded by the class lock;
        // registration happens on the caller's thread, removal on the task thread.
        running.add(task);
    }

    /**
     * Cancel all background tasks.
     */
    public static synchronized void cancelAll()
    {
        // Flags are set before the list is cleared, so a running thread that checks isCancelled()
        // afterwards stops calling handlers even though it is no longer listed.
        for (int i = 0; i < running.size(); i++)
        {
            BackgroundTask task = ((BackgroundTask)running.get(i));
            // Cancelling only sets a flag; a thread already inside execute() keeps running until
            // it next checks isCancelled().
            task.cancelled = true;
        }
        running.clear();
    }

    /**
     * Remove a background task from the list of all background tasks.
     *
     * @param task BackgroundTask object to be removed.
     */
    public static synchronized void unregister(BackgroundTask task)
    {
        running.remove(task);
    }

    /**
     * Indicates if the current background task has been cancelled.
     */
    boolean cancelled;

    /**
     * Checks if the current background task has been cancelled.
     *
     * @return true the task has been cancelled, false otherwise.
     */
    protected boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Executed before the task thread is started.
     */
    protected abstract void onStart();


    /**
     * Executed when the task throws and error.
     *
     * @param error An exception to be handled.
     */
    protected abstract void handleError(Throwable error);


    /**
     * Contains background operations and server communication.
     *
     * @throws ManagerException Thrown when errors are returned from the server.
     */
    protected abstract void execute()
        throws ManagerException;

    /**
     * Executed after execute() successfully terminates.
     *
     * @throws ManagerException Thrown when errors are returned from the server.
     */
    protected abstract void onExecuted()
        throws ManagerException;

    /**
     * Executed after execute() returns or fails, unless the task has been cancelled.
     */
    protected abstract void onCleanup();

    /**
     * Executed when the task thread completes without having been cancelled.
     */
    protected abstract void onFinished();

    /**
     * Executed first when the task is started, with the values given to startThread().
     */
    protected abstract void prepare(String cfgServerEntity, String str);

    /**
     * Starts the background task in a separate thread.
     * Registers and initializes the background task.
     *
     * @param threadName          Name of the task thread.
     * @param cfgServerEntity     First value handed to prepare().
     * @param str                 Second value handed to prepare().
     */
    public void start(String threadName, String cfgServerEntity, String str)
    {
        startThread(threadName, cfgServerEntity, str, true);
    }

    /**
     * Executes specific background task operations in a separate thread.
     *
     * @param threadName          Name of the task thread.
     * @param cfgServerEntity     First value handed to prepare().
     * @param str                 Second value handed to prepare().
     * @param flagForHandledError Not used.
     */
    public void startThread(String threadName, String cfgServerEntity, String str, boolean flagForHandledError)
    {

        // Order matters: prepare() runs on the calling thread before registration and onStart(),
        // so subclasses can set state that onCleanup() later reads.
        prepare(cfgServerEntity, str);
        register(this);
        onStart();
        final BackgroundTask task = this;

        final Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // After execute() returns, a cancelled task skips onCleanup(), onExecuted()
                    // and onFinished(), and it stays registered only until cancelAll() clears the
                    // list.
                    execute();
                    if (isCancelled())
                    {
                        // do not call any more listener handler
                        return;
                    }
                    // Cleanup runs before onExecuted(), so flow state is reset even if
                    // onExecuted() throws; the catch block then calls onCleanup() a second time.
                    onCleanup();
                    onExecuted();
                }
                catch (Throwable error)
                {
                    // A failure after cancellation is swallowed: no cleanup and no handleError().
                    if (isCancelled())
                    {
                        // do not call another listener handler
                        return;
                    }
                    onCleanup();

                    // These static flags are reset on every uncancelled failure before
                    // handleError(), so any earlier change to them does not carry over into the
                    // error handling.
                    TransactionAuthFlow.suppressPrompt = false;
                    TransactionAuthFlow.fallbackAllowed = true;
                    handleError(error);
                }
                if (isCancelled())
                {
                    // do not call another listener handler
                    return;
                }

                // onFinished() also runs after handleError(); the task is unregistered only on
                // this path, so cancelled tasks are never removed here.
                onFinished();

                BackgroundTask.unregister(task);
            }
        };
        // The thread name only labels the thread; it has no effect on how the task behaves.
        thread.setName(threadName);
        thread.start();
    }
}
