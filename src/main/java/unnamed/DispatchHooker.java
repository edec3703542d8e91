/*
 * Xposed hooker whose kind chooses between two interceptors. Kind 0 calls
 * ReloadableHooks.interceptUnlessPaused, passing targets as the inner Hooker. Every other kind calls
 * onControllerInitialized with SystemUiTargets. Both handlers receive the chain.
 */
package unnamed;

import io.github.valvolin.hypertorchisland.hook.ReloadableHooks;
import io.github.valvolin.hypertorchisland.hook.SystemUiTargets;
import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;
import io.github.libxposed.api.XposedInterface;

public final class DispatchHooker implements XposedInterface.Hooker {
    public final int kind;
    /**
     * Holds ReloadableHooks for kind 0 and TorchIslandHooks otherwise.
     */
    public Object hooks;
    /**
     * Holds a Hooker for kind 0 and SystemUiTargets otherwise.
     */
    public Object targets;

    public DispatchHooker(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) throws Throwable {
        switch (kind) {
            case 0:
                return ReloadableHooks.interceptUnlessPaused((ReloadableHooks) hooks, (XposedInterface.Hooker) targets, chain);
            default:
                return TorchIslandHooks.onControllerInitialized((TorchIslandHooks) hooks, (SystemUiTargets) targets, chain);
        }
    }
}
