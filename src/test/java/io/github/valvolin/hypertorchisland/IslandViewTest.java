/*
 * Checks how flashlight islands are built and shown once IslandHost has loaded the plugin: which
 * views an island gets, its size and clip radius, and when its torch layout is created and
 * dismissed. It also checks how the fake view and switch follow strength support. Islands are
 * added or expanded through the host, and the hooked methods are then called by name.
 */
package io.github.valvolin.hypertorchisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData;

import io.github.valvolin.hypertorchisland.ui.PluginSafeContext;
import io.github.valvolin.hypertorchisland.ui.TorchIslandFakeView;
import io.github.valvolin.hypertorchisland.ui.TorchIslandHostView;
import io.github.valvolin.hypertorchisland.ui.TorchIslandRegistry;

import java.util.List;

import miui.systemui.dynamicisland.anim.ui.animator.IslandPropertyUpdater;
import miui.systemui.dynamicisland.event.DynamicIslandEventCoordinator;
import miui.systemui.dynamicisland.event.DynamicIslandState;
import miui.systemui.dynamicisland.window.content.DynamicIslandContentView;
import miui.systemui.flashlight.MiFlashlightController;
import miui.systemui.flashlight.MiFlashlightManager;
import miui.systemui.flashlight.view.MiFlashlightLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class IslandViewTest {
    @Test
    public void flashlightIslandsGetOneHostAndFakeViewPerKey() {
        IslandHost host = IslandHost.withPlugin();
        DynamicIslandContentView first = host.addFlashlight("a");
        DynamicIslandData data = first.getCurrentIslandData();
        // A flashlight island gets a TorchIslandHostView as its view and a TorchIslandFakeView as
        // its fake view.
        assertTrue(data.getView() instanceof TorchIslandHostView);
        assertTrue(data.getFakeView() instanceof TorchIslandFakeView);

        DynamicIslandData update = IslandHost.data("a", IslandHost.flashlightSbn(), null);
        // An update for key a arrives with no view of its own and must be given the same two
        // views, not new ones.
        host.call(host.windowController, "updateDynamicIslandView", update, false);
        assertSame(data.getView(), update.getView());
        assertSame(data.getFakeView(), update.getFakeView());

        DynamicIslandContentView second = host.addFlashlight("b");
        // A second key gets its own host view, so views are kept per key.
        assertNotSame(data.getView(), second.getCurrentIslandData().getView());

        View own = new View(host.activity);
        DynamicIslandData other = IslandHost.data("c", IslandHost.sbn("com.example.music", "media", new Bundle()), own);
        // Data that isn't a flashlight notification keeps the view it came with and gets no fake
        // view.
        host.call(host.windowController, "addDynamicIslandView", other, false);
        assertSame(own, other.getView());
        assertNull(other.getFakeView());
    }

    @Test
    public void flashlightIslandIsSizedCentredAndClipped() {
        IslandHost host = IslandHost.withPlugin();
        DynamicIslandContentView contentView = host.addFlashlight("flashlight");
        DynamicIslandData data = contentView.getCurrentIslandData();
        // Sizing a flashlight island ignores the passed 1 and 2. A width of 648 with 216 on each
        // side spans 1080 and centres the island. That width and the height of 876 also reach the
        // host view and fake view layout params.
        host.call(contentView, "updateExpandedSize", 1, 2, data);
        assertEquals(648, contentView.expandedViewWidth);
        assertEquals(876, contentView.expandedViewHeight);
        assertEquals(216, contentView.expandedViewMarginHorizontal);
        assertEquals(876, data.getView().getLayoutParams().height);
        assertEquals(648, data.getFakeView().getLayoutParams().width);

        IslandPropertyUpdater updater = new IslandPropertyUpdater(contentView);
        // Before expanding, the original's result comes back: the larger of 0 and 400.
        assertEquals(400f, host.call(updater, "containerClipRadius", 0f, 400f));
        host.setState(contentView, new DynamicIslandState.Expanded());
        // Once expanded, the radius no longer follows the original: 0 to 400 gives 90, 0 to 100
        // gives 50, and 100 to 0 gives 0.
        assertEquals(90f, host.call(updater, "containerClipRadius", 0f, 400f));
        assertEquals(50f, host.call(updater, "containerClipRadius", 0f, 100f));
        assertEquals(0f, host.call(updater, "containerClipRadius", 100f, 0f));
        host.setState(contentView, new DynamicIslandState.Small());
        // Back in Small, 0 to 400 still gives 90, not the original's 400.
        assertEquals(90f, host.call(updater, "containerClipRadius", 0f, 400f));

        // A media island keeps the original sizing, so the passed width of 1 stands.
        DynamicIslandContentView other = (DynamicIslandContentView) host.call(host.windowController, "addDynamicIslandView",
                IslandHost.data("m", IslandHost.sbn("com.example.music", "media", new Bundle()), new View(host.activity)), false);
        host.call(other, "updateExpandedSize", 1, 2, other.getCurrentIslandData());
        assertEquals(1, other.expandedViewWidth);
    }

    @Test
    public void hostViewCreatesLayoutWhenExpandedAndDismissesItAfterCollapse() {
        IslandHost host = IslandHost.withPlugin();
        DynamicIslandContentView contentView = host.expandedFlashlight();
        // Expanding creates a MiFlashlightLayout on a PluginSafeContext and registers it as an
        // island layout. The coordinator is marked user-expanded and given a non-empty expand
        // gesture region.
        MiFlashlightLayout layout = IslandHost.layoutOf(contentView);
        assertTrue(layout.getContext() instanceof PluginSafeContext);
        assertTrue(TorchIslandRegistry.isIslandLayout(layout));
        DynamicIslandEventCoordinator coordinator = contentView.getDynamicIslandEventCoordinator();
        assertTrue(coordinator.getUserExpanded());
        assertFalse(coordinator.getExpandGestureRegion().isEmpty());

        // Collapsing empties the gesture region at once but delays dismissal. After idling 349
        // nothing is dismissed; after one more, the layout's hash code is recorded and the
        // registry forgets the layout.
        host.setState(contentView, new DynamicIslandState.Small());
        assertTrue(coordinator.getExpandGestureRegion().isEmpty());
        IslandHost.idle(349);
        assertTrue(host.manager.dismissed.isEmpty());
        IslandHost.idle(1);
        assertEquals(List.of(layout.hashCode()), host.manager.dismissed);
        assertFalse(TorchIslandRegistry.isIslandLayout(layout));

        host.setState(contentView, new DynamicIslandState.Expanded());
        MiFlashlightLayout second = IslandHost.layoutOf(contentView);
        // Removing the content view dismisses the second layout at once, with no delay.
        host.windowView.removeView(contentView);
        assertEquals(List.of(layout.hashCode(), second.hashCode()), host.manager.dismissed);
    }

    @Test
    public void fakeViewAndSwitchFollowStrengthSupport() {
        IslandHost host = IslandHost.withPlugin(new MiFlashlightManager(50, 0.6f));
        DynamicIslandContentView contentView = host.expandedFlashlight();
        ViewGroup fakeView = (ViewGroup) contentView.getCurrentIslandData().getFakeView();
        // At first the fake view shows its first child and hides its second.
        assertEquals(View.VISIBLE, fakeView.getChildAt(0).getVisibility());
        assertEquals(View.GONE, fakeView.getChildAt(1).getVisibility());

        MiFlashlightController controller = host.controllerFor(IslandHost.layoutOf(contentView));
        // When the controller is told there is no seekbar, the recorded result is false and the
        // fake view swaps which child shows.
        host.call(controller, "setSeekbar", false);
        assertEquals(Boolean.FALSE, controller.seekbarSupported);
        assertEquals(View.GONE, fakeView.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, fakeView.getChildAt(1).getVisibility());

        // Asking for the switch animation view with true hands the original false instead. The
        // view ends up a 204 square with a 126 bottom margin, and the switch status reads true.
        host.call(controller, "setSwitchLottieView", true);
        assertEquals(Boolean.FALSE, controller.switchLottieArg);
        ViewGroup.MarginLayoutParams square = (ViewGroup.MarginLayoutParams) controller.getSwitchLottieView().getLayoutParams();
        assertEquals(204, square.width);
        assertEquals(204, square.height);
        assertEquals(126, square.bottomMargin);
        assertEquals(Boolean.TRUE, host.call(controller, "getSwitchStatus"));

        // With the hardware set to ranchu, the same call ends with seekbar support on, a maximum
        // strength of 100, and the first child shown again.
        ShadowBuild.setHardware("ranchu");
        host.call(controller, "setSeekbar", false);
        assertEquals(Boolean.TRUE, controller.seekbarSupported);
        assertEquals(100, host.manager.getMaxStrength());
        assertEquals(View.VISIBLE, fakeView.getChildAt(0).getVisibility());

        MiFlashlightController supported = host.controllerFor(IslandHost.layoutOf(contentView));
        // Here the original isn't reached (its argument stays null), and the switch and bottom
        // draw-up views are hidden.
        host.call(supported, "setSwitchLottieView", true);
        assertNull(supported.switchLottieArg);
        assertEquals(View.GONE, supported.getSwitchLottieView().getVisibility());
        assertEquals(View.GONE, supported.getBottomDrawUpView().getVisibility());
    }
}
