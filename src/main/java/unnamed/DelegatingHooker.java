/*
 * Xposed hooker that forwards an intercepted call, with its captured HookDispatcher, to a
 * dynamic-island handler in TorchIslandHooks. Kind 0 goes to the updated handler, and every other
 * kind goes to the added handler.
 */
package unnamed;

import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;
import io.github.libxposed.api.XposedInterface;

public final class DelegatingHooker implements XposedInterface.Hooker {
    public final int kind;
    public HookDispatcher delegate;

    public DelegatingHooker(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (kind) {
            case 0:
                return TorchIslandHooks.onDynamicIslandUpdated(delegate, chain);
            default:
                return TorchIslandHooks.onDynamicIslandAdded(delegate, chain);
        }
    }
}
