/*
 * Checks the module's hot reload in the system UI process: swapping in fresh hooks, carrying state
 * across, and putting the torch island back. The first two tests reload a live IslandHost and look
 * at dismissed layouts, hook handles, log lines and the re-posted notification broadcast. The
 * others call ReloadableHooks and the module's onHotReloading and onHotReloaded directly with
 * hand-built parameters, to check which hook handles survive an adoption and which keys of the
 * saved state are kept. The reloaded helper at the end builds the parameter the framework would
 * pass after a reload.
 */
package io.github.valvolin.hypertorchisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.valvolin.hypertorchisland.hook.ReloadableHooks;
import io.github.valvolin.hypertorchisland.ui.TorchIslandHostView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.systemui.dynamicisland.window.content.DynamicIslandContentView;
import miui.systemui.flashlight.MiFlashlightManager;
import miui.systemui.flashlight.NotificationManager;
import miui.systemui.flashlight.view.MiFlashlightLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.xposed.XposedFramework;

@RunWith(RobolectricTestRunner.class)
public class HotReloadTest {
    private static boolean logged(XposedFramework framework, String line) {
        return framework.logLines().contains(line);
    }

    @Test
    public void hotReloadReusesHooksAndRepostsTorchNotification() {
        IslandHost host = IslandHost.withPlugin();
        DynamicIslandContentView contentView = host.expandedFlashlight();
        View oldHostView = contentView.getCurrentIslandData().getView();
        MiFlashlightLayout layout = IslandHost.layoutOf(contentView);
        // Torch on is set before the reload so that the re-post afterwards is expected to send an
        // open broadcast with operation 2.
        Settings.Global.putInt(host.activity.getContentResolver(), "mi_flashlight_is_torch_on", 1);
        List<XposedFramework.Hook> before = host.framework.handles();

        // The reload must dismiss the attached layout through the manager, keep the very same list
        // of hook handles, and log completion; the re-post itself only appears after the main
        // looper runs.
        assertTrue(host.framework.hotReload());
        assertEquals(List.of(layout.hashCode()), host.manager.dismissed);
        assertEquals(before, host.framework.handles());
        assertTrue(logged(host.framework, "I/HyperTorchIsland: hot reload complete in com.android.systemui"));
        IslandHost.idle(0);
        assertTrue(logged(host.framework, "I/HyperTorchIsland: re-posting flashlight notification after hot reload"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent resend = sent.get(sent.size() - 1);
        assertTrue(resend.getBooleanExtra("flashlight_is_open_or_close", false));
        assertEquals(2, resend.getIntExtra("notification_operation", -1));

        // After the reload an update for the flashlight key must build a new host view rather than
        // reuse the one that was attached before.
        DynamicIslandData update = IslandHost.data("flashlight", IslandHost.flashlightSbn(), null);
        host.call(host.windowController, "updateDynamicIslandView", update, false);
        assertTrue(update.getView() instanceof TorchIslandHostView);
        assertNotSame(oldHostView, update.getView());
    }

    @Test
    public void hotReloadIsRefusedWhileAHookedCallRuns() {
        // The one-element arrays let the anonymous manager reach the host and record a result,
        // since the host only exists after the manager is built.
        IslandHost[] holder = new IslandHost[1];
        boolean[] accepted = {true};
        MiFlashlightManager reloading = new MiFlashlightManager(100, 0.6f) {
            @Override
            public MiFlashlightLayout getMiFlashlightLayout(Context context, boolean fromControlCenter) {
                // Runs while the hooked call that creates the layout is still executing, so the
                // reload is expected to be refused and logged as deferred; the same call made
                // after expandedFlashlight returns is accepted.
                accepted[0] = holder[0].framework.hotReload();
                return super.getMiFlashlightLayout(context, fromControlCenter);
            }
        };
        IslandHost host = IslandHost.withPlugin(reloading);
        holder[0] = host;
        host.expandedFlashlight();
        assertFalse(accepted[0]);
        assertTrue(logged(host.framework, "W/HyperTorchIsland: Hot reload deferred; hook invocation in flight"));
        assertTrue(host.framework.hotReload());
    }

    @Test
    public void reloadableHooksPauseAdoptAndFinish() throws Exception {
        XposedFramework framework = new XposedFramework(getClass().getClassLoader());
        Method show = NotificationManager.class.getDeclaredMethod("showNotification", Context.class);
        Method close = NotificationManager.class.getDeclaredMethod("closeNotification", Context.class);
        NotificationManager notifications = new NotificationManager();
        Context context = RuntimeEnvironment.getApplication();
        ReloadableHooks old = new ReloadableHooks(framework);
        // Both hooks return null without calling proceed, so the originals are suppressed and
        // shown stays 0 until pause lets the original run and shown reaches 1.
        old.install(show, "show", chain -> null);
        old.install(close, "close", chain -> null);
        framework.call(notifications, "showNotification", context);
        assertEquals(0, notifications.shown);
        assertTrue(old.pause());
        framework.call(notifications, "showNotification", context);
        assertEquals(1, notifications.shown);

        List<XposedFramework.Hook> oldHandles = framework.handles();
        ReloadableHooks next = new ReloadableHooks(framework);
        // The new instance takes over the old handles; installing under the same id "show" reuses
        // the old handle in place, while the new id "renamed" adds a third handle next to the old
        // "close".
        next.adopt(oldHandles);
        int[] calls = {0};
        XposedInterface.Hooker counting = chain -> {
            calls[0]++;
            return chain.proceed();
        };
        next.install(show, "show", counting);
        next.install(close, "renamed", counting);
        assertEquals(3, framework.handles().size());
        assertSame(oldHandles.get(0), framework.handles().get(0));
        // Finishing the adoption drops the old handle that no new install claimed, leaving two;
        // each counting hook then runs once and proceeds, so calls is 2, shown goes from 1 to 2
        // and closed to 1.
        next.finishAdoption();
        assertEquals(2, framework.handles().size());
        framework.call(notifications, "showNotification", context);
        framework.call(notifications, "closeNotification", context);
        assertEquals(2, calls[0]);
        assertEquals(2, notifications.shown);
        assertEquals(1, notifications.closed);
    }

    @Test
    public void reloadStateKeepsStringKeysAndSurvivesAFailedRestore() throws Exception {
        XposedFramework framework = new XposedFramework(getClass().getClassLoader());
        framework.loadModule(IslandHost.SYSTEMUI, false);
        TorchIslandModule module = (TorchIslandModule) framework.module();
        XposedInterface.HookHandle stale = framework.hook(NotificationManager.class.getDeclaredMethod("showNotification", Context.class))
                .setId("stale").intercept(chain -> null);
        // An empty saved state with one stale handle is expected to remove the handle and not
        // report the reload as complete.
        module.onHotReloaded(reloaded(new HashMap<>(), List.of(stale)));
        assertTrue(framework.handles().isEmpty());
        assertFalse(framework.logLines().stream().anyMatch(line -> line.contains("hot reload complete")));

        ClassLoader pluginLoader = new ClassLoader(getClass().getClassLoader()) { };
        Map<Object, Object> state = new HashMap<>();
        // The host loader is given a null parent, and the state also holds a non-string key 7;
        // restoring this state is expected to fail and log the error, and the module must still
        // save its state afterwards.
        state.put("hostLoader", new ClassLoader(null) { });
        state.put("pluginLoader", pluginLoader);
        state.put(7, "foreign");
        module.onHotReloaded(reloaded(state, List.of()));
        assertTrue(framework.logLines().stream().anyMatch(line -> line.startsWith("E/HyperTorchIsland: Hot reload restoration failed in com.android.systemui")));

        Object[] saved = new Object[1];
        // The saved map must hold the same loader objects under their string keys and leave out
        // the integer key.
        assertTrue(module.onHotReloading(new XposedModuleInterface.HotReloadingParam() {
            @Override
            public Object getSavedInstanceState() {
                return saved[0];
            }

            @Override
            public void setSavedInstanceState(Object value) {
                saved[0] = value;
            }
        }));
        Map<?, ?> next = (Map<?, ?>) saved[0];
        assertSame(pluginLoader, next.get("pluginLoader"));
        assertSame(state.get("hostLoader"), next.get("hostLoader"));
        assertFalse(next.containsKey(7));
    }

    /**
     * Wraps a saved state and old hook handles in the parameter the module receives after a
     * reload, always naming the system UI process.
     */
    private static XposedModuleInterface.HotReloadedParam reloaded(Map<Object, Object> state, List<XposedInterface.HookHandle> handles) {
        return new XposedModuleInterface.HotReloadedParam() {
            @Override
            public Object getSavedInstanceState() {
                return state;
            }

            @Override
            public List<XposedInterface.HookHandle> getOldHookHandles() {
                return handles;
            }

            @Override
            public String getProcessName() {
                return IslandHost.SYSTEMUI;
            }
        };
    }
}
