package items;

import config.ApplicationOptions;

/**
 * A transaction application: signing the bank's pending transactions (TDS) with the crypto
 * applications it names, and the requests that fetch, sign and close them.
 */
public class ApplicationItem extends NotifiedItem {

    public int getProfileId() {
        return getInt("profileId", 0);
    }

    public int getSlot() {
        return getInt("slot", 0);
    }

    public int getCryptoApplicationIndex() {
        return getInt("cryptoApplication", 0);
    }

    public int getFirstIndex() {
        return getInt("firstIndex", 0);
    }

    public int getSecondIndex() {
        return getInt("secondIndex", 0);
    }

    public boolean isFirstChecked() {
        return getBoolean("firstChecked");
    }

    public boolean isSecondChecked() {
        return getBoolean("secondChecked");
    }

    public boolean isFirstOnly() {
        return getBoolean("firstOnly");
    }

    public boolean requiresSecureChannel() {
        return getBoolean("secureChannel");
    }

    public boolean isSecureChannel() {
        return getBoolean("secureChannelMessages");
    }

    public boolean allowsAutoLaunch() {
        return getBoolean("autoLaunch");
    }

    public boolean isReturnCodeRequired() {
        return getBoolean("returnCodeRequired");
    }

    public boolean isConfirmRequired() {
        return getBoolean("confirmRequired");
    }

    public boolean isBiometricRequired() {
        return getBoolean("biometricRequired");
    }

    public boolean isAccountSelected() {
        return getBoolean("accountSelected");
    }

    public boolean isTwoStep() {
        return getBoolean("twoStep");
    }

    public ApplicationOptions getParseState() {
        return part("options", ApplicationOptions::new);
    }

    /** The signed request that fetches the transaction list. */
    public RequestConfig getAntiReplayConfig() {
        return part("antiReplay", RequestConfig::new);
    }

    public RequestConfig getLaunchConfig() {
        return part("launch", RequestConfig::new);
    }

    public RequestConfig getEndPostdConfig() {
        return part("endPostd", RequestConfig::new);
    }
}
