/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.anim.ui.animator;

import android.view.View;

public class IslandPropertyUpdater {
    private final View view;

    public IslandPropertyUpdater(View view) {
        this.view = view;
    }

    /** The radius between the two bounds, as the original animates it. */
    private float containerClipRadius(float from, float to) {
        return Math.max(from, to);
    }
}
