/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.flashlight;

import android.content.Context;
import android.provider.Settings;

public class ToggleChangeReceiver {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /** Writes the show flag the way the plugin keeps it, as a global setting. */
        public void saveFlashlightShowStatus(Context context, boolean show) {
            Settings.Global.putInt(context.getContentResolver(), "mi_flashlight_is_flashlight_show", show ? 1 : 0);
        }
    }
}
