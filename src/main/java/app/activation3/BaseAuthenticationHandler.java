/*
 * Picks the stored activation account that an authentication step works with, then hands control
 * to the subclass through proceed. runStep shows an account list when complete entries exist, list
 * mode is on and there is more than one entry; otherwise it selects the first stored account when
 * complete entries exist and proceeds. At step 25, events are list selections: index 0 calls
 * onFirstStep and other indexes pick a stored account; events at other steps go to onOtherEvent.
 */
package app.activation3;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import exceptions.ManagerException;
import listeners.FlowListener;
import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;
import app.session.ActivationState;
import app.activation.SecureBuffer;

import java.util.List;

public abstract class BaseAuthenticationHandler extends FlowBase {

    public BaseAuthenticationHandler(FlowListener aListener) {
        super(aListener);
    }

    /**
     * Example: event 302 selects the stored account at index 2, wipes the buffer and proceeds.
     */
    private void handleItemSelection(int anIndex) throws ManagerException {
        if (anIndex == 0) {
            onFirstStep();
        } else {
            // Stored activations are listed starting at index 300
            ActivationState selectedProfile = (ActivationState) StorageManager.getInstance().getState().getAccounts().get(anIndex - 300);

            AbstractFlowManager.getInstance().setSelectedAccount(selectedProfile);
            // The PIN kept belongs to the activation used before
            SecureBuffer.wipe();

            proceed();
        }
    }

    @Override
    public void handleEvent(int anEvent) {
        try {
            if (context != null) {
                if (context.getStep() == 25) {
                    handleItemSelection(anEvent);
                } else {
                    onOtherEvent(anEvent);
                }
            }
        } catch (ManagerException exception) {
            context.showError(ErrorMapper.fromException(exception));
        }
    }

    @Override
    protected void runStep() {
        try {
            if (AuthRules.hasCompleteEntries() && AuthRules.isAccountListMode() && AuthRules.getCount() > 1) {
                context.showScreen(ResultMapper.accountList());
            } else {
                if (AuthRules.hasCompleteEntries()) {
                    List<ActivationState> profiles = StorageManager.getInstance().getState().getAccounts();
                    ActivationState singleProfile = (ActivationState) profiles.get(0);

                    AbstractFlowManager.getInstance().setSelectedAccount(singleProfile);
                }

                proceed();
            }
        } catch (ManagerException exception) {
            // Camera-permission errors are mapped with the extra true flag; biometric failures are
            // only shown; any other error also generates a new identifier.
            if ("CameraPermissionRequired".equals(exception.getErrorCode())) {
                context.showError(ErrorMapper.fromException(exception, true));
            } else if ("BiometricFingerprintRecognitionAuthenticationFailed".equals(exception.getErrorCode())) {
                context.showError(ErrorMapper.fromException(exception));
            } else if ("BiometricFaceRecognitionAuthenticationFailed".equals(exception.getErrorCode())) {
                context.showError(ErrorMapper.fromException(exception));
            } else {
                context.showError(ErrorMapper.fromException(exception));
                generateIdentifier();
            }
        }
    }

    protected abstract void onFirstStep() throws ManagerException;
    protected abstract void onOtherEvent(int anEvent);
    protected abstract void proceed() throws ManagerException;
}
