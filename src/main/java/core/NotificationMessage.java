package core;

import java.util.HashMap;
import java.util.Map;

/**
 * One received push message: what the notification shows, the payload handed to the app and the
 * message's other data as custom attributes.
 */
public class NotificationMessage {
    private final int notificationId;
    private final String title;
    private final String subject;
    private final String payload;
    private final String channelId;
    private final boolean headsUp;
    private final int priority;
    private final HashMap<String, String> customAttributes;

    public NotificationMessage(int notificationId, String title, String subject, String payload, String channelId,
                               boolean headsUp, int priority, HashMap<String, String> customAttributes) {
        this.notificationId = notificationId;
        this.title = title;
        this.subject = subject;
        this.payload = payload;
        this.channelId = channelId;
        this.headsUp = headsUp;
        this.priority = priority;
        this.customAttributes = customAttributes;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public String getPayload() {
        return payload;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isHeadsUp() {
        return headsUp;
    }

    public int getPriority() {
        return priority;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }
}
