/*
 * Handles the result of an account review screen. Code 17 removes the selected account and saves
 * storage. If accounts remain, it either selects the first one and goes home, or shows the pending
 * screen when the lock feature is on and entries are incomplete. With no accounts left it calls
 * setStepToSecure(false). Other codes go home only in account-list mode with complete entries and
 * more than one account.
 */
package app.activation3;

import app.session.ActivationState;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import exceptions.ManagerException;
import listeners.FlowListener;
import policy.AuthRules;
import policy.ErrorMapper;

public class ReviewStep extends BaseAuthenticationHandler {

    public ReviewStep(FlowListener context) {
        super(context);
    }

    private void proceed2() {
        this.generateIdentifier();
        AbstractFlowManager.getInstance().showHome();
    }

    @Override
    public void onResult(final int resultCode) {
        try {
            if (resultCode == 17) {
                final ActivationState currentAccount = AbstractFlowManager.getInstance().getSelectedAccount();
                StorageManager.getInstance().getState().removeAccount(currentAccount);
                // The selection is cleared before saving so the removed account is not left
                // selected.
                AbstractFlowManager.getInstance().setSelectedAccount(null);
                StorageManager.getInstance().save();

                if (StorageManager.getInstance().getState().getAccounts().size() > 0) {
                    // The first remaining account is selected when the lock feature is off or all
                    // entries are complete.
                    if (!CustomizationManager.getActiveCustomization().getFeatures().isLockEnabled() || AuthRules.hasCompleteEntries()) {
                        AbstractFlowManager.getInstance().setSelectedAccount((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0));
                        this.proceed2();
                    } else {
                        generateIdentifier();
                        AbstractFlowManager.getInstance().showPendingScreen();
                    }
                } else {
                    this.generateIdentifier();
                    AbstractFlowManager.getInstance().setStepToSecure(false);
                }
            } else {
                this.generateIdentifier();
                if (!AuthRules.hasCompleteEntries() || !AuthRules.isAccountListMode() || AuthRules.getCount() <= 1) {
                    return;
                }
                AbstractFlowManager.getInstance().showHome();
            }
        } catch (ManagerException ex) {
            context.showError(ErrorMapper.fromException(ex));
        }
    }

    @Override
    protected void onFirstStep() {
        this.proceed2();
    }

    @Override
    public void onOtherEvent(int code) {

    }

    @Override
    protected void proceed() {
        this.context.showDialog(ErrorMapper.createDefaultError());
    }

}
