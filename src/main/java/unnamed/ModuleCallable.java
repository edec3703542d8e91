/*
 * Callable that runs a captured Kotlin function through TorchIslandModule.invokeFunction and
 * returns its result.
 */
package unnamed;

import io.github.valvolin.hypertorchisland.TorchIslandModule;

import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function0;

public final class ModuleCallable implements Callable {
    public Function0 action;

    @Override
    public final Object call() {
        return TorchIslandModule.invokeFunction(action);
    }
}
