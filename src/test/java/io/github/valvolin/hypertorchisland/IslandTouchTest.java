/*
 * Drives an expanded torch island's touch interactor and content view through hooked calls. It
 * checks which vertical drags are claimed, when the press is reset, and when island clicks are
 * swallowed. The window view's expanded state is set to this island first, because the later
 * checks depend on it.
 */
package io.github.valvolin.hypertorchisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;

import miui.systemui.dynamicisland.event.DynamicIslandEventCoordinator;
import miui.systemui.dynamicisland.touch.Direction;
import miui.systemui.dynamicisland.touch.data.repository.DynamicIslandTouchConstantsRepository;
import miui.systemui.dynamicisland.touch.domain.interactor.DynamicIslandTouchInteractor;
import miui.systemui.dynamicisland.window.content.DynamicIslandContentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IslandTouchTest {
    @Test
    public void verticalDragsOnExpandedTorchIslandAreClaimedAndPressesReset() {
        IslandHost host = IslandHost.withPlugin();
        DynamicIslandContentView contentView = host.expandedFlashlight();
        host.windowView.setCurrentExpandedState(contentView);
        DynamicIslandEventCoordinator coordinator = contentView.getDynamicIslandEventCoordinator();
        DynamicIslandTouchInteractor interactor = new DynamicIslandTouchInteractor(
                new DynamicIslandTouchConstantsRepository(24), host.windowView, coordinator);
        interactor.downInExpanded = true;

        host.call(interactor, "onInterceptTouchEvent", IslandHost.touch(MotionEvent.ACTION_DOWN, 100f, 100f), "window");
        // A move of 10 across and 40 up passes the slop of 24 and is claimed. The call returns
        // null rather than the original's false, and the direction is UP. Handled is 1, so only
        // one of the two events reached the original method.
        assertNull(host.call(interactor, "onInterceptTouchEvent", IslandHost.touch(MotionEvent.ACTION_MOVE, 110f, 60f), "window"));
        assertEquals(Direction.UP, interactor.direction);
        assertEquals(Boolean.FALSE, interactor.intercepted);
        assertEquals(1, interactor.handled);

        host.call(interactor, "onInterceptTouchEvent", IslandHost.touch(MotionEvent.ACTION_DOWN, 100f, 100f), "window");
        // A straight 20-pixel drop stays inside the slop of 24, so this DOWN and MOVE both reach
        // the original, raising handled from 1 to 3.
        host.call(interactor, "onInterceptTouchEvent", IslandHost.touch(MotionEvent.ACTION_MOVE, 100f, 120f), "window");
        assertEquals(3, interactor.handled);
        // Going on to 40 below the start, 10 to the left, crosses the slop and reads as DOWN.
        host.call(interactor, "onInterceptTouchEvent", IslandHost.touch(MotionEvent.ACTION_MOVE, 90f, 140f), "window");
        assertEquals(Direction.DOWN, interactor.direction);

        // An UP and then a CANCEL each reset the coordinator's press once.
        host.call(interactor, "onInterceptTouchEvent", IslandHost.touch(MotionEvent.ACTION_UP, 90f, 140f), "window");
        assertEquals(1, coordinator.pressResets);
        host.call(interactor, "onInterceptTouchEvent", IslandHost.touch(MotionEvent.ACTION_CANCEL, 90f, 140f), "window");
        assertEquals(2, coordinator.pressResets);

        View hostView = contentView.getCurrentIslandData().getView();
        // An UP sent straight to the host view resets the press as well.
        hostView.dispatchTouchEvent(IslandHost.touch(MotionEvent.ACTION_UP, 10f, 10f));
        assertEquals(3, coordinator.pressResets);

        // While this island is the expanded state, its click is swallowed. Once the state is
        // cleared, the click counts and a later UP no longer resets the press.
        host.call(contentView, "onIslandClick");
        assertEquals(0, contentView.clicks);
        host.windowView.setCurrentExpandedState(null);
        host.call(contentView, "onIslandClick");
        assertEquals(1, contentView.clicks);
        host.call(interactor, "onInterceptTouchEvent", IslandHost.touch(MotionEvent.ACTION_UP, 90f, 140f), "window");
        assertEquals(3, coordinator.pressResets);
    }
}
