/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland;

import android.content.Context;

public final class DynamicIslandUtils {
    public static final DynamicIslandUtils INSTANCE = new DynamicIslandUtils();

    private DynamicIslandUtils() {
    }

    public int getScreenWidthOld(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
