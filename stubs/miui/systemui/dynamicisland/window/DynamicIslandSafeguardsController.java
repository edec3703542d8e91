/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.window;

public class DynamicIslandSafeguardsController {
    private final DynamicIslandWindowView windowView;
    public int collapses;

    public DynamicIslandSafeguardsController(DynamicIslandWindowView windowView) {
        this.windowView = windowView;
    }

    public void delayCollapsed(long delayMs) {
        collapses++;
    }
}
