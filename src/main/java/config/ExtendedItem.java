package config;

/**
 * An activation entry of the multi-device format.
 */
public class ExtendedItem extends ServerItem {

    public ModeThreeConfig getModeThreeConfig() {
        return part("modeThree", ModeThreeConfig::new);
    }
}
