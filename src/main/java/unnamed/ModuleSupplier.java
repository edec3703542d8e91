/*
 * Zero-argument supplier that builds a main-thread handler. Kind 0 uses TorchIslandHooks' factory,
 * and any other kind uses TorchIslandModule's, so it can feed a lazy value.
 */
package unnamed;

import io.github.valvolin.hypertorchisland.TorchIslandModule;
import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;

import kotlin.jvm.functions.Function0;

public final class ModuleSupplier implements Function0 {
    public final int kind;

    public ModuleSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return TorchIslandHooks.createMainHandler();
            default:
                return TorchIslandModule.createMainHandler();
        }
    }
}
