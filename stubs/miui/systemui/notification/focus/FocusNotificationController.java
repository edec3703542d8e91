/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.notification.focus;

import android.service.notification.StatusBarNotification;

public class FocusNotificationController {
    public StatusBarNotification added;

    public void addDynamicIslandView(Object entry, StatusBarNotification notification) {
        added = notification;
    }
}
