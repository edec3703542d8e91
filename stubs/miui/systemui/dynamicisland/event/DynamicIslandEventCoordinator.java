/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.event;

import android.graphics.Region;

import miui.systemui.dynamicisland.window.DynamicIslandWindowView;

public class DynamicIslandEventCoordinator {
    private final DynamicIslandWindowView windowView;
    private boolean userExpanded;
    private Region expandGestureRegion;
    public int pressResets;

    public DynamicIslandEventCoordinator(DynamicIslandWindowView windowView) {
        this.windowView = windowView;
    }

    public void resetPress(boolean a, boolean b, boolean c) {
        pressResets++;
    }

    public void setUserExpanded(boolean userExpanded) {
        this.userExpanded = userExpanded;
    }

    public boolean getUserExpanded() {
        return userExpanded;
    }

    public void handleExpandGestureListener(Region region) {
        expandGestureRegion = region;
    }

    public Region getExpandGestureRegion() {
        return expandGestureRegion;
    }

    public DynamicIslandWindowView getWindowView() {
        return windowView;
    }
}
