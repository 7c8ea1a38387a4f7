/*
 * Holds the accounts of one session as ActivationState entries. It also keeps the current account,
 * token, label, two stored times, timeout, retry count, busy and finished flags, and a
 * ProtocolClient created with the session. addAccount skips accounts whose activation code is
 * already present. removeAccount clears the stored credential through the shared
 * AbstractBiometricManager before dropping an account. A locked account is not removed; removing
 * it ends the session instead.
 */
package app.session;

import app.activation.AbstractBiometricManager;
import app.obneza.OtpData;
import notification.ProtocolClient;
import exceptions.ManagerException;

import com.cyvevex.dp4mobile.common.managers.StorageManager;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private String token;
    private long activeTime;
    private ActivationState current;
    /**
     * The list is final but mutable, and getAccounts hands out this same list, so changes made by
     * callers act on the session directly.
     */
    private final List accounts;
    private String label;
    private long pendingTime;
    private boolean finished;
    private int timeout;
    private ProtocolClient client;
    private boolean busy;
    private int retryCount;

    /**
     * An empty list counts as all expired. Example: for [expired, not expired], the loop stops at
     * the second entry and returns false.
     */
    public boolean allExpired() {
        boolean result = true;

        for (int i = 0; i < accounts.size(); i++) {
            ActivationState acc = ((ActivationState) accounts.get(i));
            if (!acc.isExpired()) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Duplicates are matched by activation code only; an account whose code is null never matches
     * and is always added.
     */
    public void addAccount(ActivationState activationResult) {
        String activationCode = activationResult.getActivationCode();
        boolean exists = false;

        for (int i = 0; i < accounts.size(); i++) {
            ActivationState activation = ((ActivationState) accounts.get(i));
            if (activationCode != null && activationCode.equals(activation.getActivationCode())) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            accounts.add(activationResult);
        }
    }

    public long getTime(boolean isActive) {

        if(isActive) {
            return this.activeTime;
        } else {
            return this.pendingTime;
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public String getToken() {
        return token;
    }

    public ActivationState getCurrent() {
        return current;
    }

    public List getAccounts() {
        return accounts;
    }

    public String getLabel() {
        return label;
    }

    public boolean isFinished() {
        return finished;
    }

    public ProtocolClient getClient() {
        return client;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isBusy() {
        return busy;
    }

    public void removeAccount(ActivationState currentAccount) {

        if (currentAccount.isLocked()) {
            current = null;
            finished = true;
            return;
        }

        try {
            // The profile's serial number is the key handed to clearSession, which removes that
            // key's stored value.
            OtpData otpData = StorageManager.getProfile(currentAccount);

            if(otpData != null) {
                AbstractBiometricManager.getInstance().clearSession(otpData.getSerialNumber());
            }

        } catch (ManagerException ignored) {}

        // Removal happens even when the profile lookup throws ManagerException, and current is
        // left as is even if it is this account. remove matches by equals, which ActivationState
        // does not override, so only this exact object is removed.
        accounts.remove(currentAccount);
    }

    public void setAllExpired(boolean isAllExpired) {
        for (int i = 0; i < accounts.size(); i++) {
            ((ActivationState) accounts.get(i)).setExpired(isAllExpired);
        }
    }

    public void setTime(long time, boolean isActive) {

        if(isActive) {
            this.activeTime = time;
        } else {
            this.pendingTime = time;
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCurrent(ActivationState current) {
        this.current = current;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setClient(ProtocolClient client) {
        this.client = client;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Session() {
        setTimeout(5);
        accounts = new ArrayList();
        client = new ProtocolClient();
    }

}
