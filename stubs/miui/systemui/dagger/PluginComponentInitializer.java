/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package miui.systemui.dagger;

import miui.systemui.flashlight.MiFlashlightManager;

public final class PluginComponentInitializer {
    private static PluginComponent component;

    public static PluginComponent getPluginComponent() {
        return component;
    }

    public static void setPluginComponent(PluginComponent pluginComponent) {
        component = pluginComponent;
    }

    public static final class PluginComponent {
        private final Provider miFlashlightManagerProvider;

        public PluginComponent(MiFlashlightManager manager) {
            this.miFlashlightManagerProvider = new Provider(manager);
        }
    }

    public static final class Provider {
        private final MiFlashlightManager manager;

        Provider(MiFlashlightManager manager) {
            this.manager = manager;
        }

        public MiFlashlightManager get() {
            return manager;
        }
    }
}
