/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.event;

public abstract class DynamicIslandState {
    public static final class Small extends DynamicIslandState {
    }

    public static final class Expanded extends DynamicIslandState {
    }

    public static final class BigIsland extends DynamicIslandState {
    }

    public static final class ShowOnceBigIsland extends DynamicIslandState {
    }
}
