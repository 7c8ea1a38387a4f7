package app.task;

import app.activation.SecureBuffer;
import listeners.FlowListener;

/**
 *
 * A task that restarts the timer and waits 500 ms at a time until the manager
 * reports a non-zero value, then calls <code>g</code> on the flow manager's current element.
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

		com.cyvevex.dp4mobile.common.managers.GeolocationManager lm = com.cyvevex.dp4mobile.common.managers.GeolocationManager.getInstance();
		// Interrupts are swallowed, so the loop only ends once the manager reports a non-zero
		// value.
		while( lm.getStatus() == 0 )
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
		com.cyvevex.dp4mobile.common.managers.AbstractFlowManager.getInstance().getCurrentStep().continueFlow();
	}
}
