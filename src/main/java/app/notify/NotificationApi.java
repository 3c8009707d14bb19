/*
 * Asks NotificationManager whether this app may post notifications.
 */
package app.notify;

import android.app.NotificationManager;

public abstract class NotificationApi {
    public static boolean areNotificationsEnabled(NotificationManager notificationManager) {
        return notificationManager.areNotificationsEnabled();
    }
}
