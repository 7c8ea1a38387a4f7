/*
 * Lets the user rename the selected account during the authentication flow. At step 26, any event
 * other than 0 reads parameter 13 and trims it. The name is rejected if it is empty or matches
 * another account's activation code. Otherwise it becomes the selected account's activation code
 * and storage is saved. Cancelling and saving both end in finishEdit, which returns home. A
 * validation error is shown instead and keeps the user on the screen.
 */
package app.activation3;

import listeners.FlowListener;
import app.session.ActivationState;
import utils.StringUtils;
import exceptions.ManagerException;
import java.util.List;
import policy.ErrorMapper;
import policy.ResultMapper;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * This class is used by the authentication flow when the user wants to change
 * the name of the account.
 */
public class InstanceNameEditor extends BaseAuthenticationHandler {
    public InstanceNameEditor(FlowListener listener) {
        super(listener);
    }

    /**
     * Checks every stored account except the selected one, whose position comes from indexOf. If
     * the selected account is not in the list, currentIndex is -1 and every entry is checked.
     * compareTo returning 0 means an exact, case-sensitive match.
     */
    private void validateInstanceName(String name) throws ManagerException {
        List<ActivationState> items = StorageManager.getInstance().getState().getAccounts();
        int currentIndex = items.indexOf(AbstractFlowManager.getInstance().getSelectedAccount());
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                ActivationState item = items.get(i);
                if (item.getActivationCode().compareTo(name) == 0) {
                    String message = CustomizationManager.getActiveCustomization().getTexts()
                            .getMessage("InstanceNameAlreadyUsed").getText();
                    throw new ManagerException("InstanceNameAlreadyUsed", message);
                }
            }
        }
        // While the selected account is not locked, the name "OBNEZA+" is refused as well.
        if (AbstractFlowManager.getInstance().getSelectedAccount().isLocked() == false) {
            if ("OBNEZA+".compareTo(name) == 0) {
                String message = CustomizationManager.getActiveCustomization().getTexts()
                        .getMessage("InstanceNameAlreadyUsed").getText();
                throw new ManagerException("InstanceNameAlreadyUsed", message);
            }
        }
    }

    private void saveInstanceName(int event) throws ManagerException {
        // Event 0 skips saving and only finishes the edit.
        if (event != 0) {
            String name = context.getParam(13);
            // Trimming first makes blank input count as empty, e.g. "  " becomes "" and raises
            // InstanceNameEmpty.
            name = name.trim();
            if (StringUtils.isEmpty(name)) {
                String message = CustomizationManager.getActiveCustomization().getTexts()
                        .getMessage("InstanceNameEmpty").getText();
                throw new ManagerException("InstanceNameEmpty", message);
            }
            validateInstanceName(name);
            // Validation runs before the assignment, so a rejected name leaves the stored code
            // untouched. save() then persists the change.
            AbstractFlowManager.getInstance().getSelectedAccount().setActivationCode(name);
            StorageManager.getInstance().save();
        }
        finishEdit();
    }

    private void finishEdit() {
        generateIdentifier();
        AbstractFlowManager.getInstance().showHome();
    }

    @Override
    protected void onFirstStep() {
        // Pas d'embranchement
        finishEdit();
    }

    @Override
    public void onOtherEvent(int event) {
        try {
            // Only step 26 is handled; events at other steps are ignored.
            if (context.getStep() == 26) {
                saveInstanceName(event);
            }
        } catch (ManagerException caught) {
            // A validation failure skips finishEdit, so the screen stays open and shows the mapped
            // error.
            context.showError(ErrorMapper.fromException(caught));
        }
    }

    @Override
    protected void proceed() {
        // Pas d'embranchement
        context.showScreen(ResultMapper.homeResult());
    }

}
