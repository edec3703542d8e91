/*
 * Checks when the module installs hooks: the bridge only for the system UI package in its own
 * process, and the plugin hooks once per plugin. Failures are logged and retried later.
 * XposedFramework's log lines and hook handles are the evidence.
 */
package io.github.valvolin.hypertorchisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.systemui.plugins.Plugin;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import miui.systemui.flashlight.MiFlashlightManager;
import miui.systemui.plugins.PluginBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.xposed.XposedFramework;

@RunWith(RobolectricTestRunner.class)
public class SystemUiHooksTest {
    /**
     * Keeps, in logged order, each log line that contains text, so matches can be counted.
     */
    private static List<String> linesWith(XposedFramework framework, String text) {
        return framework.logLines().stream().filter(line -> line.contains(text)).collect(Collectors.toList());
    }

    @Test
    public void installsBridgeOnlyForSystemUiPackageInItsProcess() {
        IslandHost host = new IslandHost(new MiFlashlightManager(100, 0.6f));
        // Building a host installs the bridge, logging once and leaving three hook handles.
        assertEquals(List.of("I/HyperTorchIsland: SystemUI plugin bridge hooks installed"), linesWith(host.framework, "bridge"));
        assertEquals(3, host.framework.handles().size());

        XposedFramework otherProcess = new XposedFramework(getClass().getClassLoader());
        // A phone process installs nothing, even when the system UI package becomes ready there.
        otherProcess.loadModule("com.android.phone", false);
        otherProcess.packageReady(IslandHost.SYSTEMUI, getClass().getClassLoader());
        otherProcess.packageReady("com.android.phone", getClass().getClassLoader());
        assertTrue(otherProcess.handles().isEmpty());

        XposedFramework broken = new XposedFramework(getClass().getClassLoader());
        broken.loadModule(IslandHost.SYSTEMUI, false);
        // A loader with no parent can't find the system UI classes, so no handles remain and one
        // error line names the package.
        broken.packageReady(IslandHost.SYSTEMUI, new ClassLoader(null) { });
        assertTrue(broken.handles().isEmpty());
        assertEquals(1, linesWith(broken, "E/HyperTorchIsland: Failed to install SystemUI hooks in com.android.systemui").size());
    }

    @Test
    public void installsPluginHooksOncePerLoader() {
        IslandHost host = IslandHost.withPlugin();
        int handles = host.framework.handles().size();
        // Loading the plugin again and reading content change neither the handle count nor the
        // single install line. The first load left more than 20 handles.
        host.loadPlugin();
        host.call(host.pluginController, "getContent");
        assertEquals(1, linesWith(host.framework, "MIUISystemUIPlugin hooks installed").size());
        assertEquals(handles, host.framework.handles().size());
        assertTrue(handles > 20);
    }

    @Test
    public void pluginMissingAMemberIsLoggedAndGetContentTriesAgain() {
        IslandHost host = new IslandHost(new MiFlashlightManager(100, 0.6f));
        ClassLoader loader = getClass().getClassLoader();
        ClassLoader withoutController = new ClassLoader(loader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("miui.systemui.flashlight.MiFlashlightController")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        // The proxy is defined in a loader that refuses MiFlashlightController, so resolving
        // plugin targets fails: one error line and no install line.
        Object brokenPlugin = Proxy.newProxyInstance(withoutController, new Class<?>[] {Plugin.class}, (proxy, method, args) -> null);
        host.call(host.pluginController, "onPluginLoaded", brokenPlugin, RuntimeEnvironment.getApplication(), null);
        assertEquals(1, linesWith(host.framework, "E/HyperTorchIsland: Failed to resolve MIUISystemUIPlugin targets").size());
        assertFalse(host.framework.logLines().stream().anyMatch(line -> line.contains("MIUISystemUIPlugin hooks installed")));

        // A plugin put in place without onPluginLoaded is picked up when getContent runs, and the
        // hooks install then.
        host.pluginController.setCurrentPlugin(new PluginBase(host.activity));
        host.call(host.pluginController, "getContent");
        assertEquals(1, linesWith(host.framework, "MIUISystemUIPlugin hooks installed").size());
    }
}
