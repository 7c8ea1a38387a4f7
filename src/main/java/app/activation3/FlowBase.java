/*
 * Holds the view listener that a flow step reports to and gives defaults that subclasses reuse.
 * generateIdentifier clears context data and reattaches the view, getInstance restarts the flow
 * unless the common flag is set, and checkGeolocation waits for location. Both getDeviceIdentifier
 * and continueFlow end in the subclass's runStep. checkGeolocation calls continueFlow at once
 * unless the location status is pending, in which case it starts a StartupWaiter task instead.
 */
package app.activation3;

import listeners.FlowListener;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.GeolocationManager;

import app.task.BackgroundTask;
import app.task.StartupWaiter;
import exceptions.ManagerException;
import policy.AuthRules;
import policy.ErrorMapper;

/**
 * Base activation flow class.
 */
public abstract class FlowBase {

    protected FlowListener context;

    public FlowBase(FlowListener context) {
        this.context = context;
    }

    public abstract void handleEvent(int event);

    public void generateIdentifier() { 
        // Context data is cleared before the view is attached to the flow manager.
        ContextDataManager.clearEntries();
        AbstractFlowManager.getInstance().attachView(this.context); 
    }

    public void checkGeolocation() {
		GeolocationManager geolocation = GeolocationManager.getInstance();
		// Only a pending status starts the waiting task. Any other status continues straight away.
		if (geolocation.getStatus() == GeolocationManager.STATUS_PENDING) {
			BackgroundTask component = new StartupWaiter(context);
			String message = CustomizationManager.getActiveCustomization().getTexts().getMessage("GeolocationWaitMessage").getText();
			component.start(StartupWaiter.class.getName(), message, "GeolocationWaitMessage");
            
		}
		else {
			continueFlow();
		}
	}
    
    public void getDeviceIdentifier() {
		runStep();
	}

    /**
	 * Clears the flow data and resets the flow manager unless the common flag is set.
	 */
    public void getInstance() {
		try {
			if (!AuthRules.hasCommonFlag()) {
				generateIdentifier();
                AbstractFlowManager.getInstance().restartFlow();
			}

		}
		catch (ManagerException error) {
			context.showError(ErrorMapper.fromException(error));
		}
	}

    public void onResult(int action) {
		// Does nothing by default.
	}
    
    /**
     * Getter for the flowListener.
     * 
     * @return flowListener
     */
	public FlowListener getView() {
		return context;
	}


    public void continueFlow() {
		runStep();
	}

    /**
	 * Setter for the context.
	 */
    public void setView(FlowListener context) {
        // Replaces the listener that every later call in this step uses.
        this.context = context;
    }
    
    protected abstract void runStep();
}
