package config;

/**
 * An activation entry of the single-device format.
 */
public class ActivationItem extends ServerItem {

    public boolean requiresAuthentication() {
        return getBoolean("authentication");
    }

    public ModeTwoConfig getModeTwoConfig() {
        return part("modeTwo", ModeTwoConfig::new);
    }
}
