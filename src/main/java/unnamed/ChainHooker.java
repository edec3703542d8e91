/*
 * Xposed hooker that routes an intercepted call to one of five TorchIslandHooks handlers, each
 * taking the captured hooks instance and the chain. The handlers cover host-view visibility,
 * first-float forcing, plugin availability, notification suppression and texture opacity. Kinds 0
 * to 3 map explicitly, and all others mark texture views opaque.
 */
package unnamed;

import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;
import io.github.libxposed.api.XposedInterface;

public final class ChainHooker implements XposedInterface.Hooker {
    public final int kind;
    public TorchIslandHooks hooks;

    public ChainHooker(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (kind) {
            case 0:
                return TorchIslandHooks.overrideHostViewShown(hooks, chain);
            case 1:
                return TorchIslandHooks.forceIslandFirstFloat(hooks, chain);
            case 2:
                return TorchIslandHooks.notifyPluginAvailable(hooks, chain);
            case 3:
                return TorchIslandHooks.suppressNotificationAfterZero(hooks, chain);
            default:
                return TorchIslandHooks.markTextureViewsOpaque(hooks, chain);
        }
    }
}
