/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.flashlight;

import android.content.Context;

public class NotificationManager {
    public int shown;
    public int closed;

    public void showNotification(Context context) {
        shown++;
    }

    public void closeNotification(Context context) {
        closed++;
    }
}
