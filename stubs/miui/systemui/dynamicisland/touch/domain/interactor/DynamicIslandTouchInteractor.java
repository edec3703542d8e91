/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dynamicisland.touch.domain.interactor;

import android.view.MotionEvent;

import miui.systemui.dynamicisland.event.DynamicIslandEventCoordinator;
import miui.systemui.dynamicisland.touch.Direction;
import miui.systemui.dynamicisland.touch.data.repository.DynamicIslandTouchConstantsRepository;
import miui.systemui.dynamicisland.window.DynamicIslandWindowView;

public class DynamicIslandTouchInteractor {
    public float initX;
    public float initY;
    public Direction direction;
    public Boolean intercepted;
    public boolean downInExpanded;
    private final DynamicIslandTouchConstantsRepository touchConstants;
    private final DynamicIslandWindowView windowView;
    private final CoordinatorLazy eventCoordinator;
    /** How many events the original handled. */
    public int handled;

    public DynamicIslandTouchInteractor(DynamicIslandTouchConstantsRepository touchConstants, DynamicIslandWindowView windowView, DynamicIslandEventCoordinator coordinator) {
        this.touchConstants = touchConstants;
        this.windowView = windowView;
        this.eventCoordinator = new CoordinatorLazy(coordinator);
    }

    private boolean onInterceptTouchEvent(MotionEvent event, String from) {
        handled++;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initX = event.getX();
            initY = event.getY();
            intercepted = null;
        }
        return false;
    }

    public static final class CoordinatorLazy {
        private final DynamicIslandEventCoordinator coordinator;

        CoordinatorLazy(DynamicIslandEventCoordinator coordinator) {
            this.coordinator = coordinator;
        }

        public DynamicIslandEventCoordinator get() {
            return coordinator;
        }
    }
}
