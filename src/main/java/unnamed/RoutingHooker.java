/*
 * Xposed hooker with no captured state. kind picks one of two static TorchIslandHooks
 * interceptors, each given only the chain. Kinds 0 and 1 (the status bar calls) skip the original
 * for island layouts, and every other value (the notification calls) takes the default.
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
            case 1:
                return TorchIslandHooks.skipStatusBarCallForIslandLayout(chain);
            default:
                return TorchIslandHooks.skipNotificationCall(chain);
        }
    }
}
