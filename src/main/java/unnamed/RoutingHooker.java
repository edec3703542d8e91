/*
 * Xposed hooker with no captured state. kind picks one of four static TorchIslandHooks
 * interceptors, each given only the chain. Kinds 0, 1 and 2 map explicitly, and every other value
 * takes the default.
 */
package unnamed;

import io.github.valvolin.hypertorchisland.hook.TorchIslandHooks;
import io.github.libxposed.api.XposedInterface;

public final class RoutingHooker implements XposedInterface.Hooker {
    public final int kind;

    public RoutingHooker(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (kind) {
            case 0:
                return TorchIslandHooks.skipDisableStatusBarForIslandLayout(chain);
            case 1:
                return TorchIslandHooks.skipEnableStatusBarForIslandLayout(chain);
            case 2:
                return TorchIslandHooks.skipCloseNotification(chain);
            default:
                return TorchIslandHooks.skipShowNotification(chain);
        }
    }
}
