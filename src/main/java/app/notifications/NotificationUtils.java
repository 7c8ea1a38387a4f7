package app.notifications;

import androidx.core.app.NotificationCompat;

public abstract class NotificationUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Reads the "priority" value of a push message, NotificationCompat.PRIORITY_MIN (-2) to
     * PRIORITY_MAX (2). A missing, non-numeric or out of range value gives PRIORITY_DEFAULT.
     */
    public static int parsePriority(String value) {
        try {
            int priority = Integer.parseInt(value);
            if (priority >= NotificationCompat.PRIORITY_MIN && priority <= NotificationCompat.PRIORITY_MAX) {
                return priority;
            }
        } catch (NumberFormatException e) {
        }
        return NotificationCompat.PRIORITY_DEFAULT;
    }
}
