/*
 * Holds the system notification service taken from a context so callers can ask whether
 * notifications are enabled; create builds one from the main activity.
 */
package app.notify;

import android.app.NotificationManager;
import android.content.Context;

import com.nd1.edr_mobile.MainActivity;

public final class NotificationHelper {

    public final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        // "notification" is the value of Context.NOTIFICATION_SERVICE, which is why the cast to
        // NotificationManager holds.
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
    }

    public final boolean areEnabled() {
        return NotificationApi.areNotificationsEnabled(this.notificationManager);
    }

    public static NotificationHelper create(MainActivity activity) {
        return new NotificationHelper(activity);
    }

}
