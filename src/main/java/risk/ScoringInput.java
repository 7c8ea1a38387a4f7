package risk;

import messages.MessageCatalog;

/**
 * Weights, thresholds and minimum app versions of the risk score sent with a signature.
 */
public class ScoringInput extends MessageCatalog {

    public double getBaseScore() {
        return number("baseScore");
    }

    public String getVersionValue() {
        return getString("versionValue");
    }

    public double getVersionWeight() {
        return number("versionWeight");
    }

    public String getPrimaryValue() {
        return getString("primaryValue");
    }

    public double getPrimaryWeight() {
        return number("primaryWeight");
    }

    public double getPrimaryThreshold() {
        return number("primaryThreshold");
    }

    public String getSecondaryValue() {
        return getString("secondaryValue");
    }

    public double getSecondaryWeight() {
        return number("secondaryWeight");
    }

    public double getSecondaryThreshold() {
        return number("secondaryThreshold");
    }

    public String getTertiaryValue() {
        return getString("tertiaryValue");
    }

    public double getTertiaryWeight() {
        return number("tertiaryWeight");
    }

    public double getTertiaryThreshold() {
        return number("tertiaryThreshold");
    }

    public double getFlagWeight() {
        return number("flagWeight");
    }

    public double getExtraWeight() {
        return number("extraWeight");
    }

    public double getDeviceWeight() {
        return number("deviceWeight");
    }

    private double number(String name) {
        String value = getString(name);
        return value == null ? 0 : Double.parseDouble(value);
    }
}
