/*
 * Stand-in for the notification-manager compat class: a() tells whether the app may show
 * notifications.
 */
package b.f.e;

import android.app.NotificationManager;
import android.content.Context;

public class m {
    private final Context context;

    public m(Context context) {
        this.context = context;
    }

    public boolean a() {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }
}
