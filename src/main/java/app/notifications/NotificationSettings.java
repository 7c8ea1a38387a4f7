package app.notifications;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import errors.ObnezaException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once from a bundled properties asset. Missing required values fail construction
 * with a ObnezaException code.
 */
public class NotificationSettings {
    private int iconResId;
    private int iconResIdLollipop;
    private

    int iconBackgroundColorLollipop;
    private String mimeType;
    private String channelName;
    private String channelDescription;
    private boolean openInForeground;


    private static NotificationSettings instance;

    /**
     * Built lazily on the first call. Later calls return the same instance and ignore their
     * context.
     */
    public static NotificationSettings getInstance(Context context) throws ObnezaException {
        if (instance == null) {
            instance = new NotificationSettings(context);
        }
        return instance;
    }

    /**
     * Required values (MIME type, icon) throw, which stops loading. Optional ones keep defaults
     * when absent.
     */
    private NotificationSettings(Context context) throws ObnezaException {
        try {
            Properties properties = loadProperties(context);

            loadMimeType(properties);
            loadIconResId(properties, context);
            loadIconResIdLollipop(properties, context);
            loadIconBackgroundColor(properties);
            loadChannelName(properties, context);
            loadChannelDescription(properties);
            loadOpenInForeground(properties);
        } catch (ObnezaException notificationException) {
            // Configuration codes pass through unchanged. Any other failure becomes -5459.
            throw notificationException;
        } catch (Exception e) {
            throw new ObnezaException(-5459);
        }
    }

    /**
     * Absent or empty leaves the color at 0. A value Color.parseColor rejects, such as "blue-ish",
     * gives -5466.
     */
    private void loadIconBackgroundColor(Properties properties) throws ObnezaException {
        String backgroundColor = properties.getProperty("notificationIconBackgroundColorLollipop");
        if(!NotificationUtils.isEmpty(backgroundColor)) {
            try {
                iconBackgroundColorLollipop = Color.parseColor(backgroundColor);
            } catch (IllegalArgumentException e) {
                throw new ObnezaException(-5466);
            }
        }
    }

    /**
     * A value naming a string resource is resolved through it. Any other value is used literally,
     * and an empty one falls back to "Default".
     */
    private void loadChannelName(Properties properties, Context context) {
        final String notificationChannelNameProperty = properties.getProperty("notificationChannelName");
        if (!NotificationUtils.isEmpty(notificationChannelNameProperty)){
            int identifier = context.getResources().getIdentifier(notificationChannelNameProperty, "string", context.getPackageName());
            if (identifier != 0){
                channelName = context.getString(identifier);
            } else {
                channelName = notificationChannelNameProperty;
            }
        } else {
            channelName = "Default";
        }
    }

    /**
     * Null context gives -5457. No matching asset, or any read error, gives -5459.
     */
    private static Properties loadProperties(Context context) throws ObnezaException {

        if (context == null) {
            throw new ObnezaException(-5457);
        }

        Properties properties = new Properties();

        InputStream inputStream = null;
        AssetManager assetManager = context.getAssets();

        try {
            String filename = null;

            // Look for the notification properties file among the assets
            for (String f : assetManager.list("")) {
                // Matches on substring, so "x-vasco-notifications.properties" also qualifies. The
                // first match in listing order wins.
                if (f != null && (f.contains("dorsadex-notifications.properties") || f.contains("vasco-notifications.properties"))) {
                    filename = f;
                    break;
                }
            }

            if (filename != null) {
                inputStream = assetManager.open(filename);
                properties.load(inputStream);
            } else{
                throw  new ObnezaException(-5459);
            }



        } catch (IOException | NullPointerException e) {
            throw new ObnezaException(-5459);
        } finally {
            // Close failures are ignored, since the properties are already loaded.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return properties;
    }

    /**
     * Stays null when the property is absent.
     */
    private void loadChannelDescription(Properties properties) { channelDescription = properties.getProperty("notificationChannelDescription"); }

    /**
     * Required. It must end in ".png" and name an existing drawable, otherwise it throws.
     */
    private void loadIconResId(Properties properties, Context context) throws ObnezaException {
        String iconName = properties.getProperty("notificationIconName");

        if (NotificationUtils.isEmpty(iconName)) {
                throw new ObnezaException(-5464);
        }

        if (!iconName.endsWith(".png")) {
            throw new ObnezaException(-5463);
        } else {
            // Drops the extension, e.g. "bell.png" becomes resource name "bell".
            String iconNameReplaced = iconName.substring(0, (iconName.length() - 4));
            iconResId = context.getResources().getIdentifier(iconNameReplaced, "drawable", context.getPackageName());

            // getIdentifier returns 0 when no drawable has that name.
            if(iconResId == 0) {
                throw new ObnezaException(-5464);
            }
        }
    }

    /**
     * Builds the singleton now, so configuration errors are thrown here.
     */
    public static void initialize(Context context) throws ObnezaException {
        getInstance(context);
    }

    private void loadMimeType(Properties properties) throws ObnezaException {
        mimeType = properties.getProperty("notificationMIMEType");
        if (NotificationUtils.isEmpty(mimeType)) {
            throw new ObnezaException(-5462);
        }
    }

    /**
     * Optional. When absent, the id stays 0; when present, it follows the same ".png" rule.
     */
    private void loadIconResIdLollipop(Properties properties, Context context) throws ObnezaException {
        String iconName = properties.getProperty("notificationIconNameLollipop");

        if(!NotificationUtils.isEmpty(iconName)) {
            if (!iconName.endsWith(".png")) {
                throw new ObnezaException(-5463);
            } else {
                String iconNameReplaced = iconName.substring(0, (iconName.length() - 4));
                iconResIdLollipop = context.getResources().getIdentifier(iconNameReplaced, "drawable", context.getPackageName());
                if (iconResIdLollipop == 0) {
                    throw new ObnezaException(-5465);
                }
            }
        }
    }

    private void loadOpenInForeground(Properties properties) throws ObnezaException {
        final String openInForegroundProperty = properties.getProperty("notificationOpenInForeground");
        if (!NotificationUtils.isEmpty(openInForegroundProperty)){
            try{
                // Only "true", in any letter case, gives true. Every other value gives false.
                openInForeground = Boolean.parseBoolean(openInForegroundProperty);
            }catch(IllegalArgumentException e){
                throw  new ObnezaException(-5466);
            }
        } else {
            openInForeground = false;
        }
    }

    public int getIconBackgroundColorLollipop() {
        return iconBackgroundColorLollipop;
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getIconResIdLollipop() {
        return iconResIdLollipop;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isOpenInForeground() {
        return openInForeground;
    }
}
