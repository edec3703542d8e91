/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.touch.data.repository;

public class DynamicIslandTouchConstantsRepository {
    private final Value touchSlop;

    public DynamicIslandTouchConstantsRepository(int touchSlop) {
        this.touchSlop = new Value(touchSlop);
    }

    public Value getTouchSlop() {
        return touchSlop;
    }

    public static final class Value {
        private final Integer value;

        Value(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }
}
