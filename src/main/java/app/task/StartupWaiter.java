package app.task;

import app.activation.SecureBuffer;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.GeolocationManager;
import listeners.FlowListener;

/**
 *
 * A task that restarts the timer and waits 500 ms at a time until the manager
 * reports a non-zero status or the task is cancelled, then continues the flow manager's current step.
 *
 */
public class StartupWaiter extends ManagedTask
{
	public StartupWaiter( FlowListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void execute()
	{
		final int timeout = 500;

		GeolocationManager lm = GeolocationManager.getInstance();
		// Interrupts are swallowed, so the loop only ends once the manager reports a non-zero
		// status or the task is cancelled.
		while( lm.getStatus() == GeolocationManager.STATUS_PENDING && !isCancelled() )
		{
			try
			{
				// The timer is restarted on every 500 ms pass, not just once.
				SecureBuffer.startTimer();
				synchronized( this ) { wait(timeout); }
			}
			catch (InterruptedException ignored) { }
		}
	}

	@Override
	protected void onExecuted()
	{
		AbstractFlowManager.getInstance().getCurrentStep().continueFlow();
	}
}
