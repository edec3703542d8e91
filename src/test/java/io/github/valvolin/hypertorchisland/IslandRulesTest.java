/*
 * Pins the rules the module applies to the torch island: how a slider dragged to zero rewrites
 * system UI operations, which notifications count as flashlight islands, which states count as
 * expanded, how the size specs are chosen, and how the host view handles collapse and quick
 * re-expansion. Each test builds an IslandHost with the plugin loaded and drives hooked calls
 * through it. Outcomes are read from recorded operations, island views, clip radius values, spec
 * values and the number of toggle broadcasts sent. The specs test clears TorchIslandSpecs' static
 * cache around its checks so cached values do not carry over to other tests.
 */
package io.github.valvolin.hypertorchisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.android.systemui.controlcenter.policy.MiuiFlashlightControllerImpl;
import com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData;

import io.github.valvolin.hypertorchisland.ui.TorchIslandHostView;
import io.github.valvolin.hypertorchisland.ui.TorchIslandSpecs;

import java.lang.reflect.Field;
import java.util.List;

import miui.systemui.dynamicisland.anim.ui.animator.IslandPropertyUpdater;
import miui.systemui.dynamicisland.event.DynamicIslandState;
import miui.systemui.dynamicisland.window.content.DynamicIslandContentView;
import miui.systemui.flashlight.MiFlashlightController;
import miui.systemui.flashlight.view.MiFlashlightLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IslandRulesTest {
    /**
     * Counts every flashlight toggle broadcast the application has sent so far, so callers compare
     * counts before and after a step rather than totals.
     */
    private static long toggleBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "miui.systemui.action.ACTION_TOGGLE_FLASHLIGHT".equals(intent.getAction())).count();
    }

    @Test
    public void dragToZeroSettleWindowAndProgrammaticZero() throws InterruptedException {
        IslandHost host = IslandHost.withPlugin();
        MiFlashlightController controller = host.controllerFor(IslandHost.layoutOf(host.expandedFlashlight()));
        host.call(controller, "onStart");
        MiuiFlashlightControllerImpl systemUi = new MiuiFlashlightControllerImpl();

        // Zero set with no drag in progress is a programmatic zero, so the following operation 0
        // is recorded as passed.
        host.call(controller, "setFlashlightStatus", 0f);
        host.call(systemUi, "handleFocusNotificationOrStatus", false, 0, Process.myUserHandle());
        // A drag to 0 and then back to 0.3, released, is still expected to rewrite the next
        // operation 0 into 3.
        host.call(controller.seekBarOnTouchListener, "doTouch", IslandHost.touch(MotionEvent.ACTION_DOWN, 0f, 0f));
        host.call(controller, "setFlashlightStatus", 0f);
        host.call(controller, "setFlashlightStatus", 0.3f);
        host.call(controller.seekBarOnTouchListener, "doTouch", IslandHost.touch(MotionEvent.ACTION_UP, 0f, 0f));
        host.call(systemUi, "handleFocusNotificationOrStatus", false, 0, Process.myUserHandle());
        // Real time is slept rather than the looper advanced, so the window that ends the rewrite
        // is counted on the wall clock; after 950 ms operation 1 is recorded unchanged, giving 0,
        // 3, 1.
        Thread.sleep(950);
        host.call(systemUi, "handleFocusNotificationOrStatus", false, 1, Process.myUserHandle());
        assertEquals(List.of(0, 3, 1), systemUi.operations);
    }

    @Test
    public void anyOfThreeMarkersMakesAFlashlightIsland() {
        IslandHost host = IslandHost.withPlugin();
        Bundle focus = new Bundle();
        focus.putString("miui.focus.param", "{\"miui_flashlight\":{}}");
        Bundle ticker = new Bundle();
        ticker.putString("miui.island.tickerData", "{\"icon\":\"flash_light_icon\"}");
        Bundle elsewhere = new Bundle();
        elsewhere.putString("miui.focus.param", "{\"miui_music\":{}}");
        // The first three each carry one marker: the plugin's flashlight_channel, a focus param
        // with miui_flashlight, or a ticker with flash_light_icon; the last has the plugin package
        // but another channel and a music focus key, and must be left without a view.
        DynamicIslandData[] islands = {
            IslandHost.data("channel", IslandHost.flashlightSbn(), null),
            IslandHost.data("focus", IslandHost.sbn("com.android.systemui", "torch", focus), null),
            IslandHost.data("ticker", IslandHost.sbn("com.android.systemui", "torch", ticker), null),
            IslandHost.data("other-channel", IslandHost.sbn("miui.systemui.plugin", "other", elsewhere), null),
        };
        for (DynamicIslandData island : islands) {
            host.call(host.windowController, "addDynamicIslandView", island, false);
        }
        for (int i = 0; i < 3; i++) {
            assertTrue(islands[i].getView() instanceof TorchIslandHostView);
        }
        assertNull(islands[3].getView());
    }

    @Test
    public void bigIslandStatesCountAsExpanded() {
        IslandHost host = IslandHost.withPlugin();
        DynamicIslandContentView contentView = host.addFlashlight("flashlight");
        IslandPropertyUpdater updater = new IslandPropertyUpdater(contentView);
        // BigIsland and ShowOnceBigIsland both give the same 90 radius as Expanded for a 0 to 400
        // range; after Small, set twice, the full 400 is returned again.
        host.setState(contentView, new DynamicIslandState.BigIsland());
        assertEquals(90f, host.call(updater, "containerClipRadius", 0f, 400f));
        host.setState(contentView, new DynamicIslandState.ShowOnceBigIsland());
        assertEquals(90f, host.call(updater, "containerClipRadius", 0f, 400f));
        host.setState(contentView, new DynamicIslandState.Small());
        host.setState(contentView, new DynamicIslandState.Small());
        assertEquals(400f, host.call(updater, "containerClipRadius", 0f, 400f));
    }

    private static void clearSpecsCache() throws Exception {
        for (String name : new String[] {"cachedCornerRadiusPx", "cachedFallbackSwitchSizePx"}) {
            Field field = TorchIslandSpecs.class.getDeclaredField(name);
            field.setAccessible(true);
            // Each value is cast to Object so the float field gets a Float and the int field an
            // Integer; without the casts the conditional would yield a float for both, and setting
            // the int field with it would fail.
            field.set(null, field.getType() == float.class ? (Object) 0f : (Object) 0);
        }
    }

    @Test
    public void specsPreferPluginDimensFallBackAndClampTheMargin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Resources that resolve any name only for the plugin package and return 33 for every
        // dimension and 150 for every pixel size, so the specs are expected to take these values
        // instead of their fallbacks.
        Resources pluginDimens = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return "miui.systemui.plugin".equals(pkg) ? 0x7f050001 : 0;
            }

            @Override
            public float getDimension(int id) {
                return 33f;
            }

            @Override
            public int getDimensionPixelSize(int id) {
                return 150;
            }
        };
        Context withDimens = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return pluginDimens;
            }
        };
        try {
            clearSpecsCache();
            assertEquals(33f, TorchIslandSpecs.cornerRadiusPx(withDimens), 0f);
            assertEquals(150, TorchIslandSpecs.fallbackSwitchSizePx(withDimens));
            // The cache is cleared between the two contexts, or the second call would return the
            // plugin values already cached; the plain application then gives the fallbacks 90 and
            // 204.
            clearSpecsCache();
            assertEquals(90f, TorchIslandSpecs.cornerRadiusPx(app), 0f);
            assertEquals(204, TorchIslandSpecs.fallbackSwitchSizePx(app));
        } finally {
            // Clearing again in finally keeps cached spec values from reaching later tests even
            // when an assertion fails.
            clearSpecsCache();
        }
        // The margin shrinks as the switch grows and is clamped at zero: a switch of 150 gives
        // 153, and 600 gives 0, not a negative margin.
        assertEquals(153, TorchIslandSpecs.fallbackSwitchMarginBottomPx(app, 150));
        assertEquals(0, TorchIslandSpecs.fallbackSwitchMarginBottomPx(app, 600));
    }

    @Test
    public void hostViewNotifiesCollapseOnceAndKeepsLayoutOnQuickReExpand() {
        IslandHost host = IslandHost.withPlugin();
        DynamicIslandContentView contentView = host.expandedFlashlight();
        MiFlashlightLayout layout = IslandHost.layoutOf(contentView);
        Context safeContext = layout.getContext();
        // The layout's context is expected to be its own application context and the context its
        // inflater uses.
        assertSame(safeContext, safeContext.getApplicationContext());
        assertSame(safeContext, LayoutInflater.from(safeContext).getContext());
        MiFlashlightController controller = host.controllerFor(layout);
        host.call(controller, "onStart");
        host.call(controller, "setSwitchStatus", false);
        long before = toggleBroadcasts();

        // Two collapses in a row must send only one toggle broadcast.
        host.setState(contentView, new DynamicIslandState.Small());
        host.setState(contentView, new DynamicIslandState.Small());
        assertEquals(before + 1, toggleBroadcasts());
        // Re-expanding 100 ms after the collapse, then running 400 ms, must keep the same layout
        // attached and dismiss nothing.
        IslandHost.idle(100);
        host.setState(contentView, new DynamicIslandState.Expanded());
        IslandHost.idle(400);
        assertSame(layout, IslandHost.layoutOf(contentView));
        assertTrue(host.manager.dismissed.isEmpty());

        // A collapse left for 350 ms dismisses the layout exactly once, and no further toggle
        // broadcast is sent.
        host.setState(contentView, new DynamicIslandState.Small());
        IslandHost.idle(350);
        assertEquals(List.of(layout.hashCode()), host.manager.dismissed);
        assertEquals(before + 1, toggleBroadcasts());
    }
}
