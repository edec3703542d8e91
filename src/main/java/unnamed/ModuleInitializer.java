/*
 * Deferred SystemUI install step. It captures the module, both class loaders and a context, then
 * hands them to installSystemUiFromReload when invoked.
 */
package unnamed;

import android.content.Context;

import io.github.valvolin.hypertorchisland.TorchIslandModule;

import kotlin.jvm.functions.Function0;

public final class ModuleInitializer implements Function0 {
    public Context context;
    public ClassLoader hostLoader;
    public TorchIslandModule module;
    public ClassLoader pluginLoader;

    @Override
    public final Object invoke() {
        return TorchIslandModule.installSystemUiFromReload(module, hostLoader, pluginLoader, context);
    }
}
