/*
 * Stand-in for the libxposed API: the callbacks the framework makes on a module and the parameters
 * it hands them.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();

        boolean isSystemServer();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    interface HotReloadingParam {
        Object getSavedInstanceState();

        void setSavedInstanceState(Object state);
    }

    interface HotReloadedParam {
        Object getSavedInstanceState();

        List<XposedInterface.HookHandle> getOldHookHandles();

        String getProcessName();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }

    default boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    default void onHotReloaded(HotReloadedParam param) {
    }
}
