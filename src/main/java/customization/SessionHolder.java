package customization;

import config.ConfigSource;
import config.ServerConfig;
import items.ItemList;
import items.RequestConfig;
import messages.MessageCatalog;
import profile.DeviceProfile;
import style.RgbColor;
import w1.ColorParser;

import java.util.List;

/**
 * The active customization: the root of the loaded XML. Each accessor returns one of its parts;
 * a part the XML leaves out reads as an empty one.
 */
public class SessionHolder extends MessageCatalog {

    public Settings getSettings() {
        return part("settings", Settings::new);
    }

    public Texts getTexts() {
        return part("texts", Texts::new);
    }

    public ItemList getItemList() {
        return part("itemList", ItemList::new);
    }

    public ServerConfig getServerConfig() {
        return part("serverConfig", ServerConfig::new);
    }

    public ProfileInfo getProfileInfo() {
        return part("profileInfo", ProfileInfo::new);
    }

    public ConfigSource getConfigSource() {
        return part("configSource", ConfigSource::new);
    }

    public DeviceProfile getProfile() {
        return part("profile", DeviceProfile::new);
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return part("networkConfiguration", NetworkConfiguration::new);
    }

    public RequestContext getRequestContext() {
        return part("requestContext", RequestContext::new);
    }

    /** The push registration request. */
    public RequestConfig getProfileRequests() {
        return part("profileRequests", RequestConfig::new);
    }

    public Options getOptions() {
        return part("options", Options::new);
    }

    public CounterSettings getCounterSettings() {
        return part("counterSettings", CounterSettings::new);
    }

    public PaymentSettings getPaymentSettings() {
        return part("paymentSettings", PaymentSettings::new);
    }

    public Features getFeatures() {
        return part("features", Features::new);
    }

    public Images getCustomization() {
        return part("images", Images::new);
    }

    public Errors getErrors() {
        return part("errors", Errors::new);
    }

    public StartupConfig getStartupConfig() {
        return part("startupConfig", StartupConfig::new);
    }

    public Profiles getProfiles() {
        return part("profiles", Profiles::new);
    }

    public Look getLook() {
        return part("look", Look::new);
    }

    /** The names the server's answers give the fields the app reads. */
    public static class NetworkConfiguration extends MessageCatalog {
        public ResponseFields getResponseFields() {
            return part("responseFields", ResponseFields::new);
        }
    }

    public static class ResponseFields extends MessageCatalog {
        public String getMessageField() {
            return getString("message");
        }

        public String getReturnCodeField() {
            return getString("returnCode");
        }

        public String getServerTimeField() {
            return getString("serverTime");
        }

        public String getXfadField() {
            return getString("xfad");
        }
    }

    /** The server time and server message request. */
    public static class RequestContext extends MessageCatalog {
        public RequestConfig getCurrentRequest() {
            return part("currentRequest", RequestConfig::new);
        }
    }

    public static class Options extends MessageCatalog {
        public boolean isEnabled() {
            return getBoolean("enabled");
        }
    }

    /** Crypto application indexes of the counters; -1 where there is none. */
    public static class CounterSettings extends MessageCatalog {
        public int getFastTrackIndex() {
            return getInt("fastTrackIndex", -1);
        }

        public int getPrimarySlotIndex() {
            return getInt("primarySlotIndex", -1);
        }

        public int getSecondarySlotIndex() {
            return getInt("secondarySlotIndex", -1);
        }

        public int getSlotOneIndex() {
            return getInt("slotOneIndex", -1);
        }

        public int getSlotTwoIndex() {
            return getInt("slotTwoIndex", -1);
        }

        public List getRecords() {
            return children();
        }
    }

    public static class PaymentSettings extends MessageCatalog {
        public int getModeCode() {
            return getInt("modeCode", 0);
        }

        public boolean isRetryAllowed() {
            return getBoolean("retryAllowed");
        }

        public ChannelInfo getChannelInfo() {
            return part("channelInfo", ChannelInfo::new);
        }

        public AmountSettings getAmountSettings() {
            return part("amountSettings", AmountSettings::new);
        }
    }

    public static class ChannelInfo extends MessageCatalog {
        public boolean isActive() {
            return getBoolean("active");
        }
    }

    public static class AmountSettings extends MessageCatalog {
        public int getAmount() {
            return getInt("amount", 0);
        }
    }

    public static class Features extends MessageCatalog {
        public boolean isLockEnabled() {
            return getBoolean("lockEnabled");
        }
    }

    /** The images a multi-device activation message may name, and the selected one. */
    public static class Images extends MessageCatalog {
        public String getSelectedName() {
            return getString("selectedName");
        }

        public List getImages() {
            return children();
        }
    }

    public static class Errors extends MessageCatalog {
        public boolean isFatal() {
            return getBoolean("fatal");
        }
    }

    public static class StartupConfig extends MessageCatalog {
        public boolean requiresWelcome() {
            return getBoolean("welcome");
        }

        /** The licence file under eula/ that the welcome screen shows. */
        public String getEulaFile() {
            return getString("eula");
        }
    }

    /** Device profiles (hex) used while no activation is stored. */
    public static class Profiles extends MessageCatalog {
        public String getDefaultProfile() {
            return getString("default");
        }

        public String getFallbackProfile() {
            return getString("fallback");
        }
    }

    /** The screens' colours (#RRGGBB), text size, font and background image. */
    public static class Look extends MessageCatalog {
        public RgbColor getColor(String name, String defaultColor) {
            RgbColor color = new RgbColor();
            ColorParser.parseColor(getString(name) != null ? getString(name) : defaultColor, color);
            return color;
        }

        public int getFontSize() {
            return getInt("fontSize", 16);
        }

        public String getFontName() {
            return getString("fontName");
        }

        /** The image under images/ behind the screens, and how it is laid ("wallpaper", "logo", "stretch"). */
        public String getBackgroundImage() {
            return getString("backgroundImage");
        }

        public String getBackgroundMode() {
            return getString("backgroundMode");
        }

        public String getIconPath() {
            return getString("icon");
        }
    }
}
