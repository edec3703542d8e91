/*
 * Bundles three TorchIslandModule callbacks in one object, told apart by how many arguments they
 * take. No arguments collects the reload state, one String argument logs a message, and a String
 * plus a Throwable log an error.
 */
package unnamed;

import io.github.valvolin.hypertorchisland.TorchIslandModule;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ModuleCallbacks implements Function1, Function2, Function0 {
    public TorchIslandModule module;

    @Override
    public Object invoke() {
        return TorchIslandModule.collectReloadState(module);
    }

    @Override
    public Object invoke(Object obj) {
        return TorchIslandModule.logTorchHookMessage(module, (String) obj);
    }

    @Override
    public Object invoke(Object message, Object error) {
        return TorchIslandModule.logTorchHookError(module, (String) message, (Throwable) error);
    }
}
